/*
 * Runs the whole sync flow once against the platform's services and prints what it finds. It saves
 * base data: an analysis system, a period type, an account table, two orgs, one period and two
 * accounts. It then saves three dimensions and a measure, and builds and saves a model over them.
 * Next it drives the table dialog through FAFTableconfigFormPlugin and saves a data source, a sync
 * schema and two vouchers. Finally it starts a task-registered SyncDataExecutor, polls its status
 * in the shared cache, and prints the task records and the detail and summary rows. Each step uses
 * objects or pk values saved by the steps before it.
 */
package kd.macc.faf.example;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.SyncDataExecutor;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.system.FAFTableconfigFormPlugin;

/**
 * Plays the platform's part for the main flow: an analysis model with its tables, a sync schema over
 * business vouchers, one registered sync, then what landed in the task record and the model's tables.
 */
public class SyncExample {

    public static void main(String[] args) throws Exception {
        // Raising the root logger to WARNING keeps info output from the services out of the
        // printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        DynamicObject system = save("pa_anasystemsetting", "number", "S01", "name", "分析体系", "enable", "1");
        DynamicObject periodType = save("bd_periodtype", "number", "PT01", "name", "自然年", "enable", "1");
        DynamicObject accountTable = save("bd_accounttable", "number", "AT01", "name", "科目表", "enable", "1");
        DynamicObject org1 = save("bos_org", "number", "ORG01", "name", "华东公司", "enable", "1");
        DynamicObject org2 = save("bos_org", "number", "ORG02", "name", "华南公司", "enable", "1");
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so the period bounds fall on midnight rather than
        // on the moment the example runs.
        day.clear();
        day.set(2024, Calendar.JANUARY, 1);
        Date begin = day.getTime();
        // Date is a snapshot, so begin keeps its instant while the calendar moves one month on.
        // The day.getTime() read below is therefore the period end, exactly one month after begin.
        day.add(Calendar.MONTH, 1);
        DynamicObject period = save("bd_period", "number", "202401", "name", "2024年1期", "enable", "1", "periodtype", periodType,
                "periodyear", 2024, "periodnumber", 1, "periodquarter", 1, "isadjustperiod", Boolean.FALSE, "begindate", begin,
                "enddate", day.getTime());
        DynamicObject cash = save("bd_accountview", "number", "1001", "name", "库存现金", "enable", "1", "accounttable", accountTable);
        DynamicObject bank = save("bd_accountview", "number", "1002", "name", "银行存款", "enable", "1", "accounttable", accountTable);

        // The last argument becomes the dimension's group. Org gets none, period gets the period
        // type object, and account gets the account table's pk value.
        DynamicObject orgDim = dimension(system, "org", "bos_org", null);
        DynamicObject periodDim = dimension(system, "period", "bd_period", periodType);
        DynamicObject accountDim = dimension(system, "account", "bd_accountview", accountTable.getPkValue());
        DynamicObject amount = save("pa_measure", "number", "amount", "name", "金额", "system", system, "measuretype", "1",
                "systemsource", "0");
        // The model is built by hand rather than through save() because its dimension and measure
        // entries must be added before the single save.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        model.set("number", "M01");
        model.set("name", "销售分析");
        model.set("enable", "1");
        model.set("analysis_system", system);
        model.set("createtime", new Date());
        // field_number_tag lists the shown fields of a dimension, comma separated;
        // FAFDataQueryModelDTO splits it on commas to pick the queried reference fields.
        addRow(model, "dimension_entry", "dimension", orgDim, "necessity_dim", "0", "field_number_tag", "number,name");
        addRow(model, "dimension_entry", "dimension", periodDim, "necessity_dim", "1", "field_number_tag", "number,name");
        addRow(model, "dimension_entry", "dimension", accountDim, "necessity_dim", "2", "field_number_tag", "number,name");
        addRow(model, "measure_entry", "measure", amount);
        // save returns the stored objects. Reassigning keeps the model with its pk, which the
        // dialog, the schema and the executor below all use.
        model = SaveServiceHelper.save(new DynamicObject[]{model})[0];

        // The model list opens the table dialog; the user keeps the name and number and presses OK.
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("faf_tableconfig");
        // The custom parameters carry the saved model's pk together with the table name and number
        // the user would keep in the dialog.
        dialog.setCustomParam("analysisModel_id", model.getPkValue());
        dialog.setCustomParam("tablename", "销售分析表");
        dialog.setCustomParam("tablenumber", "sales");
        FormView view = new FormView(dialog);
        // The view is opened with the plugin before OK is clicked; getReturnData afterwards shows
        // what the dialog handed back.
        view.open(new FAFTableconfigFormPlugin());
        view.click("btnok");
        System.out.println("table dialog returned " + view.getReturnData());

        DynamicObject source = save("pa_datasourceconfig", "number", "DS01", "name", "业务凭证", "enable", "1",
                "datasource_type", "1", "entitynumber", "");
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("pa_syncdataschema");
        schema.set("number", "SCH01");
        schema.set("name", "凭证取数");
        schema.set("enable", "1");
        // The schema links the saved model and data source as objects, so both must already be
        // saved.
        schema.set("analysismodel", model);
        schema.set("datasource", source);
        schema.set("matchmodel", "manual");
        addRow(schema, "dimensionentry", "dimension", orgDim, "dimselecttype", "1", "dimensionfield", "org");
        addRow(schema, "dimensionentry", "dimension", periodDim, "dimselecttype", "1", "dimensionfield", "period");
        // The path entryentity.account points into the voucher's entry rows, which voucher() fills
        // with account and amount pairs.
        addRow(schema, "dimensionentry", "dimension", accountDim, "dimselecttype", "1", "dimensionfield", "entryentity.account");
        // The measure reads entryentity.amount, the per-row amount that voucher() parses into a
        // BigDecimal.
        addRow(schema, "measureentry", "measure", amount, "selecttype", "3", "measurefield", "entryentity.amount");
        SaveServiceHelper.save(new DynamicObject[]{schema});

        // org1 gets three entry rows (cash 100, cash 50, bank 30) and org2 gets two (bank 20, bank
        // 5). Each voucher's bill number is BV- plus its org number, so the two bills differ.
        voucher(org1, period, begin, cash, "100", cash, "50", bank, "30");
        voucher(org2, period, begin, bank, "20", bank, "5");

        // The scope is both orgs and the one period, passed as sets of their saved pk values cast
        // to Long.
        DataExtractingDTO dto = new DataExtractingDTO(Set.of((Long) org1.getPkValue(), (Long) org2.getPkValue()), "1", null,
                null, "bd_period", Set.of((Long) period.getPkValue()), "org", "period");
        // The task query below filters faf_taskmanagement by this executor's request id.
        dto.setRegisterTask(true);
        dto.setTaskExecType("manual");
        SyncDataExecutor executor = new SyncDataExecutor(model.getPkValue(), dto);
        System.out.println("sync: " + executor.sync().getCode());
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        String status = null;
        // The loop polls at most 600 times, 100 ms apart, so it waits about a minute. It stops
        // early when the status equals summarySuccess or contains a colon; a null status keeps it
        // waiting.
        for (int i = 0; i < 600 && !"summarySuccess".equals(status) && (status == null || !status.contains(":")); i++) {
            Thread.sleep(100);
            // The status key is FAF| followed by the executor's request id, read from the FAF
            // cache region.
            status = cache.get("FAF|" + executor.getRequestId());
        }
        System.out.println("cache: " + status);

        System.out.println("tasks (bill, org, period, status, progress; status 2 = SUCCEED):");
        // The request id is turned into a Long for the filter, and the task rows come back ordered
        // by bill number.
        for (DynamicObject task : QueryServiceHelper.query("faf_taskmanagement", "billno, org.name, period.name, execstatus, progress",
                new QFilter[]{new QFilter("requestid", "=", Long.valueOf(executor.getRequestId()))}, "billno")) {
            System.out.println("  " + task.getString("billno") + " " + task.getString("org.name") + " "
                    + task.getString("period.name") + " " + task.getString("execstatus") + " " + task.getString("progress"));
        }
        // The joins swap the stored org, period and account ids for their numbers, so the printed
        // rows are readable.
        String joins = " join t_bos_org o on o.fid = t.forg join t_bd_period p on p.fid = t.fperiod"
                + " join t_bd_accountview a on a.fid = t.faccount";
        // Detail rows are ordered by org number, account number and amount, so rows of the same
        // account sit together.
        print("detail rows t_dynsales_d (org, period, account, amount, summaryid):", "select o.fnumber, p.fnumber, a.fnumber,"
                + " t.famount, t.fsummaryid from t_dynsales_d t" + joins + " order by o.fnumber, a.fnumber, t.famount");
        print("summary rows t_dynsales (id, org, period, account, amount):", "select t.fid, o.fnumber, p.fnumber, a.fnumber,"
                + " t.famount from t_dynsales t" + joins + " order by o.fnumber, a.fnumber");
    }

