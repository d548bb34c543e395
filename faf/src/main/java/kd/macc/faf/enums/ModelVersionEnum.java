/*
 * Model version codes; getCodeStr gives the stored "0" or "1".
 */
package kd.macc.faf.enums;

/**
 * 分析模型版本：新版为明细表 + 宽表
 */
public enum ModelVersionEnum {

    old_version("0"),
    new_version("1");

    private final String code;

    ModelVersionEnum(String code) {
        this.code = code;
    }

    public String getCodeStr() {
        return code;
    }
}
