// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
