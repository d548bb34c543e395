/*
 * Runs the summary job in batches: each exec call takes the next 1000 merge inputs and, for each
 * one, adds to the given AlgoX session a chain that groups detail rows by the model's dimension
 * fields, updates the detail table, and inserts new summary rows. Within a chain, grouped rows are
 * split by collectstatus: rows with 1 go on toward the summary insert, rows with 0 go to the
 * detail update. When the summary DTO needs calculation, existing target rows are first merged in,
 * left-joined to link data and grouped again. The pos cursor is shared by hasNext and exec, so
 * callers alternate them until hasNext is false.
 */
package kd.macc.faf.datasync.exec;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSummary;
import kd.macc.faf.datasync.exec.func.FillDimensionHashMapFunction;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;
import kd.macc.faf.datasync.func.SyncDataToSumGroupReduceFunction;
import kd.macc.faf.summary.FAFSummaryCalculateDTO;
import kd.macc.faf.summary.FAFSummaryCalculateGroupReduceFunction;
import kd.macc.faf.summary.FAFSummaryDataDTO;

/**
 * 分批次执行汇总
 * 每次调用exec，在传入的Session中处理一批MergeInput
 */
public class AlgoxSummaryExec implements Exec<JobSession, Boolean> {

    /**
     * Counts merge inputs per exec call; for example, 2500 inputs take three calls handling 1000,
     * 1000 and 500.
     */
    private static final int batchSize = 1000; //每批次1000个数据

    private final DataSyncSummary syncSummary;
    private final List<MergeInput> mergeInputs;

    /**
     * Index of the first unprocessed merge input; it grows by batchSize, so after a short last
     * batch it passes the list size and hasNext turns false.
     */
    private int pos = 0;


    public AlgoxSummaryExec(DataSyncSummary summary) {
        this.syncSummary = summary;
        // The list is read once here; a null list makes hasNext false from the start.
        this.mergeInputs = summary.getMergeInputs();
    }

    // 如果存在关联字段，需要将group字段，关联字段换成返回的字段名称
    private static String[] replaceGrouperFields(String[] fields_dimension, FAFJoinLinkInfo leftJoin) {
        // Keeps order and length, swapping only the dimension equal to the join's left field; for
        // example, ["org","account"] with left field "account" becomes ["org", replaceGroupField].
        return Arrays.stream(fields_dimension)
                .flatMap(field -> {
                    if (field.equals(leftJoin.getLeftField())) {
                        return Stream.of(leftJoin.getReplaceGroupField());
                    }
                    return Stream.of(field);
                })
                .toArray(String[]::new);
    }

    @Override
    public boolean hasNext() {
        return mergeInputs != null && pos < mergeInputs.size();

    }

    @Override
    public Boolean exec(JobSession session) {
        // Returns TRUE once a batch has been added to the session and FALSE when no inputs remain.
        if (hasNext()) {
            List<MergeInput> batch = mergeInputs.stream()
                    .skip(pos)
                    .limit(batchSize)
                    .collect(Collectors.toList());
            // The cursor moves before the chains are added, so if execSummary throws, the next
            // hasNext call does not revisit this batch.
            pos += batchSize;

            if (batch.isEmpty()) {
                return null;
            }

            // 执行汇总job
            for (MergeInput mergeInput : batch) {
                // All inputs of a batch add their chains to the same session.
                execSummary(session, mergeInput);
            }

            return Boolean.TRUE;

        }

        return Boolean.FALSE;
    }

