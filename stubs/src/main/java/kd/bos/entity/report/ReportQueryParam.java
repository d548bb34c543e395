// Stand-in for the platform: what a report query is run with.
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public ReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
