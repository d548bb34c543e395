/*
 * Maps task type codes to constants; SYNC, with code "sync", is the only one. getText gives a
 * localized label, and getEnumByCode throws for an unknown code.
 */
package kd.macc.faf.management.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 任务类型（faf_taskmanagement.tasktype）
 */
public enum TaskTypeEnum {

    SYNC("sync");//数据同步

    private final String code;

    TaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is fixed rather than chosen per constant, which matches while SYNC is the only
     * constant.
     */
    public String getText() {
        return ResManager.loadKDString("数据同步", "TaskTypeEnum_0", "macc-faf-business");
    }

    /**
     * A null or unknown code matches nothing and throws KDBizException naming the code.
     */
    public static TaskTypeEnum getEnumByCode(String code) {
        for (TaskTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("任务类型不存在：%s。",
                "TaskTypeEnum_1", "macc-faf-business"), code));
    }
}
