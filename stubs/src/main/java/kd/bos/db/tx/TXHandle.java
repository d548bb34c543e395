// Stand-in for the platform: a JDBC transaction bound to the thread; the outermost handle commits on close unless
// markRollback() was called on it or on a nested handle.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer;
    private Connection connection;
    private boolean rollback;

    TXHandle() {
        outer = CURRENT.get();
        if (outer == null) {
            try {
                connection = DB.openConnection();
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("bos.tx", e.getMessage()));
            }
            CURRENT.set(this);
        }
    }

    public static Connection currentConnection() {
        TXHandle tx = CURRENT.get();
        return tx == null ? null : tx.connection;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (outer != null || connection == null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.tx", e.getMessage()));
        } finally {
            connection = null;
            CURRENT.remove();
        }
    }
}
