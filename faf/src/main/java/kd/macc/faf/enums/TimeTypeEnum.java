/*
 * Time types of an extraction with their stored codes, plus a lookup from code.
 */
package kd.macc.faf.enums;

/**
 * 时间类型（期间、日期、其他）
 */
public enum TimeTypeEnum {

    PERIOD("1"),
    DATE("2"),
    OTHER("3");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code returns null.
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        // An unknown code such as "4" returns null, so callers must handle that case.
        for (TimeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
