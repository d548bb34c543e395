/*
 * Builds the ORM input that reads a join link's right entity, with the right key first and then
 * the link fields, the row layout FAFJoinLinkFunction expects.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;

public class FAFAlgoX {

    private FAFAlgoX() {
    }

    /** Reads the link's entity: the right key, then the link fields. */
    public static OrmInput createOrmInput(FAFJoinLinkInfo link) {
        // The capacity is the link field count plus one for the right key.
        List<String> fields = new ArrayList<>(link.getLinkFields().size() + 1);
        fields.add(link.getRightField());
        fields.addAll(link.getLinkFields().keySet());
        return new OrmInput("faf_algox_link_" + link.getEntityName(), link.getEntityName(), String.join(",", fields), null);
    }
}
