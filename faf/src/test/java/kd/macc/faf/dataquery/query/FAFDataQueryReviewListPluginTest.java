/*
 * Drives the data query review report plugin over the detail and summary tables of the fixture
 * model. The model is extended with a base-data dimension that shows three fields and with a
 * calculated measure. Rows are saved straight into the generated entities, one minute apart by
 * createtime. queryBatchBy then lists the ids, query returns the current batch and queryAll
 * returns everything; values and column layouts are compared as joined strings. Query type "1"
 * reads the detail table and "2" the summary table.
 */
package kd.macc.faf.dataquery.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;

class FAFDataQueryReviewListPluginTest {

    /**
     * Declared first because the initializers below read f.system, and field initializers run in
     * order.
     */
    private final ModelFixture f = new ModelFixture();
    private final DynamicObject gradeDim = SaveServiceHelper.save(new DynamicObject[]{
            TestData.dimension(f.system, TestData.unique("dgrd"), "1", "faf_testgrade", null)})[0];
    /**
     * Measure type "2", unlike the "1" from TestData.measure; the reports show it as text in
     * detail and as a decimal in summary.
     */
    private final DynamicObject calc = TestData.save("pa_measure", "number", TestData.unique("cal"), "name", "计算",
            "system", f.system, "measuretype", "2", "systemsource", "0");
    /**
     * kind and rate are the extra fields that the grade dimension shows.
     */
    private final DynamicObject grade = TestData.save("faf_testgrade", "number", "g1", "name", "G1", "kind", "a",
            "rate", TestData.dec("0.5"));

