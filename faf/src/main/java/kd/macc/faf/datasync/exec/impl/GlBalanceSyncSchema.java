/*
 * Balance-table variant of the entity sync schema. The constructor parses each condition-type
 * measure's condition into a CalculateCondition keyed by measure number. It also collects every
 * account.* property those conditions reference as an aliased select expression. getInputs builds
 * a FAFDataSyncDTO on its first call and turns every BalanceQueryParam from the balance iterator
 * into one GlBalanceCustomizedInput. The source row meta is built once, from the first selector
 * set it receives. The class also checks that the account and period dimensions come from
 * bd_accountview and bd_period, and it resolves the referenced entity for the comassist1 and
 * comassist2 properties.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFGlBalanceParamIterator;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.input.glbalance.GlBalanceCustomizedInput;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.util.CalculateCondition;

/**
 * @Description 从余额表取数，基于余额的同步
 */
public class GlBalanceSyncSchema extends EntitySyncSchema {

    private static final Log logger = LogFactory.getLog(GlBalanceSyncSchema.class);

    private static final long serialVersionUID = 3219046698895757409L;

    /** 取数条件中引用的科目属性查询字段 **/
    private final Set<String> accountSelectField = new HashSet<>(10);

    /** 度量编码对应的取数条件 **/
    protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);

    private FAFDataSyncDTO syncDTO;

    public GlBalanceSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
        try {
            // A condition is parsed only for measure entries whose select type is CONDITION and
            // whose condition_tag is not empty.
            for (DynamicObject me : getMeasureMapEntry()) {
                String conditionString = me.getString("condition_tag");
                if (SelectTypeEnum.CONDITION.getCode().equals(me.getString("selecttype"))
                        && StringUtils.isNotEmpty(conditionString)) {
                    CalculateCondition condition = new CalculateCondition("gl_balance", conditionString);
                    conditionMap.put(me.getString("measure.number"), condition);
                    Set<String> propertys = condition.parseProperty();
                    for (String property : propertys) {
                        if (property.startsWith("account.")) {
                            // For example, the property "account.number" becomes "number as
                            // account.number", so the account column is queried under its prefixed
                            // name.
                            accountSelectField.add(property.substring("account.".length()) + " as " + property);
                        }
                    }
                }
            }
            // "id" is added only when some account property is referenced, so an empty set means
            // no account lookup is needed.
            if(!accountSelectField.isEmpty()) {
                accountSelectField.add("id");
            }
        } catch (Exception ex) {
            // Any parsing failure is logged and rethrown as KDBizException carrying only the
            // original message.
            logger.info("faf-sync-data: GlBalanceSyncSchema", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /** 返回一批余额表取数输入 **/
    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        // The DTO is built on the first call only; later calls reuse it and ignore the orgs,
        // periods, time type and dates in their own params.
        if (syncDTO == null) {
            syncDTO = new FAFDataSyncDTO(syncModel.getDynamic(), this.getDynamic(),
                params.getOrgIdSet().toArray(new Long[0]), params.getPeriodIdSet().toArray(new Long[0]),
                params.getTimeType(), params.getStartDate(), params.getEndDate());
        }
        // The iterator yields one BalanceQueryParam per query; the account group id comes from the
        // model's account field.
        FAFGlBalanceParamIterator iterator = new FAFGlBalanceParamIterator(syncDTO.getOrgIdSet(),
            syncDTO.getPeriodIdSet(), syncModel.getAccountField().getLong("group_id"), getDataSource().getBookTypeId(), syncDTO);
        List<Input> inputs = new ArrayList<>(8);
        while (iterator.hasNext()) {
            BalanceQueryParam request = iterator.next();
            inputs.add(new GlBalanceCustomizedInput(getSourceRowMeta(iterator.getSelectorSet()), request));
        }
        // All inputs are returned as a single batch.
        return Collections.singletonList(inputs);
    }

    // 校验核算项来源为科目、期间来源为会计期间
    public boolean validExecute() {
        // Returns false on the first mismatch, after logging the entity number it found.
        DynamicObject accountField = syncModel.getAccountField();
        DynamicObject periodField = syncModel.getPeriodField();

        String entityNumber = accountField.getString("dimensionsource.number");
        if (!"bd_accountview".equals(entityNumber)) {
            logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);
            return false;
        }

        String periodEntityNumber = periodField.getString("dimensionsource.number");
        if (!"bd_period".equals(periodEntityNumber)) {
            logger.info("MACC-BALANCE: periodType noMatch" + periodEntityNumber);
            return false;
        }

        return true;
    }

    private RowMeta getSourceRowMeta(Set<String> selectorSets) {
        // Built once and cached; later calls return the cached meta whatever selector set they
        // pass.
        if (sourceRowMeta == null) {
            generatorSourceRowMeta(selectorSets);
        }
        return sourceRowMeta;
    }

    private void generatorSourceRowMeta(Set<String> selectorSets) {
        List<Field> list = new ArrayList<>(selectorSets.size() + 1);
        List<DataSyncTransfer> dataTransfers = getDataTransfers();
        selectorLoop://自定义查询
		for (String selector : selectorSets) {
            for (DataSyncTransfer dataTransfer : dataTransfers) {
                // A transfer of type "1" or "6" whose source field name equals the selector gives
                // the transfer's data type, and a type "4" transfer that lists the selector among
                // its source fields gives BigDecimal. The first matching transfer wins through the
                // labelled continue.
                if (("1".equals(dataTransfer.getTransferType()) || "6".equals(dataTransfer.getTransferType())) && selector.equals(dataTransfer.getSourceFieldName())) {
                    list.add(new Field(selector, dataTransfer.getDataType()));
                    continue selectorLoop;
                }else if("4".equals(dataTransfer.getTransferType()) && dataTransfer.getSourceFields()!=null && dataTransfer.getSourceFields().contains(selector)) {
                    list.add(new Field(selector, DataType.BigDecimalType));
                    continue selectorLoop;
                }

            }
            // account默认被查询
            if ("account".equals(selector)) {
                list.add(new Field(selector, DataType.LongType));
            }
        }
        // period默认被查询
        list.add(new Field("period", DataType.LongType));
        sourceRowMeta = new RowMeta(list.toArray(new Field[0]));
    }

    public FAFDataSyncDTO getSyncDTO() {
        return syncDTO;
    }

    public Set<String> getAccountSelectField() {
        return accountSelectField;
    }

    @Override
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        IDataEntityProperty property = syncDimension.getSourceProperty();
        // Only comassist1 and comassist2 are resolved here; every other property, including a null
        // one, goes to the superclass.
        if (property != null && ("comassist1".equals(property.getName()) || "comassist2".equals(property.getName()))) {
            DynamicObject accountField = syncModel.getAccountField();
            Map<String, DynamicObject> comassist = getDataSource().getComassist(accountField);
            DynamicObject dynamicObject = comassist.get(property.getName());
            if (dynamicObject != null) {
                // Base data resolves to its value source entity number and assistant data resolves
                // to bos_assistantdata_detail. A missing entry or any other source type returns an
                // empty string.
                if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {
                    // 基础资料
                    return dynamicObject.getString("valuesource.number");
                } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) {
                    // 辅助资料
                    return "bos_assistantdata_detail";
                }
            }
            return "";
        }
        return super.getSourceRefFieldEntityname(syncDimension);
    }
}
