/*
 * The constructor does all the work: it builds the list of balance requests and the column set.
 * Iteration then just walks that prebuilt list with a cursor.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.exec.input.glbalance.GlBalanceParam;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.macc.faf.util.CalculateCondition;

/**
 * 余额表取数请求：余额取数设置（GlBalanceParam）通过时每个组织、每个期间一个请求。取数列为余额 id（源单 id）、科目、映射的源字段和取数条件用到的属性（期间由输入另加）。
 */
public class FAFGlBalanceParamIterator implements Iterator<BalanceQueryParam> {

    /**
     * Orgs form the outer loop and periods the inner. For example, 2 orgs and 3 periods give 6
     * requests. The list stays empty when initializeParam fails, but the column set is still
     * filled.
     */
    private final List<BalanceQueryParam> requests = new ArrayList<>();
    /**
     * Insertion order is kept and duplicates fall away, for example a mapped field that also
     * appears in a condition.
     */
    private final Set<String> selectorSet = new LinkedHashSet<>();
    private int pos = 0;

    public FAFGlBalanceParamIterator(Set<Long> orgIds, Set<Long> periodIds, long accountTableId, Long bookTypeId,
                                     FAFDataSyncDTO dto) {
        GlBalanceParam param = new GlBalanceParam(dto);
        if (param.initializeParam(dto)) {
            for (Long org : orgIds) {
                for (Long period : periodIds) {
                    requests.add(new BalanceQueryParam(org, period, accountTableId, bookTypeId, param));
                }
            }
        }
        selectorSet.add("id");
        selectorSet.add("account");
        selectorSet.addAll(dto.getFieldMappings().values());
        // 源字段-引用属性（如 comassist1-name）取源字段，引用属性由取数方案的转换器查出
        for (DynamicObject row : dto.getScheme().getDynamicObjectCollection(FAFDataSyncTaskBuilder.DIMENSION_ENTRY)) {
            String field = row.getString("dimensionfield");
            if (field != null && field.contains("-")) {
                // With a split limit of 2, only the text before the first hyphen is taken. For
                // example, a-b-c gives a.
                selectorSet.add(field.split("-", 2)[0]);
            }
        }
        for (String condition : dto.getConditionMap().values()) {
            // Condition properties are parsed against gl_balance.
            selectorSet.addAll(new CalculateCondition("gl_balance", condition).parseProperty());
        }
        // Removed last, so period is not selected even when a mapping or condition names it.
        selectorSet.remove("period");
    }

    @Override
    public boolean hasNext() {
        return pos < requests.size();
    }

    @Override
    public BalanceQueryParam next() {
        // Call only while hasNext is true. Past the end, List.get throws an index exception.
        return requests.get(pos++);
    }

    public Set<String> getSelectorSet() {
        return selectorSet;
    }
}