    /**
     * keyValues alternates a String key and its value. An odd count fails on the missing last
     * value, and a key that is not a String fails the cast. Returns the first saved object, which
     * carries its pk.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /**
     * Builds a row of the entry's own type, sets the key and value pairs, and appends it to the
     * parent's collection. Nothing is saved here; the rows go out with the parent's later save.
     */
    private static void addRow(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        rows.add(row);
    }

    /**
     * The number doubles as the name, and every dimension is saved with dimensiontype 1 and
     * isdefault false.
     */
    private static DynamicObject dimension(DynamicObject system, String number, String source, Object group) {
        return save("pa_dimension", "number", number, "name", number, "system", system, "dimensiontype", "1",
                "systemsource", "0", "isdefault", Boolean.FALSE, "dimensionsource", source, "group", group);
    }

    /**
     * entries alternates an account object and an amount string, and each pair becomes one
     * entryentity row. An amount like 100 is parsed exactly by new BigDecimal(String).
     */
    private static void voucher(DynamicObject org, DynamicObject period, Date date, Object... entries) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        bill.set("billno", "BV-" + org.getString("number"));
        bill.set("org", org);
        bill.set("period", period);
        bill.set("bizdate", date);
        for (int i = 0; i < entries.length; i += 2) {
            addRow(bill, "entryentity", "account", entries[i], "amount", new BigDecimal((String) entries[i + 1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static void print(String title, String sql) {
        System.out.println(title);
        // The handler writes each row as it reads it and collects nothing, hence the null return.
        DB.query(DBRoute.of("fias"), sql, new Object[0], rs -> {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(" ");
                // JDBC columns are 1-based, so the loop runs from 1 to the column count inclusive.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // stripTrailingZeros alone would turn 100.0000 into 1E+2; toPlainString then
                    // prints it as 100.
                    row.append(' ').append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                System.out.println(row);
            }
            return null;
        });
    }
}
