package kd.macc.faf.enums;

/**
 * 维度类型，编码同 pa_dimension.dimensiontype
 */
public enum DimensionTypeEnum {

    DATABASE("1"),//基础资料
    ASSISTANTDATA("2"),//辅助资料
    OTHER("3"),//其他
    PERIOD("4"),//会计期间
    DATE("5"),//日期
    DENUMS("6");//DE枚举

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /**
     * An unknown or null code returns null.
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
