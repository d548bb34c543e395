/*
 * Exercises SyncDataExecutor end to end. It checks valid and sync results, the detail and summary
 * tables a sync fills, and the task, period-control and check-report records it leaves. Each test
 * saves a schema on ai_bizvoucher and some bills, starts sync, and lets await poll the FAF cache
 * under the executor's request id until a summary or success value shows. rows reads model tables
 * and query reads platform entities filtered by one field, so each check compares plain string
 * lists.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;

class SyncDataExecutorTest {

    /**
     * Entries are triples of account, amount and description, each becoming one entryentity row.
     * The saved bill is returned so its id can be matched against fsourcebillid.
     */
    private static DynamicObject bill(DynamicObject org, DynamicObject period, Date date, Object... entries) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        bill.set("billno", TestData.unique("bv"));
        bill.set("org", org);
        bill.set("period", period);
        bill.set("bizdate", date);
        for (int i = 0; i < entries.length; i += 3) {
            TestData.addRow(bill, "entryentity", "account", entries[i], "amount", TestData.dec((String) entries[i + 1]),
                    "description", entries[i + 2]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0];
    }

    /** Schema on ai_bizvoucher: qty = amount of account1 rows only; the text is kept only for account1. */
    private static DynamicObject schema(ModelFixture f, DynamicObject model, DynamicObject timeDim, String timeField) {
        // Type "1" source with an empty entitynumber, saved before the schema refers to it.
        DynamicObject source = TestData.save("pa_datasourceconfig", "number", TestData.unique("ds"), "name", "ds",
                "enable", "1", "datasource_type", "1", "entitynumber", "");
        DynamicObject schema = TestData.schema(model, source);
        TestData.addRow(schema, "dimensionentry", "dimension", f.orgDim, "dimselecttype", "1", "dimensionfield", "org");
        // The time dimension and its field are parameters, so one builder serves both the period
        // model and the date model.
        TestData.addRow(schema, "dimensionentry", "dimension", timeDim, "dimselecttype", "1", "dimensionfield", timeField);
        TestData.addRow(schema, "dimensionentry", "dimension", f.accountDim, "dimselecttype", "1", "dimensionfield", "entryentity.account");
        // The filter compares the account dimension with account1's primary key. Rows of other
        // accounts get an empty text, as the expected ||B rows show.
        TestData.addRow(schema, "dimensionentry", "dimension", f.textDim, "dimselecttype", "1", "dimensionfield", "entryentity.description",
                "dimconditionval_tag", "{\"filterRow\":[{\"fieldName\":\"" + f.accountDim.getString("number")
                        + "\",\"compareType\":\"=\",\"value\":[" + f.account1.getPkValue() + "]}]}");
        TestData.addRow(schema, "dimensionentry", "dimension", f.enumDim, "dimselecttype", "3", "dimdefaultvalue", "B");
        TestData.addRow(schema, "measureentry", "measure", f.amount, "selecttype", "3", "measurefield", "entryentity.amount");
        // qty is the amount on account1 rows and 0 otherwise, so an account2 amount of 30 gives
        // qty 0.
        TestData.addRow(schema, "measureentry", "measure", f.qty, "selecttype", "1", "condition_tag",
                "entryentity.account.number == '" + f.account1.getString("number") + "' ? entryentity.amount : 0");
        return SaveServiceHelper.save(new DynamicObject[]{schema})[0];
    }

    /**
     * Reads the cache before each 100 ms sleep, for at most 300 reads, and stops on summarySuccess
     * or any value starting with success:. An error value does not stop it, so a failed run
     * returns after about 30 seconds with its last value.
     */
    private static String await(SyncDataExecutor executor) throws InterruptedException {
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        String value = null;
        for (int i = 0; i < 300; i++) {
            value = cache.get("FAF|" + executor.getRequestId());
            if ("summarySuccess".equals(value) || value != null && value.startsWith("success:")) {
                break;
            }
            Thread.sleep(100);
        }
        return value;
    }

    /** Rows of a model table as "org|time|account|text|enum|amount|qty", sorted. */
    private static List<String> rows(String table, ModelFixture f, String timeDim, String extra) {
        // extra appends further columns, and table may carry an alias, as the period test does
        // with d and a correlated subquery.
        String sql = "select f" + f.orgDim.getString("number") + ", f" + timeDim + ", f" + f.accountDim.getString("number")
                + ", f" + f.textDim.getString("number") + ", f" + f.enumDim.getString("number") + ", f" + f.amount.getString("number")
                + ", f" + f.qty.getString("number") + extra + " from " + table + " where f" + f.orgDim.getString("number") + " in (?, ?)";
        List<String> rows = DB.query(DBRoute.of("fias"), sql, new Object[]{f.org1.getPkValue(), f.org2.getPkValue()}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // The column count comes from the result metadata, so extra columns are included.
                // String.valueOf turns a null into the text null, not an empty string.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.append(i > 1 ? "|" : "").append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                            : value instanceof Date ? value.toString().substring(0, 10) : String.valueOf(value).trim());
                }
                list.add(row.toString());
            }
            return list;
        });
        // Sorted so the comparison ignores the order the database returns rows in.
        rows.sort(null);
        return rows;
    }

    /**
     * Covers both orgs and both periods. timeType with start and end selects period or date mode,
     * and timeDim names the model's time dimension.
     */
    private static DataExtractingDTO dto(ModelFixture f, String timeType, Date start, Date end, DynamicObject timeDim) {
        return new DataExtractingDTO(Set.of((Long) f.org1.getPkValue(), (Long) f.org2.getPkValue()), timeType, start, end,
                "bd_period", Set.of((Long) f.period1.getPkValue(), (Long) f.period2.getPkValue()),
                f.orgDim.getString("number"), timeDim.getString("number"));
    }

    /**
     * Runs one query filtered by key = requestOrModel and joins each row's selected properties
     * with |, e.g. "2|100.00%" for execstatus and progress.
     */
    private static List<String> query(String entity, String fields, Object requestOrModel, String key) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter(key, "=", requestOrModel)})) {
            list.add(String.join("|", row.getDynamicObjectType().getProperties().stream().map(p -> row.getString(p.getName())).toList()));
        }
        return list;
    }

    /**
     * Syncs the same scope four times: two runs register tasks, two do not, and every run after
     * the first sets force. Each run must leave identical detail and summary rows, so a rerun
     * replaces old rows rather than adding to them.
     */
    @Test
    void syncByPeriodWithOrWithoutTasksReplacesOldRowsAndSummarisesEachUnit() throws Exception {
        ModelFixture f = new ModelFixture().withTables();
        schema(f, f.model, f.periodDim, "period");
        Object a1 = f.account1.getPkValue();
        Object a2 = f.account2.getPkValue();
        // b1 has two account1 entries with the same text x, which fold into one summary row of 100
        // + 50 = 150.
        long b1 = (Long) bill(f.org1, f.period1, TestData.date(2024, 1, 10), a1, "100", "x", a1, "50", "x", a2, "30", "y").getPkValue();
        long b2 = (Long) bill(f.org2, f.period2, TestData.date(2024, 2, 10), a1, "20", "w", a2, "7", "z").getPkValue();
        String o1 = f.org1.getPkValue() + "|" + f.period1.getPkValue() + "|";
        String o2 = f.org2.getPkValue() + "|" + f.period2.getPkValue() + "|";
        // Each detail row ends with its bill id, form id and the amount of the summary row its
        // fsummaryid points to; both account1 rows of b1 point to 150.
        List<String> detail = List.of(o1 + a1 + "|x|B|100|100|" + b1 + "|ai_bizvoucher|150", o1 + a1 + "|x|B|50|50|" + b1 + "|ai_bizvoucher|150",
                o1 + a2 + "||B|30|0|" + b1 + "|ai_bizvoucher|30", o2 + a1 + "|w|B|20|20|" + b2 + "|ai_bizvoucher|20",
                o2 + a2 + "||B|7|0|" + b2 + "|ai_bizvoucher|7");
        List<String> sum = List.of(o1 + a1 + "|x|B|150|150", o1 + a2 + "||B|30|0", o2 + a1 + "|w|B|20|20", o2 + a2 + "||B|7|0");
        String table = "t_" + f.tableNumber;
        // Correlated subquery that reads the summary amount through fsummaryid; it needs the
        // detail table aliased as d.
        String sumOfDetail = ", fsourcebillid, fsourceformid, (select s.f" + f.amount.getString("number") + " from " + table
                + " s where s.fid = d.fsummaryid)";
        // two registered runs, then two without tasks: each org/period unit takes only its own scope
        for (int run = 0; run < 4; run++) {
            DataExtractingDTO dto = dto(f, "1", null, null, f.periodDim);
            dto.setRegisterTask(run < 2);
            dto.setTaskExecType("manual");
            dto.setForce(run > 0);
            SyncDataExecutor executor = new SyncDataExecutor(f.model.getPkValue(), dto);
            assertEquals("success", executor.sync().getCode());
            assertEquals("summarySuccess", await(executor));

            assertEquals(detail, rows(table + "_d d", f, f.periodDim.getString("number"), sumOfDetail), "run " + run);
            assertEquals(sum, rows(table, f, f.periodDim.getString("number"), ""), "run " + run);
            // Runs that register tasks leave four task records for the request, each with status 2
            // at 100.00%, and eight subtask entries with status 2. The other runs leave none.
            assertEquals(Collections.nCopies(run < 2 ? 4 : 0, "2|100.00%"), query("faf_taskmanagement", "execstatus, progress",
                    Long.valueOf(executor.getRequestId()), "requestid"));
            assertEquals(Collections.nCopies(run < 2 ? 8 : 0, "2"), query("faf_taskmanagement", "entryentity.subtaskstatus",
                    Long.valueOf(executor.getRequestId()), "requestid"));
        }
        // After the four runs the model has four period-control rows with status 0 on bd_period
        // and four check reports with result 1.
        assertEquals(Collections.nCopies(4, "0|bd_period"), query("faf_periodctrl", "status, periodbasedata", f.model.getPkValue(), "model"));
        assertEquals(Collections.nCopies(4, "1"), query("faf_datacheckreport", "checkresult", f.model.getPkValue(), "model"));
    }

    /**
     * Points the schema's source at an entity that does not exist, so both period units of org1
     * fail. The cache summary must count one failed org and end with that org's number.
     */
    @Test
    void failedUnitsCountTheirOrgOnce() throws Exception {
        ModelFixture f = new ModelFixture().withTables();
        // The schema's datasource is reloaded as a full pa_datasourceconfig before its
        // entitynumber is changed.
        DynamicObject source = schema(f, f.model, f.periodDim, "period").getDynamicObject("datasource");
        source = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "pa_datasourceconfig");
        source.set("entitynumber", "faf_nosuchsource");
        SaveServiceHelper.update(source);
        DataExtractingDTO dto = new DataExtractingDTO(Set.of((Long) f.org1.getPkValue()), "1", null, null, "bd_period",
                Set.of((Long) f.period1.getPkValue(), (Long) f.period2.getPkValue()), f.orgDim.getString("number"),
                f.periodDim.getString("number"));
        dto.setRegisterTask(true);
        dto.setTaskExecType("manual");
        SyncDataExecutor executor = new SyncDataExecutor(f.model.getPkValue(), dto);
        // sync still returns success here; the failure shows later, in the cache value.
        assertEquals("success", executor.sync().getCode());
        String value = "";
        // Reads give the text null until the cache holds a value. Polling stops once the
        // failed-org label appears or after 300 reads.
        for (int i = 0; i < 300 && !value.contains("失败组织编码"); i++) {
            Thread.sleep(100);
            value = String.valueOf(DistributeCache.getCache(IDataCacheModule.FAF).get("FAF|" + executor.getRequestId()));
        }
        // Zero successful orgs and one failed org: the two failed period units of org1 count once.
        assertTrue(value.contains("成功0个组织，失败1个组织"), value);
        assertTrue(value.endsWith(f.org1.getString("number")), value);
    }

    /**
     * Builds a date-based model and syncs by date range with time type 2 and no task registration.
     * Only bills dated inside the range reach the tables.
     */
    @Test
    void syncByDateRangeFillsTheRangeWithoutTasks() throws Exception {
        ModelFixture f = new ModelFixture();
        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        dims.put(f.orgDim, "0");
        dims.put(f.dateDim, "1");
        dims.put(f.accountDim, "2");
        // Text and enum get a null code, unlike org, date and account.
        dims.put(f.textDim, null);
        dims.put(f.enumDim, null);
        DynamicObject model = TestData.model(f.system, dims, f.amount, f.qty);
        String table = "t_dyn" + TestData.unique("dt");
        // substring(5) drops the t_dyn prefix, so the created tables are the ones the table
        // variable names.
        TestData.createTables(model.getPkValue(), "日期表", table.substring(5));
        schema(f, model, f.dateDim, "bizdate");
        Object a1 = f.account1.getPkValue();
        bill(f.org1, f.period1, TestData.date(2024, 1, 10), a1, "100", "x", a1, "50", "x");
        bill(f.org2, f.period1, TestData.date(2024, 1, 31), a1, "8", "v");
        // This bill is dated 2024-02-01, the range's end date, and is not among the expected rows.
        bill(f.org2, f.period2, TestData.date(2024, 2, 1), a1, "20", "w");

        SyncDataExecutor executor = new SyncDataExecutor(model.getPkValue(),
                dto(f, "2", TestData.date(2024, 1, 1), TestData.date(2024, 2, 1), f.dateDim));
        assertEquals("success", executor.sync().getCode());
        assertEquals("summarySuccess", await(executor));
        String o1 = f.org1.getPkValue() + "|2024-01-10|" + a1;
        String o2 = f.org2.getPkValue() + "|2024-01-31|" + a1;
        assertEquals(List.of(o1 + "|x|B|100|100", o1 + "|x|B|50|50", o2 + "|v|B|8|8"), rows(table + "_d", f, f.dateDim.getString("number"), ""));
        // The summary folds org1's two x entries into 150/150; org2's single 8 stays as it is.
        assertEquals(List.of(o1 + "|x|B|150|150", o2 + "|v|B|8|8"), rows(table, f, f.dateDim.getString("number"), ""));
        // registerTask was never set, and no task record is expected for the request.
        assertEquals(List.of(), query("faf_taskmanagement", "id", Long.valueOf(executor.getRequestId()), "requestid"));
    }

    /**
     * Walks valid through its failure codes as the model is set up and then broken, and checks
     * that sync refuses when a unit's period is closed.
     */
    @Test
    void validRefusesEachBadCaseAndSyncRefusesAClosedPeriod() {
        ModelFixture f = new ModelFixture().withTables();
        Object modelId = f.model.getPkValue();
        DataExtractingDTO dto = dto(f, "1", null, null, f.periodDim);
        dto.setRegisterTask(true);
        // fail_01 is returned before any schema exists for the model.
        assertEquals("fail_01", new SyncDataExecutor(modelId, dto).valid().getCode());
        schema(f, f.model, f.periodDim, "period");
        // With a schema saved, passing the org dimension as the time dimension gives fail_06.
        assertEquals("fail_06", new SyncDataExecutor(modelId, dto(f, "1", null, null, f.orgDim)).valid().getCode());

        // A period-control row with status 1 for org2 and period2 makes sync answer forbidden. No
        // task record is left, even though registerTask is set.
        TestData.save("faf_periodctrl", "model", modelId, "org", f.org2.getPkValue(), "period", f.period2.getPkValue(), "status", "1");
        SyncDataExecutor executor = new SyncDataExecutor(modelId, dto);
        assertEquals("forbidden", executor.sync().getCode());
        assertEquals(List.of(), query("faf_taskmanagement", "id", Long.valueOf(executor.getRequestId()), "requestid"));

        // Each case sets one model field. Rows with a null code only restore a good value, so the
        // next case fails for its own reason. The enable case is last, so the model stays disabled
        // afterwards.
        String[][] cases = {{"tablenumber", "dynnotable", "fail_04"}, {"tablenumber", f.tableNumber, null},
                {"version", "0", "fail_05"}, {"version", "1", null}, {"enable", "0", "fail_03"}};
        for (String[] c : cases) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
            model.set(c[0], c[1]);
            SaveServiceHelper.save(new DynamicObject[]{model});
            if (c[2] != null) {
                assertEquals(c[2], new SyncDataExecutor(modelId, dto).valid().getCode(), c[0]);
            }
        }
        // The executor is built before the model is deleted, and valid is called after, so valid
        // sees the deletion and reports fail_02.
        executor = new SyncDataExecutor(modelId, dto);
        DeleteServiceHelper.delete("pa_analysismodel", new QFilter[]{new QFilter("id", "=", modelId)});
        assertEquals("fail_02", executor.valid().getCode());
    }
}
