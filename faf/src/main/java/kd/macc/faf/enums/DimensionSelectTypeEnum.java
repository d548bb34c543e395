/*
 * Lists how a dimension value is selected: from a source dimension, through a mapping, or as a
 * constant. Each way has a stored code and a localized caption, and getShowControlKey names the
 * form control to show for it.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;
import kd.bos.multilang.MultiLangEnumBridge;

public enum  DimensionSelectTypeEnum {

    /**
     * 数据源维度
     */
    SOURCE_DIMENSION("1",new MultiLangEnumBridge("数据源维度","DimensionSelectTypeEnum_0","macc-faf-common")),

    /**
     * 维度映射
     */
    MAPPING("2",new MultiLangEnumBridge("映射关系","DimensionSelectTypeEnum_1","macc-faf-common")),

    /**
     * 常量
     */
    CONSTANT("3",new MultiLangEnumBridge("常量","DimensionSelectTypeEnum_2","macc-faf-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    private DimensionSelectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * A null or unknown code throws KDBizException; this lookup never returns null.
     */
    public static DimensionSelectTypeEnum getEnumByCode(String code){
        for(DimensionSelectTypeEnum enums : DimensionSelectTypeEnum.values()){
            if(enums.getCode().equals(code)){
                return enums;
            }
        }
        throw new KDBizException("not exit DimensionSelectTypeEnum by "+ code);
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the caption through the bridge on every call rather than caching it.
     */
    public String getText(){
        return bridge.loadKDString();
    }

    /**
     * Returns a new one-element array on each call. The empty default is reached only by a
     * constant that has no case here.
     */
    public String[] getShowControlKey() {
        switch (this) {
            case SOURCE_DIMENSION:
                return new String[]{"dimensionfieldname"};
            case MAPPING:
                return new String[]{"mappingrelationship"};
            case CONSTANT:
                return new String[]{"dimdefaultvaluename"};
            default:
                return new String[]{};
        }
    }
}
