/*
 * Drives FAFTaskManagementListPlugin through a ListView opened on faf_taskmanagement. It covers
 * the mark_failed confirm-then-fail flow and its refusal, and the filter container's initial
 * choices. It also covers the search-click cleanup of custom filters and the F7 lookups that
 * depend on the chosen system and model. register() creates waiting tasks through
 * TaskManagementService and returns their ids in id order. statuses() reads back execstatus for
 * those ids.
 */
package kd.macc.faf.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.TestData;

class FAFTaskManagementListPluginTest {

    private final FAFTaskManagementListPlugin plugin = new FAFTaskManagementListPlugin();
    /**
     * Field initializers run in order, so plugin is assigned before open() attaches it to the
     * view.
     */
    private final ListView view = open();

    private ListView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_taskmanagement");
        ListView listView = new ListView(parameter);
        listView.open(plugin);
        return listView;
    }

    private static List<Object> register(ModelFixture f, DynamicObject period, DynamicObject... orgs) {
        // A fresh request id, so the query below finds only the tasks of this registration.
        long requestId = DB.genGlobalLongId();
        // One org/period pair per org, all sharing the given period.
        String pairs = Arrays.stream(orgs)
                .map(org -> "{\"orgId\":" + org.getPkValue() + ",\"periodId\":" + period.getPkValue() + "}").collect(Collectors.joining(","));
        DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "registerTask", "{\"cloudId\":\"macc\",\"appId\":\"faf\","
                + "\"taskType\":\"sync\",\"anaModelId\":" + f.model.getPkValue() + ",\"requestId\":" + requestId + ",\"creatorId\":1,"
                + "\"businessKey\":\"sync\",\"taskExecType\":\"manual\",\"orgPeriodIds\":[" + pairs + "]}");
        return QueryServiceHelper.query("faf_taskmanagement", "id", new QFilter[]{new QFilter("requestid", "=", requestId)}, "id asc")
                .stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    private List<String> statuses(List<Object> ids) {
        return ids.stream().map(id -> BusinessDataServiceHelper.loadSingle(id, "faf_taskmanagement").getString("execstatus"))
                .collect(Collectors.toList());
    }

    /**
     * Selects the given rows, runs mark_failed and returns doOperation's result, which the refusal
     * case expects to be false.
     */
    private boolean markFailed(List<Object> ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ids.forEach(id -> rows.add(new ListSelectedRow(id)));
        view.setSelectedRows(rows);
        return view.doOperation(new FormOperate("mark_failed"));
    }

    @Test
    void markFailedAsksThenFailsWaitingTasksAndRefuses() {
        ModelFixture f = new ModelFixture();
        List<Object> waiting = register(f, f.period1, f.org1, f.org2);
        markFailed(waiting);
        // The first call only shows the confirmation for the 2 selected tasks, and statuses stay
        // "0" until the answer is Yes. After Yes, both tasks become "3" and the list refreshes
        // once.
        assertTrue(view.getLastConfirmMessage().startsWith("系统将选中的2条任务的状态标记为执行失败"));
        assertEquals(List.of("0", "0"), statuses(waiting));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("3", "3"), statuses(waiting));
        assertEquals(1, view.getRefreshCount());

        List<Object> done = register(f, f.period2, f.org1);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(done.get(0), "faf_taskmanagement");
        // Status "2" is set directly, so mark_failed must refuse: it shows the tip and leaves the
        // status unchanged.
        task.set("execstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{task});
        assertFalse(markFailed(done));
        assertEquals("只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。", view.getLastTip());
        assertEquals(List.of("2"), statuses(done));
    }

    private static List<String> values(FilterColumn column) {
        // The cast holds because the test builds every column as a CommonFilterColumn.
        return ((CommonFilterColumn) column).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static String id(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    private BeforeFilterF7SelectEvent lookup(String field) {
        // Fires the plugin's before-F7 handler; callers read its cancel flag or the filters it
        // added.
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, field);
        plugin.filterContainerBeforeF7Select(event);
        return event;
    }

    private static List<String> found(String entity, BeforeFilterF7SelectEvent event) {
        // Runs the filters added by the lookup, sorted by number, and returns the matching ids as
        // strings.
        return QueryServiceHelper.query(entity, "id", event.getQfilters().toArray(new QFilter[0]), "number asc")
                .stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }

    @Test
    void filterChoicesSearchAndLookupsFollowTheChosenSystemAndModel() {
        ModelFixture f = new ModelFixture();
        // A second fixture adds another analysis system, which must appear among the system
        // choices.
        ModelFixture other = new ModelFixture();
        // The model's period type decides which periods are offered; the expected choices are
        // period1 and period2.
        f.model.set("periodtype", f.periodType);
        SaveServiceHelper.save(new DynamicObject[]{f.model});
        DynamicObject analysisPeriod = SaveServiceHelper.save(new DynamicObject[]{
                TestData.dimension(f.system, TestData.unique("dap"), "1", "pa_analysisperiod", null)})[0];
        // A second model in the same system. The model choices checked below must still contain
        // only f.model.
        TestData.model(f.system, Map.of(analysisPeriod, "1"));

        // Choices are seeded through the ".id" filter keys, while the F7 lookups further down read
        // the ".number" keys.
        ControlFilters chosen = view.getControlFilters();
        chosen.setFilter("anamodel.analysis_system.id", List.of(f.system.getPkValue()));
        chosen.setFilter("anamodel.id", List.of(f.model.getPkValue()));
        FilterColumn system = new CommonFilterColumn("anamodel.analysis_system.number");
        FilterColumn model = new CommonFilterColumn("anamodel.number");
        FilterColumn period = new CommonFilterColumn("period.number");
        plugin.filterContainerInit(new FilterContainerInitArgs(view, List.of(system, model, period)));
        assertTrue(values(system).containsAll(List.of(id(f.system), id(other.system))));
        // The system column defaults to its first choice; the model column defaults to the chosen
        // model.
        assertEquals(values(system).get(0), system.getDefaultValue());
        assertEquals(List.of(id(f.model)), values(model));
        assertEquals(id(f.model), model.getDefaultValue());
        assertEquals(List.of(id(f.period1), id(f.period2)), values(period));

        // Both the custom filter list and the common map are mutable, because the search handler
        // edits them in place.
        List<Map<String, Object>> custom = new ArrayList<>(List.of(Map.of("FieldName", List.of("anamodel.id")),
                Map.of("FieldName", List.of("org.id"))));
        Map<String, List<Object>> common = new HashMap<>(Map.of("FieldName", List.of("anamodel.analysis_system.id")));
        plugin.filterContainerSearchClick(new FilterContainerSearchClickArgs(view, common, Map.of("customfilter", custom)));
        // The search must drop the anamodel.id custom filter and keep the org.id one.
        assertEquals(List.of(Map.of("FieldName", List.of("org.id"))), custom);

        // Only the ".id" keys are set so far, so both lookups are cancelled with a tip asking for
        // the system or the model first.
        assertTrue(lookup("anamodel.number").isCancel());
        assertEquals("请先选择对应的分析体系。", view.getLastTip());
        assertTrue(lookup("period.number").isCancel());
        assertEquals("请先选择对应的分析模型。", view.getLastTip());

        // Once the ".number" keys carry the ids, the model lookup proceeds and returns only
        // f.model, and the period lookup returns the model's two periods.
        chosen.setFilter("anamodel.analysis_system.number", List.of(id(f.system)));
        chosen.setFilter("anamodel.number", List.of(id(f.model)));
        BeforeFilterF7SelectEvent models = lookup("anamodel.number");
        assertFalse(models.isCancel());
        assertEquals(List.of(id(f.model)), found("pa_analysismodel", models));
        assertEquals(List.of(id(f.period1), id(f.period2)), found("bd_period", lookup("period.number")));
    }
}
