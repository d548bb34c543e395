/*
 * Drives a FAFLazyAlgoXQueryTask over one analysis model whose schemas read vouchers, business
 * vouchers and balances, then checks the detail and summary tables it fills. The static helpers
 * save data sources and schemas and build the task with a DTO that covers two orgs and one period.
 * They run the task and then poll the shared FAF cache under "FAF|" plus the task id until a
 * finished or error value appears. syncedModel and rows are public so other tests can reuse the
 * synced fixture and read its tables in the same pipe-joined form. One test holds the model's
 * distributed locks to show that a refused run writes no rows.
 */
package kd.macc.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.helper.DLockHelper;

public class FAFLazyAlgoXQueryTaskTest {

    /**
     * Shared FAF-module cache. The task receives it, and its status is read back under "FAF|" plus
     * the task id by run and by the lock test.
     */
    private static final DistributeCache CACHE = DistributeCache.getCache(IDataCacheModule.FAF);

    /**
     * Each trailing argument must be an Object[] holding an entry name followed by field/value
     * pairs, as dim and measure build it. Each one becomes one row of the schema, and the saved
     * schema is returned.
     */
    private static DynamicObject schema(DynamicObject model, DynamicObject source, Object... dimsAndMeasures) {
        DynamicObject schema = TestData.schema(model, source);
        for (Object row : dimsAndMeasures) {
            Object[] values = (Object[]) row;
            TestData.addRow(schema, (String) values[0], Arrays.copyOfRange(values, 1, values.length));
        }
        return SaveServiceHelper.save(new DynamicObject[]{schema})[0];
    }

    /**
     * Builds a dimensionentry row. Select type "3" stores field as a fixed value under
     * dimdefaultvalue, and any other type stores it as a source field path under dimensionfield.
     * Extra pairs such as a condition tag are appended, so dim(enumDim, "3", "B") gives every row
     * of that schema the enum value B.
     */
    private static Object[] dim(DynamicObject dimension, String type, String field, Object... more) {
        List<Object> row = new ArrayList<>(List.of("dimensionentry", "dimension", dimension, "dimselecttype", type,
                type.equals("3") ? "dimdefaultvalue" : "dimensionfield", field));
        row.addAll(List.of(more));
        return row.toArray();
    }

    /**
     * Builds a measureentry row in the same shape. Type "1" puts field under condition_tag, where
     * syncedModel passes a ternary expression, and other types put a source field path under
     * measurefield.
     */
    private static Object[] measure(DynamicObject measure, String type, String field) {
        return new Object[]{"measureentry", "measure", measure, "selecttype", type,
                type.equals("1") ? "condition_tag" : "measurefield", field};
    }

