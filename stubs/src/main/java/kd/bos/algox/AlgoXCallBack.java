// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

public interface AlgoXCallBack {

    void onFinished();

    void onFailed(Exception e);
}