    FAFDataQueryReviewListPluginTest() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(f.model.getPkValue(), "pa_analysismodel");
        TestData.addRow(model, "dimension_entry", "dimension", gradeDim, "necessity_dim", "", "field_number_tag", "number,kind,rate");
        TestData.addRow(model, "measure_entry", "measure", calc);
        // The model is saved before withTables, so the created tables include the grade dimension
        // and the calc measure.
        SaveServiceHelper.save(new DynamicObject[]{model});
        f.withTables();
    }

    private static String n(DynamicObject o) {
        return o.getString("number");
    }

    /**
     * Fills every dimension and measure; minute sets the text, the amount (minute 3 gives 3.5) and
     * createtime (one minute later per unit), and more appends further key/value pairs.
     */
    private DynamicObject row(String entity, DynamicObject org, DynamicObject account, int minute, Object... more) {
        List<Object> kv = new ArrayList<>(Arrays.asList(n(f.orgDim), org, n(f.periodDim), f.period1, n(f.accountDim), account,
                n(f.textDim), "t" + minute, n(f.dateDim), TestData.date(2024, 1, 5), n(f.enumDim), "A", n(gradeDim), grade,
                n(f.amount), TestData.dec(minute + ".5"), n(f.qty), TestData.dec("1"), n(calc), TestData.dec("2.50"),
                "createtime", new Date(1700000000000L + minute * 60000L)));
        kv.addAll(Arrays.asList(more));
        return TestData.save(entity, kv.toArray());
    }

    /**
     * The filter goes into the common filter map under the table number, the key used for both
     * query types.
     */
    private ReportQueryParam param(Object model, String type, QFilter filter) {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("analysismodel", model);
        param.getFilter().addFilterItem("querytype", type);
        if (filter != null) {
            param.getFilter().getCommFilter().put(f.tableNumber, filter);
        }
        return param;
    }

    /**
     * String.valueOf turns a missing value into "null", and each row's fields are joined with "|".
     */
    private static List<String> show(DataSet dataSet, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(Arrays.stream(fields).map(row::get).map(String::valueOf).collect(Collectors.joining("|")));
        }
        return rows;
    }

    private static List<Row> rows(DataSet dataSet) {
        List<Row> rows = new ArrayList<>();
        dataSet.forEach(rows::add);
        return rows;
    }

    /**
     * Encodes each column as key:type, with "-" marking a hidden column and "*" a hyperlink.
     */
    private static String columns(List<AbstractReportColumn> columns) {
        return columns.stream().map(c -> c.getFieldKey() + ":" + c.getFieldType() + (c.isHide() ? "-" : "") + (c.isHyperlink() ? "*" : ""))
                .collect(Collectors.joining(" "));
    }

    /**
     * Base-data dimensions give number and name columns, the text and date dimensions one text
     * column each, and the enum a combo. The grade dimension gives one column per field of its
     * field_number_tag: kind as a combo and rate as a decimal.
     */
    private String dims() {
        return String.format("%1$s.number:text %1$s.name:text %2$s.number:text %2$s.name:text %3$s.number:text %3$s.name:text "
                        + "%4$s:text %5$s:text %6$s:combofield %7$s.number:text %7$s.kind:combofield %7$s.rate:decimal", n(f.orgDim),
                n(f.periodDim), n(f.accountDim), n(f.textDim), n(f.dateDim), n(f.enumDim), n(gradeDim));
    }

    @Test
    void detailReportShowsTheDetailRowsWithSourceLinks() throws Throwable {
        String detail = f.tableNumber + "_d";
        DynamicObject d1 = row(detail, f.org2, f.account1, 1, "sourceformid", "gl_voucher", "sourcebillid", 99L);
        DynamicObject d2 = row(detail, f.org1, f.account2, 2);
        DynamicObject d3 = row(detail, f.org1, f.account1, 3);
        FAFDataQueryReviewListPlugin plugin = new FAFDataQueryReviewListPlugin();
        ReportQueryParam param = param(f.model.getPkValue(), "1", null);

        List<Row> ids = rows(plugin.queryBatchBy(param));
        // Ids come newest createtime first: d3 (minute 3), then d2, then d1.
        assertEquals(List.of(d3.getPkValue(), d2.getPkValue(), d1.getPkValue()), ids.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals(300, param.byBatchInfo().getCountPerBatch());
        assertEquals(100000, param.byBatchInfo().getMaxRowCountCached());
        // Only d2 and d1 form the current batch, so query returns the last two expected rows,
        // while queryAll ignores the batch.
        param.byBatchInfo().setCurrentBatchRows(ids.subList(1, 3));
        String[] fields = {"id", n(f.orgDim) + ".number", n(f.accountDim) + ".number", n(f.dateDim), n(gradeDim) + ".kind",
                n(f.amount), n(calc), "field_review_source"};
        // Amounts show ten decimals, the text calc measure shows "2.5", and only d1, which has a
        // source form and bill, gets the source link text.
        List<String> expected = List.of(
                String.join("|", d3.getPkValue().toString(), n(f.org1), n(f.account1), "2024-01-05", "a", "3.5000000000", "2.5", ""),
                String.join("|", d2.getPkValue().toString(), n(f.org1), n(f.account2), "2024-01-05", "a", "2.5000000000", "2.5", ""),
                String.join("|", d1.getPkValue().toString(), n(f.org2), n(f.account1), "2024-01-05", "a", "1.5000000000", "2.5", "联查源单"));
        assertEquals(expected.subList(1, 3), show(plugin.query(param, null), fields));
        assertEquals(expected, show(plugin.queryAll(param, null), fields));

        List<AbstractReportColumn> columns = plugin.getColumns(new ArrayList<>());
        // Index 14 is the grade kind: four leading columns, two each for org, period and account,
        // then text, date, enum and the grade number.
        assertEquals("field_review_source:text* sourceformid:text- sourcebillid:text- id:text- " + dims() + " "
                + n(f.amount) + ":decimal " + n(f.qty) + ":decimal " + n(calc) + ":text", columns(columns));
        assertEquals(n(gradeDim) + "_name.类别", columns.get(14).getCaption().toString());
        assertEquals(List.of("a", "b"), ((ComboReportColumn) columns.get(14)).getComboItems().stream().map(i -> i.getValue())
                .collect(Collectors.toList()));
        assertEquals("[甲, 乙]", ((ComboReportColumn) columns.get(12)).getComboItems().stream().map(i -> i.getName().toString())
                .collect(Collectors.toList()).toString());
    }

    @Test
    void summaryAndDetailReportsFilterAccountsByMasterIdAndRejectAMissingModel() throws Throwable {
        // account1 becomes its own master and account1v2's master, making the two versions of one
        // account.
        f.account1.set("masterid", f.account1.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{f.account1});
        DynamicObject account1v2 = TestData.save("bd_accountview", "number", TestData.unique("acc"), "name", "v2", "enable", "1",
                "accounttable", f.accountTable, "masterid", f.account1.getPkValue());
        DynamicObject s1 = row(f.tableNumber, f.org2, f.account1, 1);
        DynamicObject s2 = row(f.tableNumber, f.org1, account1v2, 2);
        row(f.tableNumber, f.org1, f.account2, 3);
        FAFDataQueryReviewListPlugin plugin = new FAFDataQueryReviewListPlugin();
        // The model is passed as an object rather than a pk; the account filter keeps s1 and s2
        // and drops the account2 row.
        ReportQueryParam param = param(f.model, "2", new QFilter(n(f.accountDim), "=", f.account1.getPkValue()));

        List<Row> ids = rows(plugin.queryBatchBy(param));
        assertEquals(List.of(s2.getPkValue(), s1.getPkValue()), ids.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        param.byBatchInfo().setCurrentBatchRows(ids);
        String[] fields = {"id", n(f.accountDim) + ".number", n(f.amount), n(calc), n(f.dateDim), "field_review_detail"};
        List<String> expected = List.of(
                String.join("|", s2.getPkValue().toString(), n(account1v2), "2.5000000000", "2.5000000000", "2024-01-05", "联查明细"),
                String.join("|", s1.getPkValue().toString(), n(f.account1), "1.5000000000", "2.5000000000", "2024-01-05", "联查明细"));
        assertEquals(expected, show(plugin.query(param, null), fields));
        assertEquals(expected, show(plugin.queryAll(param, null), fields));
        // In summary, calc is a decimal, amount and qty are links, and there are no source
        // columns.
        assertEquals("field_review_detail:text* id:text- " + dims() + " " + n(f.amount) + ":decimal* " + n(f.qty) + ":decimal* "
                + n(calc) + ":decimal", columns(plugin.getColumns(new ArrayList<>())));

        // a detail query takes its filter under the same table key: the org narrows, the account widens to its versions
        DynamicObject d1 = row(f.tableNumber + "_d", f.org1, f.account1, 4);
        DynamicObject d2 = row(f.tableNumber + "_d", f.org1, account1v2, 5);
        row(f.tableNumber + "_d", f.org2, account1v2, 6);
        row(f.tableNumber + "_d", f.org1, f.account2, 7);
        ReportQueryParam detailParam = param(f.model, "1", new QFilter(n(f.orgDim), "=", f.org1.getPkValue())
                .and(n(f.accountDim), "=", f.account1.getPkValue()));
        // Only d2 and d1 match; rows in the summary table are not read.
        assertEquals(List.of(d2.getPkValue(), d1.getPkValue()), rows(plugin.queryBatchBy(detailParam)).stream().map(r -> r.get("id")).collect(Collectors.toList()));

        // The pk -1 matches no model, so the query fails with this message.
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.query(param(-1L, "2", null), null));
        assertEquals("数据查询失败：分析模型不存在。", error.getMessage());
    }
}
