// Stand-in for the platform: batch settings of a report query and the rows of the current batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {

    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int countPerBatch);

    void setMaxRowCountCached(int maxRowCountCached);
}
