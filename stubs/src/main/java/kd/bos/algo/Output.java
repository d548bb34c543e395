// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algox.RowX;

public interface Output extends Serializable {

    void open(RowMeta rowMeta);

    void write(RowX row);

    void close();
}
