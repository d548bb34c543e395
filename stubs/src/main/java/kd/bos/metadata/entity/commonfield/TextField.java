// Stand-in for the platform: a text field item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    private static final long serialVersionUID = 1L;

    private int length = 255;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    protected TextProp newProperty(String entityNumber) {
        return new TextProp(getKey());
    }
}
