/*
 * Checks the detail rows of a model for each org and period. For every pair it reads the summaryid
 * of each detail row, looks those ids up in the wide table, and counts the rows whose id is not
 * found. A pair passes only when that count is zero. All reports are saved together at the end,
 * and a summary message with the report and failure counts is returned.
 */
package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * Data check of a model for orgs and periods: passes when every detail row of the org and period
 * is summarised, i.e. its summaryid is a row of the wide table. Writes one report per org and
 * period.
 */
public class DataCheckRuleExecutor {

    private static final Log logger = LogFactory.getLog(DataCheckRuleExecutor.class);

    private final DataCheckRuleExecParams params;

    private DataCheckRuleExecutor(DataCheckRuleExecParams params) {
        this.params = params;
    }

    /**
     * create is the only way to get an executor; the constructor is private.
     */
    public static DataCheckRuleExecutor create(DataCheckRuleExecParams params) {
        return new DataCheckRuleExecutor(params);
    }

    public ErrorCode execute() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(params.getModelPkvalue(), "pa_analysismodel");
        String tableNumber = model.getString("tablenumber");
        // Both entity names come from the model's table number, the detail one for rows and the
        // other for the wide table.
        String detailEntity = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        String sumEntity = AnalysisModelUtil.buildEntityNumber(tableNumber);
        DataSyncModel syncModel = new DataSyncModel(model);
        String orgField = syncModel.getOrgNumber();
        String periodField = syncModel.getPeriodNumber();
        // When either the org or the period field name is empty, the check ends with a fail code
        // before any report is built or saved.
        if (orgField.isEmpty() || periodField.isEmpty()) {
            return new ErrorCode("fail", ResManager.loadKDString("分析模型缺少组织或期间维度，无法校验。",
                    "DataCheckRuleExecutor_0", "macc-faf-business"));
        }
        List<DynamicObject> reports = new ArrayList<>();
        int failed = 0;
        // One report is built per org and period pair, so 2 orgs and 3 periods give 6 reports.
        for (Long org : params.getOrgList()) {
            for (Long period : params.getPeriodList()) {
                QFilter scope = new QFilter(orgField, "=", org).and(new QFilter(periodField, "=", period));
                // The list keeps duplicates, so several detail rows sharing one summary id each
                // count toward the row total.
                List<Long> summaryIds = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query(detailEntity, "summaryid", scope.toArray())) {
                    summaryIds.add(row.getLong("summaryid"));
                }
                Set<Long> existing = new HashSet<>();
                // A pair with no detail rows skips the lookup and passes with 0 rows and 0
                // missing.
                if (!summaryIds.isEmpty()) {
                    for (DynamicObject row : QueryServiceHelper.query(sumEntity, "id",
                            new QFilter("id", "in", new HashSet<>(summaryIds)).toArray())) {
                        existing.add(row.getLong("id"));
                    }
                }
                // summaryIds [7, 7, 9] with only 7 found gives 1 missing row, and the pair fails.
                long missing = summaryIds.stream().filter(id -> !existing.contains(id)).count();
                // failed counts failing pairs, not missing rows.
                failed += missing > 0 ? 1 : 0;
                reports.add(newReport(org, period, missing == 0, String.format(
                        ResManager.loadKDString("明细数据%1$s行，未汇总%2$s行。", "DataCheckRuleExecutor_1", "macc-faf-business"),
                        summaryIds.size(), missing)));
            }
        }
        // Nothing is saved until both loops finish, so an exception in the loops leaves no
        // reports.
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        String message = String.format(ResManager.loadKDString("分析模型%1$s数据校验完成：%2$s个报告，%3$s个未通过。",
                "DataCheckRuleExecutor_2", "macc-faf-business"), model.getString("number"), reports.size(), failed);
        if (params.isSendMessage()) {
            logger.info(message);
        }
        // The code is success even when some pairs fail; the failures show only in the message
        // count.
        return new ErrorCode("success", message);
    }

    private DynamicObject newReport(Long org, Long period, boolean pass, String detail) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(DataCheckBusinessHelper.REPORT_ENTITY);
        // Model, org and period are set by pk value rather than as loaded objects.
        report.set("model", params.getModelPkvalue());
        report.set("org", org);
        report.set("period", period);
        report.set("batchno", params.getBatchNo());
        report.set("runmode", params.getRunmode());
        report.set("checkresult", pass ? DataCheckBusinessHelper.RESULT_PASS : DataCheckBusinessHelper.RESULT_FAIL);
        report.set("checktime", new Date());
        report.set("detail", detail);
        return report;
    }
}
