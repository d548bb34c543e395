/*
 * Gives a property's path from the main entity, both as field names and as captions, by walking up
 * through enclosing entry types.
 */
package kd.macc.faf.common;

import java.util.AbstractMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class FAFUtils {

    /**
     * Key: the property path from the main entity (e.g. entryentity.org); value: the same path in
     * captions (e.g. 分录.组织).
     */
    public static AbstractMap.SimpleEntry<String, String> getPathPropertyName(IDataEntityProperty property) {
        // The loop prefixes each enclosing entry's name and stops at the first parent that is not
        // an EntryType. The main entity's own name never appears, so org inside entryentity gives
        // entryentity.org.
        StringBuilder key = new StringBuilder(property.getName());
        StringBuilder caption = new StringBuilder(caption(property.getDisplayName(), property.getName()));
        DynamicObjectType parent = property.getParent();
        while (parent instanceof EntryType) {
            key.insert(0, parent.getName() + ".");
            caption.insert(0, caption(parent.getDisplayName(), parent.getName()) + ".");
            parent = parent.getParent();
        }
        return new AbstractMap.SimpleEntry<>(key.toString(), caption.toString());
    }

    private static String caption(LocaleString displayName, String name) {
        // A missing display name, or one whose text is null, falls back to the plain name.
        return displayName == null || displayName.toString() == null ? name : displayName.toString();
    }
}
