/*
 * Immutable description of one SQL unit for RdbSQLAbstractCalculateIterator to hand out: a
 * database route, the statement text and its parameters.
 */
package kd.macc.faf.rdb;

import java.io.Serializable;

/**
 * One SQL unit: the route, the statement and its parameters.
 */
public class RdbSQLInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dbRoute;
    private final String sql;
    private final Object[] params;

    public RdbSQLInfo(String dbRoute, String sql, Object... params) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        // A null array, as from passing (Object[]) null, becomes an empty one, so getParams never
        // returns null.
        this.params = params == null ? new Object[0] : params;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}
