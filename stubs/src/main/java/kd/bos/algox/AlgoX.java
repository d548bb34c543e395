// Stand-in for the platform (kd.bos.*): plain in-memory replacement, not the real implementation.
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String id, String description) {
        return new JobSession(id);
    }
}
