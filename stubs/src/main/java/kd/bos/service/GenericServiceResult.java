// Stand-in for the platform: result of a micro-service call.
package kd.bos.service;

public class GenericServiceResult<T> {

    private Boolean success;
    private String code;
    private String message;
    private T data;

    public static <T> GenericServiceResult<T> success(T data) {
        GenericServiceResult<T> result = new GenericServiceResult<>();
        result.setSuccess(Boolean.TRUE);
        result.setCode("success");
        result.setData(data);
        return result;
    }

    public static <T> GenericServiceResult<T> fail(String code, String message) {
        GenericServiceResult<T> result = new GenericServiceResult<>();
        result.setSuccess(Boolean.FALSE);
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
