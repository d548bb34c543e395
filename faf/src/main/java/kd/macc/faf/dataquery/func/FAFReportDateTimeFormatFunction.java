/*
 * Turns date and timestamp values into text so report cells drop an empty time part. The
 * constructor retypes every Date or Timestamp column to String, and map copies the row and formats
 * each java.util.Date value it finds.
 */
package kd.macc.faf.dataquery.func;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Date and time columns become text without the surplus suffix: "yyyy-MM-dd" at midnight, else
 * "yyyy-MM-dd HH:mm:ss".
 */
public class FAFReportDateTimeFormatFunction extends ReportMapFunction {

    private static final long serialVersionUID = 1L;

    public FAFReportDateTimeFormatFunction(RowMeta rowMeta) {
        this.resultRowMeta = retype(rowMeta,
                i -> DataType.TimestampType.equals(rowMeta.getDataType(i)) || DataType.DateType.equals(rowMeta.getDataType(i)));
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = values(row, resultRowMeta.getFieldCount());
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Date) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) values[i]);
                // Only hour, minute and second are checked: a value at 00:00:00 prints as
                // yyyy-MM-dd, one at 08:30:00 as yyyy-MM-dd HH:mm:ss.
                boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                        && calendar.get(Calendar.SECOND) == 0;
                values[i] = new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(values[i]);
            }
        }
        return values;
    }
}
