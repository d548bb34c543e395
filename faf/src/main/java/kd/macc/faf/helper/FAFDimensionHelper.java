/*
 * Static helpers for dimension records of the "pa_dimension" entity. They load dimensions singly
 * or in cached batches, build filters and lookups from a dimension's type field and group value,
 * and query or delete dimensions by system id. They also read the BCM or EPM mapping rows for
 * those dimensions, turn a dimension's enum entries into value-map or combo items, and check
 * whether an analysis model holding a dimension already has a table. Last, they map a dimension or
 * an entity field to an algo DataType. No state is kept between calls; each method queries the
 * data services directly.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

/**
 * @desc 核算维度helper
 */
public class FAFDimensionHelper {

	/**
	 * 获取核算维度对象
	 * 
	 * @param dimensionId
	 * @return
	 */
	public static DynamicObject loadDimension(Object dimensionId) {
		// Loads the full record by id through the service layer, not from the cache.
		return BusinessDataServiceHelper.loadSingle(dimensionId, EntityMetadataCache.getDataEntityType("pa_dimension"));
	}

	/**
	 * 查找下拉类型分组字段对应的基础资料字段实体id
	 *
	 * @param dimension
	 * @return
	 */
	public static Optional<String> getTypeFieldBaseEntityId(DynamicObject dimension) {
		// The source entity's primary key is cast to String and used as an entity number, so it
		// must be a string key.
		DynamicObject value = dimension.getDynamicObject("dimensionsource");
		String typefield = dimension.getString("typefield");
		if (value != null && typefield != null) {
			// EntityMetaHelper resolves typefield on that source entity to the base data entity it
			// refers to; an empty Optional results when the source or typefield is absent.
			return EntityMetaHelper.getBaseEntityId((String) value.getPkValue(), typefield);
		}
		return Optional.empty();
	}

	/**
	 * 获取维度的分组对象
	 * @param dimension 维度对象
	 * @return
	 */
	public static DynamicObject loadGroupDynamicObject(DynamicObject dimension){

		Object group_id = dimension.get("group_id");
		Optional<String> optional = getTypeFieldBaseEntityId(dimension);
		if (optional.isPresent()) {
			if (group_id != null) {
				// The group record is read from the entity that typefield points to, so null is
				// returned when typefield has no base data entity or no group is set.
				return BusinessDataServiceHelper.loadSingleFromCache(group_id, optional.get());
			}
		}

		return null;
	}

