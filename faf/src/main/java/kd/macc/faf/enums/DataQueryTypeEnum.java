/*
 * Query type codes for the detail table ("1") and the summary wide table ("2"), with lookup by
 * code.
 */
package kd.macc.faf.enums;

/**
 * 数据查询类型：明细表、宽表
 */
public enum DataQueryTypeEnum {

    DETAIL("1"),
    SUMMARY("2");

    private final String code;

    DataQueryTypeEnum(String code) {
        this.code = code;
    }

    /**
     * An unknown or null code returns null.
     */
    public static DataQueryTypeEnum getEnum(String code) {
        for (DataQueryTypeEnum value : values()) {
            // Calling equals on the constant's code lets a null argument fall through to null
            // without an exception.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
