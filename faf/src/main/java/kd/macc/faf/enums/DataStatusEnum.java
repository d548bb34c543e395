/*
 * Names the statuses of rule execution records, each stored as a signed code string in the
 * datastatus field. Positive codes mark the state before an operation, negative codes the state
 * after one, and "0" the source data. getSubExecEntityname picks the log entity for each status,
 * and offstatusSet gives the after-operation codes.
 */
package kd.macc.faf.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 规则执行记录执行状态：
 * 0：原始数据；
 * 1：本次分配之前；
 * 2：本次分推之前；
 * 3：本次调整之前；
 * 4：本次核销之前；本次操作指在本执行记录前一条执行记录。
 * -1：上次分配之后；
 * -2：上次分推之后；
 * -3：上次调整之后；本次操作指在当前规则执行日志中最后一次执行记录。
 */
public enum DataStatusEnum implements FAFCodeEnum {

    SOURCE("0"),//原始数据
    ALLOCATE("1"),
    DERIVE("2"),
    ADJUST("3"),
    WRITE_OFF("4"),
    OFF_ALLOCATE("-1"),
    OFF_DERIVE("-2"),
    OFF_ADJUST("-3");

    public static final String fieldname = "datastatus";

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    public static DataStatusEnum getEnum(String code){
        for(DataStatusEnum value : DataStatusEnum.values()){
            if(value.getCode().equals(code)){
                return value;
            }
        }
        // An unmatched or null code raises a localized KDBizException instead of returning null.
        throw new KDBizException(ResManager.loadKDString("数据状态类型未定义。","DataStatusEnum_0", "macc-faf-common", new Object[0]));
    }

    /**
     * ADJUST and OFF_ADJUST share the adjustment log and WRITE_OFF has its own. SOURCE and the
     * allocate and derive statuses take the default log.
     */
    public String getSubExecEntityname() {
        String entityname;
        switch (this) {
            case ADJUST:
            case OFF_ADJUST:
                entityname = "pa_adexeclog";
                break;
            case WRITE_OFF:
                entityname = "pa_executionlog";
                break;
            default:
                entityname = "pa_ruleexeclog";
                break;

        }
        return entityname;
    }

    /**
     * Builds a new mutable set holding "-1", "-2" and "-3" on each call, so one caller's changes
     * never reach another.
     */
    public static Set<String> offstatusSet() {
        return new HashSet<String>(Arrays.asList(new String[]{
                OFF_ALLOCATE.getCode(),
                OFF_DERIVE.getCode(),
                OFF_ADJUST.getCode()
        }));
    }

}
