// Stand-in for the platform: the request context; the current user comes from system property faf.user.id (default 1).
package kd.bos.context;

public class RequestContext {

    private final long currUserId;

    private RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return new RequestContext(Long.getLong("faf.user.id", 1L));
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
