package kd.macc.faf.engine.model;

import kd.macc.faf.enums.FAFWorkTaskTypeEnum;

/**
 * Table task of an analysis model: which model, the table number and name, and whether only the
 * detail table is built.
 */
public class FAFWorkTaskMeta implements IWorkTaskTransLog {

    private static final long serialVersionUID = 1L;

    private final FAFWorkTaskTypeEnum taskType;
    private final Long analysisModelId;
    private final String tableNumber;
    private final String tableName;
    private final boolean onlyDetailTable;

    public FAFWorkTaskMeta(FAFWorkTaskTypeEnum taskType, Long analysisModelId, String tableNumber, String tableName, boolean onlyDetailTable) {
        this.taskType = taskType;
        this.analysisModelId = analysisModelId;
        this.tableNumber = tableNumber;
        this.tableName = tableName;
        this.onlyDetailTable = onlyDetailTable;
    }

    @Override
    public FAFWorkTaskTypeEnum getTaskType() {
        return taskType;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isOnlyDetailTable() {
        return onlyDetailTable;
    }
}
