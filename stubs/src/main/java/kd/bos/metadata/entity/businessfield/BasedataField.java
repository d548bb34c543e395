// Stand-in for the platform: a base-data field item: referenced entity, display property and the referenced properties carried along.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private String displayProp = "name";
    private List<RefProp> refProps = new ArrayList<>();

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

    public List<RefProp> getRefProps() {
        return refProps;
    }

    public void setRefProps(List<RefProp> refProps) {
        this.refProps = refProps;
    }

    @Override
    protected BasedataProp newProperty(String entityNumber) {
        BasedataProp p = new BasedataProp(getKey(), baseEntityId);
        p.setDisplayProp(displayProp);
        return p;
    }
}
