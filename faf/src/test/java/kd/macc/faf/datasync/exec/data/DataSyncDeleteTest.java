/*
 * Checks that DataSyncDelete.batchUpdateSummaryMeasure takes the measures of the given detail rows
 * out of their summary rows, using the fixture that FAFLazyAlgoXQueryTaskTest.syncedModel fills.
 */
package kd.macc.faf.datasync.exec.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.datasync.FAFLazyAlgoXQueryTaskTest;

class DataSyncDeleteTest {

    @Test
    void deletedDetailAmountsAreTakenOutOfTheirSummaryRows() throws Exception {
        ModelFixture f = FAFLazyAlgoXQueryTaskTest.syncedModel();
        String amount = "f" + f.amount.getString("number");
        // Amounts 7 and 60 each match exactly one detail row: org2's business-voucher entry of 7
        // and org1's voucher entry of 60.
        Set<Object> detailPks = DB.query(DBRoute.of("fias"), "select fid from t_" + f.tableNumber + "_d where " + amount
                + " in (7, 60) and f" + f.orgDim.getString("number") + " in (?, ?)", new Object[]{f.org1.getPkValue(), f.org2.getPkValue()}, rs -> {
                    Set<Object> ids = new HashSet<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
        assertEquals(2, detailPks.size());

        new DataSyncDelete(f.model.getPkValue()).batchUpdateSummaryMeasure(detailPks);
        String p1 = "|" + f.period1.getPkValue() + "|";
        String o1a1 = f.org1.getPkValue() + p1 + f.account1.getPkValue();
        String o1a2 = f.org1.getPkValue() + p1 + f.account2.getPkValue();
        String name1 = f.account1.getString("name");
        // Subtracting them leaves the org1/account2/y row at 0/0, still present, and org2's
        // account1 row at 27 − 7 = 20. All other summary rows are unchanged.
        List<String> sum = new ArrayList<>(List.of(o1a1 + "|x|2024-01-10|B|50|5|", o1a2 + "|y|2024-01-10|B|0|0|",
                o1a1 + "|" + name1 + "||A|100|100|", o1a2 + "|||B|30|0|",
                f.org2.getPkValue() + p1 + f.account1.getPkValue() + "|" + name1 + "||A|20|20|", o1a1 + "|辅|||700|1|"));
        sum.sort(null);
        assertEquals(sum, FAFLazyAlgoXQueryTaskTest.rows(f.tableNumber, f));
    }
}
