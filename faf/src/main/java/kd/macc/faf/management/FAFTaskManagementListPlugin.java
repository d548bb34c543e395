/*
 * Backs the background task-management list by filling its filter combo boxes, narrowing F7
 * lookups on those filters, and guarding the mark_failed operation. filterContainerInit fills the
 * filters in a fixed chain: enabled analysis systems first, then models of the chosen system, then
 * organization and period. Each later step uses the id chosen by the step before it.
 * filterContainerBeforeF7Select applies the same limits when a lookup opens, reading the current
 * values from the view's control filters. getModelIdFilter is shared by both paths. For
 * mark_failed, beforeDoOperation queries and checks the selected tasks, then opens a confirmation
 * that carries their ids as a comma-joined string, and confirmCallBack parses that string and
 * calls the manualFail service.
 */
package kd.macc.faf.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.factory.TaskParamFactory;

/**
 * 任务管理 后台执行 列表
 */
public class FAFTaskManagementListPlugin extends AbstractListPlugin {

    /**
     * When the first FieldName of the common filter is the analysis-system id, this removes every
     * custom filter row whose first FieldName is anamodel.id, so a model condition from the custom
     * area is not sent along with the system choice.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        try {
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            // Only the first FieldName value is checked. If the map has no FieldName key, the
            // chained get throws, and the catch below turns that into a KDBizException.
            if (!CollectionUtils.isEmpty(currentCommonFilter) && "anamodel.analysis_system.id".equals(currentCommonFilter.get("FieldName").get(0).toString())) {
                //如果选择了则把自定义的分析模型条件去掉
                ((List)args.getFilterValues().get("customfilter")).removeIf((Predicate<Map>)t -> ((List)t.get("FieldName")).get(0).equals("anamodel.id"));
            }
        } catch (Exception exception) {
            // The cause's message is preferred when one exists, so an exception that wraps another
            // reports the inner text. The outer message is used only when there is no cause.
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * The options are built in dependency order: system, model, organization, then period. The
     * model step needs a system id and the period step needs a model id, so moving a block earlier
     * would leave it without its input.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs filterContainerInitArgs) {
        try {
            // When control filters exist, their saved values decide which system and model are
            // used below. The defaults computed in this method are used only when the view has no
            // control filters.
            ControlFilters controlFilters = ((ListView) this.getView()).getControlFilters();
            //初始化分析体系
            QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
            // Only analysis systems whose enable field equals the enabled code are offered.
            DynamicObjectCollection anaSystemDys = QueryServiceHelper.query("pa_anasystemsetting", "id,name", new QFilter[]{enableFilter});
            //默认选中分析体系id
            String defaultSystemId = null;
            FilterColumn systemColumn = filterContainerInitArgs.getFilterColumn("anamodel.analysis_system.number");
            if (systemColumn != null) {
                // When the query returns no rows, this empty list is still passed to
                // setComboItems, so the column ends up with no options and no default.
                List<ComboItem> systemComboItems = new ArrayList<>(1);
                if (!CollectionUtils.isEmpty(anaSystemDys)) {
                    systemComboItems = anaSystemDys.stream().map(anaSystem -> {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(anaSystem.getString("name")));
                        item.setValue(String.valueOf(anaSystem.getLong("id")));
                        item.setItemVisible(true);
                        return item;
                    }).collect(Collectors.toList());
                    // The first row returned becomes the default selection. The query sets no sort
                    // order, so the default is whichever row comes back first.
                    defaultSystemId = systemComboItems.get(0).getValue();
                    systemColumn.setDefaultValue(defaultSystemId);
                }
                setComboItems(systemColumn, systemComboItems);
            }

            //查询出默认选中的分析体系id
            Long systemId = null;
            // If control filters exist but hold no system value, systemId stays null even when a
            // default was found above. In that case the model and period steps are skipped.
            if (controlFilters != null) {
                List<Object> systemFilterValues = controlFilters.getFilter("anamodel.analysis_system.id");
                if (!CollectionUtils.isEmpty(systemFilterValues)) {
                    // Combo values are ids written as text, for example "12345", which parses to
                    // 12345L. A non-numeric value throws, and the catch rethrows it as a
                    // KDBizException.
                    systemId = Long.parseLong(systemFilterValues.get(0).toString());
                }
            } else if (defaultSystemId != null) {
                systemId = Long.parseLong(defaultSystemId);
            }

            //初始化分析模型
            String defaultModelId = null;
            if (systemId != null) {
                QFilter systemFilter = new QFilter("analysis_system.id", "=", systemId);
                // Models are narrowed twice: first to the chosen system, then to the ids accepted
                // by getModelIdFilter, which also checks the period dimension.
                DynamicObjectCollection anaModelDys = QueryServiceHelper.query("pa_analysismodel", "id,name", new QFilter[]{getModelIdFilter(systemFilter)});
                //默认选中分析模型id
                FilterColumn modelColumn = filterContainerInitArgs.getFilterColumn("anamodel.number");
                if (modelColumn != null) {
                    List<ComboItem> modelComboItems = new ArrayList<>(1);
                    if (!CollectionUtils.isEmpty(anaModelDys)) {
                        modelComboItems =  anaModelDys.stream().map(model -> {
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(model.getString("name")));
                            item.setValue(String.valueOf(model.getLong("id")));
                            item.setItemVisible(true);
                            return item;
                        }).collect(Collectors.toList());
                        defaultModelId = modelComboItems.get(0).getValue();
                        modelColumn.setDefaultValue(defaultModelId);
                    }
                    setComboItems(modelColumn, modelComboItems);
                }
            }

            //初始化核算组织
            FilterColumn orgColumn = filterContainerInitArgs.getFilterColumn("org.number");
            // Organization options are not rebuilt here. The column's existing first combo item
            // becomes its default.
            if(orgColumn != null){
                List<ComboItem> orgComboItems=null;
                // Only the scheme and common column types expose combo items. Any other column
                // type leaves orgComboItems null, so no default is set.
                if(orgColumn instanceof SchemeFilterColumn) {
                     orgComboItems = ((SchemeFilterColumn) orgColumn).getComboItems();
                }else if(orgColumn instanceof CommonFilterColumn){
                     orgComboItems = ((CommonFilterColumn) orgColumn).getComboItems();
                }
                if(orgComboItems!=null && !orgComboItems.isEmpty()){
                    orgColumn.setDefaultValue(orgComboItems.get(0).getValue());
                }
            }

            //查询出默认选中的分析模型id
            Long modelId = null;
            // The same rule as for the system applies: saved control-filter values win, and the
            // default model is used only when there are no control filters at all.
            if (controlFilters != null) {
                List<Object> modelFilterValues = controlFilters.getFilter("anamodel.id");
                if (!CollectionUtils.isEmpty(modelFilterValues)) {
                    modelId = Long.parseLong(modelFilterValues.get(0).toString());
                }
            } else if (defaultModelId != null) {
                modelId = Long.parseLong(defaultModelId);
            }

            //初始化期间
            if (modelId != null) {
                // The model's periodtype id limits the period list to periods of that type.
                DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
                QFilter periodTypeFilter = new QFilter("periodtype", "=", currentModel.getDynamicObject("periodtype").getLong("id"));
                FilterColumn periodColumn = filterContainerInitArgs.getFilterColumn("period.number");
                if (periodColumn != null) {
                    // At most 20 periods are read, sorted by number in ascending order, so later
                    // periods of that type are not offered. No default period is set.
                    DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period", "id,name", new QFilter[]{periodTypeFilter}, "number asc", 20);
                    List<ComboItem> periodComboItems = new ArrayList<>(1);
                    if (!CollectionUtils.isEmpty(periodDys)) {
                        periodComboItems = periodDys.stream().map(period -> {
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(period.getString("name")));
                            item.setValue(String.valueOf(period.getLong("id")));
                            item.setItemVisible(true);
                            return item;
                        }).collect(Collectors.toList());
                    }
                    setComboItems(periodColumn, periodComboItems);
                }
            }
        } catch (Exception exception) {
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * The item list is written only to scheme or common filter columns. Any other column type is
     * left unchanged without an error.
     */
    private void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
        if(filterColumn instanceof SchemeFilterColumn) {
            ((SchemeFilterColumn) filterColumn).setComboItems(comboItemList);
        }else if(filterColumn instanceof CommonFilterColumn){
            ((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
        }
    }

    /**
     * The branches match on the exact field name. The id fields add their restriction only when a
     * parent value exists and otherwise open the lookup unrestricted. The number fields cancel the
     * lookup and show a tip when no parent value is selected.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        try {
            String fieldName = args.getFieldName();
            if ("anamodel.id".equals(fieldName)) {
                // The first selected system id limits the model lookup to that system's models, as
                // filtered by getModelIdFilter.
                List<Object> anaSystemIds = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.id");
                if (!CollectionUtils.isEmpty(anaSystemIds)) {
                    QFilter systemIdFilter = new QFilter("analysis_system.id", "=", Long.parseLong(anaSystemIds.get(0).toString()));
                    //获取被过滤的分析模型
                    args.getQfilters().add(getModelIdFilter(systemIdFilter));
                }
            } else if ("anamodel.number".equals(fieldName)) {
                // The number field's filter values are the combo values set in
                // filterContainerInit, which are system ids. That is why they are parsed as ids
                // below.
                List<Object> anaSystemNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.number");
                if (CollectionUtils.isEmpty(anaSystemNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。", "FAFTaskManagementListPlugin_1", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Empty entries are dropped, so a selection like [""] becomes empty and the lookup
                // is cancelled with the same tip as above.
                anaSystemNumber = anaSystemNumber.stream().filter(number -> !ObjectUtils.isEmpty(number)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(anaSystemNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析体系。", "FAFTaskManagementListPlugin_1", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                QFilter systemIdFilter = new QFilter("analysis_system.id", "=", Long.parseLong(anaSystemNumber.get(0).toString()));
                //获取被过滤的分析模型
                args.getQfilters().add(getModelIdFilter(systemIdFilter));
            } else if ("period.id".equals(fieldName)) {
                // Periods are limited to the period type of the first selected model, which is
                // loaded from the cache by id.
                List<Object> anaModelIds = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.id");
                if (!CollectionUtils.isEmpty(anaModelIds)) {
                    //获取期间卡控条件
                    DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(anaModelIds.get(0).toString()), "pa_analysismodel");
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", currentModel.getDynamicObject("periodtype").getLong("id"));
                    args.getQfilters().add(periodTypeFilter);
                }
            } else if ("period.number".equals(fieldName)) {
                // The model values here are model ids taken from the combo values. A lookup with
                // no model selected is cancelled.
                List<Object> anaModelNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.number");
                if (CollectionUtils.isEmpty(anaModelNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析模型。", "FAFTaskManagementListPlugin_2", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                anaModelNumber = anaModelNumber.stream().filter(number -> !ObjectUtils.isEmpty(number)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(anaModelNumber)) {
                    // The model is looked up by system id plus model id (the combo values), taking the first
                    // value of each; a missing system value fails here and is rethrown as a
                    // KDBizException.
                    List<Object> anaSystemNumber = ((IListView) this.getView()).getControlFilters().getFilter("anamodel.analysis_system.number");
                    QFilter systemIdFilter = new QFilter("analysis_system.id", "=", Long.parseLong(anaSystemNumber.get(0).toString()));
                    QFilter modelIdFilter = new QFilter("id", "=", Long.parseLong(anaModelNumber.get(0).toString()));
                    //获取期间卡控条件
                    DynamicObject currentModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel", "periodtype", new QFilter[]{systemIdFilter, modelIdFilter});
                    args.getQfilters().add(new QFilter("periodtype", "=", currentModel.getDynamicObject("periodtype").getLong("id")));
                    return;
                }
                // Reached when every selected model value was empty after filtering.
                getView().showTipNotification(ResManager.loadKDString("请先选择对应的分析模型。", "FAFTaskManagementListPlugin_2", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } catch (Exception exception) {
            // The same rule as in the other handlers: the cause's message is used when there is
            // one, and it is rethrown as a KDBizException.
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(errorMessage);
        }
    }

    /**
     * The parameter holds a system id filter. Keeps enabled models
     * whose first required dimension (necessity_dim "1") is sourced from bd_period; the break
     * means later required dimensions are never examined.
     */
    private QFilter getModelIdFilter(QFilter systemIdFilter) {
        //启用的分析模型
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
        // Collects the map keys returned by the cache load, which are the model primary keys used
        // in the id filter.
        List<Object> validModelIds = new ArrayList<>(2);
        // Both filters must match, so only enabled models of the given system are examined.
        Map<Object, DynamicObject> modelDys = BusinessDataServiceHelper.loadFromCache("pa_analysismodel", new QFilter[]{systemIdFilter, enableFilter});
        for (Map.Entry<Object, DynamicObject> entry : modelDys.entrySet()) {
            DynamicObject model = entry.getValue();
            DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject dimEntry : dimensionEntry) {
                //是否必选维度
                if (DimensionNecessityEnum.PERIOD.getCode().equals(dimEntry.getString("necessity_dim"))) {
                    // If the required dimension has no source, the model is not added but the loop
                    // still stops at this entry.
                    DynamicObject dimensionSource = dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource");
                    if (dimensionSource != null && "bd_period".equals(dimensionSource.getString("number"))) {
                        validModelIds.add(entry.getKey());
                    }
                    break;
                }
            }
        }
        // If no model qualifies, the in-filter receives an empty id list.
        return new QFilter("id", "in", validModelIds);
    }

