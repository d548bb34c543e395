/*
 * Creates or updates, through the form designer save path, the entity metadata for an analysis
 * model's detail table and, unless only the detail table is requested, its wide table. doTaskJob
 * reads the model id, table number, name and detail-only flag from the task log. The outer
 * createTable loads the model and builds the detail table first under the number plus "_d", and
 * saves the wide table only after the detail one succeeds. Each table's builder info is assembled
 * by getCustomizedFormBuilderInfo from fixed system columns, extra tracking columns on the detail
 * table, one field per model dimension and measure, and a set of table indexes. Failures while
 * building or saving a table are returned as a FAILURE entry with the exception message.
 */
package kd.macc.faf.engine.task.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析模型明细表及宽表创建任务
 */
public class FAFDataEntityCreateTask extends IDataAbstractWorkTask<Object> {
    private static Log log = LogFactory.getLog(FAFDataEntityCreateTask.class);

    // 执行任务记录
    private IWorkTaskTransLog transLog;

    /**
     * The log must be a FAFWorkTaskMeta, because doTaskJob casts it to read the table settings.
     */
    public FAFDataEntityCreateTask(IWorkTaskTransLog transLog) {
        super(FAFDataEntityCreateTask.class.getSimpleName());
        this.transLog = transLog;
    }

    @Override
    public void run() {
        // run() discards the status and message entry that doTaskJob returns.
        doTaskJob();
    }

    @Override
    protected Object doTaskJob() {
        // Without a log there is nothing to build, so the result is null rather than a FAILURE
        // entry.
        if (this.transLog == null) return null;
        FAFWorkTaskMeta meta = (FAFWorkTaskMeta) this.transLog;
        return this.createTable(meta.getAnalysisModelId(), meta.getTableNumber(), meta.getTableName(), meta.isOnlyDetailTable());
    }

