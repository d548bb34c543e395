package kd.macc.faf.engine.model;

/**
 * Table task of an analysis model: which model, the table number and name, and whether only the
 * detail table is built.
 */
public class FAFWorkTaskMeta implements IWorkTaskTransLog {

    private static final long serialVersionUID = 1L;

    private final Long analysisModelId;
    private final String tableNumber;
    private final String tableName;
    private final boolean onlyDetailTable;

    public FAFWorkTaskMeta(Long analysisModelId, String tableNumber, String tableName, boolean onlyDetailTable) {
        this.analysisModelId = analysisModelId;
        this.tableNumber = tableNumber;
        this.tableName = tableName;
        this.onlyDetailTable = onlyDetailTable;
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
