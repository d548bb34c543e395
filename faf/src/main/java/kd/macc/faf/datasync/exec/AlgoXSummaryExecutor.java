package kd.macc.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSummary;

/**
 * 使用AlgoX引擎，进行数据汇总
 */
public class AlgoXSummaryExecutor {

    private final DataSyncSummary dataSyncSummary;

    public AlgoXSummaryExecutor(DynamicObject model, DataSyncParams params) {
        this.dataSyncSummary = new DataSyncSummary(model, params);
    }

    /**
     * Every batch is queued into one session, which is returned once a batch was queued in it.
     * Null is returned when the model has no merge inputs.
     */
    public JobSession exec() {
        AlgoxSummaryExec exec = new AlgoxSummaryExec(dataSyncSummary);
        JobSession result = null;
        while (exec.hasNext()) {
            JobSession jobSession = result == null ? generatorSession() : result;
            if (exec.exec(jobSession)) {
                result = jobSession;
            }
        }
        return result;
    }

    private JobSession generatorSession() {
        return AlgoX.createSession("faf_AlgoXSummaryExecutor",
                ResManager.loadKDString("财务分析基础服务-汇总",
                        "AlgoXSummaryExecutor_0",
                        "macc-faf-business", new Object[0]));
    }

}
