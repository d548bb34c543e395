// Stand-in for the platform: the row type of a sub-entry (its parent is an EntryType).
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
