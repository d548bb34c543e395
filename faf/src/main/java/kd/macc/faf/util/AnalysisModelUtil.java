package kd.macc.faf.util;

/**
 * Entity numbers of an analysis model's generated tables. The wide (summary) entity is named by
 * the model's table number; the detail entity by the table number plus "_d".
 */
public class AnalysisModelUtil {

    private static final String DETAIL_SUFFIX = "_d";

    public static String buildEntityNumber(String tableNumber) {
        return tableNumber;
    }

    public static String buildDetailEntityNumber(String tableNumber) {
        return buildEntityNumber(tableNumber + DETAIL_SUFFIX);
    }

    /**
     * The generated entities are stored in one plain table each; none is sharded.
     */
    public static boolean isShardingEntity(String entityNumber) {
        return false;
    }
}
