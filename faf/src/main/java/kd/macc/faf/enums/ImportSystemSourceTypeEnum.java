/*
 * Names where imported dimension values come from. For each source it gives the mapping entity and
 * the select field list used to read dimension and measure mappings. The select strings alias the
 * BCM- and EPM-specific columns to shared im-prefixed names, so rows from either source can be
 * read the same way. ASSTACT has a dimension mapping but no measure mapping, and NEW has neither.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 导入数据维度信息值的来源类型
 * 0 新增
 * 1 辅助核算
 * 2 BCM
 * 3 EPM
 *
 */

public enum ImportSystemSourceTypeEnum {
    NEW("0"),
    ASSTACT("1"),
    BCM("2"),
    EPM("3");


    private final String code;

    ImportSystemSourceTypeEnum(String code) {
        this.code = code;
    }

    /**
     * A null or unknown code raises KDBizException.
     */
    public static ImportSystemSourceTypeEnum getEnumByCode(String code){
        for(ImportSystemSourceTypeEnum enums : ImportSystemSourceTypeEnum.values()){
            if(enums.getCode().equals(code)){
                return enums;
            }
        }
        throw new KDBizException("not exit ImportDimensionSystemSourceTypeEnum by "+ code);
    }


    /**
     * 根据导入数据维度信息值的来源类型获取 olap画像来源类型
     */
    public static OlapFromServiceEnum transImportEnumToOlapEnum(ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        // A null argument makes the switch throw NullPointerException. NEW and ASSTACT map to
        // null.
        switch (importSystemSourceTypeEnum) {
            case BCM:
                return OlapFromServiceEnum.BCM;
            case EPM:
                return OlapFromServiceEnum.EPM;
            default:
                return null;
        }
    }

    public String getCode() {
        return code;
    }

    /**
     * Use the same constant here and in getSelectFields so the aliases fit the entity queried. NEW
     * throws.
     */
    public String getDimmappingTable() {
        switch (this) {
            case BCM:
                return "faf_cmdimmapping";
            case EPM:
                return "faf_epmdimmapping";
            case ASSTACT:
                return "pa_dimension";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }

    public String getSelectFields() {
        switch (this) {
            case BCM:
                // Aliases such as "cmdimnumber imdimnumber" rename the source columns, so BCM and
                // EPM rows are both read through the imdimnumber key.
                return "dimension,cmmodel immodel,cmdimension imdimension,cmdimnumber imdimnumber,cmdimname imdimname,membermodel";
            case EPM:
                return "dimension,epmmodel immodel,epmdimension imdimension,epmdimnumber imdimnumber,epmdimname imdimname,membermodel";
            case ASSTACT:
                // The id is aliased to dimension, so these rows carry the same key as the BCM and
                // EPM mapping rows.
                return "id dimension,asstacttype.flexfiled,asstacttype.name";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }

    /***
     * 度量映射
     */
    public String getMeasureMappingTable() {
        // Only BCM and EPM have measure mappings. ASSTACT throws here even though it has a
        // dimension mapping.
        switch (this) {
            case BCM:
                return "faf_cmmeasuremapping";
            case EPM:
                return "faf_epmmeasuremapping";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }
    /**
     * Fields under entryentity are aliased with an entry prefix, which keeps them apart from the
     * header fields measure and immodel.
     */
    public String getMeasureMappingSelectFields() {
        switch (this) {
            case BCM:
                return "measure,cmmodel immodel,entryentity.cmdimension entryimdimension,entryentity.cmdimnumber entryimdimnumber,entryentity.cmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid,entryentity.membernumber entrymembernumber,entryentity.membername entrymembername";
            case EPM:
                return "measure,epmmodel immodel,entryentity.epmdimension entryimdimension,entryentity.epmdimnumber entryimdimnumber,entryentity.epmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid,entryentity.membernumber entrymembernumber,entryentity.membername entrymembername";
            default:
                throw new KDBizException("not support ImportSystemSourceTypeEnum type");
        }
    }
}
