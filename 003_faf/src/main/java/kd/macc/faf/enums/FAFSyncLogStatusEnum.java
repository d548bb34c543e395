package kd.macc.faf.enums;

public enum FAFSyncLogStatusEnum {

    SUCCESS("1"),
    FAILURE("0");

    private final String code;

    FAFSyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
