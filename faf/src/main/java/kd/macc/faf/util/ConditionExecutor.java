package kd.macc.faf.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Evaluates a measure condition and returns the measure value.
 */
public class ConditionExecutor {

    public static Object exeMeasureCondition(Map<String, Object> ctx, CalculateCondition condition) {
        return ScriptEngine.getEngine().runScript(condition.getCondition(), ctx);
    }

    /** The condition's properties are read from the row's columns of the same name. */
    public static Object exeMeasureCondition(RowX row, CalculateCondition condition, RowMeta rowMeta) {
        Map<String, Object> ctx = new HashMap<>();
        for (String property : condition.parseProperty()) {
            int index = rowMeta.getFieldIndex(property, false);
            if (index >= 0) {
                ctx.put(property, row.get(index));
            }
        }
        return exeMeasureCondition(ctx, condition);
    }
}
