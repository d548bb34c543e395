/*
 * Carries one statement to run: the route that picks the database, the SQL text and its positional
 * parameters. The parameter array is kept and returned as passed, so later changes to it show
 * through.
 */
package kd.macc.faf.algox;

import kd.bos.db.DBRoute;

/** One prepared statement with its route and parameters. */
public class FAFExecuteDB {

    private final DBRoute dbRoute;
    private final String sql;
    private final Object[] params;

    public FAFExecuteDB(DBRoute dbRoute, String sql, Object[] params) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}
