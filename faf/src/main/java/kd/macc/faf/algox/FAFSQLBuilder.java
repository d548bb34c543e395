/*
 * Collects columns and values for an INSERT, and SET and WHERE clauses for an UPDATE, on one
 * table; the two statements use separate lists. Only placeholders added with a DataType (typed set
 * or where().eq) add a field to getRowMeta, set fields first and then where fields. That matches
 * their order in the UPDATE text. Plain set(column), where(column) and insert placeholders add no
 * field, so a caller binding by getRowMeta needs every update placeholder typed.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Builds INSERT and UPDATE statements for one table. Values are {@code ?} unless given as a
 * literal; the typed parameters are collected, in statement order, in {@link #getRowMeta()}.
 */
public class FAFSQLBuilder {

    private final String table;
    private final List<String> columns = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private final List<String> sets = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Field> setParams = new ArrayList<>();
    private final List<Field> whereParams = new ArrayList<>();

    public FAFSQLBuilder(String table) {
        this.table = table;
    }

    public FAFSQLBuilder insert(String column) {
        return insert(column, "?");
    }

    public FAFSQLBuilder insert(String column, String literal) {
        columns.add(column);
        values.add(literal);
        return this;
    }

    public FAFSQLBuilder insertV(String column, String value) {
        // Single quotes are doubled inside the literal, so it's becomes 'it''s'.
        return insert(column, "'" + value.replace("'", "''") + "'");
    }

    public String toInsertSQL() {
        return "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ")";
    }

    public FAFSQLBuilder set(String column) {
        return set(column, "?");
    }

    public FAFSQLBuilder set(String column, DataType type) {
        setParams.add(new Field(fieldName(column), type));
        return set(column);
    }

    public FAFSQLBuilder set(String column, String literal) {
        sets.add(column + "=" + literal);
        return this;
    }

    public FAFSQLBuilder where(String column) {
        wheres.add(column + "=?");
        return this;
    }

    public Where where() {
        return new Where();
    }

    public String toUpdateSQL() {
        String sql = "UPDATE " + table + " SET " + String.join(", ", sets);
        // With no WHERE clause added, the statement updates every row of the table.
        return wheres.isEmpty() ? sql : sql + " WHERE " + String.join(" AND ", wheres);
    }

    public RowMeta getRowMeta() {
        // Set fields come before where fields, the same order the placeholders appear in
        // toUpdateSQL.
        List<Field> fields = new ArrayList<>(setParams);
        fields.addAll(whereParams);
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Drops one leading f: famount becomes amount and fid becomes id, while a column without a
     * leading f keeps its name.
     */
    private static String fieldName(String column) {
        return column.startsWith("f") ? column.substring(1) : column;
    }

    /**
     * Where adds to the enclosing builder's whereParams and wheres, so eq(...) returns the same
     * builder for chaining.
     */
    public class Where {

        public FAFSQLBuilder eq(String column, DataType type) {
            whereParams.add(new Field(fieldName(column), type));
            return where(column);
        }
    }
}
