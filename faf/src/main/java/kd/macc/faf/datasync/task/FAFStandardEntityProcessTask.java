/*
 * Builds an AlgoX job session that reads rows from a configured data source, reshapes them into a
 * target row layout and writes them to the "fias" database through an insert statement. The single
 * static method chains dataset steps in a fixed order: an ORM read, optional left joins for flex
 * fields and sub-entry values, a grouping or mapping into the new layout, lookup joins that pull
 * property values from other entities, condition mapping, removal of helper columns, optional time
 * columns, and finally an output bound to the session. The method returns the session it built,
 * with that output attached.
 */
package kd.macc.faf.datasync.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.func.FAFBizVoucherReduceMulitGroupFunction;
import kd.macc.faf.datasync.func.FAFConditionDataFunction;
import kd.macc.faf.datasync.func.FAFGlassistMapFunction;
import kd.macc.faf.datasync.func.FAFGlassistReduceGroupFunction;
import kd.macc.faf.datasync.func.FAFReplaceDataFunction;
import kd.macc.faf.datasync.func.FAFSimpleDataSyncFunction;
import kd.macc.faf.datasync.func.FAFSimpleReduceGroupFunction;
import kd.macc.faf.enums.DataSourceTypeEnum;

public class FAFStandardEntityProcessTask {

    private static final Log logger = LogFactory.getLog(FAFStandardEntityProcessTask.class);

    private FAFStandardEntityProcessTask() {
    }

