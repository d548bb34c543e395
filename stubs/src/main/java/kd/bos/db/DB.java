// Stand-in for the platform: SQL on one H2 database (JDBC URL from system property faf.db.url, default an in-memory
// database kept for the life of the JVM). Statements join the thread's transaction (TX) when there is one.
// execute/executeBatch are the platform's calls (they drop the data layer's cached objects); query/update/batch are
// the stand-in's own.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.OrmStore;

public final class DB {

    public static final String DEFAULT_URL = "jdbc:h2:mem:faf;DB_CLOSE_DELAY=-1;MODE=MySQL;LOCK_TIMEOUT=10000";

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile JdbcConnectionPool pool;

    /**
     * Ids come from a counter in this JVM that starts at the current time in milliseconds times
     * 1000, so they are unique only within this process, while the platform generates ids that are
     * unique across all of its servers.
     */
    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long last = IDS.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        OrmStore.clearCache();
        return update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        OrmStore.clearCache();
        return batch(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return handler.handle(ps.executeQuery());
            }
        });
    }

    public static int update(String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Schema (and metadata) statements run on a connection of their own, outside the thread's transaction. */
    public static void ddl(String sql, Object... params) {
        try (Connection c = openConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage() + " SQL: " + sql));
        }
    }

    public static int[] batch(String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static Connection openConnection() throws SQLException {
        if (pool == null) {
            synchronized (DB.class) {
                if (pool == null) {
                    JdbcConnectionPool p = JdbcConnectionPool.create(System.getProperty("faf.db.url", DEFAULT_URL), "sa", "");
                    p.setMaxConnections(64);
                    pool = p;
                }
            }
        }
        return pool.getConnection();
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T run(String sql, Work<T> work) {
        try {
            Connection tx = TXHandle.currentConnection();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = openConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage() + " SQL: " + sql));
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i];
                ps.setObject(i + 1, v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)
                        ? new Timestamp(((Date) v).getTime()) : v);
            }
        }
    }
}
