// Stand-in for the platform: bill numbers per entity, "<ENTITY>-" and a zero-padded counter kept in the database.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class CodeRuleServiceHelper {

    /**
     * The data and orgId arguments are ignored here, while the platform builds the number from the
     * code rule configured for the entity, which can draw on the organization and on field values
     * of the data.
     */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[count];
        DB.ddl("CREATE TABLE IF NOT EXISTS t_bos_coderule_seq (fentity VARCHAR PRIMARY KEY, fvalue BIGINT)");
        try (TXHandle tx = TX.required()) {
            long last = DB.query(DBRoute.of("sys"), "SELECT fvalue FROM t_bos_coderule_seq WHERE fentity = ?", new Object[]{entity},
                    rs -> rs.next() ? rs.getLong(1) : 0L);
            DB.update("MERGE INTO t_bos_coderule_seq (fentity, fvalue) KEY (fentity) VALUES (?, ?)", new Object[]{entity, last + count});
            for (int i = 0; i < count; i++) {
                numbers[i] = String.format("%s-%06d", entity.toUpperCase(), last + i + 1);
            }
        }
        return numbers;
    }
}