    /**
     * Only the mark_failed operation is checked. Every other operation passes through after the
     * parent handler.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("mark_failed".equals(operateKey)) {
            // Each selected row's primary key is cast to Long, so these ids must be Long values.
            List<Long> taskIds = ((ListView) this.getView()).getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // The task service receives the query as a JSON string built from a QUERY-type
            // parameter that carries the selected ids.
            QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
            queryTaskParam.setTaskIds(taskIds);
            GenericServiceResult<DynamicObject[]> result = (GenericServiceResult<DynamicObject[]>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "queryTask", new Object[]{SerializationUtils.toJsonString(queryTaskParam)});
            Boolean success = result.getSuccess();
            if (success) {
                //判断选中的任务是否允许标记为执行失败，只有 待执行 和 执行中 可标记
                DynamicObject[] tasks = result.getData();
                // One task in any status other than to-do or processing cancels the whole
                // operation. For example, selecting two processing tasks and one finished task
                // shows the tip and marks none of them.
                for (DynamicObject task : tasks) {
                    TaskStatusEnum execStatus = TaskStatusEnum.getEnumByCode(task.getString("execstatus"));
                    if (TaskStatusEnum.TODO != execStatus && TaskStatusEnum.PROCESSING != execStatus) {
                        getView().showTipNotification(ResManager.loadKDString("只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。", "FAFTaskManagementListPlugin_0", "macc-faf-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // The confirmation shows the task count in its %s slot; three tasks, for example,
                // give "3". The callback id is "mark_failed", and the comma-joined task ids are
                // passed as the custom value that confirmCallBack reads.
                if (ArrayUtils.isNotEmpty(tasks)) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("系统将选中的%s条任务的状态标记为执行失败，但并不会影响任务的正常执行，后续执行新的任务有可能会导致分析模型的数据与预期不符合，请确认是否继续？", "FAFTaskManagementListPlugin_3", "macc-faf-formplugin", new Object[0]), tasks.length), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("mark_failed", this), null, Stream.of(tasks).map(task -> task.getString("id")).collect(Collectors.joining(",")));
                }
            } else {
                // When the query fails, the service's own message is shown as a tip.
                getView().showTipNotification(result.getMessage());
            }
        }
    }

    /**
     * Acts only when the mark_failed confirmation is answered Yes. Any other answer does nothing
     * here beyond the parent handler.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        if ("mark_failed".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // Rebuilds the ids from the custom value, so "101,102" becomes [101L, 102L]. This
            // relies on beforeDoOperation having joined the ids with commas.
            List<Long> taskIds = Stream.of(customValue.split(",")).map(Long::parseLong).collect(Collectors.toList());
            // Unlike queryTask, manualFail receives the id list directly rather than as JSON. The
            // list is refreshed afterwards so the updated statuses appear.
            DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "manualFail", new Object[]{taskIds});
            this.getView().invokeOperation("refresh");
        }
    }

}
