/*
 * Tests the table configuration form reached through TestData.createTables. A valid name and
 * number create a wide table "dyn"+number and a detail table with the "_d" suffix, return the
 * table number, and store the name and number on the model. Bad input leaves the form open with a
 * tip and the model's table number empty.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;

class FAFTableconfigFormPluginTest {

    private static List<String> columns(String table) {
        return DB.query(DBRoute.of("fias"), "select column_name from information_schema.columns where lower(table_name) = ?",
                new Object[]{table}, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase());
                    }
                    return names;
                });
    }

    @Test
    void okCreatesDetailAndWideTablesAndUpdatesTheModel() {
        ModelFixture f = new ModelFixture();
        String number = TestData.unique("sales");
        FormView view = TestData.createTables(f.model.getPkValue(), "销售表", number);

        assertEquals("销售表", view.getModel().getValue("name"));
        assertEquals(number, view.getModel().getValue("number"));
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals("true", returned.get("result"));
        // The table number is "dyn" followed by the entered number, and the same value is stored
        // on the model.
        assertEquals("dyn" + number, returned.get("tablenumber"));
        assertTrue(view.isClosed());

        DynamicObject model = BusinessDataServiceHelper.loadSingle(f.model.getPkValue(), "pa_analysismodel");
        assertEquals("dyn" + number, model.getString("tablenumber"));
        assertEquals("销售表", model.getString("tablename"));
        assertTrue(MetadataDao.checkNumber("dyn" + number));
        assertTrue(MetadataDao.checkNumber("dyn" + number + "_d"));

        List<String> wide = columns("t_dyn" + number);
        List<String> detail = columns("t_dyn" + number + "_d");
        // Each dimension and measure of the model becomes a column "f"+number in both tables.
        for (DynamicObject item : new DynamicObject[]{f.orgDim, f.periodDim, f.accountDim, f.textDim, f.dateDim,
                f.enumDim, f.amount, f.qty}) {
            String column = "f" + item.getString("number");
            assertTrue(wide.contains(column), column);
            assertTrue(detail.contains(column), column);
        }
        // Only the detail table has the bookkeeping columns; the wide table lacks fsummaryid.
        assertTrue(detail.containsAll(List.of("fid", "fsummaryid", "fsourcebillid", "fsourceformid", "fcollectstatus")));
        assertFalse(wide.contains("fsummaryid"));
    }

    @Test
    void badInputShowsTheTipAndCreatesNothing() {
        ModelFixture f = new ModelFixture().withTables();
        String taken = f.tableNumber.substring(3);
        // The cases are an empty name, an upper-case number, a 16-character number, and the number
        // already used by f's tables.
        String[][] inputs = {{"", "okname"}, {"表", "Upper"}, {"表", "a234567890123456"}, {"表", taken}};
        for (String[] input : inputs) {
            // A fresh model for each input means no earlier attempt can have set a table number.
            ModelFixture other = new ModelFixture();
            FormView view = TestData.createTables(other.model.getPkValue(), input[0], input[1]);
            assertFalse(view.isClosed());
            assertFalse(view.getTips().isEmpty());
            assertEquals("", BusinessDataServiceHelper.loadSingle(other.model.getPkValue(), "pa_analysismodel").getString("tablenumber"));
        }
        // Shows that the first case, rejected for its empty name, registered nothing under its
        // number.
        assertFalse(MetadataDao.checkNumber("dynokname"));
    }
}
