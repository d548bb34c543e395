/*
 * Tests the make-data form, which fills a model's detail and wide tables with generated rows. Each
 * test opens the form, selects a system, a model, dimension values and row counts, and clicks
 * "make_data" or "summary". It then polls the progress bar to 100 and reads the tables back
 * through SQL. The cases cover date and analysis-period time dimensions, the row pattern and
 * totals, and refusals for a failing insert, a held lock, a closed period and a missing model.
 * They also cover how the lookups and time fields follow the chosen system and model.
 */
package kd.macc.faf.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;
import kd.macc.faf.helper.DLockHelper;

class FAFAnalysisModelMakeDataFormPluginTest {

    private static final DBRoute ROUTE = DBRoute.of("fias");

    /** Opens the form as the host does: the progress bar control and the designer's defaults (period on bd_period). */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_makedata");
        FormView view = new FormView(parameter);
        // The progress bar must be added before open, because poll finds it by this key.
        view.addControl(new ProgressBar("progressbarap"));
        view.getModel().setValue("timetype", "1");
        view.getModel().setValue("periodbasedata", "bd_period");
        view.open(new FAFAnalysisModelMakeDataFormPlugin());
        return view;
    }

    private static void add(IDataModel model, String field, DynamicObject... values) {
        for (DynamicObject value : values) {
            ((MulBasedataDynamicObjectCollection) model.getValue(field)).addBasedata(value);
        }
    }

    private static int poll(FormView view) throws InterruptedException {
        ProgressBar bar = (ProgressBar) view.getControl("progressbarap");
        int percent = 0;
        for (int i = 0; i < 400 && bar.isStarted(); i++) {
            percent = bar.fireProgress();
            Thread.sleep(50);
        }
        return percent;
    }

    /** org, period, account, text, amount of each row, by the text dimension (the row number). */
    private static List<Object[]> rows(ModelFixture f, String table) {
        // "%4$s" repeats the text dimension's number, so rows sort numerically by row number: 1,
        // 2, …, 10 rather than "1", "10", "2".
        String sql = String.format("select f%s, f%s, f%s, f%s, f%s from t_%s order by cast(f%4$s as int)", f.orgDim.getString("number"),
                f.periodDim.getString("number"), f.accountDim.getString("number"), f.textDim.getString("number"),
                f.amount.getString("number"), table);
        return DB.query(ROUTE, sql, new Object[0], rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getBigDecimal(5)});
            }
            return rows;
        });
    }

    /**
     * Adds the amount column of every row, giving zero for no rows.
     */
    private static BigDecimal sum(List<Object[]> rows) {
        return rows.stream().map(r -> (BigDecimal) r[4]).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Makes 4 rows for org1 on a new model whose time dimension is the given one; the values of that dimension. */
    private static List<String> makeFor(ModelFixture f, DynamicObject timeDim, String timeField, DynamicObject... times) throws Exception {
        // A LinkedHashMap keeps the dimensions in this order when the model is built. The text
        // dimension gets null.
        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        dims.put(f.orgDim, "0");
        dims.put(timeDim, "1");
        dims.put(f.accountDim, "2");
        dims.put(f.textDim, null);
        DynamicObject model = TestData.model(f.system, dims, f.amount);
        String number = TestData.unique("md");
        TestData.createTables(model.getPkValue(), "表" + number, number);
        FormView view = open();
        IDataModel m = view.getModel();
        m.setValue("analysis_system", f.system);
        m.setValue("analysismodel", model);
        add(m, "org", f.org1);
        add(m, timeField, times);
        m.setValue("range_startdate", TestData.date(2024, 1, 1));
        m.setValue("range_enddate", TestData.date(2024, 1, 2));
        Map.of("data_count", 4, "dim_gap", 2, "dim_data_count", 3, "dim_aggr_rate", 100, "thread_count", 1).forEach(m::setValue);
        view.click("make_data");
        assertEquals(100, poll(view));
        // Returns the distinct, sorted values of the time dimension written to the detail table.
        return DB.query(ROUTE, "select distinct f" + timeDim.getString("number") + " from t_dyn" + number + "_d", new Object[0], rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            list.sort(null);
            return list;
        });
    }

    @Test
    void dateAndAnalysisPeriodModelsMakeRowsForTheChosenTimes() throws Exception {
        ModelFixture f = new ModelFixture();
        // With a date dimension and no period chosen, the two-day range gives one date per day.
        // The time part is cut off after ten characters.
        assertEquals(List.of("2024-01-01", "2024-01-02"), makeFor(f, f.dateDim, "analysisperiod").stream()
                .map(d -> d.substring(0, 10)).toList());
        DynamicObject periodDim = SaveServiceHelper.save(new DynamicObject[]{
                TestData.dimension(f.system, TestData.unique("dap"), "4", "pa_analysisperiod", null)})[0];
        DynamicObject ap = TestData.save("pa_analysisperiod", "number", TestData.unique("ap"), "name", "ap", "enable", "1",
                "startdate", TestData.date(2024, 1, 1), "enddate", TestData.date(2024, 1, 31));
        // An analysis period dimension stores the chosen period's id as text.
        assertEquals(List.of(ap.getPkValue().toString()), makeFor(f, periodDim, "analysisperiod", ap));
    }

    @Test
    void makeDataGeneratesAndSummarizesSummaryOnlyAndRefusals() throws Exception {
        ModelFixture f = new ModelFixture().withTables();
        FormView view = open();
        IDataModel m = view.getModel();
        m.setValue("analysis_system", f.system);
        m.setValue("analysismodel", f.model);
        add(m, "org", f.org1, f.org2);
        add(m, "accountperiod", f.period1, f.period2);
        add(m, "account", f.account1, f.account2);
        // Asks for 10 rows on 2 threads over two orgs, two periods and two accounts.
        Map.of("data_count", 10, "dim_gap", 2, "dim_data_count", 3, "dim_aggr_rate", 100, "thread_count", 2).forEach(m::setValue);

        view.click("make_data");
        assertEquals(100, poll(view));
        assertEquals("造数已完成。", m.getValue("statusinfo"));
        // The page cache holds the id of the task record written for the run.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(view.getPageCache().get("syncTaskId")), "pa_taskpreview");
        assertEquals("make_data", task.getString("syncschemename"));
        List<Object[]> detail = rows(f, f.tableNumber + "_d");
        assertEquals(10, detail.size());
        // Even indexes (odd row numbers) carry org1 and period1. Each row's account matches that
        // of row 0 or row 1, so accounts alternate too.
        for (int i = 0; i < 10; i++) {
            Object[] row = detail.get(i);
            boolean odd = i % 2 == 0;
            assertEquals(String.valueOf(i + 1), row[3]);
            assertEquals((odd ? f.org1 : f.org2).getPkValue(), row[0]);
            assertEquals((odd ? f.period1 : f.period2).getPkValue(), row[1]);
            assertEquals(detail.get(i % 2)[2], row[2]);
            // BigDecimal.valueOf(1000001 + i, 1) is 100000.1 plus i tenths, e.g. 100000.1 for row
            // 1 and 100001.0 for row 10.
            assertEquals(0, BigDecimal.valueOf(1000001 + i, 1).compareTo((BigDecimal) row[4]));
        }
        assertEquals(Set.of(f.account1.getPkValue(), f.account2.getPkValue()), Set.of(detail.get(0)[2], detail.get(1)[2]));
        // 10 × 100000.1 + 0.1 × (0 + … + 9) = 1000001.0 + 4.5 = 1000005.5.
        assertEquals(0, new BigDecimal("1000005.5").compareTo(sum(detail)));
        assertEquals(0, sum(detail).compareTo(sum(rows(f, f.tableNumber))));
        assertEquals(10, rows(f, f.tableNumber).size());

        // Emptying the wide table and summarising rebuilds it from the detail rows with the same
        // total, leaving the detail table at 10 rows.
        DB.execute(ROUTE, "delete from t_" + f.tableNumber);
        view.click("summary");
        assertEquals(100, poll(view));
        assertEquals(10, rows(f, f.tableNumber + "_d").size());
        assertEquals(0, sum(detail).compareTo(sum(rows(f, f.tableNumber))));

        ((MulBasedataDynamicObjectCollection) m.getValue("account")).clear();
        m.setValue("data_count", 2);
        view.click("make_data");
        assertEquals(100, poll(view));
        detail = rows(f, f.tableNumber + "_d");
        assertEquals(2, detail.stream().filter(r -> (Long) r[2] == 0L).count());
        assertEquals(0, sum(detail).compareTo(sum(rows(f, f.tableNumber))));

        // A batch the database refuses fails the run instead of summarising without it.
        long maxId = DB.query(ROUTE, "select max(fid) from t_" + f.tableNumber + "_d", new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L);
        // The check lets only rows up to the current highest id stay, so every new detail row is
        // refused. It is dropped in finally so later steps can insert again.
        DB.execute(ROUTE, "alter table t_" + f.tableNumber + "_d add constraint ck_refuse check (fid <= " + maxId + ")");
        try {
            view.click("make_data");
            poll(view);
        } finally {
            DB.execute(ROUTE, "alter table t_" + f.tableNumber + "_d drop constraint ck_refuse");
        }
        assertTrue(((String) m.getValue("statusinfo")).startsWith("造数时发生错误。"), (String) m.getValue("statusinfo"));
        assertEquals(12, rows(f, f.tableNumber + "_d").size());

        // Holding the detail table's distributed lock makes the run fail with the lock message and
        // write nothing.
        DLock lock = DLock.create(DLockHelper.getMLockKey(f.tableNumber + "_d"));
        assertTrue(lock.tryLock(0));
        try {
            view.click("make_data");
            poll(view);
        } finally {
            lock.unlock();
        }
        assertEquals("造数时发生错误。获取分析模型的分布式锁失败。", m.getValue("statusinfo"));
        assertEquals(12, rows(f, f.tableNumber + "_d").size());

        // Closing org1's period1 in period control refuses the click at once with a tip, so no
        // polling is needed.
        DB.execute(ROUTE, "update t_faf_periodctrl set fstatus = '1' where fmodel = ? and forg = ? and fperiod = ?",
                new Object[]{f.model.getPkValue(), f.org1.getPkValue(), f.period1.getPkValue()});
        view.click("make_data");
        assertEquals("期间已关闭，不允许造数。", view.getLastTip());
        assertEquals(12, rows(f, f.tableNumber + "_d").size());

        // With no model chosen the click starts no task: the cached task id and the row count stay
        // the same.
        String taskId = view.getPageCache().get("syncTaskId");
        m.setValue("analysismodel", null);
        view.click("make_data");
        assertEquals(taskId, view.getPageCache().get("syncTaskId"));
        assertEquals(12, rows(f, f.tableNumber + "_d").size());
    }

    /**
     * Fires the lookup's before-F7 event, checks whether it was cancelled, and returns the filter
     * of the list it would open.
     */
    private static ListFilterParameter lookup(FormView view, String key, boolean cancelled) {
        BeforeF7SelectEvent evt = ((BasedataEdit) view.getControl(key)).fireBeforeF7Select();
        assertEquals(cancelled, evt.isCancel());
        return ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
    }

    /**
     * Runs the filters against the entity and returns the ids they match.
     */
    private static Set<Object> ids(String entity, List<QFilter> filters) {
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream().map(r -> r.get("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Exactly the named time field must be visible and mandatory; the other two must be hidden and
     * optional.
     */
    private static void assertTimeFields(FormView view, String shown) {
        for (String key : new String[]{"daterange", "accountperiod", "analysisperiod"}) {
            assertEquals(key.equals(shown), view.isVisible(key), key);
            assertEquals(key.equals(shown), ((FieldEdit) view.getControl(key)).isMustInput(), key);
        }
    }

    @Test
    void lookupsAndTimeFieldsFollowSystemAndModel() {
        ModelFixture f = new ModelFixture().withTables();
        DynamicObject dateModel = TestData.model(f.system, Map.of(f.orgDim, "0", f.dateDim, "1"), f.amount);
        FormView view = open();
        IDataModel m = view.getModel();
        // The filter, completion, progress and cancel parts start hidden.
        for (String key : new String[]{"filter_flexpanel", "completeflexpanel", "progressbarap", "cancel"}) {
            assertFalse(view.isVisible(key), key);
        }
        assertTimeFields(view, "accountperiod");

        lookup(view, "analysismodel", true);
        assertEquals("请先录入“分析体系”。", view.getLastTip());
        m.setValue("analysis_system", f.system);
        // dateModel is on the same system but has no tables, so only f.model passes the model
        // lookup's filter.
        ListFilterParameter models = lookup(view, "analysismodel", false);
        assertEquals(Set.of(f.model.getPkValue()), ids("pa_analysismodel", models.getQFilters()));
        assertEquals("createtime desc", models.getOrderBy());
        lookup(view, "org", true);
        assertEquals("请先录入“分析模型”。", view.getLastTip());

        // A model with a date dimension switches the time type to "2" and the date range field.
        // Going back to f.model restores "1" and bd_period.
        m.setValue("analysismodel", dateModel);
        assertEquals("2", m.getValue("timetype"));
        assertTimeFields(view, "daterange");
        m.setValue("analysismodel", f.model);
        assertEquals("1", m.getValue("timetype"));
        assertEquals("bd_period", m.getValue("periodbasedata"));
        assertTimeFields(view, "accountperiod");

        // The period lookup matches only the fixture's two periods.
        assertEquals(Set.of(f.period1.getPkValue(), f.period2.getPkValue()),
                ids("bd_period", List.of(lookup(view, "accountperiod", false).getFilter())));
        m.setValue("accounttable", f.accountTable);
        assertEquals(Set.of(f.account1.getPkValue(), f.account2.getPkValue()),
                ids("bd_accountview", List.of(lookup(view, "account", false).getFilter())));
        DynamicObject user = TestData.save("bos_user", "number", TestData.unique("u"), "name", "u");
        TestData.save("perm_userorg", "user", user, "org", f.org2);
        System.setProperty("faf.user.id", user.getPkValue().toString());
        try {
            // The org lookup keeps only the orgs the current user has permission on, here org2.
            assertEquals(Set.of(f.org2.getPkValue()), ids("bos_org", List.of(lookup(view, "org", false).getFilter())));
        } finally {
            System.clearProperty("faf.user.id");
        }
    }
}
