/*
 * Holds the settings used to sync from the balance table; initializeParam fills them from a
 * FAFDataSyncDTO. They cover the book type from the data source config, the account table id, and
 * the output entity type. The field mappings are split into plain dimension properties with their
 * source names and into assistant-accounting properties. They also cover default values, a
 * relationship write-back transformer, and conditions parsed per key along with the account fields
 * those conditions reference. When the account or period dimension has the wrong source,
 * initializeParam returns false and the fields after the dimension check stay unset.
 */
package kd.macc.faf.datasync.exec.input.glbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.CalculateCondition;

public class GlBalanceParam {

    private static final Log logger = LogFactory.getLog(GlBalanceParam.class);

    protected FAFDataSyncDTO syncDTO;

    /** bookTypeId **/
    protected Long bookTypeId;

    /**
     * Group id of the account dimension, set only when that dimension's source is bd_accountview.
     */
    protected Long acctTableId;

    /** output dynamicobjecttype **/
    protected MainEntityType outputDynEntity;
    /** 输出表的维度属性，不含核算项属性 **/
    protected IDataEntityProperty[] outputDimDynProps;
    /** 输入表的字段集合 **/
    protected List<String> sourceFieldNames;
    /** 辅助核算字段 **/
    protected String assgrpField;
    /** 辅助核算属性map **/
    protected Map<String, IDataEntityProperty> assgrpPropertyMap;
    /** 存放配置的默认值 用于最后插入输出表 **/
    protected Map<IDataEntityProperty, Object> defaultValuePropertyMap = new HashMap<>(16);

    /**
     * Created on the first successful initializeParam and kept for later calls.
     */
    protected RelationShipWritePosTransformer relationShipWritePosTransformer;

    protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);

    /** 取数条件中引用的科目属性查询字段 **/
    protected Set<String> accountSelectField = new HashSet<>(10);

    /**
     * Output field key whose mapped source field is "account"; it stays null if no mapping has
     * that value.
     */
    protected String accountMapField;

    public GlBalanceParam(FAFDataSyncDTO syncDTO) {
        this.syncDTO = syncDTO;
    }

    public boolean initializeParam(FAFDataSyncDTO syncDTO) {
        boolean canExecute = true;
        // bookTypeId
        DynamicObject scheme = syncDTO.getScheme();
        // The data source config is loaded by id only to read the account book type.
        long dataSourceId = scheme.getDynamicObject("datasource").getLong("id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "pa_datasourceconfig");
        bookTypeId = dataSource.getLong("accountbookstype.id");

        // 维度信息
        // 先处理非分录非弹性字段
        DynamicObject model = syncDTO.getModel();
        DynamicObjectCollection dimEntry = model.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dim : dimEntry) {
            // The loop does not stop at a mismatch, so every wrong account or period source is
            // logged before false is returned.
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dim.get("necessity_dim"))) {
                // 要求核算项的基础资料为：bd_accountview,只能从科目表中取。
                String entityNumber = dim.getDynamicObject("dimension").getString("dimensionsource.number");
                if ("bd_accountview".equals(entityNumber)) {
                    acctTableId = dim.getDynamicObject("dimension").getLong("group.id");
                } else {
                    canExecute = false;
                    logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);
                }
            }else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                String entityNumber = dim.getDynamicObject("dimension").getString("dimensionsource.number");
                if (!"bd_period".equals(entityNumber)) {
                    canExecute = false;
                    logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
                }
            }
        }
        // 再处理分录字段
        if (canExecute) {
            // Each flexible field overwrites assgrpField and recreates the map, so with several
            // fields only the last one is used.
            if(!syncDTO.getFlexFields().isEmpty()) {
                // 辅助核算的分录字段只有一个。
                for (String flexField : syncDTO.getFlexFields()) {
                    assgrpField = flexField;
                    assgrpPropertyMap = new HashMap<>(32);
                }
            }

            String tableNumber = syncDTO.getTableNumber();
            // 输出表动态类型
            outputDynEntity = EntityMetadataCache.getDataEntityType(tableNumber.substring(2));
            Map<String, String> fieldMappings = syncDTO.getFieldMappings();
            List<IDataEntityProperty> dimPropList = new ArrayList<>(fieldMappings.size());
            sourceFieldNames = new ArrayList<>(fieldMappings.size());
            for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
                // A mapping value that starts with the assistant field name is an assistant
                // property. For example, with assgrpField "assgrp", the value "assgrp.x" is stored
                // under "x", the text after the prefix and one separator character.
                if (assgrpField != null && entry.getValue().startsWith(assgrpField)) {
                    assgrpPropertyMap.put(entry.getValue().substring(assgrpField.length() + 1),
                        outputDynEntity.getProperty(entry.getKey()));
                } else {
            			if("account".equals(entry.getValue()))
            				accountMapField = entry.getKey();
                    // The output property and its source field name are appended together, so
                    // outputDimDynProps[i] pairs with sourceFieldNames[i].
                    dimPropList.add(outputDynEntity.getProperty(entry.getKey()));
                    sourceFieldNames.add(entry.getValue());
                }
            }
            outputDimDynProps = dimPropList.toArray(new IDataEntityProperty[0]);

            // 映射默认值
            Map<String, Object> defaultValueMap = syncDTO.getDefaultValueMap();
            for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
                // Default values are stored against their output properties so they can be written
                // into the output rows.
                defaultValuePropertyMap.put(outputDynEntity.getProperty(entry.getKey()), entry.getValue());
            }
            // 单据关系回写转换器，仅生成一次
            if (relationShipWritePosTransformer == null) {
                relationShipWritePosTransformer = RelationShipWritePosTransformer.buildRelationShipWritePosTransformer(outputDynEntity.getName()
                        , FAFDataSyncTaskBuilder.buildMappingRelationShip(syncDTO.getScheme().getLong("id")));
            }

            // This local map hides the field of the same name; each parsed condition is stored in
            // the field under the DTO's key.
            Map<String, String> conditionMap = syncDTO.getConditionMap();
            for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
                CalculateCondition condition = new CalculateCondition("gl_balance", entry.getValue());
                this.conditionMap.put(entry.getKey(), condition);
                Set<String> propertys = condition.parseProperty();
                for (String property : propertys) {
                    if (property.startsWith("account.")) {
                    		//条件的select值只要后缀
                        accountSelectField.add(property.substring("account.".length()));
                    }
                }
            }
            // "id" is added whenever initialization passes, even if no condition references an
            // account property.
            accountSelectField.add("id");
        }
        return canExecute;
    }
}
