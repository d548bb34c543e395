// Stand-in for the platform: common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "%s");
}
