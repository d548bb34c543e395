/*
 * Maps the sub-task status codes "0" to "3" to constants. getEnumByCode scans the constants and
 * throws instead of returning null.
 */
package kd.macc.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 子任务状态（entryentity.subtaskstatus）
 */
public enum SubTaskStatusEnum {

    TODO("0"),
    PROCESSING("1"),
    SUCCEED("2"),
    FAILED("3");

    private final String code;

    SubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or unknown code, for example "7", matches no constant and throws KDBizException with
     * a localized message that contains the code.
     */
    public static SubTaskStatusEnum getEnumByCode(String code) {
        for (SubTaskStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("子任务状态不存在：%s。",
                "SubTaskStatusEnum_0", "macc-faf-business"), code));
    }
}
