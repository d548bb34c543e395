/*
 * Buffers each row's parameters and runs them with DB.executeBatch in batches of up to BATCH_SIZE.
 * open must come before write, and close sends whatever is left.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Runs the statement once per row, binding the row's values by position.
 */
public class XDbOutput implements Output {

    private static final long serialVersionUID = 1L;
    private static final int BATCH_SIZE = 1000;

    private final String dbRouteKey;
    private final String sql;
    private final int paramCount;
    /**
     * The batch is transient and is rebuilt in open.
     */
    private transient List<Object[]> batch;

    public XDbOutput(String dbRouteKey, String sql, RowMeta paramMeta) {
        this.dbRouteKey = dbRouteKey;
        this.sql = sql;
        // Only the first paramCount values of each row are bound; any later values are ignored.
        this.paramCount = paramMeta.getFieldCount();
    }

    @Override
    public void open(RowMeta rowMeta) {
        batch = new ArrayList<>(BATCH_SIZE);
    }

    @Override
    public void write(RowX row) {
        Object[] params = new Object[paramCount];
        for (int i = 0; i < paramCount; i++) {
            params[i] = row.get(i);
        }
        batch.add(params);
        // 2500 rows go out as two batches of 1000 during write and the last 500 in close.
        if (batch.size() >= BATCH_SIZE) {
            flush();
        }
    }

    @Override
    public void close() {
        flush();
    }

    private void flush() {
        // The null check lets close run safely when open was never called.
        if (batch != null && !batch.isEmpty()) {
            DB.executeBatch(DBRoute.of(dbRouteKey), sql, batch);
            batch = new ArrayList<>(BATCH_SIZE);
        }
    }
}
