/*
 * Lists the ways a value is taken: by condition, as a constant, from a source measure or from a
 * source dimension. Each way carries a stored code and a localized caption. It also yields a combo
 * item for drop-down lists and names the control to show.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.multilang.MultiLangEnumBridge;

/**
 * 取值方式:
 * 1、条件取值
 * 2、常量
 * 3、数据源度量
 * 4、数据源维度
 */

public enum SelectTypeEnum {


    /**
     * 条件取值
     */
    CONDITION("1",new MultiLangEnumBridge("条件取值","SelectTypeEnum_0", "macc-faf-common")),

    /**
     * 常量
     */
    CONSTANT("2",new MultiLangEnumBridge("常量","SelectTypeEnum_1", "macc-faf-common")),

    /**
     * 数据源度量
     */
    MEASUREFIELD("3",new MultiLangEnumBridge("数据源度量","SelectTypeEnum_2","macc-faf-common")),

    /**
     * 数据源维度
     */

    DIMMEASUREFIELD("4",new MultiLangEnumBridge("数据源维度","SelectTypeEnum_3","macc-faf-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;



    SelectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Unlike the other enums' lookups, a null or unknown code returns null instead of throwing, so
     * callers must check the result. The codes are hardcoded in this switch, so a new constant
     * needs a case here too.
     */
    public static SelectTypeEnum getEnum(String code){
        if(code == null) return null;
        switch (code) {
            case "1":
                return CONDITION;
            case "2":
                return CONSTANT;
            case "3":
                return MEASUREFIELD;
            case "4":
                return DIMMEASUREFIELD;
            default:
                return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getText(){
        return bridge.loadKDString();
    }

    /**
     * The item value is the stored code and the caption is the localized text, so a selected
     * item's value can be turned back into a constant with getEnum.
     */
    public ComboItem toComboItem(){
        ComboItem item = new ComboItem();
        item.setValue(getCode());
        item.setCaption(new LocaleString(getText()));
        return item;
    }


    public String[] getShowControlKey() {
        switch (this) {
            case CONDITION:
                return new String[]{"conditiondesc"};
            case CONSTANT:
                return new String[]{"measuredefaultvalue"};
            case MEASUREFIELD:
                return new String[]{"measurefield"};
            case DIMMEASUREFIELD:
                return new String[]{"dimmeasurefieldname"};
            default:
                return new String[]{};
        }
    }



}
