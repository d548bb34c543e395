// Stand-in for the platform: transactions.
package kd.bos.db.tx;

public final class TX {

    /** Joins the thread's transaction or starts one. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
