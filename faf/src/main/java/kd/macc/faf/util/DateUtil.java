package kd.macc.faf.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The date moved by the given number of days (negative goes back).
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
