package kd.macc.faf.datasync.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.cache.DistributeCache;

/**
 * Task status in the shared cache under "FAF|" + task id (a percent, "true", "summarySuccess",
 * "error:" + text or "success:" + text), and typed row writes.
 */
public class FAFDataSyncUtil {

    private static final Log logger = LogFactory.getLog(FAFDataSyncUtil.class);

    private static final String KEY_PREFIX = "FAF|";
    private static final String ERROR = "error:";
    private static final String SUCCESS = "success:";

    public static void updateCacheErrorMessage(DistributeCache cache, Long id, String message) {
        cache.put(KEY_PREFIX + id, ERROR + message);
    }

    /** With append, a message is added on a new line to an earlier success message. */
    public static void updateCacheSuccessMessage(DistributeCache cache, Long id, String message, boolean append) {
        String old = cache.get(KEY_PREFIX + id);
        if (append && old != null && old.startsWith(SUCCESS)) {
            cache.put(KEY_PREFIX + id, old + "\r\n" + message);
        } else {
            cache.put(KEY_PREFIX + id, SUCCESS + message);
        }
    }

    public static void updateCacheMessage(DistributeCache cache, Long id, String message) {
        cache.put(KEY_PREFIX + id, message);
    }

    /**
     * Writes value to the named column converted to its type; unknown columns are ignored, null
     * clears the cell, a value that cannot be converted is logged and skipped.
     */
    public static void setRowXValue(RowX row, String field, Object value, RowMeta rowMeta) {
        int index = field == null ? -1 : rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            return;
        }
        if (value == null) {
            row.set(index, null);
            return;
        }
        DataType type = rowMeta.getDataType(index);
        try {
            if (DataType.StringType.equals(type)) {
                row.set(index, value.toString());
            } else if (DataType.LongType.equals(type)) {
                row.set(index, value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim()));
            } else if (DataType.IntegerType.equals(type)) {
                row.set(index, value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim()));
            } else if (DataType.BigDecimalType.equals(type)) {
                row.set(index, value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim()));
            } else if (DataType.TimestampType.equals(type) || DataType.DateType.equals(type)) {
                row.set(index, value instanceof Date ? value : new SimpleDateFormat("yyyy-MM-dd").parse(value.toString()));
            } else if (DataType.BooleanType.equals(type)) {
                row.set(index, value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim()));
            } else {
                row.set(index, value);
            }
        } catch (NumberFormatException | ParseException e) {
            logger.info("[MACC-FAF] setRowXValue " + field + ": " + e.getMessage());
        }
    }
}
