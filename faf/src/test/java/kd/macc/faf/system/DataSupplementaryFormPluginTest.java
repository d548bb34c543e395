/*
 * Tests the data supplementary form: its entry lists the analysis models of enabled systems,
 * searching narrows the rows, and clicking a row opens that model's detail data list. The test
 * opens the form with a search control and checks the list shown for the first row. It then
 * searches, and clicks a row as a user allowed on one org, which adds an org filter. It checks
 * that an outdated model version blocks the click, and that with no enabled system the entry stays
 * empty.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Search;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;

class DataSupplementaryFormPluginTest {

    private static List<Object> rows(FormView view, ModelFixture... systems) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection("entryentity")) {
            for (ModelFixture f : systems) {
                if (f.system.getPkValue().equals(row.get("systemid"))) {
                    assertEquals(f.system.getString("name"), row.getString("systemname"));
                    ids.add(row.get("modelid"));
                }
            }
        }
        return ids;
    }

    private static List<String> filters(ListShowParameter lsp) {
        List<String> list = new ArrayList<>();
        lsp.getListFilterParameter().getQFilters().forEach(f -> list.add(f.toString()));
        return list;
    }

    @Test
    void listsModelsSearchesAndOpensTheDataList() {
        ModelFixture a = new ModelFixture().withTables();
        // Adds a second model on system a without creating its tables; the assertion below lists
        // only the two fixture models.
        TestData.model(a.system, Map.of(a.orgDim, "0"), a.amount);
        ModelFixture b = new ModelFixture().withTables();
        String orgField = a.orgDim.getString("number");
        // Sets the org field's display property to "number" so the check after the row click can
        // show it was put back to "name".
        EntityMetadata meta = MetadataDao.readEntityMetadata(a.tableNumber);
        ((BasedataField) meta.getItem(orgField)).setDisplayProp("number");
        MetadataDao.save(meta);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_datasupplementary");
        FormView view = new FormView(parameter);
        view.addControl(new Search("searchap"));
        view.open(new DataSupplementaryFormPlugin());

        assertEquals(List.of(b.model.getPkValue(), a.model.getPkValue()), rows(view, a, b));
        assertEquals(b.model.getPkValue(), view.getModel().getValue("modelid", 0));
        ListShowParameter first = (ListShowParameter) view.getLastShowForm();
        assertEquals(b.tableNumber + "_d", first.getBillFormId());
        assertEquals("bos_list", first.getFormId());
        assertEquals(ShowType.InContainer, first.getOpenStyle().getShowType());
        assertEquals("listflex", first.getOpenStyle().getTargetKey());
        assertEquals(List.of("importbatch !=  "), filters(first));

        String sysName = a.system.getString("name");
        ((Search) view.getControl("searchap")).enter(sysName.substring(0, sysName.length() - 2));
        assertEquals(List.of(a.model.getPkValue()), rows(view, a));
        assertEquals(1, view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());

        // Gives a new user permission on org1. The plugin reads the current user from the
        // "faf.user.id" property, which is cleared in finally so no later code sees it.
        DynamicObject user = TestData.basedata("bos_user", TestData.unique("user"));
        TestData.save("perm_userorg", "user", user, "org", a.org1);
        CardEntry entry = (CardEntry) view.getControl("entryentity");
        System.setProperty("faf.user.id", user.getPkValue().toString());
        try {
            entry.entryRowClick(0);
        } finally {
            System.clearProperty("faf.user.id");
        }
        ListShowParameter shown = (ListShowParameter) view.getLastShowForm();
        assertEquals(a.tableNumber + "_d", shown.getBillFormId());
        // The caption uses the table number without its first three characters, the "dyn" prefix.
        assertEquals("表" + a.tableNumber.substring(3) + "数据补录列表", shown.getCaption());
        assertEquals(a.system.getPkValue(), shown.getCustomParam("analysis_system"));
        assertEquals(a.model.getPkValue(), shown.getCustomParam("analysis_model"));
        assertEquals(List.of("importbatch !=  ", orgField + " in [" + a.org1.getPkValue() + "]"), filters(shown));
        assertEquals("name", ((BasedataProp) EntityMetadataCache.getDataEntityType(a.tableNumber).getProperty(orgField)).getDisplayProp());

        // Setting the model's version to "0" makes the click show the upgrade tip and close the
        // list opened before. No new form is shown.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(a.model.getPkValue(), "pa_analysismodel");
        model.set("version", "0");
        SaveServiceHelper.save(new DynamicObject[]{model});
        entry.entryRowClick(0);
        assertEquals("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", view.getLastTip());
        assertTrue(((FormView) view.getView(shown.getPageId())).isClosed());
        assertEquals(shown, view.getLastShowForm());

        // With no enabled system the entry stays empty and opening the form clicks no row.
        String updateEnable = "update t_pa_anasystemsetting set fenable = ? where fenable = ?";
        DB.execute(DBRoute.of("fias"), updateEnable, new Object[]{"x", "1"});
        try {
            FormView empty = new FormView(parameter);
            empty.addControl(new Search("searchap"));
            empty.open(new DataSupplementaryFormPlugin());
            assertEquals(0, empty.getModel().getEntryRowCount("entryentity"));
            assertNull(empty.getLastShowForm());
        } finally {
            DB.execute(DBRoute.of("fias"), updateEnable, new Object[]{"1", "x"});
        }
    }
}
