package kd.macc.faf.datasync.exec.func;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Fills dimhash: the first 16 hex digits of the MD5 of the listed dimension values joined by "|"
 * (null as empty text).
 */
public class FillDimensionHashMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int[] dimensionIndexes;
    private final int hashIndex;

    public FillDimensionHashMapFunction(RowMeta rowMeta, List<String> hashDimensionNumbers) {
        setSourceRowMeta(rowMeta);
        this.dimensionIndexes = hashDimensionNumbers.stream().mapToInt(n -> rowMeta.getFieldIndex(n, true)).toArray();
        this.hashIndex = rowMeta.getFieldIndex("dimhash", true);
    }

    @Override
    public RowX map(RowX row) {
        StringJoiner joiner = new StringJoiner("|");
        for (int index : dimensionIndexes) {
            Object value = row.get(index);
            joiner.add(value == null ? "" : value.toString());
        }
        row.set(hashIndex, md5(joiner.toString()).substring(0, 16));
        return row;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