    /**
     * Saves an enabled data source config with a unique number. A non-empty flexRow adds one
     * flexentry row of field/value pairs.
     */
    private static DynamicObject source(String type, String entity, Object... flexRow) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("pa_datasourceconfig");
        source.set("number", TestData.unique("ds"));
        source.set("name", "ds");
        source.set("enable", "1");
        source.set("datasource_type", type);
        source.set("entitynumber", entity);
        if (flexRow.length > 0) {
            TestData.addRow(source, "flexentry", flexRow);
        }
        return SaveServiceHelper.save(new DynamicObject[]{source})[0];
    }

    /**
     * Saves a gl_assgrp row with f0001 set to value, points its hg field at its own primary key,
     * saves again and returns that key. The voucher entries use that key as their assgrp.
     */
    private static Object hg(String value) {
        DynamicObject row = TestData.save("gl_assgrp", "f0001", value);
        row.set("hg", row.getPkValue());
        return SaveServiceHelper.save(new DynamicObject[]{row})[0].getPkValue();
    }

    /** "org|period|account|text|date|enum|amount|qty|formid" rows of a model table, sorted. */
    public static List<String> rows(String table, ModelFixture f) {
        // Columns are f plus each dimension or measure number, in the fixed order org, period,
        // account, text, date, enum, amount, qty.
        StringBuilder sql = new StringBuilder("select ");
        for (DynamicObject item : new DynamicObject[]{f.orgDim, f.periodDim, f.accountDim, f.textDim, f.dateDim, f.enumDim, f.amount, f.qty}) {
            sql.append("f").append(item.getString("number")).append(", ");
        }
        // Only detail tables (suffix _d) carry fsourceformid. The summary table selects an empty
        // literal instead, so every row still has nine columns and ends with a bare separator.
        sql.append(table.endsWith("_d") ? "fsourceformid" : "''").append(" from t_").append(table)
                .append(" where f").append(f.orgDim.getString("number")).append(" in (?, ?)");
        List<String> rows = DB.query(DBRoute.of("fias"), sql.toString(), new Object[]{f.org1.getPkValue(), f.org2.getPkValue()}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= 9; i++) {
                    Object value = rs.getObject(i);
                    // Formatting makes values comparable as text: 50.00 becomes 50, a date keeps
                    // its first ten characters such as 2024-01-10, null becomes empty, and char
                    // padding is trimmed.
                    row.append(i > 1 ? "|" : "").append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                            : value instanceof Date ? value.toString().substring(0, 10) : value == null ? "" : value.toString().trim());
                }
                list.add(row.toString());
            }
            return list;
        });
        // Natural-order sorting makes the comparison independent of the order the database returns
        // rows in. Expected lists are sorted the same way before comparing.
        rows.sort(null);
        return rows;
    }

    /**
     * The DTO names both fixture orgs, time type "1" with no date range, and only period1 of
     * bd_period, so period2 data is outside every task built here. The caller's task id keys the
     * cache status.
     */
    private static FAFLazyAlgoXQueryTask task(ModelFixture f, Object modelId, Long taskId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        DataExtractingDTO dto = new DataExtractingDTO(Set.of((Long) f.org1.getPkValue(), (Long) f.org2.getPkValue()), "1",
                null, null, "bd_period", Set.of((Long) f.period1.getPkValue()), f.orgDim.getString("number"),
                f.periodDim.getString("number"));
        return new FAFLazyAlgoXQueryTask(taskId, CACHE, model, dto);
    }

    /**
     * Vouchers (flex value per entry), business vouchers (sub-entry item per entry, text kept only on account1) and
     * balances of one book type (text from comassist1).
     */
    public static ModelFixture syncedModel() throws InterruptedException {
        ModelFixture f = new ModelFixture().withTables();
        String acc = f.accountDim.getString("number");
        // Type "2" source with a flex property on gl_assgrp. Text comes from each entry's assgrp
        // f0001 value, date from bookeddate, enum is the constant B, and amount and qty come from
        // debitlocal and creditlocal.
        schema(f.model, source("2", "", "flexproperty", "assgrp", "flexfield", "f0001", "flexname", "项",
                        "valuetype", "3", "formnumber", "gl_assgrp"),
                dim(f.orgDim, "1", "org"), dim(f.periodDim, "1", "period"), dim(f.accountDim, "1", "entries.account"),
                dim(f.textDim, "1", "entries.assgrp_f0001"), dim(f.dateDim, "1", "bookeddate"), dim(f.enumDim, "3", "B"),
                measure(f.amount, "3", "entries.debitlocal"), measure(f.qty, "3", "entries.creditlocal"));
        // Type "1" source. The text dimension filters on account1's number, so only account1
        // entries keep the account name. qty is the amount for account1 and 0 otherwise, so the
        // account2 entry of 30 gets qty 0.
        schema(f.model, source("1", ""),
                dim(f.orgDim, "1", "org"), dim(f.periodDim, "1", "period"), dim(f.accountDim, "1", "entryentity.account"),
                dim(f.textDim, "1", "entryentity.account-name", "dimconditionval_tag", "{\"filterRow\":[{\"fieldName\":\"" + acc
                        + ".number\",\"compareType\":\"=\",\"value\":[\"" + f.account1.getString("number") + "\"]}]}"),
                dim(f.enumDim, "1", "dim_X1"), measure(f.amount, "3", "entryentity.amount"),
                measure(f.qty, "1", "entryentity.account.number == '" + f.account1.getString("number") + "' ? entryentity.amount : 0"));
        DynamicObject group = TestData.basedata("bos_assistantdatagroup", TestData.unique("ag"));
        // Balance source of type "4", tied to one book type, with comassist1 taking values from
        // the assistant data group. Its schema maps no date or enum, so those columns stay empty
        // on balance rows.
        DynamicObject balanceSource = source("4", "gl_balance");
        DynamicObject bookType = TestData.basedata("bd_accountbookstype", TestData.unique("bk"));
        balanceSource.set("accountbookstype", bookType);
        TestData.addRow(balanceSource, "comassistentry", "comassist", "comassist1", "valuesourcetype", "2", "assistantvaluesource", group);
        schema(f.model, SaveServiceHelper.save(new DynamicObject[]{balanceSource})[0],
                dim(f.orgDim, "1", "org"), dim(f.periodDim, "1", "period"), dim(f.accountDim, "1", "account"),
                dim(f.textDim, "1", "comassist1-name"), measure(f.amount, "3", "endlocal"), measure(f.qty, "3", "debitlocal"));
        // The one assistant data entry in the group; its name is the text expected on the balance
        // row.
        Object assist = TestData.save("bos_assistantdata_detail", "number", TestData.unique("ad"), "name", "辅",
                "enable", "1", "group", group).getPkValue();
        DynamicObject otherTableAccount = TestData.save("bd_accountview", "number", TestData.unique("acc"), "enable", "1",
                "accounttable", TestData.basedata("bd_accounttable", TestData.unique("at")), "isleaf", Boolean.TRUE);
        // 700 on the schema's book type; another book type and an account of another account table are left out
        for (Object[] balance : new Object[][]{{bookType, f.account1, "700"}, {TestData.basedata("bd_accountbookstype",
                TestData.unique("bk")), f.account1, "7000"}, {bookType, otherTableAccount, "70"}}) {
            // Every balance carries debitlocal 1, which becomes qty, and the same assistant value.
            TestData.save("gl_balance", "org", f.org1, "period", f.period1, "booktype", balance[0], "account", balance[1],
                    "endlocal", TestData.dec((String) balance[2]), "debitlocal", TestData.dec("1"), "comassist1", assist);
        }
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("org", f.org1);
        voucher.set("period", f.period1);
        voucher.set("bookeddate", TestData.date(2024, 1, 10));
        // The two entries carry different flex values, x and y, so they stay separate summary
        // rows: 50/5 on account1 and 60/6 on account2.
        TestData.addRow(voucher, "entries", "account", f.account1, "debitlocal", TestData.dec("50"), "creditlocal", TestData.dec("5"), "assgrp", hg("x"));
        TestData.addRow(voucher, "entries", "account", f.account2, "debitlocal", TestData.dec("60"), "creditlocal", TestData.dec("6"), "assgrp", hg("y"));
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        bizVoucher(f.org1, f.period1, f.account1, "100", "A", f.account2, "30", "B");
        // Two account1 entries of org2 with the same X1 value A share every dimension, so they
        // fold into one summary row of 20 + 7 = 27.
        bizVoucher(f.org2, f.period1, f.account1, "20", "A", f.account1, "7", "A");
        // Period2 is outside the task's DTO, so 900 and 9 never reach either table.
        bizVoucher(f.org2, f.period2, f.account1, "900", "A", f.account1, "9", "A");
        // Every later check, including other tests reusing this fixture, relies on this run ending
        // with summarySuccess.
        assertEquals("summarySuccess", run(f, f.model.getPkValue()));
        return f;
    }

    /**
     * Runs the task on the calling thread, then polls the cache every 100 ms for at most 300 reads
     * (about 30 seconds). It stops on summarySuccess or any value starting with error:, and
     * returns the last read, which is null if nothing was written.
     */
    private static String run(ModelFixture f, Object modelId) throws InterruptedException {
        Long taskId = DB.genGlobalLongId();
        task(f, modelId, taskId).run();
        String value = null;
        for (int i = 0; i < 300 && !"summarySuccess".equals(value) && (value == null || !value.startsWith("error:")); i++) {
            Thread.sleep(100);
            value = CACHE.get("FAF|" + taskId);
        }
        return value;
    }

    /**
     * Entries are triples of account, amount and X1 value. Each entry gets one subentryentity row,
     * which the type "1" schema reads as dim_X1 for the enum.
     */
    private static void bizVoucher(DynamicObject org, DynamicObject period, Object... entries) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        bill.set("billno", TestData.unique("bv"));
        bill.set("org", org);
        bill.set("period", period);
        for (int i = 0; i < entries.length; i += 3) {
            DynamicObject entry = TestData.addRow(bill, "entryentity", "account", entries[i], "amount", TestData.dec((String) entries[i + 1]));
            TestData.addRow(entry, "subentryentity", "flexfield", "X1", "value", entries[i + 2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * After the synced run, checks one detail row per source line and one summary row per distinct
     * key. It then holds each of two distributed locks in turn and expects the task to refuse and
     * leave an error in the cache.
     */
    @Test
    void modelSyncRunsEachSchemaSummarizesAndRefusesWhenLocked() throws Exception {
        ModelFixture f = syncedModel();
        String p1 = "|" + f.period1.getPkValue() + "|";
        String o1a1 = f.org1.getPkValue() + p1 + f.account1.getPkValue();
        String o1a2 = f.org1.getPkValue() + p1 + f.account2.getPkValue();
        String o2a1 = f.org2.getPkValue() + p1 + f.account1.getPkValue();
        String name1 = f.account1.getString("name");
        // Expected detail: the two voucher entries, the four period1 business-voucher entries, and
        // only the 700 balance. The balances of the other book type and the other account table
        // are absent.
        List<String> detail = new ArrayList<>(List.of(o1a1 + "|x|2024-01-10|B|50|5|gl_voucher", o1a2 + "|y|2024-01-10|B|60|6|gl_voucher",
                o1a1 + "|" + name1 + "||A|100|100|ai_bizvoucher", o1a2 + "|||B|30|0|ai_bizvoucher",
                o2a1 + "|" + name1 + "||A|20|20|ai_bizvoucher", o2a1 + "|" + name1 + "||A|7|7|ai_bizvoucher",
                o1a1 + "|辅|||700|1|gl_balance"));
        detail.sort(null);
        assertEquals(detail, rows(f.tableNumber + "_d", f));
        // Summary rows equal the detail ones except that org2's two account1 rows add to 27/27,
        // and the last column is empty.
        List<String> sum = new ArrayList<>(List.of(o1a1 + "|x|2024-01-10|B|50|5|", o1a2 + "|y|2024-01-10|B|60|6|",
                o1a1 + "|" + name1 + "||A|100|100|", o1a2 + "|||B|30|0|", o2a1 + "|" + name1 + "||A|27|27|", o1a1 + "|辅|||700|1|"));
        sum.sort(null);
        assertEquals(sum, rows(f.tableNumber, f));

        // Emptying the detail table first lets the final check show that the refused runs added no
        // rows.
        DB.execute(DBRoute.of("fias"), "delete from t_" + f.tableNumber + "_d");
        // The model lock on the detail table and the model/org/period lock for org2 and period2
        // are each enough to refuse the task, even though its DTO lists only period1.
        for (String key : new String[]{DLockHelper.getMLockKey(f.tableNumber + "_d"),
                DLockHelper.getMOPLockKey((Long) f.model.getPkValue(), (Long) f.org2.getPkValue(), (Long) f.period2.getPkValue())}) {
            DLock lock = DLock.create(key);
            // tryLock(0) does not wait. The finally block releases the lock so the next key and
            // later runs are not blocked.
            lock.tryLock(0);
            Long taskId = DB.genGlobalLongId();
            try {
                assertThrows(KDBizException.class, task(f, f.model.getPkValue(), taskId)::run);
            } finally {
                lock.unlock();
            }
            // The refusal is also written to the cache under the new task id with the error:
            // prefix that run stops on.
            assertEquals("error:获取分析模型的分布式锁失败。", CACHE.get("FAF|" + taskId));
        }
        // Both refused runs together left the detail table empty.
        assertEquals(List.of(), rows(f.tableNumber + "_d", f));
    }

    /**
     * A balance schema that maps an org-based extra dimension adds no detail rows, while the
     * business-voucher schema on the same model still syncs.
     */
    @Test
    void balanceSchemaTheModelCannotTakeRunsNoJobWhileTheOthersRun() throws Exception {
        ModelFixture f = new ModelFixture();
        // Extra dimension built on bos_org; both schemas fill it from the org field.
        DynamicObject orgAccountDim = SaveServiceHelper.save(new DynamicObject[]{
                TestData.dimension(f.system, TestData.unique("dacc"), "1", "bos_org", null)})[0];
        // LinkedHashMap keeps insertion order, so the model receives org, period and then this
        // dimension with codes 0, 1 and 2.
        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        dims.put(f.orgDim, "0");
        dims.put(f.periodDim, "1");
        dims.put(orgAccountDim, "2");
        DynamicObject model = TestData.model(f.system, dims, f.amount, f.qty);
        String number = TestData.unique("t");
        // The query below reads these tables as t_dyn plus this unique number.
        TestData.createTables(model.getPkValue(), "表" + number, number);
        schema(model, source("4", "gl_balance"), dim(f.orgDim, "1", "org"), dim(f.periodDim, "1", "period"),
                dim(orgAccountDim, "1", "org"), measure(f.amount, "3", "endlocal"));
        schema(model, source("1", ""), dim(f.orgDim, "1", "org"), dim(f.periodDim, "1", "period"),
                dim(orgAccountDim, "1", "org"), measure(f.amount, "3", "entryentity.amount"));
        // A 700 balance that would appear under gl_balance if the balance schema had run.
        TestData.save("gl_balance", "org", f.org1, "period", f.period1, "account", f.account1, "endlocal", TestData.dec("700"));
        bizVoucher(f.org1, f.period1, f.account1, "100", "A", f.account2, "30", "B");

        assertEquals("summarySuccess", run(f, model.getPkValue()));
        // Grouping the detail table by form id gives only ai_bizvoucher with 100 + 30 = 130, and
        // no gl_balance row.
        assertEquals(List.of("ai_bizvoucher|130"), DB.query(DBRoute.of("fias"), "select fsourceformid, sum(f" + f.amount.getString("number")
                + ") from t_dyn" + number + "_d group by fsourceformid", null, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1).trim() + "|" + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
                    }
                    return list;
                }));
    }
}
