/*
 * Gives group-reduce operators two shared helpers. setRowXValue writes a value into an output row
 * by field name, converting it to the type that newRowMeta declares for that field. getId hands
 * out globally unique long ids that are fetched in batches. The subclass must assign newRowMeta
 * before setRowXValue is called, because every lookup goes through it.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class FAFAbstractReduceFunction extends GroupReduceFunction {

    private static final Log logger = LogFactory.getLog(FAFAbstractReduceFunction.class);

    private static final long serialVersionUID = -2917431378321723185L;

    /**
     * Pattern used to parse string values headed for timestamp fields; text in any other layout
     * fails to parse and is only logged.
     */
    protected SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    protected RowMeta newRowMeta;

    /**
     * Keys that are null or absent from newRowMeta are ignored, so a mapping may name fields the
     * output does not have. Conversion failures are logged at info level and leave the field at
     * its previous value instead of throwing.
     */
    public void setRowXValue(RowX result, String key, Object value){
        if (key == null || newRowMeta.getFieldIndex(key) == -1) {
            return;
        }

        Field field = newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        if (DataType.StringType.equals(dataType)) {
            if (value == null) {
                // A null string is stored as a single space, the same blank that subclasses use as
                // the default for string columns.
                value = " ";
            }
            result.set(newRowMeta.getFieldIndex(key), value.toString());
        } else if (DataType.LongType.equals(dataType)) {
            try {
                if (value != null) {
                    if (value instanceof Long) {
                        result.set(newRowMeta.getFieldIndex(key), value);
                    }
                    // Any other value is converted through its string form, so "12" is accepted
                    // but "1.5" fails and is only logged.
                    result.set(newRowMeta.getFieldIndex(key), Long.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
                logger.info("[MACC-FAF] NumberFormatException " + e.getMessage() + value);
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            // A null decimal leaves the field unchanged instead of clearing it.
            if (value == null) {
                return;
            }
            if (value instanceof BigDecimal) {
                result.set(newRowMeta.getFieldIndex(key), value);
            } else {
                try {
                    result.set(newRowMeta.getFieldIndex(key), new BigDecimal(value.toString()));
                } catch (Exception e) {
                    logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                }
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            try {
                if (value != null) {
                    if (value instanceof Integer) {
                        result.set(newRowMeta.getFieldIndex(key), value);
                    }
                    result.set(newRowMeta.getFieldIndex(key), Integer.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
                logger.info("[MACC-FAF] NumberFormatException " + e.getMessage() + value);
            }
        } else if (DataType.TimestampType.equals(dataType)) {
            if (value == null) {
                return;
            }
            if (value instanceof Date) {
                result.set(newRowMeta.getFieldIndex(key), value);
            } else {
                try {
                    Date date = format.parse(value.toString());
                    result.set(newRowMeta.getFieldIndex(key), date);
                } catch (ParseException e) {
                    logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                }
            }
        } else {
            // Types not handled above are stored exactly as given, null included.
            result.set(newRowMeta.getFieldIndex(key), value);
        }
    }

    /**
     * The current batch of pre-generated ids and the index of the next unused one.
     */
    protected long[] longs;
    protected int pos = 0;

    private static final int COUNT = 200;

    protected Object getId() {
        // The first call fetches a batch, and so does the call after all 200 ids are used (pos
        // reaches 200); either way the index restarts at 0.
        if (longs == null || pos >= COUNT) {
            longs = DB.genGlobalLongIds(COUNT);
            pos = 0;
        }
        return longs[pos++];
    }
}