	/**
	 * 获取下拉类型分组过滤器
	 *
	 * @param dimension
	 * @return
	 */
	public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
		String grouptype = dimension.getString("typefield");
		Object group_id = dimension.get("group_id");
		// Returns null unless both the type field and the group value are present, so callers must
		// check before adding it to a filter array.
		if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
			return new QFilter(grouptype, "=", group_id);
		}
		return null;
	}

	/**
	 * 获取核算维度对象
	 * 
	 * @param dimensionIds
	 * @return
	 */
	public static DynamicObject[] loadDimension(Object[] dimensionIds) {
		// The map is keyed by primary key, so the array follows map order rather than input order,
		// and ids with no record are simply absent.
		Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(dimensionIds, "pa_dimension");
		return dimensions.values().toArray(new DynamicObject[dimensions.size()]);
	}
	
	/**
	 * 判断是否预置的核算维度
	 * 
	 * @param dimensionId
	 *            核算维度id
	 * @return
	 */
	public static boolean isDefaultPresetDimension(Object dimensionId) {
		// Only the isdefault field is loaded; a missing record counts as not preset.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension", "isdefault",
				new QFilter("id", "=", dimensionId).toArray());
		if (dynamicObject == null) {
			return false;
		}
		return "true".equals(dynamicObject.getString("isdefault"));
	}


	/**
	 * 根据核算体系id查询核算维度
	 * @param anaSystemIds
	 * @return
	 */
	public static DynamicObjectCollection queryDimensionByAnaSystem(Object... anaSystemIds){
		// Combined with the next filter as an AND, so only user-defined dimensions of the given
		// systems are returned.
		QFilter systemIdFilter = new QFilter("system","in",anaSystemIds);
		//排除预置的维度(只取自定义)
		QFilter isDefaultFilter = new QFilter("isdefault","=",Boolean.FALSE);
		return QueryServiceHelper.query("pa_dimension","id,system",new QFilter[]{systemIdFilter,isDefaultFilter},null);
	}

	/**
	 * 根据核算体系id删除核算维度
	 * @param anaSystemIds
	 */
	public static void deleteDimensionByAnaSystemIds(Object... anaSystemIds){
		// Unlike queryDimensionByAnaSystem, no isdefault filter is applied here, so preset
		// dimensions of these systems are deleted too.
		DeleteServiceHelper.delete("pa_dimension",new QFilter("system","in",anaSystemIds).toArray());
	}

	/**
	 * 获取维度对应的基础资料实体编码
	 *
	 * @param dimension
	 * @param dimensionTypeEnum
	 */
	public static String getDimensionSource(DynamicObject dimension, DimensionTypeEnum dimensionTypeEnum) {
		String baseEntityId=null;
		// DATABASE needs dimensionsource to be set; any other enum value leaves the result null.
		switch (dimensionTypeEnum) {
			case DATABASE:
				DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
				baseEntityId=dimensionSource.getString("number");
				break;
			case ASSISTANTDATA:
				baseEntityId="bos_assistantdata_detail";
				break;
		}
		return baseEntityId;
	}

	/**
	 * 根据维度ID,查询维度的基本信息
	 *
	 * @param pks
	 * @return
	 */
	public static Map<Object, DynamicObject> queryDimensionType(Object[] pks) {
		// A null or empty id array returns an empty map without querying; ids that repeat in the
		// result overwrite one another.
		if (pks != null && pks.length > 0) {
			Map<Object, DynamicObject> data = new HashMap<>(pks.length);
			DynamicObjectCollection cols = QueryServiceHelper.query("pa_dimension", "id,dimensionsource,group,typefield", new QFilter[]{new QFilter("id", "in", pks)});
			for (DynamicObject object : cols) {
				data.put(object.get("id"), object);
			}
			return data;
		}
		return new HashMap<>(1);
	}

	/**
	 * 根据核算维度pa_dimension 的下拉分组类型，获取数据中心的对应维度值
	 *
	 * @return
	 */
	public static Object[] queryDimensionValueByType(DynamicObject dimension) {
		Object[] emptyIds = new Object[0];
		if (dimension == null) {
			return emptyIds;
		}
		List<Object> idList = new ArrayList<>(10);
		// Expects the flat row shape from queryDimensionType, where dimensionsource holds the
		// source entity number and group holds the raw group value.
		String entityNumber = dimension.getString("dimensionsource");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryDimensionValueByType", entityNumber,
				"id", new QFilter[]{new QFilter(dimension.getString("typefield"), "=",
						dimension.get("group"))}, null)) {
			if (dataSet != null) {
				for (Row row : dataSet) {
					idList.add(row.get("id"));
				}
			}
		}
		// The zero-length emptyIds only supplies the element type, so toArray allocates a new
		// array of the list's size.
		return idList.isEmpty() ? emptyIds : idList.toArray(emptyIds);
	}


	/**
	 * 根据核算系统id查询对应维度信息和源系统维度信息
	 *
	 * @param anaSystemIds
	 * @param systemSourceEnum
	 * @return
	 */
	public static DynamicObjectCollection queryDimensionMappingByAnaSystem(Object anaSystemIds, ImportSystemSourceTypeEnum systemSourceEnum){
		// A single system id or an array can be passed; every dimension id in those systems is
		// collected and handed to the mapping query.
		List<Object> dimensionIdsOfAnaSystem = QueryServiceHelper.queryPrimaryKeys("pa_dimension",
				new QFilter("system","in",anaSystemIds).toArray(),null,-1);
		return queryDimensionMappingByDimensionIds(dimensionIdsOfAnaSystem,systemSourceEnum);
	}

	/**
	 * 根据核算维度查询映射表
	 * @param dimensionIds
	 * @param systemSourceEnum
	 * @return
	 */
	public static DynamicObjectCollection queryDimensionMappingByDimensionIds(List<Object> dimensionIds, ImportSystemSourceTypeEnum systemSourceEnum){
		// Both branches rename their source-specific columns to the same aliases (immodel,
		// imdimension, imdimnumber, imdimname), so callers read one row shape whichever system is
		// used; other sources return null.
		switch (systemSourceEnum){
			case BCM:
				return QueryServiceHelper.query("faf_cmdimmapping",
						"dimension,cmmodel immodel,cmdimension imdimension,cmdimnumber imdimnumber,cmdimname imdimname,membermodel",
						new QFilter("dimension","in",dimensionIds).toArray(),null);
			case EPM:
				return QueryServiceHelper.query("faf_epmdimmapping",
						"dimension,epmmodel immodel,epmdimension imdimension,epmdimnumber imdimnumber,epmdimname imdimname,membermodel",
						new QFilter("dimension","in",dimensionIds).toArray(),null);
		}
		return null;
	}

	/**
	 * 获取维度中的所有枚举值
	 * @param dimension 核算维度
	 * @return 枚举值的集合
	 */
	public static List<ValueMapItem> getValueMapItems(DynamicObject dimension){
		// Reloaded from the cache by primary key so the entryentityenums entries are available
		// even if the passed object lacks them; each entry's value and title become one item, in
		// entry order, with no image.
		DynamicObject dynObject =  BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension");
		DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
		return items.stream().map(dyn -> new ValueMapItem(null,dyn.getString("value"),new LocaleString(dyn.getString("title")))).collect(Collectors.toList());
	}

	/**
	 * 获取维度中的所有枚举值
	 * @param dimension 核算维度
	 * @return 动态下拉框的集合
	 */
	public static List<ComboItem> getComboItems(DynamicObject dimension){
		// Same entries as getValueMapItems, shaped as combo items with the title as caption and
		// value as the stored value.
		DynamicObject dynObject =  BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension");
		DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
		return items.stream().map(dyn -> new ComboItem(new LocaleString(dyn.getString("title")),dyn.getString("value"))).collect(Collectors.toList());
	}

	/**
	 * 该方法返回维度是否已经生成宽表
	 * @param pkValue
	 * @return
	 */
	public static boolean dimensionAlreadyCreateModeling(Object pkValue){
		// Only references from pa_analysismodel are examined; true is returned as soon as any
		// model containing this dimension has a non-empty tablenumber.
		List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("pa_dimension",pkValue);
		for (BaseDataRefenceKey ref : allRefs) {
			String refEntityKey = ref.getRefEntityKey();
			// 引用分析模型
			if("pa_analysismodel".equals(refEntityKey)){
				QFilter qFilter = new QFilter("dimension_entry.dimension_id","=",pkValue);
				DynamicObjectCollection query = QueryServiceHelper.query("pa_analysismodel",
						"tablenumber", qFilter.toArray());
				for (DynamicObject dyObject : query) {
					String tablenumber = dyObject.getString("tablenumber");
					if (StringUtils.isNotEmpty(tablenumber)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取维度的字段类型
	 * @param dimension
	 * @return
	 */
	public static DataType getDimensionAlgoDataType(DynamicObject dimension){
		// 维度类型
		String dimensiontype = dimension.getString("dimensiontype");
		// For DATABASE the source entity's primary key type decides: a varchar key gives
		// StringType, any other key gives LongType.
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
			// 维度来源
			Object dimensionsource = dimension.getDynamicObject("dimensionsource").getPkValue();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String)dimensionsource);
			ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
			if (primaryKey instanceof VarcharProp) {
				return DataType.StringType;
			} else {
				return DataType.LongType;
			}
		} else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
			// Assistant data is keyed by long ids, OTHER and DENUMS are strings, DATE maps to
			// DateType, and any unmatched type falls back to StringType.
			return DataType.LongType;
		} else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
			return DataType.StringType;
		} else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
			return DataType.StringType;
		} else if(FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)){
			return DataType.DateType;
		}
		return DataType.StringType;
	}


	/**
	 * 获取实体字段的datatype
	 * @param entityNumber
	 * @param refField
	 * @return
	 */
	public static DataType getEntityFieldDataType(String entityNumber, String refField){
		// The field is looked up by name among all fields of the entity. A field that is not found
		// gives null, which fails both instanceof tests and yields StringType.
		IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber)
				.getAllFields().get(refField);
		if(property instanceof BasedataProp){
			// For a base data field the referenced entity's primary key type decides, the same way
			// as for DATABASE dimensions.
			MainEntityType propEntityType = EntityMetadataCache.getDataEntityType(((BasedataProp)property).getBaseEntityId());
			ISimpleProperty primaryKey = propEntityType.getPrimaryKey();
			if (primaryKey instanceof VarcharProp) {
				return DataType.StringType;
			} else {
				return DataType.LongType;
			}
		}else if(property instanceof DateTimeProp){
			return DataType.DateType;
		}
		return DataType.StringType;
	}
}
