/*
 * Checks the guards on the data-check report list's refresh-result operation. Real checks run
 * first and produce three reports, which are found again by run mode, org and result. They are
 * then selected in a list view and the operation is run. The test reads the tip, the confirm
 * prompt and the refresh count that the view records.
 */
package kd.macc.faf.bservice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;

class DataCheckReportListTest {

    /**
     * Runs one data check for the model over period1 and the given orgs; the assertions expect one
     * report per org.
     */
    private static void check(ModelFixture f, DataCheckRunModeEnum mode, List<Long> orgs) {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setModelPkvalue((Long) f.model.getPkValue());
        params.setOrgList(orgs);
        params.setPeriodList(List.of((Long) f.period1.getPkValue()));
        params.setRunmode(mode.getCode());
        DataCheckRuleExecutor.create(params).execute();
    }

    /**
     * Selects the given report ids as list rows and returns whether the operation went ahead.
     */
    private static boolean run(ListView view, FormOperate op, Object... reports) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : reports) {
            rows.add(new ListSelectedRow(id));
        }
        view.setSelectedRows(rows);
        return view.doOperation(op);
    }

    @Test
    void refreshCheckResultIsGuardedByRunModeAndPassedReports() {
        ModelFixture f = new ModelFixture().withTables();
        // Only org1 gets a detail row; the assertions below expect org1's manual report to fail
        // and org2's to pass.
        TestData.save(f.tableNumber + "_d", f.orgDim.getString("number"), f.org1, f.periodDim.getString("number"),
                f.period1, "summaryid", -1L);
        check(f, DataCheckRunModeEnum.MANUAL, List.of((Long) f.org1.getPkValue(), (Long) f.org2.getPkValue()));
        check(f, DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA, List.of((Long) f.org2.getPkValue()));
        Map<String, Object> reports = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("faf_datacheckreport", "id,org,runmode,checkresult",
                new QFilter("model", "=", f.model.getPkValue()).toArray())) {
            // The key joins run mode code, org tag and check result, so "0org10" is org1's manual
            // report with result 0.
            reports.put(r.getString("runmode") + (r.getLong("org") == (Long) f.org1.getPkValue() ? "org1" : "org2") + r.getString("checkresult"), r.get("id"));
        }
        Object failed = reports.get("0org10");
        Object passed = reports.get("0org21");
        Object replenished = reports.get("2org21");
        assertEquals(Set.of("0org10", "0org21", "2org21"), reports.keySet());

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("faf_datacheckreport");
        ListView view = new ListView(parameter);
        view.open(new DataCheckReportList());

        // One selected report from the replenish run mode stops the whole operation before any
        // confirmation is asked.
        assertFalse(run(view, new FormOperate("refreshcheckresult"), failed, replenished));
        assertEquals("执行方式是“数据补录后自动校验”的报告不支持更新报告结果。", view.getLastTip());
        assertNull(view.getLastConfirmMessage());

        FormOperate op = new FormOperate("refreshcheckresult");
        // The assertions below expect ishasright to be cleared once the operation stops to ask for
        // confirmation.
        op.getOption().setVariableValue("ishasright", "true");
        assertFalse(run(view, op, failed, passed));
        assertEquals("所选的校验报告中存在校验结果为通过的报告，请确认是否继续更新校验结果。", view.getLastConfirmMessage());
        assertEquals("contentChange", view.getLastConfirmListener().getCallBackId());
        assertEquals(op, view.getLastConfirmListener().getListener());
        assertNull(op.getOption().getVariableValue("ishasright"));
        assertEquals(0, view.getRefreshCount());

        // This parameter marks the rerun as the answer to the prompt, so it goes ahead with a
        // batch size of one and refreshes the list.
        op.getParameter().put("sourceName", "MessageCallBackType");
        assertTrue(run(view, op, failed, passed));
        assertEquals("1", op.getOption().getVariableValue("batchop_batchsize"));
        assertEquals(1, view.getRefreshCount());
        // With no passed report selected, no confirmation is needed and the operation runs at
        // once.
        assertTrue(run(view, new FormOperate("refreshcheckresult"), failed));
        assertEquals(2, view.getRefreshCount());
    }
}
