// Stand-in for the platform: one row of a filter condition:
// {"leftBracket":"(","fieldName":"a.b","compareType":"=","value":["x"],"rightBracket":")","logic":"AND"}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String leftBracket;
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private String rightBracket;
    private String logic;

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getLogic() {
        return logic;
    }
}
