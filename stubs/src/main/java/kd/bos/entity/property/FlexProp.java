// Stand-in for the platform: a flex (auxiliary-item) field; the column holds the id of its flex value row.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
