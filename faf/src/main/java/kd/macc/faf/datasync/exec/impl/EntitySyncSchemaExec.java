/*
 * Builds the distributed pipeline that syncs data from an entity source and writes it out. The
 * source inputs are widened first: one left join per flexible dimension's field table, then, when
 * a dimension input exists, a join with dimension values reduced to one row per entry. Rows can
 * then be regrouped per header id to clear multi-entry fields. Each row is mapped through the
 * configured transfers, and an optional fetch condition is applied. The joins must run first so
 * that the map functions see the widened row meta. The result is written with outDB and also
 * returned.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.DimGroupReduceFunction;
import kd.macc.faf.datasync.exec.func.MultiEntryClearMapFunction;
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

/**
 * @Description 从实体取数同步
 */
public class EntitySyncSchemaExec extends SyncSchemaExec<EntitySyncSchema> {

    private static final Log logger = LogFactory.getLog(EntitySyncSchemaExec.class);

    public EntitySyncSchemaExec(EntitySyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(final JobSession session, Input[] inputs) {
        logger.info("faf-sync-data: entity schema sync exec ");
        // 源表
        DataSetX dataSetX = session.fromInput(inputs);

        final List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();
        // 弹性维度数据
        Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();
        // Each flexible dimension adds its own left join, and dataSetX is reassigned on every
        // pass, so the next join builds on the already widened rows.
        for (DataSyncDimension syncDimension : flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();
            OrmInput ormInput = flexField.getOrmInput();
            // 弹性字段表
            DataSetX dsxFlex = session.fromInput(ormInput);
            // 源表 left join 弹性字段表
            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");
            // join 关联条件
            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();
            // getRowMeta is read before dataSetX is reassigned, so the link function gets the left
            // side's columns as they were before this join.
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
        }

        // 多分录
        Input dimInput = schema.getDimInput(params);
        if (dimInput != null) {
            // 维度表关联 多分录维度字段
            DataSetX dsxDim = session.fromInput(dimInput);
            // 定义的维度
            Set<String> dimFlexFields = schema.getDimFlexFields();
            // Dimension rows are grouped by entryid and reduced to one row per entry that carries
            // the defined dimension flexible fields.
            DataSetX dsxEntryDim = dsxDim.groupBy(new String[]{"entryid"}).reduceGroup(new DimGroupReduceFunction(dimFlexFields));
            // 有多维度数据才需要关联
            FAFJoinLinkInfo joinDimInfo = new FAFJoinLinkInfo();
            // The source column _entryid_dim links to entryid on the reduced side, and each
            // dimension flexible field is carried across as a string column.
            joinDimInfo.setLeftField("_entryid_dim");
            joinDimInfo.setRightField("entryid");
            // 与映射关系的维度和值关联起来
            for (String dimFlexField : dimFlexFields) {
                joinDimInfo.addLinkField(dimFlexField, DataType.StringType);
            }
            dataSetX = dataSetX.leftJoin(dsxEntryDim).on("_entryid_dim", "entryid").
                withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinDimInfo));
        }
        // 数据同步
        SyncMapFunction syncMapFunction = new SyncMapFunction(dataSetX.getRowMeta(), dataTransfers);

        final List<DataSyncTransfer> multiEntryDataTransfers = schema.getMultiEntryDataTransfers();
        //从多个分录取数需要清空相关字段
        if(schema.isConfigMultiEntry()){
            // This runs only when multiple entries are configured: rows of one header id are
            // reduced together so the fields named by the multi-entry transfers can be cleared.
            dataSetX = dataSetX.groupBy(new String[] { "id" })
                .reduceGroup(new MultiEntryClearMapFunction(dataSetX.getRowMeta(), multiEntryDataTransfers));
        }
        DataSetX dsxOut = dataSetX.map(syncMapFunction);

        // 取数条件
        DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
        // When the condition is null or not configured, every mapped row goes to the output.
        if (dataSyncCondition != null && dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        // 输出结果
        outDB(dsxOut);
        return dsxOut;
    }
}
