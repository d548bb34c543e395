// Stand-in for the platform: a form or list operation (its key, option and parameters).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public class FormOperate {

    private final String operateKey;
    private final OperateOption option = new OperateOption();
    private final Map<String, Object> parameter = new HashMap<>();

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
