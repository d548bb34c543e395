package kd.macc.faf.enums;

/**
 * 度量类型，编码同 pa_measure.measuretype
 */
public enum MeasureTypeEnum {

    ORDINARY("1"),//普通度量
    CALCULATION("2");//计算度量

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code returns null.
     */
    public static MeasureTypeEnum getEnum(String code) {
        for (MeasureTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
