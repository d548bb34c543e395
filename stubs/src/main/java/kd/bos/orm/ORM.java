// Stand-in for the platform: ORM entry point for data-set queries.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * algoKey is not used in this stub; in the platform it names the query for the algo engine.
     */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return OrmStore.queryDataSet(entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return OrmStore.queryDataSet(entity, fields, filters, orderBy, top);
    }
}
