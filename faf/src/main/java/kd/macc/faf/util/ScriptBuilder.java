/*
 * Compiles a FilterCondition into one JEXL boolean expression for ScriptEngine. buildScript walks
 * the rows in order, wraps the fragment that buildRow makes for each row in that row's brackets,
 * and joins it to the fragment before with the previous row's operator. buildRow maps one compare
 * type to an expression, and literal quotes each row value. The condition is the only state, and
 * it is read again on every build.
 */
package kd.macc.faf.util;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

/**
 * Turns a filter condition into a script for {@link ScriptEngine}. Each row is
 * "field compareType values"; a row's logic (AND/OR) joins it to the next row; brackets are kept.
 * Compare types: =, !=/&lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in, not in, like, not like, llike
 * (starts with), rlike (ends with), is null, is not null. The variables are the field names.
 */
public class ScriptBuilder {

    private final FilterCondition condition;

    public ScriptBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public ValueAndDesc buildScript() {
        StringBuilder script = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        // Null before the first row, so nothing goes in front of it; after that it holds the
        // previous row's joiner, and the last row's logic is never used.
        String logic = null;
        for (SimpleFilterRow row : rows) {
            if (logic != null) {
                script.append(logic.equals("OR") ? " || " : " && ");
            }
            String left = row.getLeftBracket() == null ? "" : row.getLeftBracket().trim();
            String right = row.getRightBracket() == null ? "" : row.getRightBracket().trim();
            script.append(left).append(buildRow(row)).append(right);
            // "OR" in any case, or the code "1", means OR; anything else, null included, means
            // AND. Example: a = 1 (logic OR) then b > 2 gives "(a == 1) || (b > 2)".
            logic = "OR".equalsIgnoreCase(row.getLogic()) || "1".equals(row.getLogic()) ? "OR" : "AND";
        }
        // An empty condition yields "true", so it matches every record.
        return new ValueAndDesc(script.length() == 0 ? "true" : script.toString());
    }

    private String buildRow(SimpleFilterRow row) {
        String var = row.getFieldName();
        // A missing compare type means equality; trimming and lower-casing let "IN" or " Not In "
        // reach the cases below.
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        List<Object> values = row.getValue();
        // Range and text compares read only this first value.
        Object first = values == null || values.isEmpty() ? null : values.get(0);
        switch (cp) {
            // Null and the empty string both count as empty, so "is not null" also rejects blank
            // text.
            case "is null":
                return "(" + var + " == null || " + var + " === '')";
            case "is not null":
                return "!(" + var + " == null || " + var + " === '')";
            case "=":
            case "==":
            case "in":
                return anyEquals(var, values, "==", " || ");
            case "!=":
            case "<>":
            case "not in":
                return anyEquals(var, values, "!=", " && ");
            case ">":
            case ">=":
            case "<":
            case "<=":
                return "(" + var + " " + cp + " " + literal(first) + ")";
            case "like":
                // The ?? fallback turns a null field into '' so that contains always runs on a
                // string.
                return "(" + var + " ?? '').toString().contains(" + literal(String.valueOf(first)) + ")";
            case "not like":
                return "!(" + var + " ?? '').toString().contains(" + literal(String.valueOf(first)) + ")";
            case "llike":
                return "(" + var + " =^ " + literal(String.valueOf(first)) + ")";
            case "rlike":
                return "(" + var + " =$ " + literal(String.valueOf(first)) + ")";
            default:
                throw new KDBizException("Unsupported compare type: " + row.getCompareType());
        }
    }

    /**
     * Values [1, "a"] with == and || give "(x == 1 || x == 'a')", and with != and && give "(x != 1
     * && x != 'a')"; with no values the field is compared with null.
     */
    private static String anyEquals(String var, List<Object> values, String op, String join) {
        if (values == null || values.isEmpty()) {
            return "(" + var + " " + op + " null)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(join);
            }
            sb.append(var).append(' ').append(op).append(' ').append(literal(values.get(i)));
        }
        return sb.append(')').toString();
    }

    /**
     * Numbers and booleans stay bare; anything else is single-quoted with backslashes and quotes
     * escaped, so O'Neil becomes 'O\'Neil'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    public static class ValueAndDesc {

        private final String value;

        public ValueAndDesc(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
