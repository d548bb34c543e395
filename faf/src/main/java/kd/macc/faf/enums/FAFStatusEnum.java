/*
 * Task status codes, from new through running to success or failure, as stored strings.
 */
package kd.macc.faf.enums;

/**
 * 取数任务状态（pa_taskpreview.status）
 */
public enum FAFStatusEnum {

    NEW("0"),
    RUNNING("1"),
    SUCCESS("2"),
    FAILURE("3");

    private final String code;

    FAFStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
