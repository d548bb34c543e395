/*
 * Checks what BaseDataUtil.openF7List hands to the view: a modal, single-select lookup list of the
 * named base-data form, filtered on one field, carrying custom parameters and a close callback to
 * the calling plugin. After each call the view's last shown form is read back as a
 * ListShowParameter and inspected.
 */
package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

class BaseDataUtilTest {

    @Test
    void openF7ListShowsAModalSingleSelectLookup() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_host");
        FormView view = new FormView(parameter);
        // A plain AbstractFormPlugin bound to the view is the caller, so the close callback is
        // expected to name that class.
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);

        // As the assertions read them, the arguments are the base-data form bos_org, the callback
        // action id cb, the filter field id with values 11 and 12, and one custom parameter
        // orgfunc.
        BaseDataUtil.openF7List(plugin, "bos_org", "cb", "id", List.of(11L, 12L), Map.of("orgfunc", "01"));
        ListShowParameter lsp = (ListShowParameter) view.getLastShowForm();
        assertEquals("bos_listf7", lsp.getFormId());
        assertEquals("bos_org", lsp.getBillFormId());
        assertTrue(lsp.isLookUp());
        assertFalse(lsp.isMultiSelect());
        assertEquals(ShowType.Modal, lsp.getOpenStyle().getShowType());
        // The two ids become a single in-filter on id, printed as a one-element list of filters.
        assertEquals("[id in [11, 12]]", lsp.getListFilterParameter().getQFilters().toString());
        assertEquals("01", lsp.getCustomParam("orgfunc"));
        assertEquals(AbstractFormPlugin.class.getName(), lsp.getCloseCallBack().getClassName());
        assertEquals("cb", lsp.getCloseCallBack().getActionId());

        // With a null filter field no filter is built, even though an id is still passed.
        BaseDataUtil.openF7List(plugin, "bos_org", "cb", null, List.of(11L), Map.of());
        assertTrue(((ListShowParameter) view.getLastShowForm()).getListFilterParameter().getQFilters().isEmpty());
    }
}