    /**
     * The target row meta is built first because every grouping and mapping function below
     * converts rows into that same layout.
     */
    public static JobSession createSession(DataSourceTypeEnum dataSourceTypeEnum, FAFDataSyncDTO dto,
                                           DataSyncSchema<?> dataSyncSchema) {
        RowMeta newRowMeta = dto.buildNewRowMeta();

        // The session name joins the source type and the table number, so each source and table
        // pair gets its own name.
        JobSession session = AlgoX.createSession(
                "pa_sync_data_" + dataSourceTypeEnum.toString() + "_" + dto.getTableNumber(),
                ResManager.loadKDString("盈利能力分析数据同步", "FAFStandardEntityProcessTask_0",
                        "macc-faf-business", new Object[0])); //指定algo内存模型名称

        FAFDataSyncPOJO pojo = dto.buildPaDataSyncPOJO();

        // The main read uses buildQFilter(false); the sub-entry read further down uses
        // buildQFilter(true) on the same DTO.
        OrmInput ormInput = new OrmInput(FAFStandardEntityProcessTask.class.getName(), dto.getDataSourceNumber(),
                dto.getSelectFields(), dto.buildQFilter(false));
        DataSetX dataSetX = session.fromInput(ormInput);

        logger.info(String.format("[MACC-FAF] ProcessTask SelectFields : %1$s, dataSourceNumber : %2$s",
                dto.getSelectFields(), dto.getDataSourceNumber()));

        Set<String> flexFields = dto.getFlexFields();
        if (!flexFields.isEmpty()) {
            for (String flexField : flexFields) {
                // Each entry of the schema's map is a separate lookup input, joined where the flex
                // field equals "hg". dataSetX is reassigned on every pass, so each join builds on
                // the previous result.
                for (Map.Entry<String, OrmInput> entry : dataSyncSchema.getFlexFieldOrmInput(flexField).entrySet()) {
                    DataSetX flexFieldDsx = session.fromInput(entry.getValue());
                    JoinDataSetX joinDsX = dataSetX.leftJoin(flexFieldDsx).on(flexField, "hg");
                    FAFJoinLinkInfo joinLinkInfo = dto.buildGLAssistJoinLinkInfo(flexField, entry.getKey());
                    // getRowMeta() is read before the assignment, so the join function gets the
                    // row meta of the left side as it was before this join.
                    dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinLinkInfo));

                    // With an entry number, rows are grouped per entry so the reduce function sees
                    // all joined rows of one entry together; without one, each row is converted on
                    // its own.
                    if (pojo.getEntryNumber() != null) {
                        Grouper group = dataSetX.groupBy(new String[]{pojo.getEntryNumber()});
                        dataSetX = group.reduceGroup(new FAFGlassistReduceGroupFunction(
                                dataSetX.getRowMeta(), newRowMeta, pojo, flexField, entry.getKey()));
                    } else {
                        //转换为目标数据结构行
                        dataSetX = dataSetX
                                .map(new FAFGlassistMapFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexField, entry.getKey()));
                    }
                }
            }
        }
        if (!pojo.getSubEntryFlexSet().isEmpty()) {
            logger.info("[MACC-FAF] SubEntryFlexSet : " + pojo.getSubEntryFlexSet());
            // Sub-entry flex values are read from the sub-entry of ai_bizvoucher and linked back
            // through the entry id, using the join fields given by buildSubEntryJoinLinkInfo.
            OrmInput subEntryInput = new OrmInput("kd.fi.pa.datasync.PADataSyncHelper.subEntry",
                    "ai_bizvoucher",
                    "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value",
                    dto.buildQFilter(true), dto.buildSubEntryRowMeta());
            DataSetX subEntryDataSetX = session.fromInput(subEntryInput);
            FAFJoinLinkInfo joinLinkInfo = dto.buildSubEntryJoinLinkInfo(pojo.getEntryNumber());
            JoinDataSetX joinDsX = dataSetX.leftJoin(subEntryDataSetX)
                    .on(joinLinkInfo.getLeftField(), joinLinkInfo.getRightField());
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinLinkInfo));

        }
        DataSetX dsXResult;
        // Business vouchers are always grouped by id. Other sources are grouped by id only for
        // multi-level measures; otherwise each source row maps to one output row.
        if (DataSourceTypeEnum.BIZVOUCHER == dataSourceTypeEnum) {
            Grouper group = dataSetX.groupBy(new String[]{"id"});
            dsXResult = group.reduceGroup(new FAFBizVoucherReduceMulitGroupFunction(
                    dataSetX.getRowMeta(), newRowMeta, pojo));
        } else {
            if (pojo.isMultiLevelMeasure()) {
                Grouper group = dataSetX.groupBy(new String[]{"id"});
                dsXResult = group.reduceGroup(new FAFSimpleReduceGroupFunction(
                        dataSetX.getRowMeta(), newRowMeta, pojo, flexFields));
            } else {
                dsXResult = dataSetX.map(new FAFSimpleDataSyncFunction(dataSetX.getRowMeta(),
                        newRowMeta, pojo, flexFields));
            }
        }
        // Collects lookup columns that must stay until the condition function has run and are
        // removed only after it.
        List<String> needRemoveFiled = new ArrayList<>(10);
        Map<String, Map<String, String>> transFormMap = dto.getTransFormMap();
        // Each key is an entity read once, selecting the de-duplicated lookup expressions plus its
        // id under an alias; for key "x" the alias is "xjoinid". Each inner entry joins a result
        // column to that id.
        for (Map.Entry<String, Map<String, String>> stringMapEntry : transFormMap.entrySet()) {
            String key = stringMapEntry.getKey();
            String aliasId = key + "joinid";
            Map<String, String> value = stringMapEntry.getValue();
            Set<String> valueSet = new HashSet<>(value.values());
            String selectFields = String.join(",", valueSet);
            OrmInput keyInput = new OrmInput(
                    "kd.fi.pa.datasync.transProperty.key", key, selectFields + ", id as " + aliasId, null);
            DataSetX keyDs = session.fromInput(keyInput);
            for (Map.Entry<String, String> entry : value.entrySet()) {
                // For keys containing "$", only the alias after " as " is used, so "name as n"
                // gives "n". The replace function writes the looked-up value, then the alias id,
                // the looked-up field and the key column itself are all dropped.
                if(entry.getKey().contains("$")){
                    String useField = entry.getValue().contains(" as ")?
                            entry.getValue().split(" as ")[1].trim():entry.getValue();
                    DataSetX ds = keyDs.select(new String[]{useField, aliasId});
                    JoinDataSetX joinDataSetX = dsXResult.leftJoin(ds).on(entry.getKey(), aliasId);
                    dsXResult = joinDataSetX.map(
                            new FAFReplaceDataFunction(useField,entry.getKey(), joinDataSetX.getRowMeta())
                    ).removeFields(new String[]{aliasId, useField, entry.getKey()});
                    continue;
                }
                // Otherwise the value may list several comma-separated expressions; each
                // contributes its alias, or the trimmed field when there is no " as ".
                String[] aliasFields = entry.getValue().split(",");
                List<String> selectFieldList = new ArrayList<>(aliasFields.length + 1);
                for (String field : aliasFields) {
                    if (field.contains(" as ")) {
                        selectFieldList.add(field.split(" as ")[1].trim());
                    } else {
                        selectFieldList.add(field.trim());
                    }
                }
                selectFieldList.add(aliasId);
                // Keeping one row per id stops the left join from duplicating result rows when the
                // lookup entity has repeated ids.
                DataSetX ds = keyDs.select(selectFieldList.toArray(new String[0]))
                        .distinct(new String[]{aliasId});
                JoinDataSetX joinDataSetX = dsXResult.leftJoin(ds).on(entry.getKey(), aliasId);
                // Only the join id is dropped here; the looked-up columns stay for the condition
                // function and are queued for removal afterwards.
                dsXResult = joinDataSetX.removeFields(new String[]{aliasId});
                selectFieldList.remove(aliasId);
                needRemoveFiled.addAll(selectFieldList);
            }
        }

        if (!dto.getDimConditionDTOS().isEmpty()) {
            dsXResult = dsXResult.map(
                    new FAFConditionDataFunction(dsXResult.getRowMeta(), dto.getDimConditionDTOS())
            );
        }
        if (!needRemoveFiled.isEmpty()) {
            dsXResult = dsXResult.removeFields(needRemoveFiled.toArray(new String[0]));
        }
        // One Date is shared, so createtime and createstamp carry the same instant for every row
        // of this run.
        Date date = new Date();
        if (dto.isHaveTime()) {
            dsXResult = dsXResult.addFields(new Field[]{new Field("createtime", DataType.TimestampType)},
                    new Object[]{date});
        }
        if (dto.isCreateStamp()) {
            dsXResult = dsXResult.addFields(new Field[]{new Field("createstamp", DataType.LongType)},
                    new Object[]{date.getTime()});
        }
        String formId = "";
        // Temporary sources use the data source number as the form id; every other source type
        // takes it from the enum.
        if (DataSourceTypeEnum.TEMPPORARY == dataSourceTypeEnum) {
            formId = dto.getDataSourceNumber();
        } else {
            formId = dataSourceTypeEnum.getFormId();
        }
        // The form id is passed wrapped in single quotes, and the final row meta is used so the
        // insert columns match the dataset after all fields were added and removed.
        Output insertOutput = new XDbOutput("fias", dto.getInsertSQL(dsXResult.getRowMeta(), "'"+formId+"'"),
                dsXResult.getRowMeta());
        dsXResult.output(insertOutput);
        return session;
    }


}
