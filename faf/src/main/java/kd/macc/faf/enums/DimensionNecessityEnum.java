/*
 * Codes of the dimensions a model must have; getCode returns the value compared against
 * necessity_dim.
 */
package kd.macc.faf.enums;

/**
 * 模型必要维度，编码同 pa_analysismodel.dimension_entry.necessity_dim
 */
public enum DimensionNecessityEnum {

    ORG("0"),//组织
    PERIOD("1"),//期间
    ACCOUNT("2");//科目

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
