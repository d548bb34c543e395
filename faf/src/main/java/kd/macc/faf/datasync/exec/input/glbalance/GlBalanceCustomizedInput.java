/*
 * Input that reads one request's gl_balance rows and shapes them to the given row meta. read
 * filters by org and period, adding the account table and book type only when they are set. It
 * queries the balance columns without the account. prefix. If any account.-prefixed column is
 * requested, it loads the referenced accounts from bd_accountview in one query and fills those
 * columns from them. Every value passes through convert to match its column type, and all rows are
 * held in memory before the DataSet is built.
 */
package kd.macc.faf.datasync.exec.input.glbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasync.param.BalanceQueryParam;

/**
 * 读取一个请求（组织、期间）的科目余额（gl_balance），按给定行结构输出：各取数列，最后是期间。
 */
public class GlBalanceCustomizedInput implements Input {

    private static final long serialVersionUID = -6153338430357434436L;

    /**
     * Marks columns taken from the account record instead of the balance row. The prefix is cut
     * off to get the account property name.
     */
    private static final String ACCOUNT = "account.";

    private final RowMeta rowMeta;
    private final BalanceQueryParam request;

    public GlBalanceCustomizedInput(RowMeta rowMeta, BalanceQueryParam request) {
        this.rowMeta = rowMeta;
        this.request = request;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** 科目表与账簿类型为 0 / null 时不限定；条件引用的科目属性（account.xxx）按余额设置的科目查询字段另查科目表。 */
    @Override
    public DataSet read() {
        QFilter filter = new QFilter("org", "=", request.getOrgId()).and("period", "=", request.getPeriodId());
        if (request.getAccountTableId() != 0L) {
            filter.and("account.accounttable", "=", request.getAccountTableId());
        }
        // The book type is a Long, so both null and 0 mean no book type condition. The account
        // table is a primitive and is skipped only at 0.
        if (request.getBookTypeId() != null && request.getBookTypeId() != 0L) {
            filter.and("booktype", "=", request.getBookTypeId());
        }
        List<String> fields = Arrays.asList(rowMeta.getFieldNames());
        // For example, fields [account, account.number, endlocal] query "account,endlocal".
        // Account lookups read the balance row's account column, so that column must be present
        // whenever account.-prefixed columns are.
        String balanceFields = fields.stream().filter(f -> !f.startsWith(ACCOUNT)).collect(Collectors.joining(","));
        List<Row> balances = new ArrayList<>();
        // The query result is copied to a list and the DataSet is closed, because the rows are
        // walked twice: once for the account ids and once for output.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(GlBalanceCustomizedInput.class.getName(), "gl_balance",
                balanceFields, filter.toArray(), null)) {
            dataSet.forEach(balances::add);
        }
        Map<Object, DynamicObject> accounts = new HashMap<>();
        if (fields.stream().anyMatch(f -> f.startsWith(ACCOUNT))) {
            Set<Object> accountIds = balances.stream().map(b -> b.get("account")).collect(Collectors.toSet());
            // The selected account properties come from the parameter's accountSelectField list,
            // not from the row meta. Each account.xxx column is later read from these records by
            // xxx.
            for (DynamicObject account : QueryServiceHelper.query("bd_accountview",
                    String.join(",", request.getParam().accountSelectField), new QFilter("id", "in", accountIds).toArray())) {
                accounts.put(account.get("id"), account);
            }
        }
        List<Object[]> rows = new ArrayList<>(balances.size());
        for (Row balance : balances) {
            Object[] values = new Object[fields.size()];
            DynamicObject account = accounts.get(balance.get("account"));
            for (int i = 0; i < values.length; i++) {
                String field = fields.get(i);
                // Plain columns come from the balance row. Account columns are null when the
                // balance's account has no matching record.
                Object value = !field.startsWith(ACCOUNT) ? balance.get(field)
                        : account == null ? null : account.get(field.substring(ACCOUNT.length()));
                values[i] = convert(value, rowMeta.getDataType(i));
            }
            rows.add(values);
        }
        // Output rows keep the row meta's column order, one array per balance row.
        return new DataSet(rowMeta, rows);
    }

    /** 基础资料取 id，数值按列类型转换；其他值原样输出。 */
    private static Object convert(Object value, DataType type) {
        // A base-data object is replaced by its primary key before the type checks, so a
        // referenced record becomes its id.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // For example, Integer 5 into a Long column gives 5L, and a Double 1.5 gives 1 because
        // longValue truncates.
        if (value instanceof Number && DataType.LongType.equals(type)) {
            return ((Number) value).longValue();
        }
        // Going through toString keeps the decimal text, so Double 0.1 becomes 0.1 rather than a
        // long binary expansion. A value that is already a BigDecimal passes unchanged.
        if (value instanceof Number && DataType.BigDecimalType.equals(type) && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        // Null, non-numeric values, and numbers bound for other column types are returned
        // unchanged.
        return value;
    }
}
