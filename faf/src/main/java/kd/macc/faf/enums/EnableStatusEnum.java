/*
 * Enable status with its stored code: "1" for enabled, "0" for disabled.
 */
package kd.macc.faf.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {

    enable("1"),
    disable("0");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
