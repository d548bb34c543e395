package kd.macc.faf.bservice.check;

/**
 * How a data check ran (faf_datacheckreport.runmode).
 */
public enum DataCheckRunModeEnum {

    MANUAL("0"),//手动校验
    AUTO_END_SYNC_DATA("1"),//取数后自动校验
    AUTO_BY_REPLENISH_DATA("2");//数据补录后自动校验

    private final String code;

    DataCheckRunModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
