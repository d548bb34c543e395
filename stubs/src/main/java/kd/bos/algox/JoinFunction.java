// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction {

    /** right is null when a left join finds no match. */
    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();
}
