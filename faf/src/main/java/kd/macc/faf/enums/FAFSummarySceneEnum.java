package kd.macc.faf.enums;

/**
 * 汇总场景
 */
public enum FAFSummarySceneEnum {

    IMPORT_DATA//引入、造数
}
