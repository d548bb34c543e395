// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    DataSet read();
}
