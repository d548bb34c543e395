/*
 * For each group, reduce emits every input row stamped with a fresh summary id, then one extra
 * summary row. The summary row is a copy of the group's first row with its id column set to that
 * summary id and summaryid set to 1. Each ordinary measure field holds the group's total,
 * operationstatus is 0 and collectstatus is 1.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.summary.FAFSummaryDataDTO;

/**
 * 输出源分录行，并追加一条指标汇总行。
 */
public class SyncDataToSumGroupReduceFunction extends GroupReduceFunction {



    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    /**
     * 指标字段的位置
     */
    private final List<Integer> orginalMeasureIndex;

    /**
     * 汇总标识的位置
     */
    private final int summaryIdIndex;

    /**
     * 同步状态位置
     */
    private final int operationstatusIndex;
    /**
     * 归集状态位置
     */
    private final int collectstatusIndex;


    public SyncDataToSumGroupReduceFunction(RowMeta rowMeta, FAFSummaryDataDTO dto) {
        this.rowMeta = rowMeta;
        List<String> omNumbers = dto.getOrdinaryMeasureNumbers();
        orginalMeasureIndex = new ArrayList<>(omNumbers.size());
        for (String omNumber : omNumbers) {
            orginalMeasureIndex.add(rowMeta.getFieldIndex(omNumber));
        }
        summaryIdIndex = rowMeta.getFieldIndex("summaryid");
        operationstatusIndex = rowMeta.getFieldIndex("operationstatus");
        collectstatusIndex = rowMeta.getFieldIndex("collectstatus");
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<Integer, BigDecimal> calMap = new HashMap<>();
        RowX sumRowX = null;
        // 生成汇总行的汇总ID
        long summaryId = DB.genGlobalLongId();
        for (RowX row : iterable) {
            if (sumRowX == null) {
                // The copy is taken before the first row's summaryid is overwritten, and position
                // 0 is treated as the id column.
                sumRowX = row.copy();
                // id
                sumRowX.set(0, summaryId);
                // 汇总标识
                sumRowX.set(summaryIdIndex, 1L);
            }
            // 设置行标识，源分录行为汇总ID
            row.set(summaryIdIndex, summaryId);
            //当前非汇总的源分录行
            collector.collect(row);
            // 根据 index 取出数据累加到 calMap 里
            for (Integer index : orginalMeasureIndex) {
                // Null measures are skipped: values 10, null and 5 total 15, and a measure that is
                // null on every row totals zero.
                BigDecimal bigDecimal = row.getBigDecimal(index);
                if (bigDecimal == null) {
                    continue;
                }
                calMap.put(index, calMap.getOrDefault(index, BigDecimal.ZERO).add(bigDecimal));
            }
        }

        // An empty group emits nothing, and the generated id goes unused.
        if (sumRowX == null) {
            return;
        }
        // 重新赋值
        for (Integer index : orginalMeasureIndex) {
            sumRowX.set(index, calMap.getOrDefault(index, BigDecimal.ZERO));
        }
        // operationstatus 重置为 0 , collectstatus 设置为 1
        sumRowX.set(operationstatusIndex, 0L);
        sumRowX.set(collectstatusIndex, 1L);
        // 汇总后的数据
        collector.collect(sumRowX);

    }
}