    /**
     * 开始执行
     */
    private void execSummary(JobSession session, MergeInput mergeInput) {
        // 属性和目标模型
        final FAFSummaryDataDTO dto = syncSummary.getFAFSummaryDataDTO();
        final DataSyncModel syncModel = syncSummary.getModel();
        final String[] dimensionFields = syncModel.getAllDimensionFields().toArray(new String[0]);

        DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());
        // 是否需要执行构建维度属性 append_field
        if (syncModel.haveHashDim()) {
            final List<String> hashDimensionList = syncModel.getHashDimensionList();
            // The later detail update writes a dimhash column only when this hash mapping was
            // applied.
            dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), hashDimensionList));
        }
        // 分组，同步数据到目标，返回重复数据和更新id
        DataSetX dsxGroup = dsxDetail.groupBy(dimensionFields)
                .reduceGroup(new SyncDataToSumGroupReduceFunction(dsxDetail.getRowMeta(), dto));
        // Both this filter and the collectstatus = 0 filter below read the same dsxGroup.
        DataSetX dsxSum = dsxGroup.filter("collectstatus = 1");

        // 计算公式和目标取数的id
        if (dto.needCaculate()) {
            // 先取目标的数据
            final Input[] sumInput = mergeInput.getSumInput();
            if (sumInput != null && sumInput.length > 0) {
                // Existing target rows get summaryid 0 so the union has that column; unless a
                // later step changes it, the final summaryid = 1 filter keeps them out of the
                // insert.
                DataSetX dsxInputSum = session.fromInput(sumInput);
                // 要增加summaryid
                dsxInputSum = dsxInputSum.addFields(new Field[]{new Field("summaryid", DataType.LongType)}, new Object[]{0L});
                // 合并dsxsum
                dsxSum = dsxSum.union(dsxInputSum);
            }

            FAFSummaryCalculateDTO calculateDTO = dto.buildCalculateDTO();
            FAFJoinLinkInfo leftJoin = calculateDTO.getLink();
            OrmInput leftOrmInput = FAFAlgoX.createOrmInput(leftJoin);
            // The detail side is joined on leftField = rightField, and the second grouping uses
            // replaceGrouperFields because the join output carries the link column under the
            // replacement name.
            DataSetX dsXLeft = session.fromInput(leftOrmInput);
            // 执行关联
            final JoinDataSetX joinDataSetX = dsxSum.leftJoin(dsXLeft).on(leftJoin.getLeftField(), leftJoin.getRightField())
                    .withFunc(new FAFJoinLinkFunction(dsxSum.getRowMeta(), leftJoin));
            // 再次分组
            dsxSum = joinDataSetX.groupBy(replaceGrouperFields(dimensionFields, leftJoin))
                    .reduceGroup(new FAFSummaryCalculateGroupReduceFunction(dsxSum.getRowMeta(), joinDataSetX.getRowMeta(), calculateDTO));

        }

        // 顺便执行更新明细
        DataSetX dsxOutToDetail = dsxGroup.filter("collectstatus = 0");
        final FAFSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
        final Output dbOutputDetail = new XDbOutput("fias", updateDetail.toUpdateSQL(), updateDetail.getRowMeta());
        // The selected columns, in this order, feed the update statement built by
        // getUpdateDetailTableSQL.
        if (syncModel.haveHashDim()) {
            dsxOutToDetail.select(new String[]{"summaryid", "dimhash", "id"}).output(dbOutputDetail);
        } else {
            dsxOutToDetail.select(new String[]{"summaryid", "id"}).output(dbOutputDetail);
        }

        // 取出来目标和输出即可
        dsxSum = dsxSum.filter("summaryid = 1").removeFields(new String[]{"summaryid", "operationstatus", "collectstatus"});
        // 是否需要增加创建时间字段
        if (syncModel.isHaveTimeField()) {
            // The Date is created once while the chain is built, so every inserted row of this
            // input gets the same timestamp.
            dsxSum = dsxSum.addFields(new Field[]{new Field("fcreatetime", DataType.TimestampType)}, new Object[]{new Date()});
        }
        String insertSQL = syncModel.getInsertSumTableSQL();
        // 输出主表数据
        final Output dbOutputSum = new XDbOutput("fias", insertSQL, dsxSum.getRowMeta());
        dsxSum.output(dbOutputSum);

    }
}
