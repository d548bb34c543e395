/*
 * Summary state of a detail row, with its stored code string.
 */
package kd.macc.faf.enums;

/**
 * 明细数据操作状态：0 未汇总，1 已汇总
 */
public enum OperationStatusEnum {

    UNUSED("0"),
    USED("1");

    private final String code;

    OperationStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
