package kd.macc.faf.enums;

public interface FAFCodeEnum {

    String getCode();

    /**
     * True for this constant itself or for a code string equal to getCode().
     */
    default boolean eq(Object codeOrEnum) {
        if (codeOrEnum == this) {
            return true;
        }
        return codeOrEnum instanceof String && codeOrEnum.equals(getCode());
    }
}
