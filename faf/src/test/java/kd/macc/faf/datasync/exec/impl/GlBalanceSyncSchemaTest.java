/*
 * Tests that a general-ledger balance source syncs into an analysis model's detail table and its
 * summary table. Org, period and account map straight across, a text dimension takes the
 * comassist1 assistant name, and the qty measure is chosen per row by a condition on the account
 * number. A second model, whose third dimension is sourced from bos_org, must finish with no
 * detail rows and every task-management row in status "2". The helpers are used in order: schema()
 * configures the source and mapping, balance() seeds source rows, run() starts the sync and polls
 * the cache, and rows() reads the result tables.
 */
package kd.macc.faf.datasync.exec.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.SyncDataExecutor;
import kd.macc.faf.dto.DataExtractingDTO;

class GlBalanceSyncSchemaTest {

    /**
     * Shared by balance() and schema(): each assistant detail row is saved under this group, and
     * the source's comassist1 entry points its value source at the same group, so the schema can
     * read comassist1-name.
     */
    private static final DynamicObject ASSIST_GROUP = TestData.basedata("bos_assistantdatagroup", TestData.unique("ag"));

    private static void balance(DynamicObject org, DynamicObject period, DynamicObject account, String end, String debit) {
        // Saves a fresh assistant detail per balance row, named "辅助" plus the org id, so the text
        // dimension depends only on the org. Every org1 row therefore reads "辅助<org1 id>".
        DynamicObject assist = TestData.save("bos_assistantdata_detail", "number", TestData.unique("ad"),
                "name", "辅助" + org.getPkValue(), "enable", "1", "group", ASSIST_GROUP);
        TestData.save("gl_balance", "org", org, "period", period, "account", account,
                "endlocal", TestData.dec(end), "debitlocal", TestData.dec(debit), "comassist1", assist.getPkValue());
    }

    /** amount = endlocal; qty = endlocal on account1, debitlocal on other accounts; text = comassist1's name. */
    private static void schema(ModelFixture f, DynamicObject model, DynamicObject accountDim) {
        DynamicObject source = TestData.save("pa_datasourceconfig", "number", TestData.unique("gl"), "name", "gl",
                "enable", "1", "datasource_type", "4", "entitynumber", "gl_balance");
        TestData.addRow(source, "comassistentry", "comassist", "comassist1", "valuesourcetype", "2",
                "assistantvaluesource", ASSIST_GROUP);
        SaveServiceHelper.save(new DynamicObject[]{source});
        DynamicObject schema = TestData.schema(model, source);
        TestData.addRow(schema, "dimensionentry", "dimension", f.textDim, "dimselecttype", "1", "dimensionfield", "comassist1-name");
        TestData.addRow(schema, "dimensionentry", "dimension", f.orgDim, "dimselecttype", "1", "dimensionfield", "org");
        TestData.addRow(schema, "dimensionentry", "dimension", f.periodDim, "dimselecttype", "1", "dimensionfield", "period");
        TestData.addRow(schema, "dimensionentry", "dimension", accountDim, "dimselecttype", "1", "dimensionfield", "account");
        // selecttype "3" is SelectTypeEnum.MEASUREFIELD, so amount copies endlocal unchanged.
        TestData.addRow(schema, "measureentry", "measure", f.amount, "selecttype", "3", "measurefield", "endlocal");
        // The condition picks endlocal for account1 and debitlocal for any other account. For
        // example, an account2 row with endlocal 200 and debitlocal 20 yields qty 20.
        TestData.addRow(schema, "measureentry", "measure", f.qty, "selecttype", "1", "condition_tag",
                "account.number == '" + f.account1.getString("number") + "' ? endlocal : debitlocal");
        SaveServiceHelper.save(new DynamicObject[]{schema});
    }

    private static String run(ModelFixture f, DynamicObject model) throws InterruptedException {
        // Covers org1 and org2 but only period1, so the seeded period2 row (endlocal 900) must
        // never reach the model.
        DataExtractingDTO dto = new DataExtractingDTO(Set.of((Long) f.org1.getPkValue(), (Long) f.org2.getPkValue()), "1",
                null, null, "bd_period", Set.of((Long) f.period1.getPkValue()), f.orgDim.getString("number"),
                f.periodDim.getString("number"));
        // Registering the task creates the faf_taskmanagement rows that the test later finds by
        // request id.
        dto.setRegisterTask(true);
        dto.setTaskExecType("manual");
        SyncDataExecutor executor = new SyncDataExecutor(model.getPkValue(), dto);
        // sync() only reports that the job was accepted; the data arrives asynchronously, hence
        // the polling below.
        assertEquals("success", executor.sync().getCode());
        String value = null;
        // Polls up to 300 times at 100 ms, about 30 seconds. It stops early on "summarySuccess" or
        // on a value naming failed orgs ("失败组织"). On timeout the value stays null and the result
        // starts with "null#", which fails the callers' startsWith check.
        for (int i = 0; i < 300 && !"summarySuccess".equals(value) && (value == null || !value.contains("失败组织")); i++) {
            Thread.sleep(100);
            value = DistributeCache.getCache(IDataCacheModule.FAF).get("FAF|" + executor.getRequestId());
        }
        // Appends the request id after '#' so callers can check the status prefix and also recover
        // the id for a task query.
        return value + "#" + executor.getRequestId();
    }

