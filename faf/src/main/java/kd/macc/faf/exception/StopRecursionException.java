package kd.macc.faf.exception;

/**
 * Ends a recursive search early; the catcher treats it as "found".
 */
public class StopRecursionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StopRecursionException(String message) {
        super(message, null, false, false);
    }
}
