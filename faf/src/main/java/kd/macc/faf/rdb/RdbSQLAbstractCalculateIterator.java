package kd.macc.faf.rdb;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates the SQL units of a calculation on an entity. Subclasses build the units once;
 * next() returns null when none is left. In single-SQL mode the caller takes one unit only.
 */
public abstract class RdbSQLAbstractCalculateIterator implements Iterator<RdbSQLInfo> {

    private final String entityNumber;
    private final boolean multipleSQLQuery;
    private List<RdbSQLInfo> sqlInfos;
    private int index;

    protected RdbSQLAbstractCalculateIterator(String entityNumber, boolean multipleSQLQuery) {
        this.entityNumber = entityNumber;
        this.multipleSQLQuery = multipleSQLQuery;
    }

    protected abstract List<RdbSQLInfo> buildSQLInfos();

    public boolean isMultipleSQLQuery() {
        return multipleSQLQuery;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public synchronized boolean hasNext() {
        return index < infos().size();
    }

    @Override
    public synchronized RdbSQLInfo next() {
        List<RdbSQLInfo> infos = infos();
        return index < infos.size() ? infos.get(index++) : null;
    }

    private List<RdbSQLInfo> infos() {
        if (sqlInfos == null) {
            sqlInfos = buildSQLInfos();
            if (sqlInfos == null) {
                sqlInfos = List.of();
            }
        }
        return sqlInfos;
    }
}
