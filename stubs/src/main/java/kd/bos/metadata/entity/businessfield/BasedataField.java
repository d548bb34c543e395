// Stand-in for the platform: a base-data field item: referenced entity and display property.
package kd.bos.metadata.entity.businessfield;

import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {

    private String baseEntityId;
    private String displayProp = "name";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /**
     * The list is dropped in this stub, so the runtime property gets no referenced properties from
     * it; the platform's field keeps the list it is given.
     */
    public void setRefProps(List<RefProp> refProps) {
    }

    @Override
    protected BasedataProp newProperty() {
        BasedataProp p = new BasedataProp(getKey(), baseEntityId);
        p.setDisplayProp(displayProp);
        return p;
    }
}
