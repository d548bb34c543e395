package kd.macc.faf.util;

import java.io.Serializable;
import java.util.Set;

/**
 * A measure's "value by condition" (取值条件) on a data source entity: a script whose result is the
 * measure value, e.g. {@code account.number =^ '1001' ? endlocal : 0}. Its variables are property
 * paths of the entity.
 */
public class CalculateCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String condition;

    public CalculateCondition(String entityNumber, String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    /** Property paths the condition reads, e.g. "account.number". */
    public Set<String> parseProperty() {
        return ScriptEngine.getEngine().getVariables(condition);
    }
}
