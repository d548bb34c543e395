// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algo;

import kd.bos.algox.RowX;

public interface Output {

    void open(RowMeta rowMeta);

    void write(RowX row);

    void close();
}
