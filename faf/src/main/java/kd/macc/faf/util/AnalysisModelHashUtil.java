package kd.macc.faf.util;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.macc.faf.enums.DimensionNecessityEnum;

/**
 * Dimension hash (column dimhash, 16 characters) of a model row: a digest of the values of every
 * dimension except the period dimension, in dimension id order.
 */
public class AnalysisModelHashUtil {

    private static final String DIM_HASH = "dimhash";

    /** Dimension numbers of the model except its period dimension, sorted by dimension id. */
    public static List<String> queryModelHashDimension(DynamicObject model) {
        List<DynamicObject> dimensions = new ArrayList<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            if (!DimensionNecessityEnum.PERIOD.getCode().equals(entry.getString("necessity_dim"))) {
                dimensions.add(entry.getDynamicObject("dimension"));
            }
        }
        return dimensions.stream().sorted(Comparator.comparingLong(d -> d.getLong("id")))
                .map(d -> d.getString("number")).collect(Collectors.toList());
    }

    public static boolean isModelContainsDimHash(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty(DIM_HASH) != null;
    }

    public static String calculateDimHash(DynamicObject row, List<String> hashDimensionNumbers) {
        List<Object> values = new ArrayList<>(hashDimensionNumbers.size());
        for (String number : hashDimensionNumbers) {
            Object value = row.get(number);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return calculateDimHash(values);
    }

    /**
     * Hash of dimension values in order: null and blank text count as empty, base data by id,
     * decimals without trailing zeros, dates by time.
     */
    public static String calculateDimHash(List<Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            } else if (value instanceof Double || value instanceof Float) {
                value = BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            sb.append(value == null ? "" : value.toString().trim()).append('\u0001');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
