/*
 * Builds the data-sync schema for a source that is a single business entity, and matches target
 * dimensions and measures to that entity's fields. getInputs turns the configured transfers into
 * one ORM query over the source entity, and getDimInput adds a second query for sub-entry flex
 * values when voucher dimension fields start with "dim_". matchFields and matchMeasureFields walk
 * the entity metadata recursively: entries, flex fields, comassist fields and up to two levels of
 * referenced base data. They collect a map from field path to display path. Several results are
 * cached lazily in fields: the entry names, maxLevel, the multi-entry transfers, the dim flex
 * fields and the set-value condition. Those caches are filled by the first call that needs them
 * and are not reset afterwards.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.helper.BizVoucherHelper;

public class EntitySyncSchema extends DataSyncSchema<EntityDataSource> {

	private static final Log logger = LogFactory.getLog(EntitySyncSchema.class);
    private static final long serialVersionUID = 9106478561375731167L;
    
    /**
     * Name of the entry chosen by the selected fields; null until resolved, then "" when no entry
     * is used, which stops it being resolved again.
     */
    private String entryentityname;
    /**
     * Name of the sub-entry under entryentityname chosen by the selected fields, with the same
     * null and "" states as entryentityname.
     */
    private String subentryentityname;
    /**
     * Cached flex field names taken from "dim_" source fields; built once by getDimFlexFields.
     */
    private Set<String> dimFlexfieds;
    /**
     * Deepest entry level among the transfers' source fields (0 head, 1 entry, 2 sub-entry); only
     * set while the multi-entry transfers are generated.
     */
    private int maxLevel = 0;
    private DataSyncCondition dataSyncCondition;
    /**
     * Cached decimal transfers on levels 0 and 1 that take part in multi-entry sync; null until
     * first requested.
     */
    private List<DataSyncTransfer> mTransfer;

    public EntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super( schemaDynamic, syncModel, dataSource);
    }

    @Override
    public List<List< Input>> getInputs(DataSyncParams params) {
        // Query filters from the run parameters are combined with the data source's own filters,
        // so both restrict the same single query.
        List<QFilter> paramsQfilter = getParamsQFilters(params);
        paramsQfilter.addAll( getDataSource().getQFilters());
        OrmInput ormInput = new OrmInput( "faf-sync-data-entity", getDataSource().getEntityNumber(),
                getSelectFields(), paramsQfilter.toArray( new QFilter[0]));
        // Nested in two singleton lists because this source always yields exactly one input.
        return Collections.singletonList( Collections.singletonList( ormInput));
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        Map<String, DataSyncDimension> map = new LinkedHashMap<>();
        // The source row id is carried into the target as the long dimension "sourcebillid".
        DataSyncDimension id = new DataSyncDimension( "sourcebillid", DataType.LongType);
        id.setSourceNumber( "id" );
        map.put( id.getNumber(), id);
        return map;
    }

    /**
     * Collects the select list for the source query from every transfer, keeping the first-seen
     * order and dropping duplicates through the LinkedHashSet.
     */
    public String getSelectFields() {
        Set<String> selectFields = new LinkedHashSet<>();
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        for (DataSyncTransfer dataTransfer : dataTransfers) {
        	String transferType = dataTransfer.getTransferType();
        	if(StringUtils.isEmpty(transferType)){
        		continue;
        	}
        	// Transfer type "4" carries several source fields, so all of them are selected instead
        	// of one source field name.
        	if(transferType.equals("4")){
        		selectFields.addAll(dataTransfer.getSourceFields()); 
        		continue;
        	}
        	String sourceFieldName = dataTransfer.getSourceFieldName();
        	if (StringUtils.isEmpty(sourceFieldName)) {
                continue;
            }
            // A "dim_" field is not a column of the entity; its value comes from getDimInput. Only
            // the entry id is selected here, under the alias _entryid_dim that getDimInput's rows
            // can be linked with.
            if (sourceFieldName.startsWith( "dim_")) {
                selectFields.add( "entryentity.id as _entryid_dim");

            } else {
                selectFields.add( sourceFieldName);
            }
        }
        // With a two-level configuration the row must carry the id of the chosen entry, so each
        // level-1 value can be told apart per entry row.
        if( isConfigMultiEntry()){
            selectFields.add(entryentityname + ".id as " + "_entryid_dim");
        }
        return String.join( ",", selectFields);
    }

    /**
     * 判断是否配置了多分录，并且二级分录维度字段名称是否存在
     */
    public boolean isConfigMultiEntry(){
    	List<DataSyncTransfer> multiEntryDataTransfers = getMultiEntryDataTransfers();
    	// The list is fetched first on purpose: fetching it runs the generation that sets
    	// maxLevel, so reading maxLevel before the first fetch would still see 0.
    	return maxLevel == 2 && multiEntryDataTransfers.isEmpty() == false;
    }

    /**
     * Returns null when no "dim_" fields are configured, so callers must handle a missing second
     * input.
     */
    public Input getDimInput(DataSyncParams params) {
        Set<String> dimFlexFields = getDimFlexFields();
        if (dimFlexFields.isEmpty()) {
            return null;
        }

        List<QFilter> paramsQfilter = getParamsQFilters(params);
        paramsQfilter.addAll( getDataSource().getQFilters());
        // Only sub-entry rows whose flexfield is one of the configured dim names are read. Each
        // row is returned as entry id, flexfield and value.
        paramsQfilter.add(new QFilter("entryentity.subentryentity.flexfield", "in", dimFlexFields));
        return new OrmInput("faf-sync-data-entity", getDataSource().getEntityNumber(),
                "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value",
                paramsQfilter.toArray( new QFilter[0]));
    }

    public Set<String> getDimFlexFields() {
        // Built only on first call; later changes to the transfers are not picked up.
        if (dimFlexfieds == null) {
            dimFlexfieds = new LinkedHashSet<>();
            DataSourceTypeEnum type = getDataSource().getType();
            if( DataSourceTypeEnum.BIZVOUCHER == type ){
                List<DataSyncTransfer> dataTransfers = getDataTransfers();
                for (DataSyncTransfer dataTransfer : dataTransfers) {
                    String sourceFieldName = dataTransfer.getSourceFieldName();
                    // 只有凭证、辅助核算项、 且维度字段名称不为空 且维度字段名称 以 dim_ 开始
                    if( StringUtils.isNotEmpty( sourceFieldName ) && sourceFieldName.startsWith( "dim_")){
                        // Strips the prefix, so "dim_f0001" yields the flex field name "f0001".
                        dimFlexfieds.add( sourceFieldName.substring( "dim_".length()));
                    }
                }
            }
        }
        return dimFlexfieds;
    }

    /**
     * Generated lazily; generation also assigns each transfer's entry level and updates maxLevel.
     */
    public List<DataSyncTransfer> getMultiEntryDataTransfers(){
    	if(mTransfer==null) {
    		genertorMultiEntryDataTransfers();
    	}
    	return this.mTransfer;
    }
    
    /**
     * 生成多分录数据交换KEY
     */
    private void genertorMultiEntryDataTransfers(){
    	mTransfer = new ArrayList<>();
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        String entryentity = getEntryentityname();
        String subentryentity = getSubentryentityname();
        Set<Integer> levels = new HashSet<>();
        for ( DataSyncTransfer dataTransfer : dataTransfers ) {
            String sourceFieldName = dataTransfer.getSourceFieldName();
            if(StringUtils.isEmpty(sourceFieldName)) {
            	continue;
            }
            // The sub-entry prefix is tested first because a sub-entry path also starts with the
            // entry name and would otherwise be classed as level 1. The emptiness checks matter
            // because the getters return "" when no entry is selected, and every field starts with
            // "".
            if( StringUtils.isNotEmpty( subentryentity ) && sourceFieldName.startsWith( entryentity + "." + subentryentity )){
            	dataTransfer.setEntryLevel(2);
            	if(maxLevel < 2) {
            		maxLevel = 2;
            	}
            	levels.add(2);
            }
            else if( StringUtils.isNotEmpty( entryentity ) && sourceFieldName.startsWith( entryentity )){
            	dataTransfer.setEntryLevel(1);
            	if(maxLevel < 1) {
            		maxLevel = 1;
            	}
            	levels.add(1);
            }
            else {
            	dataTransfer.setEntryLevel(0);
            	levels.add(0);
            }
            if(dataTransfer.getDataType() == DataType.BigDecimalType && (dataTransfer.getEntryLevel()==1||dataTransfer.getEntryLevel()==0)) {
            	mTransfer.add(dataTransfer);
            }
        }
        // Runs before the single-level check, so kept transfers get the max level even when the
        // list is cleared right after.
        for(DataSyncTransfer dataTransfer :mTransfer) {
        	dataTransfer.setMaxEntryLevel(maxLevel);
        }
        // Everything on one level needs no multi-entry handling, so no transfer is returned.
        if(levels.size()<=1) {
        	mTransfer.clear();
        }
    }

    /**
     * 根据维度，匹配字段
     * @param dimensionPkvalue 维度字段
     * @return key-源字段，value-源字段名称
     */
    @Override
    public Map<String, String> matchFields(Object dimensionPkvalue ){
    	Map<String, String> map = new LinkedHashMap<>();
    	EntityDataSource dataSource = getDataSource();
        DataSourceTypeEnum sourceType = dataSource.getType();
        if( DataSourceTypeEnum.BIZVOUCHER == sourceType && dimensionPkvalue instanceof Long ){
            Map<String, String> importDimension = syncModel.getMatchImportDimension( sourceType, (Long) dimensionPkvalue);
            if(importDimension.size() == 1) {
            	return importDimension;
            }
        }
        if("matchImport".equals( getMatchModel())) {
        	return map;
        }
        try {
            DataSyncDimension syncDimension;
            if (dimensionPkvalue != null) {
                syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(dimensionPkvalue);
                if (syncDimension.isImport()) {
                    return map;
                }
            	syncDimension.setAutoMatch("autoMatch".equals(getMatchModel()));
            } else {
                // A null pk means no specific dimension, so an "Any" dimension of any type is
                // matched instead.
                syncDimension = new DataSyncDimension("Any", DataType.AnyType);
            }
            MainEntityType entityType = dataSource.getMainEntityType();
            if (entityType == null) {
                return map;
            }
            // Entry names are derived from the fields other dimensions and measures already use,
            // so later matching stays within the same entry and sub-entry.
            this.setSelectedEntry(getAllSelectedFieldsNotSelf(dimensionPkvalue));
            DataEntityPropertyCollection properties = entityType.getProperties();
            matchAndPut(map, syncDimension, properties);

            if( DataSourceTypeEnum.BIZVOUCHER == sourceType ){
                matchAndPutAIasstacttypeFields(map, syncDimension);
            }
            else if( DataSourceTypeEnum.VOUCHER == sourceType ){
            	// 凭证作为源数据，去除期间字段
            	map.remove( "endperiod");
            }

            // Auto-match narrows the candidates. A key equal to the dimension number wins outright
            // as a single entry. Otherwise only keys ending in "." plus the number survive. For
            // number "org", "org" returns alone, while "entryentity.org" is kept and "material" is
            // removed.
            if ("autoMatch".equals(getMatchModel()) && map.size() > 1) {
                Set<Map.Entry<String, String>> entries = map.entrySet();
                for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext();) {
                    Map.Entry<String, String> next = it.next();
                    if (Objects.equals(next.getKey(), syncDimension.getNumber())) {
                        return Collections.singletonMap(next.getKey(), next.getValue());
                    } else if (next.getKey().endsWith("." + syncDimension.getNumber()) == false) {//未匹配到的字段移除
                        it.remove();
                    }
                }
                return map;
            }
        } catch ( Exception ex ) {
        	logger.info("faf-sync-data: entitySyncSchema matchFields fail." ,ex);
            // The cause's text is preferred so the user sees the underlying error rather than the
            // wrapper's.
            throw new KDBizException(ex.getCause() != null ? ex.getCause().toString() : ex.toString());
        }
        return map;
    }
    
    @Override
    public List<ComboItem> matchMeasureFields() {
        MainEntityType entityType = getDataSource().getMainEntityType();
        if (entityType == null) {
            return Collections.emptyList();
        }
        Map<String, String> map = new LinkedHashMap<>();
        DataSyncDimension syncDimension = new DataSyncDimension("Any", DataType.BigDecimalType);
        // -1L, unlike null, still makes getAllSelectedFieldsNotSelf collect the fields used by the
        // mapping rows, so the entry selection applies to measures too.
        this.setSelectedEntry(getAllSelectedFieldsNotSelf(-1L));
        DataEntityPropertyCollection properties = entityType.getProperties();
        matchAndPut(map, syncDimension, properties);

        List<ComboItem> list = new ArrayList<>(map.size());
        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            list.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }
        return list;
    }

    @Override
    public Object matchMeasureField(Object measurePkvalue) {
        return null;
    }

    /**
     * Adds matching voucher assistant-accounting types, read from ai_asstacttype, under the
     * prefixed flex field name. Types that refer to base or assistant data are also expanded into
     * their sub-fields.
     */
    private void matchAndPutAIasstacttypeFields(Map<String, String> map, DataSyncDimension syncDimension) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "faf_sync_query_ai_asstacttype", "ai_asstacttype",
                "flexfiled,name,datatype,valuesource,assistanttype", null, null)) {
            for (Row row : dataSet) {
                if (syncDimension.matchAIasstacttype(row)) {
                    String number = row.getString("flexfiled");
                    String name = row.getString("name");
                    // 匹配Number 不为空
                    if (StringUtils.isNotEmpty(number)) {
                        map.put(BizVoucherHelper.addPrefix(number), BizVoucherHelper.addNamePrefix(name));
                    }
                }
                // 对基础资料及辅助资料额外处理
				String baseEntityId = DataSyncBusinessHelper.getAIasstacttypeBaseEntityId(row);
				if(baseEntityId != null) {
					AbstractMap.SimpleEntry<String, String> pathPropertyName = new AbstractMap.SimpleEntry<>(
							BizVoucherHelper.addPrefix(row.getString("flexfiled")),
							BizVoucherHelper.addNamePrefix(row.getString("name")));
					extractedBaseData(map, syncDimension, baseEntityId, pathPropertyName);
				}
            }
        }
    }
    
    /**
     * Walks the property tree recursively. Entries are descended into, flex and comassist fields
     * get their own handling, and every other usable property is put into the map when it matches.
     * Base-data properties are then expanded into their fields.
     */
    private void matchAndPut(Map<String, String> map, DataSyncDimension syncDimension, DataEntityPropertyCollection properties) {
        for (IDataEntityProperty property : properties) {
            if ( property instanceof FlexProp ) {
            	processFlexProp(map, syncDimension, (FlexProp) property);
            } else if (property instanceof EntryProp) {
            	// Sub-entry properties are searched only for temporary-table sources; other
            	// sources skip the whole sub-entry.
            	if( property instanceof SubEntryProp && DataSourceTypeEnum.TEMPPORARY != getDataSource().getType() ){
            		continue;
            	}
                EntryProp entryProp = (EntryProp) property;
                @SuppressWarnings("unchecked")
                EntryType entryType = (EntryType) ((EntryProp<DynamicObjectCollection>) entryProp).getDynamicCollectionItemPropertyType();
                // Entries without an alias are not searched.
                if (entryType != null && StringUtils.isNotEmpty(entryType.getAlias())) {
                    matchAndPut(map, syncDimension, entryType.getProperties());
                }
            } else if (syncDimension.isUsable( property )) {
                if (entryNotMatch(property)) {
                    continue;
                }
                AbstractMap.SimpleEntry<String, String> pathPropertyName = FAFUtils.getPathPropertyName(property);
                if ((DataSourceTypeEnum.VOUCHER == getDataSource().getType()
                		|| DataSourceTypeEnum.GLBALANCE == getDataSource().getType())
                		&& ("comassist1".equals(property.getName()) || "comassist2".equals(property.getName()))) {
                    matchAndPutComassist(map, syncDimension, property, pathPropertyName);
                } else {
                	boolean match = false;
                	// For temporary-table sources, a date field may stand for the period
                	// dimension. This only applies outside auto-match, when the dimension is the
                	// model's period field and that field is sourced from bd_period.
                	if (DataSourceTypeEnum.TEMPPORARY == getDataSource().getType()) {
                		match = !syncDimension.isAutoMatch()
                    			&& property instanceof DateTimeProp
                    			&& Objects.equals(getSyncModel().getPeriodField().getPkValue(), syncDimension.getPkValue())
                    			&& "bd_period".equals(syncDimension.getSourceEntityname()) ;
                	}
                	if (syncDimension.match(property) || match) {
                        map.put(pathPropertyName.getKey(), pathPropertyName.getValue());
                    }                	
                    // Base data is expanded even if the property itself did not match, because one
                    // of its sub-fields may.
                    if (property instanceof BasedataProp ) {
                        extractedBaseData(map, syncDimension, ((BasedataProp) property).getBaseEntityId(), pathPropertyName);
                    }
                }
            }
        }
    }

    private void processFlexProp(Map<String, String> map, DataSyncDimension syncDimension, FlexProp property ){
        // 余额表表身不匹配数量类维度
        if( DataType.BigDecimalType == syncDimension.getDataType() ){
            return;
        }

        if( ! syncDimension.isUsable( property )){
            return;
        }
        if (getSyncModel().isNecessity(syncDimension.getPkValue())) {
        	return;
        }

        if( DataSourceTypeEnum.INV_PERIODBALANCE == getDataSource().getType() ){
            return;
        }

        if (entryNotMatch(property)) {
            return;
        }
        AbstractMap.SimpleEntry<String, String> pathPropertyName = FAFUtils.getPathPropertyName(property);
        Map<String, FlexSourceField> flexPropertyMap = getDataSource().getFlexPropertyMap( property );
        Collection<FlexSourceField> values = flexPropertyMap.values();
        // Each flex sub-field gets the key path "_" flexfield and the label path "_" name, so a
        // flex field "assgrp" with sub-field "f1" gives "assgrp_f1".
        for ( FlexSourceField flexField : values ){
            AbstractMap.SimpleEntry<String, String> flexPathPropertyName
                    = new AbstractMap.SimpleEntry<>( pathPropertyName.getKey()+ "_" + flexField.getFlexfield(), pathPropertyName.getValue() + "_"+ flexField.getName());
            if ( syncDimension.match( flexField )) {
                map.put( flexPathPropertyName.getKey(), flexPathPropertyName.getValue());
            }
            // 如果 值来源类型 为 基础资料 ，则获取数据维度
            if( "1".equals( flexField.getValuetype()) || "2".equals( flexField.getValuetype()) ){
                extractedBaseData( map, syncDimension, flexField.getValuesource(), flexPathPropertyName);
            }
        }
    }

    private void matchAndPutComassist(Map<String, String> map, DataSyncDimension syncDimension, IDataEntityProperty property, AbstractMap.SimpleEntry<String, String> pathPropertyName) {
        // 余额表表身不匹配数量类维度
        if( DataType.BigDecimalType == syncDimension.getDataType() ){
            return;
        }
        if(getSyncModel().isNecessity(syncDimension.getPkValue())) {
        	return;
        }

        DynamicObject accountField = syncModel.getAccountField();
        // 维度名称拼接值来源
        Map<String, DynamicObject> comassist = getDataSource().getComassist( accountField );
        DynamicObject dynamicObject = comassist.get( property.getName());
        if (dynamicObject != null) {
            String endfix;
            String baseEntityId;
            boolean match;
            // Base-data settings match against the referenced entity number. Assistant-data
            // settings match against bos_assistantdata_detail plus the assistant group id. Any
            // other source type adds nothing.
            if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {
                endfix = dynamicObject.getString("valuesource.name");
                baseEntityId = dynamicObject.getString("valuesource.number");
                match= syncDimension.matchComassist(baseEntityId,null);
            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) {
                endfix = dynamicObject.getString("assistantvaluesource.name");
                baseEntityId = "bos_assistantdata_detail";
                match = syncDimension.matchComassist( baseEntityId,dynamicObject.getLong("assistantvaluesource.id"));
            } else{
                return;
            }
            // The key stays the plain field path and only the label gets the value-source name
            // appended.
            AbstractMap.SimpleEntry<String, String> comassistPathPropertyName = new AbstractMap.SimpleEntry<>(pathPropertyName.getKey(), pathPropertyName.getValue() + "."+ endfix);
            if (match) {
                map.put(comassistPathPropertyName.getKey(), comassistPathPropertyName.getValue());
            }
            if (endfix != null ) {
                extractedBaseData(map, syncDimension, baseEntityId, comassistPathPropertyName);
            }
        }
    }

    /**
     * Expansion into base-data fields is skipped for decimal dimensions, in auto-match mode and
     * for dimensions the model marks as necessary.
     */
    private void extractedBaseData(Map<String, String> map, DataSyncDimension syncDimension, String baseEntityId, AbstractMap.SimpleEntry<String, String> pathPropertyName) {
        if( DataType.BigDecimalType == syncDimension.getDataType() ){
            return;
        }
        if( "autoMatch".equals( getMatchModel())){
        	return;
        }
        if(syncModel.isNecessity(syncDimension.getPkValue())) {
        	return;
        }
        extractedBaseData (map, syncDimension, baseEntityId, pathPropertyName, 1);
    }
    
    /**
     * level is 1 for the first referenced entity and 2 for an entity referenced from it; there is
     * no deeper level. Entities whose metadata cannot be loaded are logged and skipped without
     * failing the match.
     */
    private void extractedBaseData(Map<String, String> map, DataSyncDimension syncDimension, String baseEntityId, AbstractMap.SimpleEntry<String, String> pathPropertyName, int level) {
        if (StringUtils.isEmpty(baseEntityId)) {
            return;
        }
        DataEntityPropertyCollection properties;
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            properties = dataEntityType.getProperties();
        } catch (Exception ex) {
        	logger.error("[faf]matchbasedata:"+pathPropertyName.toString(),ex);
        	return;
        }
        for (IDataEntityProperty property : properties) {
            if (!syncDimension.isUsable( property)) {
            	continue;
            }
            String separator;
            // Level 1 joins with "-" and level 2 with ".". For example "material" gives
            // "material-group" and then "material-group.number".
            if(level == 1) {
            	separator = "-";
            }else {
            	separator = ".";
            }
            AbstractMap.SimpleEntry<String, String> childPathPropertyName = new AbstractMap.SimpleEntry<>(pathPropertyName.getKey() + separator + property.getName(),
                    pathPropertyName.getValue() + separator + property.getDisplayName());

            if (syncDimension.match(property)) {
                map.put(childPathPropertyName.getKey(), childPathPropertyName.getValue());
            }
            //一层或二层基础资料 发现一层 往下抽取 ，且二层不能抽取。
            if (level < 2 && property instanceof BasedataProp) {
            	String entityId = ((BasedataProp) property).getBaseEntityId();
            	if(property instanceof AssistantProp || Objects.equals(entityId, "bos_assistantdata_detail")) {
            		continue;
            	}
            	extractedBaseData(map, syncDimension, entityId, childPathPropertyName, level +1);
            }
        }
    }

    /**
     * 属性是否来自已选择分录中
     */
    private boolean entryNotMatch(IDataEntityProperty property) {
        if (property.getParent() instanceof SubEntryType) {
            SubEntryType parent = (SubEntryType) property.getParent();
            EntryType parentParent = (EntryType) parent.getParent();
            if (entryentityname != null && !Objects.equals(entryentityname, parentParent.getName())) {
                return true;
            }
            return subentryentityname != null && !Objects.equals(subentryentityname, parent.getName());
        } else if (property.getParent() instanceof EntryType) {
            EntryType parent = (EntryType) property.getParent();
            return entryentityname != null && !Objects.equals(entryentityname, parent.getName());
        }
        return false;
    }

    /**
     * 设置所选维度的分录名称
     */
    public void setSelectedEntry(Set<String> allSelectedFields) {
        MainEntityType mainEntityType = getDataSource().getMainEntityType();
        for ( String field : allSelectedFields ) {
            if(field.contains(".")) {
            	String[] split = field.split("\\.");
                DynamicProperty prop = mainEntityType.getProperty( split[0]);
                if (prop instanceof EntryProp && split.length > 1) {
                    this.entryentityname = prop.getName();

                    DynamicProperty subProp = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty( split[1]);
                    if (subProp instanceof SubEntryProp && split.length > 2) {
                        this.subentryentityname = subProp.getName();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Gathers the dimension fields of every mapping row except the one for pkvalue, plus all
     * measure fields. A null pk yields an empty set, which leaves the entry names unchanged.
     */
    private Set<String> getAllSelectedFieldsNotSelf(Object pkvalue) {
        if (pkvalue == null) {
            return Collections.emptySet();
        }
        Set<String> selectedPropNames = new LinkedHashSet<>();
        DynamicObjectCollection dimensionMapEntry = getDimensionMapEntry();
        for ( DynamicObject entry : dimensionMapEntry ){
        	if(Objects.equals(pkvalue, entry.get("dimension_id"))){
        		continue;
        	}
            String dimensionfield = entry.getString("dimensionfield");
            if (StringUtils.isNotEmpty(dimensionfield)) {
                selectedPropNames.add(dimensionfield);
            }
        }
       
        DynamicObjectCollection measureMapEntry = getMeasureMapEntry();
        for ( DynamicObject entry : measureMapEntry ){
            String measurefield = entry.getString( "measurefield");
            if ( StringUtils.isNotEmpty(measurefield) ) {
                selectedPropNames.add( measurefield);
            }
        }
        return selectedPropNames;
    }
    
    public String getEntryentityname() {
        // Resolved on first use; "" records that nothing was found, so the lookup is not repeated.
        if (this.entryentityname == null) {
        	setSelectedEntry(getAllSelectedFieldsNotSelf(-1l));
            if (this.entryentityname == null) {
                this.entryentityname = "";
            }
        }
        return entryentityname;
    }

    public String getSubentryentityname() {
        if (this.subentryentityname == null) {
        	setSelectedEntry(getAllSelectedFieldsNotSelf(-1l));
            if (this.subentryentityname == null) {
                this.subentryentityname = "";
            }
        }
        return subentryentityname;
    }

    @Override
    public List<ComboItem> getSelectTypeComboItems() {
        DataSourceTypeEnum type = getDataSource().getType();
        // Voucher sources offer condition, constant, measure field and dimension measure field as
        // selection types; other sources use the parent's list.
        if( type == DataSourceTypeEnum.BIZVOUCHER ){
            return Arrays.asList(
                    SelectTypeEnum.CONDITION.toComboItem(),
                    SelectTypeEnum.CONSTANT.toComboItem(),
                    SelectTypeEnum.MEASUREFIELD.toComboItem(),
                    SelectTypeEnum.DIMMEASUREFIELD.toComboItem());
        }
        return super.getSelectTypeComboItems();
    }


    /**
     * Built once on first use and cached.
     */
    public DataSyncCondition getDataSyncCondition() {
        if(dataSyncCondition == null ) {
            generatorSetValCondition();
        }
        return dataSyncCondition;
    }
    /**
     * 返回赋值条件数组
     */
    private void generatorSetValCondition() {
    	// The condition is built on the target model's entity, not the source entity. Each
    	// dimension row that has condition JSON in dimconditionval_tag adds it under the
    	// dimension's number.
    	String entitynumber = getSyncModel().getEntitynumber();
    	MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType( entitynumber);
    	dataSyncCondition = new DataSyncCondition( dataEntityType );
        DynamicObjectCollection dEntry = getDimensionMapEntry();
        for ( DynamicObject entry : dEntry ) {
            String dimConditionJson = entry.getString( "dimconditionval_tag");
            if( StringUtils.isNotEmpty( dimConditionJson) ){
                String dimNumber = entry.getString( "dimension.number");
                dataSyncCondition.putConditionJson(dimNumber, dimConditionJson);
            }
        }
    }
    
}