    /**
     * 创建明细及宽表
     */
    private IDataMapEntry<FAFSyncLogStatusEnum, String> createTable(Long analysisModelId, String inputTableNumber, String inputTableName, boolean onlyDetail) {
        // Stays FAILURE with the message "failure" when no model is found for the id.
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, "failure");
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        if (analysisModel != null) {
            // A number such as "_sales" or "sales_" is rejected by throwing, not by a FAILURE
            // result.
            if (inputTableNumber.endsWith("_") || inputTableNumber.startsWith("_")) {
                throw new KDBizException(ResManager.loadKDString("”编码“不能以下划线开头或结尾。", "FAFDataEntityCreateTask_16", "macc-faf-common", new Object[0]));
            }
            // For table number "sales" the detail table is "sales_d", and its display name is the
            // input name placed into the localized detail-table pattern.
            String tableNumber_dtl = inputTableNumber + "_d";
            String inputTableName_dtl = String.format(ResManager.loadKDString("%s_明细表", "FAFDataEntityCreateTask_15", "macc-faf-common", new Object[0]), inputTableName);
            result = this.createTable(analysisModel, tableNumber_dtl, inputTableName_dtl, true);
            // The wide table is built only when the detail table saved successfully and onlyDetail
            // is false; otherwise the detail result is returned.
            if (FAFSyncLogStatusEnum.SUCCESS == result.getKey() && !onlyDetail) {
                result = this.createTable(analysisModel, inputTableNumber, inputTableName, false);
            }
        }
        return result;
    }

    /**
     * 建模新增、修改明细表或宽表
     */
    private IDataMapEntry<FAFSyncLogStatusEnum, String> createTable(DynamicObject analysisModel, String inputTableNumber, String formName, boolean isDetail) {
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, "failure");
        if (analysisModel != null) {
            // The entity number is derived from the lower-cased table number, so "Sales_d" and
            // "sales_d" map to the same form id.
            String formId = AnalysisModelUtil.buildEntityNumber(inputTableNumber.toLowerCase());
            try {
                CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(formId, formName,
                        analysisModel, isDetail);
                // Saves the built form and checks the designer save result; any exception from
                // building, saving or checking is caught below.
                CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, Boolean.TRUE), true);
                result = new IDataMapEntry<>(FAFSyncLogStatusEnum.SUCCESS, "success");
            } catch (Exception ex) {
                // The failure is logged at info level and returned with the exception's message,
                // so the outer createTable skips the wide table.
                log.info("MACC-createTable： 创建模型失败-- isDetail: " + isDetail + " message:" + ex.getMessage());
                result = new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, ex.getMessage());
            }

        }

        return result;
    }

    private static CustomizedFormBuilderInfo getCustomizedFormBuilderInfo(String formId, String formName, DynamicObject analysisModel, boolean isDetail) {
        // Every table starts from the same fixed template arguments, business unit and "fias"
        // database route set below.
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(formId, formName, "2UK0B8T0A=WJ", "BaseFormModel");
        // 业务单元
        builderInfo.setBizUnitId("2XF5B1YXIBCY");
        // 数据库路由
        builderInfo.setDbRoute("fias");

        // System columns shared by detail and wide tables; the numeric ones default to "0", and
        // dimhash is a 16-character text column backed by its own index.
        builderInfo.addBigIntField("del", ResManager.loadKDString("标记删除", "FAFDataEntityCreateTask_0", "macc-faf-common", new Object[0]), "0");
        builderInfo.addBigIntField("collectstatus", ResManager.loadKDString("汇总状态", "FAFDataEntityCreateTask_1", "macc-faf-common", new Object[0]), "0");
        builderInfo.addField(CreateDateField.class, "createtime", ResManager.loadKDString("创建时间", "FAFDataEntityCreateTask_2", "macc-faf-common", new Object[0]), "");
        builderInfo.addBigIntField("operationstatus", ResManager.loadKDString("操作状态", "FAFDataEntityCreateTask_3", "macc-faf-common", new Object[0]), "0");
        builderInfo.addBigIntField("offstatus", ResManager.loadKDString("冲销状态", "FAFDataEntityCreateTask_4", "macc-faf-common", new Object[0]), "0");
        builderInfo.addBigIntField("datastatus", ResManager.loadKDString("数据状态", "FAFDataEntityCreateTask_5", "macc-faf-common", new Object[0]), "0");
        builderInfo.addTextField("importbatch", ResManager.loadKDString("引入批次号", "FAFDataEntityCreateTask_6", "macc-faf-common", new Object[0]), 255, "");
        builderInfo.addBigIntField("situationtype", ResManager.loadKDString("预算类型", "FAFDataEntityCreateTask_7", "macc-faf-common", new Object[0]), "0");
        builderInfo.addTextField("dimhash", ResManager.loadKDString("多维度哈希值", "FAFDataEntityCreateTask_17", "macc-faf-common", new Object[0]), 16, "");

        // 明细表
        if (isDetail) {
            // Detail-only columns tying each row to its summary, source bill and execution logs;
            // sourceformid defaults to a single space rather than empty text.
            builderInfo.addBigIntField("createstamp", ResManager.loadKDString("创建时间戳", "FAFDataEntityCreateTask_8", "macc-faf-common", new Object[0]), "0");
            builderInfo.addBigIntField("summaryid", ResManager.loadKDString("汇总ID", "FAFDataEntityCreateTask_9", "macc-faf-common", new Object[0]), "0");
            builderInfo.addTextField("sourceformid", ResManager.loadKDString("数据来源formID", "FAFDataEntityCreateTask_10", "macc-faf-common", new Object[0]), 255, " ");
            builderInfo.addBigIntField("sourcebillid", ResManager.loadKDString("数据来源PKID", "FAFDataEntityCreateTask_11", "macc-faf-common", new Object[0]), "0");
            builderInfo.addBigIntField("execlogid", ResManager.loadKDString("一级执行日志ID", "FAFDataEntityCreateTask_12", "macc-faf-common", new Object[0]), "0");
            builderInfo.addBigIntField("subexeclogid", ResManager.loadKDString("二级执行日志ID", "FAFDataEntityCreateTask_13", "macc-faf-common", new Object[0]), "0");
            builderInfo.addBigIntField("execparentbillid", ResManager.loadKDString("操作执行父单据ID", "FAFDataEntityCreateTask_14", "macc-faf-common", new Object[0]), "0");
        }

        // 维度
        DynamicObjectCollection dimEntries = analysisModel.getDynamicObjectCollection("dimension_entry");
        // 有序字段
        String[] uniteIndexs = new String[3];
        // uniteIndexs holds the three columns of the composite index: the org and period necessity
        // dimensions fill their slots here, and slot 2 is set after the loop according to table
        // type.
        for (DynamicObject dimEntry : dimEntries) {

            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            String fieldNumber = dimension.getString("number");
            String fieldName = dimension.getString("name");
            // Dimension types with no case below add no field but can still fill an index slot.
            FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            String necessityDim = dimEntry.getString("necessity_dim");
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                    // field_number_tag is a comma list of referenced property names, so
                    // "number,name" yields two RefProp entries; DATABASE and PERIOD both become
                    // basedata fields on dimensionsource.
                    List<RefProp> refProps = Arrays.stream(dimEntry.getString("field_number_tag").split(",")).map(RefProp::new).collect(Collectors.toList());
                    String baseNumber = dimension.getString("dimensionsource.number");
                    builderInfo.addField(BasedataField.class, fieldNumber, fieldName, baseNumber, null, refProps);
                    break;
                case ASSISTANTDATA:
                    // Assistant-data fields need both the assistant source's number and its id as
                    // the assist type.
                    refProps = Arrays.stream(dimEntry.getString("field_number_tag").split(",")).map(RefProp::new).collect(Collectors.toList());
                    baseNumber = dimension.getString("assistantsource.number");
                    String assistTypeId = dimension.getString("assistantsource.id");
                    builderInfo.addField(AssistantField.class, fieldNumber, fieldName, baseNumber, assistTypeId, refProps);
                    break;

                case OTHER:
                    builderInfo.addTextField(fieldNumber, fieldName, 255, "");
                    break;
                case DATE:
                    builderInfo.addField(DateTimeField.class, fieldNumber, fieldName, "");
                    break;
                case DENUMS:
                    // The dimension is reloaded by id from pa_dimension to read its enum entries;
                    // each title maps to its value, and a repeated title keeps the last value.
                    Long dimensionId = dimension.getLong("id");
                    dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                    Map<String, String> comItemMap = new HashMap<>(10);
                    DynamicObjectCollection enums = dimension.getDynamicObjectCollection("entryentityenums");
                    for (DynamicObject anEnum : enums) {
                        comItemMap.put(anEnum.getString("title"), anEnum.getString("value"));
                    }
                    builderInfo.addComboField(fieldNumber, fieldName, "", comItemMap);
                    break;
                default:
                    break;
            }

            // Only dimensions marked as the org or period necessity enter the composite index; the
            // necessity code itself is parsed as the slot index, and the column gets an "f"
            // prefix, so field org becomes forg.
            if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim) || DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                uniteIndexs[Integer.parseInt(necessityDim)] = 'f' + fieldNumber;
            }

        }

        // 度量
        DynamicObjectCollection measureEntries = analysisModel.getDynamicObjectCollection("measure_entry");

        // Each measure becomes a decimal field named by the measure's number and name.
        for (DynamicObject measureEntry : measureEntries) {
            DynamicObject measure = measureEntry.getDynamicObject("measure");
            String fieldName = measure.getString("name");
            String fieldNumber = measure.getString("number");
            builderInfo.addDecimalField(fieldNumber, fieldName, null);
        }

        Map<String, String> tableIndexMap = new HashMap<>(4);
        if (isDetail) {
            // 是明细表
            uniteIndexs[2] = "foperationstatus";
            // Detail composite index on the necessity columns plus foperationstatus, for example
            // "forg,fperiod,foperationstatus".
            tableIndexMap.put("idx_" + formId + "_opo", StringUtils.join(uniteIndexs, ","));

            // Detail tables also index fsummaryid alone and the pair
            // fsubexeclogid,fexecparentbillid built by the format string.
            tableIndexMap.put("idx_" + formId + "summaryid", "fsummaryid");
            tableIndexMap.put("idx_" + formId + "_sp", String.format("f%1$s,f%2$s", "subexeclogid", "execparentbillid"));

        } else {
            // Wide tables end the composite index with fimportbatch instead, under the _opi name.
            uniteIndexs[2] = "fimportbatch";
            tableIndexMap.put("idx_" + formId + "_opi", StringUtils.join(uniteIndexs, ","));
        }
        // Both table types get a single-column index on fdimhash; every index name embeds formId,
        // so names differ per table.
        tableIndexMap.put("idx_" + formId + "dimhash", "fdimhash");
        builderInfo.setTableIndexMap(tableIndexMap);

        // Marks the form as developer metadata; the metadata list is built only after every field
        // and index is on the builder.
        builderInfo.setDeveloper(true);

        // 构造元数据列表
        EntityMetaHelper.constructMetadataList(builderInfo, analysisModel);
        return builderInfo;
    }
}
