/*
 * Codes that failed task service results carry. The processor uses CLIENT_ERROR for unparsable or
 * rejected parameters and as the default cancel code, and the processor and the service use
 * SERVER_ERROR for exceptions during execution or saving.
 */
package kd.macc.faf.management.enums;

/**
 * 任务管理服务失败结果码（GenericServiceResult.code）
 */
public enum TaskResultCodeEnum {

    TO_CONFIRM("300"),//已执行成功，需确认后强制执行
    CLIENT_ERROR("400"),//请求参数不合法
    CLIENT_ERROR_401("401"),//已有待执行或执行中的任务
    SERVER_ERROR("500");//服务端执行异常

    private final String code;

    TaskResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for an unknown code.
     */
    public static TaskResultCodeEnum getEnumByCode(String code) {
        for (TaskResultCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
