/*
 * Codes the kinds of dimension stored in the dimensiontype field. Callers can compare a raw code
 * or a dimension object against a kind, where basic data and accounting period count as one scene.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum  FAFDimensionTypeEnum implements FAFCodeEnum {


    DATABASE("1"),//基础资料
    ASSISTANTDATA("2"),//辅助资料
    OTHER("3"),//其他
    PERIOD("4"),//会计期间
    DATE("5"),//日期
    DENUMS("6"),//DE枚举
    UNDEFINED("0");

    public static final String fieldname = "dimensiontype";

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    public static FAFDimensionTypeEnum getEnum(String code){
        for(FAFDimensionTypeEnum value : FAFDimensionTypeEnum.values()){
            if(value.getCode().equals(code)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("维度类型未定义。","FAFDimensionTypeEnum_0","macc-faf-common", new Object[0]));
    }

    /**
     * For DATABASE or PERIOD, either code matches, so PERIOD.eqScene("1") is true. Other kinds
     * defer to the interface's default eq.
     */
    public boolean eqScene(Object code) {
        // 基础资料与会计期间视为同一类维度类型
        if (DATABASE.eq(this) || PERIOD.eq(this)) {
            return DATABASE.eq(code) || PERIOD.eq(code);
        }
        return FAFCodeEnum.super.eq(code);
    }

    /**
     * Reads the dimensiontype string from the given object, so the object must not be null.
     */
    public boolean eqScene(DynamicObject dimension) {
        String dimensionType = dimension.getString(FAFDimensionTypeEnum.fieldname);
        return eqScene(dimensionType);
    }
}
