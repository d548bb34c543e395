/*
 * Lists the data source kinds. Each one pairs a stored code string with the form id of the entity
 * it reads from. getEnum turns a stored code back into a constant. The static transform methods
 * map only BCM and EPM onto the import source type and the OLAP source type, and give null for
 * every other source.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 数据源类型
 */
public enum DataSourceTypeEnum {

    /**
     * 业务数据
     */
    BIZVOUCHER("1","ai_bizvoucher"),

    /**
     * 凭证单据
     */
    VOUCHER("2","gl_voucher"),
    /**
     * 暂存表
     */
    TEMPPORARY("3","pa_dsanalysisdata"),
    /**
     * 总账余额表
     */
    GLBALANCE("4","gl_balance"),

    /**
     * BCM
     */
    BCM("5","bcm"),

    /**
     * 财务云EPM
     */
    EPM("6","epm"),

    /**
     * 库存期末余额表
     */
    INV_PERIODBALANCE("7","im_inv_periodbalance");

    /**
     * Persisted code that getEnum matches on. Each constant holds one of "1" to "7".
     */
    private final String code;

    private final String formId;

    DataSourceTypeEnum(String code, String formId) {
        this.code = code;
        this.formId = formId;
    }

    /**
     * Scans values() in order. A null or unknown code matches nothing and raises a KDBizException
     * instead of returning null; for example, "8" fails.
     */
    public static DataSourceTypeEnum getEnum(String code){
        for(DataSourceTypeEnum value : DataSourceTypeEnum.values()){
            if(value.getCode().equals(code)){
                return value;
            }
        }
        throw new KDBizException("DataSourceTypeEnum: " + code + " not exsit");
    }

    /**
     * 根据数据源导入来源类型 获取导入数据维度信息值的来源类型
     */
    public static ImportSystemSourceTypeEnum transDataSourceEnumToImportEnum(DataSourceTypeEnum dataSourceTypeEnum){
        // A null input, and every source other than BCM and EPM, falls through to null. BIZVOUCHER
        // also gets null here, unlike in getImportSystemSourceTypeEnum.
        if(dataSourceTypeEnum != null){
            switch (dataSourceTypeEnum){
                case BCM:
                    return ImportSystemSourceTypeEnum.BCM;
                case EPM:
                    return ImportSystemSourceTypeEnum.EPM;
            }
        }
        return null;
    }


    /**
     * 根据数据源类型获取 olap画像来源类型
     */
    public static OlapFromServiceEnum transImportEnumToOlapEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        if(dataSourceTypeEnum != null){
            switch (dataSourceTypeEnum){
                case BCM:
                    return OlapFromServiceEnum.BCM;
                case EPM:
                    return OlapFromServiceEnum.EPM;
            }
        }
        return null;
    }



    public String getCode() {
        return code;
    }

    /**
     * Instance form of the import mapping, which also maps BIZVOUCHER to ASSTACT. VOUCHER,
     * TEMPPORARY, GLBALANCE and INV_PERIODBALANCE give null.
     */
    public ImportSystemSourceTypeEnum getImportSystemSourceTypeEnum(){
        switch (this){
            case BCM:
                return ImportSystemSourceTypeEnum.BCM;
            case EPM:
                return ImportSystemSourceTypeEnum.EPM;
            case BIZVOUCHER:
                return ImportSystemSourceTypeEnum.ASSTACT;
            default:
                return null;
        }
    }

    public String getFormId() {
        return formId;
    }
}
