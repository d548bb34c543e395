// Stand-in for the platform: an assistant-data field item (base data of one assistant type).
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;

public class AssistantField extends BasedataField {

    private String asstTypeId;

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    @Override
    protected BasedataProp newProperty() {
        AssistantProp p = new AssistantProp(getKey(), getBaseEntityId(), asstTypeId);
        p.setDisplayProp(getDisplayProp());
        return p;
    }
}
