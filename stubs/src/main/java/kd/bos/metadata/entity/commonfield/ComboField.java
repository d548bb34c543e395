// Stand-in for the platform: a drop-down field item; items map value -> caption.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {

    private final Map<String, String> items = new LinkedHashMap<>();

    public Map<String, String> getItems() {
        return items;
    }

    @Override
    protected ComboProp newProperty() {
        ComboProp p = new ComboProp(getKey());
        items.forEach((value, caption) -> p.getComboItems().add(new ValueMapItem(null, value, new LocaleString(caption))));
        return p;
    }
}
