/*
 * Checks the model lookup on the system-and-model edit form: the lookup is refused until an
 * analysis system is chosen, and it then offers only that system's models with a bd_period period
 * dimension.
 */
package kd.macc.faf.bservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;

class SystemAndModelEditFormPluginTest {

    @Test
    void modelLookupNeedsASystemAndListsItsBdPeriodModels() {
        ModelFixture f = new ModelFixture();
        // This second model's necessity-"1" dimension comes from pa_analysisperiod, so the final
        // filter must leave it out.
        DynamicObject apDim = SaveServiceHelper.save(new DynamicObject[]{
                TestData.dimension(f.system, TestData.unique("dap"), "1", "pa_analysisperiod", null)})[0];
        TestData.model(f.system, Map.of(f.orgDim, "0", apDim, "1"), f.amount);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_systemandmodeledit");
        FormView view = new FormView(parameter);
        view.open(new SystemAndModelEditFormPlugin());
        BasedataEdit modelF7 = (BasedataEdit) view.getControl("model");

        BeforeF7SelectEvent evt = modelF7.fireBeforeF7Select();
        assertTrue(evt.isCancel());
        assertEquals("请先选择“分析体系”。", view.getLastTip());

        view.getModel().setValue("system", f.system);
        evt = modelF7.fireBeforeF7Select();
        assertFalse(evt.isCancel());
        QFilter filter = evt.getCustomQFilters().get(0);
        // Set.of with one element prints as "[pk]", so the filter must name the fixture model
        // alone.
        assertEquals("id in " + Set.of(f.model.getPkValue()), filter.toString());
    }
}
