// Stand-in for the platform: a text field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    public void setLength(int length) {
    }

    @Override
    protected TextProp newProperty() {
        return new TextProp(getKey());
    }
}