    /** "org|period|account|amount|qty|text" rows, sorted. */
    private static List<String> rows(String table, ModelFixture f, String account) {
        // Column names are "f" plus each dimension or measure number, selected in the fixed order
        // org, period, account, amount, qty, text that the row strings follow. Only the two
        // fixture orgs are read.
        String sql = "select f" + f.orgDim.getString("number") + ", f" + f.periodDim.getString("number") + ", f" + account
                + ", f" + f.amount.getString("number") + ", f" + f.qty.getString("number")
                + ", f" + f.textDim.getString("number") + " from " + table
                + " where f" + f.orgDim.getString("number") + " in (?, ?)";
        List<String> rows = DB.query(DBRoute.of("fias"), sql, new Object[]{f.org1.getPkValue(), f.org2.getPkValue()}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                // stripTrailingZeros().toPlainString() turns a stored decimal such as 100.0000
                // into "100", matching the plain numbers in the expected strings.
                list.add(rs.getLong(1) + "|" + rs.getLong(2) + "|" + rs.getLong(3) + "|"
                        + rs.getBigDecimal(4).stripTrailingZeros().toPlainString() + "|" + rs.getBigDecimal(5).stripTrailingZeros().toPlainString()
                        + "|" + rs.getString(6));
            }
            return list;
        });
        // Natural string order makes the comparison independent of the order in which the database
        // returns rows.
        rows.sort(null);
        return rows;
    }

    @Test
    void balancesSyncByOrgPeriodAccountWithConditionAndSummaryAndOtherAccountSourceRunsNoJob() throws Exception {
        ModelFixture f = new ModelFixture().withTables();
        schema(f, f.model, f.accountDim);
        // The two org1/period1/account1 rows (100 and 5) stay separate in the detail table but
        // must add up to 105 in the summary. The period2 row lies outside the requested period.
        balance(f.org1, f.period1, f.account1, "100", "10");
        balance(f.org1, f.period1, f.account1, "5", "1");
        balance(f.org1, f.period1, f.account2, "200", "20");
        balance(f.org2, f.period1, f.account1, "300", "30");
        balance(f.org2, f.period1, f.account2, "400", "40");
        balance(f.org1, f.period2, f.account1, "900", "90");

        assertTrue(run(f, f.model).startsWith("summarySuccess#"));
        String p1 = "|" + f.period1.getPkValue() + "|";
        String t1 = "|辅助" + f.org1.getPkValue();
        String t2 = "|辅助" + f.org2.getPkValue();
        String o1a1 = f.org1.getPkValue() + p1 + f.account1.getPkValue();
        String o1a2 = f.org1.getPkValue() + p1 + f.account2.getPkValue();
        String o2a1 = f.org2.getPkValue() + p1 + f.account1.getPkValue();
        String o2a2 = f.org2.getPkValue() + p1 + f.account2.getPkValue();
        String account = f.accountDim.getString("number");
        // Account1 rows expect qty equal to amount (endlocal); account2 rows expect debitlocal,
        // for example 200 and 20.
        List<String> detail = new ArrayList<>(List.of(o1a1 + "|100|100" + t1, o1a1 + "|5|5" + t1, o1a2 + "|200|20" + t1,
                o2a1 + "|300|300" + t2, o2a2 + "|400|40" + t2));
        detail.sort(null);
        assertEquals(detail, rows("t_" + f.tableNumber + "_d", f, account));
        // The summary merges the duplicate org1/account1 key: 100 + 5 gives 105 for both amount
        // and qty. Every other key is unchanged from the detail.
        assertEquals(List.of(o1a1 + "|105|105" + t1, o1a2 + "|200|20" + t1, o2a1 + "|300|300" + t2, o2a2 + "|400|40" + t2),
                rows("t_" + f.tableNumber, f, account));

        // The new dimension draws its members from bos_org, while schema() still maps it from the
        // balance's account field.
        DynamicObject orgAccountDim = TestData.dimension(f.system, TestData.unique("dacc"), "1", "bos_org", null);
        orgAccountDim = SaveServiceHelper.save(new DynamicObject[]{orgAccountDim})[0];
        // LinkedHashMap keeps the dimensions in insertion order when the model is built.
        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        dims.put(f.orgDim, "0");
        dims.put(f.periodDim, "1");
        dims.put(orgAccountDim, "2");
        dims.put(f.textDim, null);
        DynamicObject model = TestData.model(f.system, dims, f.amount, f.qty);
        String number = TestData.unique("glx");
        // The table number determines the physical table names, which are read below as "t_dyn"
        // plus the number, with "_d" for detail.
        TestData.createTables(model.getPkValue(), "表" + number, number);
        schema(f, model, orgAccountDim);
        // The run must still report summarySuccess even though no rows are expected to land.
        String result = run(f, model);
        assertTrue(result.startsWith("summarySuccess#"), result);
        assertEquals(List.of(), rows("t_dyn" + number + "_d", f, orgAccountDim.getString("number")));
        // The request id is parsed from the text after '#' in run()'s result.
        List<DynamicObject> subTasks = QueryServiceHelper.query("faf_taskmanagement", "execstatus, entryentity.subtaskstatus",
                new QFilter[]{new QFilter("requestid", "=", Long.valueOf(result.substring(result.indexOf('#') + 1)))});
        // Expects four rows, each with execstatus and sub-task status "2".
        assertEquals(List.of("2|2", "2|2", "2|2", "2|2"), subTasks.stream()
                .map(r -> r.getString("execstatus") + "|" + r.getString("entryentity.subtaskstatus")).sorted().toList());
    }
}
