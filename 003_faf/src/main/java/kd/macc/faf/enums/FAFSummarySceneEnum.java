package kd.macc.faf.enums;

/**
 * 汇总场景
 */
public enum FAFSummarySceneEnum {

    SYNC_DATA("1"),//取数
    IMPORT_DATA("2");//引入、造数

    private final String code;

    FAFSummarySceneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
