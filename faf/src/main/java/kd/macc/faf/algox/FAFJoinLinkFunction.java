package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * Left row followed by the link fields of the matched right row (nulls on a miss).
 */
public class FAFJoinLinkFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final int leftCount;
    private final int linkCount;
    private final RowMeta resultRowMeta;

    /**
     * The result row meta is the left fields followed by one field per link field. Each is named
     * leftField_linkField and follows the map's insertion order.
     */
    public FAFJoinLinkFunction(RowMeta leftRowMeta, FAFJoinLinkInfo link) {
        List<Field> fields = new ArrayList<>(Arrays.asList(leftRowMeta.getFields()));
        for (Map.Entry<String, DataType> entry : link.getLinkFields().entrySet()) {
            fields.add(new Field(link.getJoinedFieldName(entry.getKey()), entry.getValue()));
        }
        this.leftCount = leftRowMeta.getFieldCount();
        this.linkCount = link.getLinkFields().size();
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX join(RowX left, RowX right) {
        // The result row is exactly as wide as the left fields plus the link fields.
        RowX result = new RowX(leftCount + linkCount);
        for (int i = 0; i < leftCount; i++) {
            result.set(i, left.get(i));
        }
        // right is null for a left row with no match; the link slots are then left unset.
        if (right != null) {
            for (int i = 0; i < linkCount; i++) {
                // right.get(i + 1) skips the right key at position 0, which
                // FAFAlgoX.createOrmInput puts first.
                result.set(leftCount + i, right.get(i + 1));
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
