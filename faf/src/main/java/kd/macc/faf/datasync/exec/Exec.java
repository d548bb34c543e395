/*
 * A generic step mapping an input T to a result R, with hasNext as a separate query.
 */
package kd.macc.faf.datasync.exec;

public interface Exec<T, R> {

    boolean hasNext();

    R exec(T input);
}
