// Stand-in for the platform: an assistant-data reference (base data of one assistant type).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private final String asstTypeId;

    public AssistantProp(String name, String baseEntityId, String asstTypeId) {
        super(name, baseEntityId);
        this.asstTypeId = asstTypeId;
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }
}
