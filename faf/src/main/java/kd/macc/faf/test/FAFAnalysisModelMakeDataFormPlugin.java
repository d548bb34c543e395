/*
 * Generates test rows in bulk for an analysis model's detail table and then runs that model's
 * summary. The user picks the analysis system, model, organisations, dates or periods, accounts
 * and generation parameters on this form. The make_data and summary buttons pass
 * validateBeforeFetchData; makeData then builds a DataMakingDTO, checks periods in period mode,
 * saves a pa_taskpreview record and starts FAFMakeDataTask. That task holds a distributed lock on
 * the model's detail entity, builds rows from fresh and repeated templates, and passes them in
 * batches through a bounded queue to BatchDbTask writers that save them; the summary button skips
 * this generation. Progress, completion and errors travel through the distributed cache under FAF|
 * plus the task id, which onProgress reads on each progress-bar tick, while propertyChanged,
 * setTimeFieldAttr and beforeF7Select keep the time fields and lookup lists in line with the
 * model's required time dimension.
 */
package kd.macc.faf.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.FAFStatusEnum;
import kd.macc.faf.enums.FAFSummarySceneEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.summary.FAFSummaryDataHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

/**
 * @description 创建测试数据
 */
public class FAFAnalysisModelMakeDataFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {

    /**
     * Class-wide logger; BatchDbTask declares none of its own and logs its per-batch failures
     * through this one.
     */
    private static final Log logger = LogFactory.getLog(FAFAnalysisModelMakeDataFormPlugin.class);
    // 缓存服务
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    /**
     * Image key shown in the imageap control once a run has reached a final status;
     * changeViewToInitialStart swaps in gifUrl while a run is in progress.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    /**
     * Panel keys that are swapped with parameterflex: close shows the parameter panel and hides
     * these, and changeViewToInitialStart shows filter_flexpanel and hides the parameter panel.
     */
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";

    /**
     * Button keys registered in registerListener; make_data and summary share one path in click
     * and are told apart later by the key stored on DataMakingDTO.
     */
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_VIEWDATA = "viewdata";
    private static final String BUTTON_MAKEDATA = "make_data";
    private static final String BUTTON_SUMMARY = "summary";
    private static final String PARAMETERFLEX = "parameterflex";

    /* ------------------  模型维度  ------------------ */

    private static final String FBASEDATAID_ID = "fbasedataid_id";
    /**
     * Time settings: timetype selects date or period mode, and periodbasedata names the period
     * entity (bd_period or pa_analysisperiod); setTimeFieldAttr shows and requires at most one of
     * daterange, accountperiod or analysisperiod to match.
     */
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";
    /**
     * Ends of the daterange field; validateBeforeFetchData clears both when the model's time
     * dimension no longer matches the form.
     */
    private static final String KEY_START_DATE = "range_startdate";
    private static final String KEY_END_DATE = "range_enddate";

    /* ------------------  造数参数  ------------------ */

    // 数据量（行数）
    private static final String KEY_DATA_COUNT = "data_count";
    // 文本维度取值间隔：每隔多少行取一个值，其余取空
    private static final String KEY_DIM_GAP = "dim_gap";
    // 文本维度数据量：非空值的不同取值个数
    private static final String KEY_DIM_DATA_COUNT = "dim_data_count";
    // 聚合比例（百分比）：不重复数据占总数据量的比例
    private static final String KEY_DIM_AGGR_RATE = "dim_aggr_rate";
    // 线程数量
    private static final String KEY_THREAD_COUNT = "thread_count";
    /**
     * Multi-select account field whose ids are cycled through generated rows when the model has a
     * required account dimension.
     */
    private static final String KEY_ACCOUNT = "account";


    /**
     * Static pool shared by every instance of this form; FAFMakeDataTask submits its BatchDbTask
     * writers here, while the generator itself goes through
     * ThreadPools.executeOnceIncludeRequestContext.
     */
    private static final ExecutorService fafMakeDataExecutorService = ThreadPools.newCachedExecutorService("faf_model_makedata",
            1, 100);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the progress and result areas and lays out the time fields for the time type
        // already bound to the form.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cancel and viewdata clicks are registered but click takes no action for either.
        addClickListeners(new String[]{BUTTON_CLOSE, "cancel", BUTTON_VIEWDATA, BUTTON_MAKEDATA, BUTTON_SUMMARY});

        // beforeF7Select handles the lookups of these controls itself; analysis_system falls to
        // its default branch, so that list is not filtered.
        BasedataEdit anaSystem = this.getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);

        BasedataEdit analysisModel = this.getControl("analysismodel");
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit account = this.getControl("account");
        account.addBeforeF7SelectListener(this);

        // 进度条
        ProgressBar bar = this.getControl("progressbarap");
        // Each tick of this bar calls onProgress, which polls the distributed cache for the
        // running task's status.
        bar.addProgressListener(this);

        analysisModel.addBeforeF7SelectListener(this);

        // getControl may return null for the two period fields, so their listeners are added only
        // when the controls exist.
        BasedataEdit accountPeriod = this.getControl("accountperiod");
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }

        BasedataEdit analysisPeriod = this.getControl("analysisperiod");
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key picks the action; a failed validation returns before any task record is
        // created.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            // Returns from the result view to the parameter view and blanks the status, message
            // and record-count fields a previous run filled.
            case BUTTON_CLOSE:
                this.getView().setVisible(Boolean.TRUE, new String[]{PARAMETERFLEX});
                this.getView().setVisible(Boolean.FALSE, new String[]{FILTER_FLEXPANEL, COMPLETEFLEXPANEL});
                // 状态
                model.setValue("statusinfo", "");
                // 执行信息
                model.setValue("executioninfo", "");
                // 成功记录数
                model.setValue("successcout", "");
                // 失败记录数
                model.setValue("failcount", "");
                break;
            // Both buttons validate the model and time settings, then pass their key on so
            // FAFMakeDataTask can skip generation for summary and run only the summary step.
            case BUTTON_SUMMARY:
            case BUTTON_MAKEDATA:
                if (!validateBeforeFetchData()) {
                    return;
                }
                makeData(key);
                break;
            case BUTTON_VIEWDATA:
            case "cancel": // 取消
            default:
                break;

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        // The lookup's filter parameter is changed in place for org, account period and account;
        // the model lookup replaces it with a new one that also sorts.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = param.getListFilterParameter();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();

        switch (key) {
            case "analysismodel":
                // Model choices are limited to the chosen analysis system, excluding models whose
                // tablenumber equals a single space, newest first; with no system chosen (null or
                // 0) the lookup is cancelled with a tip.
                Long anaSystemId = (Long) model.getValue("analysis_system_id");
                if (anaSystemId == null || anaSystemId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFAnalysisModelMakeDataFormPlugin_6", "macc-faf-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<QFilter> qFilterList = new ArrayList<>(1);
                QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
                filter.and(new QFilter("tablenumber", "!=", " "));
                qFilterList.add(filter);
                // 排序
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
                break;
            case "org":
                // Org choices need both system and model; the list is narrowed to organisations
                // the user is permitted for pa_dataextracting within the form's app.
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter orgIdFilter = new QFilter("id", "in", OrgHelper.getPermOrgSet("pa_dataextracting", getView().getFormShowParameter().getAppId()));
                listFilterParameter.setFilter(orgIdFilter);
                break;
            case KEY_ACCOUNT_PERIOD:
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Account periods are filtered to the period type stored as the group of the
                // model's required time dimension, so only periods of that type can be picked.
                Long modelId = (Long) this.getModel().getValue("analysismodel_id");
                // 获取最小、必要的时间维度
                DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                // 期间类型的值
                QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                listFilterParameter.setFilter(periodTypeFilter);
                break;
            case "account":
                // With no account table chosen (null or 0) the account list is left unfiltered.
                Long accountTableId = (Long) this.getModel().getValue("accounttable_id");
                if (accountTableId != null && accountTableId != 0) {
                    QFilter accountTableFilter = new QFilter("accounttable", "=", accountTableId);
                    listFilterParameter.setFilter(accountTableFilter);
                }
                break;
            case KEY_ANALYSIS_PERIOD:
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // A new analysis system invalidates the chosen model, so the model is cleared and the time
        // type falls back to period mode.
        if (StringUtils.equals("analysis_system", key)) {
            model.setValue("analysismodel", null);
            model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
        }

        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");

            // No model: period mode over bd_period, returning before setTimeFieldAttr is called in
            // this branch.
            if (modelId == null || modelId == 0) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                return;
            }
            // The required time dimension's type decides the mode: base data, assistant data and
            // period dimensions give period mode with the dimension source as period entity, date
            // dimensions give date mode, and other types give OTHER; an unrecognised type sets
            // OTHER and returns without calling setTimeFieldAttr.
            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                    break;
            }
            // Field layout is refreshed only after both time type and period entity are set, since
            // setTimeFieldAttr reads both.
            setTimeFieldAttr();
        }

        // A direct change of timetype only re-lays out the time fields; periodbasedata keeps its
        // value.
        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            setTimeFieldAttr();
        }

    }

    /**
     * Runs before both make_data and summary. It rereads the model's required time dimension and
     * returns true only if the form's time settings still match it, the model is present and
     * enabled, its data table entity exists and ValidatorTipsUtil reports no newer model version.
     * Each failure shows a tip, except a missing time dimension, which returns false silently.
     */
    public boolean validateBeforeFetchData() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long modelId = (Long) model.getValue("analysismodel_id");
        String periodBaseData = (String) model.getValue("periodbasedata");
        // 获取最小、必要的时间维度
        DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
        if (timeDimension == null) {
            return false;
        }
        String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");

        String timeType = (String) model.getValue(KEY_TIME_TYPE);

        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);

        // The form's time settings must still match the model's required time dimension. Base data,
        // assistant data and period dimensions need period mode with the same source (as
        // propertyChanged sets it), and date dimensions need date mode. Anything else clears the
        // selections below.
        if ((EnumSet.of(DimensionTypeEnum.DATABASE, DimensionTypeEnum.ASSISTANTDATA, DimensionTypeEnum.PERIOD).contains(dimensionTypeEnum)
                && timeType.equals(TimeTypeEnum.PERIOD.getCode())
                && periodBaseData != null
                && periodBaseData.equals(dimensionsource))
                || (dimensionTypeEnum == DimensionTypeEnum.DATE
                && timeType.equals(TimeTypeEnum.DATE.getCode()))) {

            // A null model value is reported as deleted and a disabled flag as disabled; either
            // clears the selection so the user must choose again.
            Object analysisModel = model.getValue("analysismodel");
            if (analysisModel == null) {
                view.showTipNotification(ResManager.loadKDString("所选分析模型已被删除,请重新选择。", "FAFAnalysisModelMakeDataFormPlugin_8",
                        "macc-faf-formplugin", new Object[0]));
                model.setValue("analysismodel", null);
                return false;
            } else {
                String enable = ((DynamicObject) analysisModel).getString("enable");
                if (EnableStatusEnum.disable.getCodeString().equals(enable)) {
                    view.showTipNotification(ResManager.loadKDString("所选分析模型已被禁用,请重新选择。", "FAFAnalysisModelMakeDataFormPlugin_9",
                            "macc-faf-formplugin", new Object[0]));
                    model.setValue("analysismodel", null);
                    return false;
                }
            }

            // The entity number is built from the model's table number; MetadataDao.checkNumber
            // returning false stops the run with a tip to create the data table first.
            String tableNumber = FAFAnalysisModelHelper.queryTableNumber(modelId);

            if (MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber)) == false) {
                view.showTipNotification(ResManager.loadKDString("同步数据前请先创建数据表。", "FAFAnalysisModelMakeDataFormPlugin_10", "macc-faf-formplugin", new Object[0]));
                return false;
            }

            // A non-empty message reports a newer model version; it is shown as is and the run is
            // refused.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return false;
            }
            return true;
        }
        // Mismatch path: the model and every time selection are cleared so they must be picked
        // again under the current time dimension.
        view.showTipNotification(ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。", "FAFAnalysisModelMakeDataFormPlugin_7", "macc-faf-formplugin", new Object[0]));
        model.setValue("analysismodel", null);
        model.setValue(KEY_START_DATE, null);
        model.setValue(KEY_END_DATE, null);
        model.setValue("accountperiod", null);
        model.setValue("analysisperiod", null);
        return false;
    }

    /**
     * Maps the status the task thread writes under FAF|taskId onto the bar and status text. "true"
     * means generation ended and the summary is running (bar at 95); "summarySuccess" finishes at
     * 100, stops the bar and removes the cache entry; an "error:" or "success:" prefix stops the
     * bar and shows the text after it; any other non-empty value is read as a percentage.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        ProgressBar bar = this.getControl("progressbarap");
        String taskId = this.getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("FAF|" + taskId);
        if ("true".equals(cacheStatusStr)) {
            progressEvent.setProgress(95);
            this.getModel().setValue("statusinfo",
                    ResManager.loadKDString("造数完成，正在执行数据汇总。", "FAFAnalysisModelMakeDataFormPlugin_2", "macc-faf-formplugin", new Object[0]));
        } else if ("summarySuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, new String[]{BUTTON_CLOSE, BUTTON_VIEWDATA});
            view.setEnable(Boolean.TRUE, new String[]{"fetch_data"});
            this.getModel().setValue("statusinfo", ResManager.loadKDString("造数已完成。", "FAFAnalysisModelMakeDataFormPlugin_3", "macc-faf-formplugin", new Object[0]));
            bar.stop();
            // Only this branch removes the cache entry; entries with an error or success prefix
            // stay in the cache.
            cache.remove("FAF|" + taskId);
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && (cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, new String[]{BUTTON_CLOSE, BUTTON_VIEWDATA});
            view.setEnable(Boolean.TRUE, new String[]{"fetch_data"});
            // substring(8) strips the eight characters of "success:" and substring(6) the six of
            // "error:", leaving only the message for the status text.
            if (cacheStatusStr.startsWith("success:")) {
                this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("造数已结束。%s", "FAFAnalysisModelMakeDataFormPlugin_1", "macc-faf-formplugin",
                        new Object[0]), cacheStatusStr.substring(8)));
            } else {
                this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("造数时发生错误。%s", "FAFAnalysisModelMakeDataFormPlugin_0", "macc-faf-formplugin", new Object[0]),
                        cacheStatusStr.substring(6)));
            }
            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr)) {
            // An unparsable value leaves percent at 0. The task writes current / total * 100, e.g.
            // 50000 of 120000 rows gives about 41.67, which the bar receives truncated to 41.
            float percent = 0;
            try {
                percent = Float.parseFloat(cacheStatusStr);
            } catch (Exception e) {

            }
            // At 100 the bar is not advanced and cancel is hidden; the bar keeps its last value
            // until the "true" status sets 95.
            if (percent >= 100) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"cancel"});
            } else {
                progressEvent.setProgress((int) percent);
            }
            // Close and view-data become visible on every percentage tick, even while the run
            // continues.
            view.setVisible(Boolean.TRUE, new String[]{BUTTON_CLOSE, BUTTON_VIEWDATA});

        }

    }

    private void init() {

        // Result panels, progress bar and cancel stay hidden until a run starts.
        this.getView().setVisible(Boolean.FALSE, new String[]{FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel"});
        setTimeFieldAttr();

    }

    /**
     * Shows and requires the time field that fits the time type and period entity, and hides the
     * others with their required flag cleared: DATE uses daterange; PERIOD uses accountperiod for
     * bd_period, analysisperiod for pa_analysisperiod and none for any other entity; every other
     * type hides all three, so no hidden field is left required.
     */
    private void setTimeFieldAttr() {
        IDataModel model = this.getModel();

        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();

        String timeType = (String) model.getValue(KEY_TIME_TYPE);

        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);

        switch (timeTypeEnum) {
            case DATE:
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            case PERIOD:
                String periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    trueFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    trueFieldSet.add(KEY_ANALYSIS_PERIOD);
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                } else {
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }
                falseFieldSet.add(KEY_DATE_RANGE);
                break;
            default:
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
        }
        // The same two arrays drive both required flags and visibility, so each field ends up
        // either shown and required or hidden and optional.
        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        setFieldMustInput(true, trueFields);
        setFieldMustInput(false, falseFields);

        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    /**
     * Each key must name a FieldEdit control on this form, or the cast fails.
     */
    private void setFieldMustInput(boolean mustInput, String... fields) {
        IFormView view = this.getView();
        for (String field : fields) {
            FieldEdit fieldEdit = (FieldEdit) view.getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    private void setFieldVisible(boolean visible, String... fields) {
        IFormView view = this.getView();
        view.setVisible(visible, fields);
    }

    /**
     * Shared precondition for the org and account-period lookups: both analysis system and model
     * must be chosen, and the first missing one is reported.
     */
    public boolean validate() {
        IDataModel model = this.getModel();
        Object analysisSystem = model.getValue("analysis_system");
        Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFAnalysisModelMakeDataFormPlugin_6", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        if (analysisModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "FAFAnalysisModelMakeDataFormPlugin_11", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * @description 获取参数值
     */
    public DataMakingDTO buildDataExtractingDTO() {
        // Reads every parameter from the form into a DataMakingDTO. Multi-select fields hold link
        // rows whose fbasedataid_id is the selected id, so each is collected into a set, which
        // also drops repeats. The numeric parameters are cast straight to int, so those fields
        // must be filled.
        IDataModel model = this.getModel();
        // 组织
        MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model.getValue("org");
        Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        // 时间类型
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        String periodBaseData = null;
        Set<Long> periodIdSet = null;
        Date startDate = null;
        Date endDate = null;

        // Only the active mode's settings are filled and the others stay null; in period mode the
        // ids come from whichever period field matches periodbasedata, and stay null for any other
        // entity.
        switch (timeTypeEnum) {
            case DATE:
                startDate = (Date) model.getValue("range_startdate");
                // The stored end is one day after the entered end date. Date mode generates rows
                // from start through the entered end date.
                endDate = DateUtil.getNextDay((Date) model.getValue("range_enddate"), 1);
                break;
            case PERIOD:
                // 期间类型
                periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    // 核算期间
                    MulBasedataDynamicObjectCollection acPeriodDyCol = (MulBasedataDynamicObjectCollection) model.getValue("accountperiod");
                    periodIdSet = acPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    MulBasedataDynamicObjectCollection anPeriodDyCol = (MulBasedataDynamicObjectCollection) model.getValue("analysisperiod");
                    periodIdSet = anPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                }
                break;
            default:
                break;
        }
        // The dimension entries come from a fresh load of the model; the entries marked as
        // required org and required period dimension supply the field numbers for the DTO, a later
        // match overwriting an earlier one.
        DynamicObjectCollection dimEntry = getAnalysisModel().getDynamicObjectCollection("dimension_entry");

        String orgDimNumber = null;
        String periodDimNumber = null;
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }

        DataMakingDTO dataMakingDTO = new DataMakingDTO(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);

        // 数据量
        dataMakingDTO.setDataCount((int) this.getModel().getValue(KEY_DATA_COUNT));
        // 文本维度取值间隔：如7，表示每7行取值1次，其余取空
        dataMakingDTO.setDimGap((int) this.getModel().getValue(KEY_DIM_GAP));
        // 文本维度数据量：非空值的不同取值个数
        dataMakingDTO.setDimDataCount((int) this.getModel().getValue(KEY_DIM_DATA_COUNT));
        // 聚合比例（百分比）：不重复数据占总数据量的比例
        dataMakingDTO.setDimAggrRate((int) this.getModel().getValue(KEY_DIM_AGGR_RATE));
        // 线程数量
        dataMakingDTO.setThreadCount((int) this.getModel().getValue(KEY_THREAD_COUNT));
        // 取数科目
        MulBasedataDynamicObjectCollection accountDyCol = (MulBasedataDynamicObjectCollection) model.getValue("account");
        // Accounts may be left empty; an empty set makes buildDetail leave the account field unset
        // on every row.
        Set<Long> accountIdSet = accountDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        dataMakingDTO.setAccountIdSet(accountIdSet);
        return dataMakingDTO;
    }

    /**
     * 造数
     */
    private Long makeData(String buttonKey) {
        // Starts a run for the given button key and returns its task id, or null when period mode
        // refuses the chosen orgs and periods with the closed-period tip. Date mode has no period
        // check and starts at once.
        Long syncTaskId = null;
        DynamicObject analysisModel = getAnalysisModel();
        DataMakingDTO dataMakingDTO = buildDataExtractingDTO();
        dataMakingDTO.setButtonKey(buttonKey);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataMakingDTO.getTimeType());
        if (timeTypeEnum == TimeTypeEnum.DATE) {
            syncTaskId = doMakeData(analysisModel, dataMakingDTO);
        } else {
            // Orgs and periods are checked together against the model; only when the check passes
            // are control records created from the same lists, before the task starts.
            List<Long> orgIdList = new ArrayList<>(dataMakingDTO.getOrgIdSet());
            List<Long> periodIdList = new ArrayList<>(dataMakingDTO.getPeriodIdSet());
            if (PeriodServiceHelper.checkPeriodOrgList(analysisModel.getLong("id"),
                    orgIdList, periodIdList, true)) {

                // The analysis system id is read from the form selection, while the model id comes
                // from the freshly loaded model.
                Object analysisSystemId = ((DynamicObject) this.getModel().getValue("analysis_system")).getPkValue();
                // 创建控制记录
                PeriodServiceHelper.batchCreateCtrlRecord((Long) analysisSystemId, (Long) analysisModel.getPkValue(),
                        orgIdList, periodIdList, dataMakingDTO.getPeriodBaseData());
                syncTaskId = doMakeData(analysisModel, dataMakingDTO);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("期间已关闭，不允许造数。", "FAFAnalysisModelMakeDataFormPlugin_4", "macc-faf-formplugin", new Object[0]));
            }
        }
        return syncTaskId;
    }

    /**
     * The task record is saved first so its id exists, the id goes into the page cache where
     * onProgress looks it up, the view switches to the running state, the background task is
     * handed off, and only then does the progress bar start ticking.
     */
    private Long doMakeData(DynamicObject analysisModel, DataMakingDTO dataMakingDTO) {
        Long syncTaskId = createSyncDataTaskPreview();
        this.getPageCache().put("syncTaskId", syncTaskId.toString());
        changeViewToInitialStart();
        // This status replaces the initialising text that changeViewToInitialStart just set.
        getModel().setValue("statusinfo", ResManager.loadKDString("正在造数中......", "FAFAnalysisModelMakeDataFormPlugin_5",
                "macc-faf-formplugin", new Object[0]));
        // The task runs away from the form's event; the form follows it only through the cache
        // entry that onProgress polls.
        ThreadPools.executeOnceIncludeRequestContext("FAFAnalysisModelMakeDataFormPlugin",
                new FAFMakeDataTask(syncTaskId, cache, analysisModel, dataMakingDTO));
        startProgressBar();
        return syncTaskId;
    }

    /**
     * Running-state layout: progress bar and status panel shown, fetch_data greyed out, parameter
     * panel and all result buttons hidden, animated image shown.
     */
    private void changeViewToInitialStart() {
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, new String[]{"progressbarap", FILTER_FLEXPANEL});
        // 获取数据按钮灰色
        view.setEnable(Boolean.FALSE, new String[]{"fetch_data"});
        view.setVisible(Boolean.FALSE, new String[]{PARAMETERFLEX, BUTTON_CLOSE, BUTTON_VIEWDATA, "cancel"});
        changeImage("imageap", gifUrl);
        // 参数已经填好，任务在执行中
        this.getModel().setValue("statusinfo", ResManager.loadKDString("任务正在初始化", "FAFAnalysisModelMakeDataFormPlugin_12", "macc-faf-formplugin", new Object[0]));
    }

    /**
     * Saves a pa_taskpreview record in NEW status under the current user and returns its generated
     * id, which keys the cache entry FAF|id shared by the task thread and onProgress.
     */
    private Long createSyncDataTaskPreview() {
        DynamicObject syncTask = BusinessDataServiceHelper.newDynamicObject("pa_taskpreview");
        syncTask.set("syncdatascheme", 1L);
        syncTask.set("creator", RequestContext.get().getCurrUserId());
        syncTask.set("createtime", new Date());
        syncTask.set("status", FAFStatusEnum.NEW.getCodeString());
        syncTask.set("tasktype", String.valueOf(FAFWorkTaskTypeEnum.Query_DB_Data_Sync_Group_Task.getValue()));
        syncTask.set("syncschemename", BUTTON_MAKEDATA);
        SaveServiceHelper.save(new DynamicObject[]{syncTask});
        return (Long) syncTask.getPkValue();
    }

    /**
     * The bar restarts from 0 for each run; its ticks drive onProgress.
     */
    private void startProgressBar() {
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * Replaces the image of control apMark by sending an imageKey metadata update to the view.
     */
    private void changeImage(String apMark, String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        getView().updateControlMetadata(apMark, data);
    }

    /**
     * @return 分析模型
     */
    private DynamicObject getAnalysisModel() {
        // Reloads the model from pa_analysismodel by the id of the form's selection, so later
        // reads of its entries use the stored model; with no model selected the cast value is null
        // and this throws.
        Long analysisModelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        return BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
    }

    /**
     * Background job for one run. The constructor snapshots the ids and classifies the model's
     * dimension and measure fields; run() takes a distributed lock on the detail entity, generates
     * rows into a bounded queue drained by BatchDbTask writers (make_data only), then writes
     * "true" and runs the summary under the same lock. Status and progress go into the shared
     * cache under FAF|syncTaskId.
     */
    private static class FAFMakeDataTask implements Runnable {

        private static final Log logger = LogFactory.getLog(FAFMakeDataTask.class);

        private final Long syncTaskId;
        private final DistributeCache cache;
        private final DynamicObject analysisModel;
        private final DataMakingDTO dataMakingDTO;

        /**
         * orgIds and periodIds are sorted in the constructor, while accountIds keep the set's
         * iteration order; buildDetail cycles all three by row number.
         */
        private Long[] orgIds; // 组织ID列表
        private Object[] periodIds; // 期间ID列表（按日期造数时为日期列表）
        private Long[] accountIds; // 取数科目ID列表
        /**
         * Field numbers of the required org, period and account dimensions; they stay empty when
         * the model lacks one, and only the account one is checked for that before use.
         */
        private String orgFieldNumber = "";
        private String periodFieldNumber = "";
        private String accountFieldNumber = "";
        private List<String> baseDimFieldList; // 基础资料维度字段编码列表
        private List<String> textDimFieldList; // 文本维度字段编码列表
        private List<String> timeDimFieldList; // 时间维度字段编码列表
        private List<Date> timeValueFieldList; // 时间维度字段值列表
        private List<String> ordinaryMeasureList; // 普通度量字段编码列表
        /**
         * One timestamp per run, written as createstamp on every generated row.
         */
        private Date now;
        private String modelDetailEntityNumber;
        /**
         * Dimension numbers fed into the row hash when the detail entity has a dimhash field.
         */
        private List<String> modelHashDimensionNumberList;
        /**
         * A copy-on-write list lets several writer threads add to it while run() reads it after
         * the latch.
         */
        private final List<Exception> saveErrors = new CopyOnWriteArrayList<>(); // 写入线程保存失败的异常

        public FAFMakeDataTask(Long syncTaskId, DistributeCache cache, DynamicObject analysisModel,
                               DataMakingDTO dataMakingDTO) {
            this.syncTaskId = syncTaskId;
            this.cache = cache;
            this.analysisModel = analysisModel;
            this.dataMakingDTO = dataMakingDTO;

            // Period ids are copied into an Object[] so that date mode can put Date values into
            // the same array.
            this.orgIds = dataMakingDTO.getOrgIds();
            // In date mode the period values are replaced by every day in the range (its end is exclusive).
            this.periodIds = Arrays.stream(dataMakingDTO.getPeriodIds()).toArray();
            if (TimeTypeEnum.DATE.getCode().equals(this.dataMakingDTO.getTimeType())) {
                // Example: an entered range of day 1 to day 3 arrives with end day 4; stepping
                // back one day gives day 3, and generateDateList yields days 1, 2 and 3.
                this.periodIds = generateDateList(this.dataMakingDTO.getStartDate(),
                        DateUtil.getNextDay(this.dataMakingDTO.getEndDate(), -1)).toArray();
            }

            this.accountIds = dataMakingDTO.getAccountIdSet().toArray(new Long[0]);

            // Must run before any row is built: it sets the field-number strings and the three
            // dimension lists buildDetail iterates.
            initDimFields(analysisModel);

            this.ordinaryMeasureList = initOrdinaryMeasures(analysisModel);

            this.now = new Date();

            this.modelDetailEntityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber"));

            this.modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModel);

            // Sorting makes the cycling start from the smallest id; in date mode the array holds
            // only Dates, which sort chronologically.
            Arrays.sort(orgIds);
            Arrays.sort(periodIds);
        }

        @Override
        public void run() {

            // The lock key is derived from the model's detail entity, so runs on the same model
            // contend for it; the same lock object is passed to the summary and released in
            // finally.
            String lockKey = DLockHelper.getMLockKey(modelDetailEntityNumber);
            DLock dLock = DLock.create(lockKey);

            if (dLock.tryLock(1000)) {
                try {

                    // Only make_data generates rows; summary goes straight to the summary step
                    // below.
                    if (BUTTON_MAKEDATA.equals(dataMakingDTO.getButtonKey())) {

                        boolean isShardingTable = AnalysisModelUtil.isShardingEntity(modelDetailEntityNumber);

                        // Rows per batch: 5000 for a sharded detail table, 50000 otherwise.
                        int batchSize = isShardingTable ? 5000 : 50000;

                        long start = System.currentTimeMillis();
                        logger.info("begin make data");

                        int total = dataMakingDTO.getDataCount();
                        // Ceiling division: 120000 rows at 50000 per batch gives two full batches
                        // plus a remainder, so 3, and the latch counts one per batch. A total of 0
                        // gives 0 batches, both loops do nothing and the latch is already open.
                        int batchCount = total % batchSize == 0 ? total / batchSize : total / batchSize + 1;

                        CountDownLatch cdl = new CountDownLatch(batchCount);

                        boolean containsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(modelDetailEntityNumber);
                        // Built once per run: 26 lists of 100 text values that the non-first text
                        // dimensions draw from.
                        Map<Integer, List<String>> textDimValuesMap = buildTextDimValues();
                        List<DynamicObject> dataList = new ArrayList<>(batchSize);

                        // Number of distinct rows is total times the rate percent: 120000 rows at
                        // 30 gives 36000 distinct rows, the rest being copies. A result of 0, from
                        // rate 0 or a small total, makes every row distinct.
                        int noRepeatCount = (int) (total * dataMakingDTO.getDimAggrRate() / 100F);
                        if (noRepeatCount == 0) {
                            noRepeatCount = total;
                        }
                        // Each distinct row is kept as a plain value array so the second loop can
                        // clone it without rebuilding or rehashing.
                        List<Object[]> noRepeatDataList = new ArrayList<>(noRepeatCount);

                        int threadCount = dataMakingDTO.getThreadCount();
                        // Capacity is twice the thread count for sharded tables and one more
                        // otherwise, e.g. 4 threads give 8 or 5. put blocks when full, so
                        // generation stays at most that many batches ahead of the writers.
                        int queueSize = (isShardingTable ? threadCount * 2 : threadCount + 1);
                        BlockingQueue<List<DynamicObject>> queue = new ArrayBlockingQueue<>(queueSize);

                        // Writers are started lazily, right after the first batch is in the queue.
                        boolean hadStartBatchDbThread = false;

                        // Per text-field position, a counter of values handed out so far, kept
                        // across all rows of this run.
                        Map<Integer, AtomicInteger> textDimValueIndexMap = new HashMap<>(textDimFieldList.size());

                        // Row values are copied by property index, so each template has exactly
                        // this many slots in the entity's property order.
                        int propertyCount = EntityMetadataCache.getDataEntityType(modelDetailEntityNumber).getProperties().size();

                        int current = 1;
                        for (; current <= noRepeatCount; current++) {

                            // First loop: rows 1 to noRepeatCount are built fresh, kept as
                            // templates and queued as copies; a batch is flushed when full or at
                            // the last row.
                            Object[] detail = buildDetail(current, textDimValuesMap, containsDimHash, propertyCount, textDimValueIndexMap);
                            noRepeatDataList.add(detail);
                            DynamicObject copyDetail = copyDetail(detail, propertyCount);
                            dataList.add(copyDetail);

                            // On each flush the progress percent goes to the cache before the
                            // possibly blocking put; the handed-over list then belongs to the
                            // queue and a new one is started.
                            if (dataList.size() == batchSize || current == total) {
                                cache.put("FAF|" + this.syncTaskId, ((float) current / total) * 100);
                                queue.put(dataList);

                                if (!hadStartBatchDbThread) {
                                    startBatchDbThread(cdl, queue);
                                    hadStartBatchDbThread = true;
                                }

                                dataList = new ArrayList<>(batchSize);
                            }
                        }

                        // Second loop: remaining rows reuse templates by current % noRepeatCount.
                        // With 36000 templates, row 36001 copies index 1 (row 2's values) and row
                        // 72000 copies index 0 (row 1's), so org, period, text values and amounts
                        // repeat and the data aggregates.
                        for (; current <= total; current++) {

                            DynamicObject copyDetail = copyDetail(noRepeatDataList.get(current % noRepeatCount), propertyCount);
                            dataList.add(copyDetail);

                            if (dataList.size() == batchSize || current == total) {
                                cache.put("FAF|" + this.syncTaskId, ((float) current / total) * 100);
                                queue.put(dataList);

                                if (!hadStartBatchDbThread) {
                                    startBatchDbThread(cdl, queue);
                                    hadStartBatchDbThread = true;
                                }

                                dataList = new ArrayList<>(batchSize);
                            }
                        }

                        // The latch counts one per batch taken, saved or failed. If the writers
                        // have not done every batch within 10 seconds, this thread saves whatever
                        // is still queued itself and then waits for the batches the writers hold.
                        // A failed batch fails the run before the summary.
                        if (!cdl.await(10, TimeUnit.SECONDS)) {
                            while ((dataList = queue.poll()) != null) {
                                SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
                                cdl.countDown();
                            }
                            cdl.await();
                        }
                        // The first save failure collected by any writer is rethrown, so the catch
                        // below reports it and the summary is skipped.
                        if (!saveErrors.isEmpty()) {
                            throw saveErrors.get(0);
                        }

                        long end = System.currentTimeMillis();
                        logger.info("end make data, cost time " + (end - start) + "ms");
                    }

                    // "true": generation is done and the summary runs; the summary step writes "summarySuccess".
                    cache.put("FAF|" + this.syncTaskId, "true");
                    // The summary covers the DTO's orgs, periods and dates; in date mode the end
                    // passed here is the day after the entered end.
                    FAFSummaryDataHelper summaryDataHelper = new FAFSummaryDataHelper(syncTaskId.toString(), FAFSummarySceneEnum.IMPORT_DATA);

                    FAFSummaryDataDTO summaryDataDTO = new FAFSummaryDataDTO(analysisModel, dataMakingDTO.getOrgIds(),
                            dataMakingDTO.getPeriodIds(), dataMakingDTO.getTimeType(), dataMakingDTO.getStartDate(),
                            dataMakingDTO.getEndDate(), true);

                    // The summary runs while this run still holds the lock it receives; finally
                    // releases the lock afterwards.
                    summaryDataHelper.summary(summaryDataDTO, dLock);

                } catch (Exception e) {
                    // Any failure, a rethrown save error included, is logged and written to the
                    // cache through FAFDataSyncUtil for onProgress to pick up.
                    logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", e);
                    FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.syncTaskId, e.getMessage());
                } finally {
                    dLock.unlock();
                }
            } else {
                // Lock not obtained: the failure goes into the cache before the exception, so the
                // form can show it; no rows were generated.
                FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.syncTaskId,
                        ResManager.loadKDString("获取分析模型的分布式锁失败。", "FAFAnalysisModelMakeDataFormPlugin_13",
                                "macc-faf-formplugin", new Object[0]));
                throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask",
                        "FAFLazyAlgoXQueryTask TryLock error!"));
            }
        }

        /**
         * Submits one BatchDbTask per configured thread to the shared pool; all of them take from
         * the same queue and count down the same latch and error list.
         */
        private void startBatchDbThread(CountDownLatch cdl,
                                        BlockingQueue<List<DynamicObject>> queue) {
            for (int i = 0; i < dataMakingDTO.getThreadCount(); i++) {
                fafMakeDataExecutorService.submit(new BatchDbTask(cdl, queue, saveErrors));
            }
        }

        /**
         * Builds row number current (1-based) as a new detail object and returns its values by
         * property index. Status flags start at 0, required dimensions cycle through their id
         * lists, base-data dimensions get 0, text, date and measure fields follow the rules below,
         * and dimhash is computed last so it covers every other value.
         */
        private Object[] buildDetail(int current, Map<Integer, List<String>> textDimValuesMap, boolean containsDimHash,
                                     int propertyCount, Map<Integer, AtomicInteger> textDimValueIndexMap) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(modelDetailEntityNumber);

            o.set("del", 0);
            o.set("collectstatus", 0);
            o.set("operationstatus", 0);
            o.set("offstatus", 0);
            o.set("datastatus", 0);
            o.set("situationtype", 0);

            o.set("createstamp", now.getTime());
            // 必要维度：组织、时间/期间、科目(可选）。
            o.set(orgFieldNumber, orgIds[(current - 1) % orgIds.length]);
            o.set(periodFieldNumber, periodIds[(current - 1) % periodIds.length]);
            // The account is set only when ids were chosen and the model has a required account
            // dimension.
            if (accountIds.length > 0 && !accountFieldNumber.isEmpty()) {
                o.set(accountFieldNumber, accountIds[(current - 1) % accountIds.length]);
            }

            // 基础资料维度，全部取值0
            for (int index = 0; index < baseDimFieldList.size(); index++) {
                o.set(baseDimFieldList.get(index), 0);
            }

            // 文本维度：第一个字段取行号，其它字段每dimGap行取一个值（在dimDataCount个值中循环），其余取空
            for (int index = 0; index < textDimFieldList.size(); index++) {
                // The first text field gets the row number as a string, so it differs on every
                // fresh row.
                String value = "";
                if (index == 0) {
                    value = String.valueOf(current).intern();
                } else {
                    AtomicInteger valueIndex = textDimValueIndexMap.get(index);
                    if (valueIndex == null) {
                        valueIndex = new AtomicInteger(0);
                        textDimValueIndexMap.put(index, valueIndex);
                    }
                    // A non-first text field is filled when current + index is a multiple of
                    // dimGap; with dimGap 7 and index 1, rows 6, 13 and 20 get values. Those rows
                    // take successive entries of list index % 26, wrapping after dimDataCount
                    // entries, so dimDataCount must lie between 1 and 100 and dimGap must not be
                    // 0.
                    if ((current + index) % dataMakingDTO.dimGap == 0) {
                        value = textDimValuesMap.get(index % 26).get(valueIndex.getAndIncrement() % dataMakingDTO.dimDataCount);
                    }
                }
                o.set(textDimFieldList.get(index), value);
            }

            // 时间维度：从20191201～20191231
            for (int index = 0; index < timeDimFieldList.size(); index++) {
                // Date dimensions cycle through the fixed day list from generateDateList; with its
                // 31 days, row 32 repeats row 1's date.
                o.set(timeDimFieldList.get(index), timeValueFieldList.get((current - 1) % timeValueFieldList.size()));
            }

            // 金额
            for (int index = 0; index < ordinaryMeasureList.size(); index++) {
                // Amount is (current % 100000) / 10 plus 100000: row 123 gives 100012.3 and row
                // 100000 gives 100000.0, so values lie between 100000.0 and 109999.9, and every
                // ordinary measure in a row gets the same amount.
                o.set(ordinaryMeasureList.get(index), current % 100000 / 10.0F + 100000F);
            }

            if (containsDimHash) {
                o.set("dimhash", calculateDimHash(o));
            }

            // The DynamicObject is dropped; only its property values by index are kept as the
            // template.
            Object[] values = new Object[propertyCount];
            for (int i = 0; i < propertyCount; i++) {
                values[i] = o.get(i);
            }
            return values;
        }

        /**
         * Clones a template into a new detail object by property index; propertyCount must match
         * the length the template was built with.
         */
        private DynamicObject copyDetail(Object[] detail, int propertyCount) {
            DynamicObject newDetail = BusinessDataServiceHelper.newDynamicObject(modelDetailEntityNumber);
            for (int i = 0; i < propertyCount; i++) {
                newDetail.set(i, detail[i]);
            }
            return newDetail;
        }

        /**
         * Key j (0 to 25) maps to 100 strings: the character with code j + 65 followed by i
         * left-padded with zeros to 10 digits, e.g. j 0 and i 7 give A0000000007. Interning lets
         * rows holding the same value share one instance.
         */
        private Map<Integer, List<String>> buildTextDimValues() {
            Map<Integer, List<String>> textDimValuesMap = new HashMap<>(26);
            for (int j = 0; j < 26; j++) {
                List<String> numbers = new ArrayList<>(100);
                for (int i = 1; i <= 100; i++) {
                    char prefix = (char) (j + 65);
                    String number = prefix + StringUtils.leftPad(String.valueOf(i), 10, '0');
                    numbers.add(number.intern());
                }
                textDimValuesMap.put(j, numbers);
            }
            return textDimValuesMap;
        }

        /**
         * Classifies the model's dimension entries: required org, period and account entries give
         * their field numbers, and every other entry joins the text, date or base-data list by
         * dimension type; types outside those three stay unset on generated rows.
         */
        private void initDimFields(DynamicObject analysisModel) {
            this.baseDimFieldList = new ArrayList<>(16);
            this.textDimFieldList = new ArrayList<>(16);
            this.timeDimFieldList = new ArrayList<>(16);
            DynamicObjectCollection dEntry = analysisModel.getDynamicObjectCollection("dimension_entry");

            for (DynamicObject entry : dEntry) {
                String dimensionNumber = entry.getString("dimension.number");
                String necessity = entry.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    this.orgFieldNumber = dimensionNumber;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    this.periodFieldNumber = dimensionNumber;
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                    this.accountFieldNumber = dimensionNumber;
                } else {
                    String dimensionType = entry.getString("dimension.dimensiontype");
                    if (FAFDimensionTypeEnum.OTHER.getCode().equals(dimensionType)) {
                        this.textDimFieldList.add(dimensionNumber);
                    } else if (FAFDimensionTypeEnum.DATE.getCode().equals(dimensionType)) {
                        this.timeDimFieldList.add(dimensionNumber);
                    } else if (FAFDimensionTypeEnum.DATABASE.getCode().equals(dimensionType)) {
                        this.baseDimFieldList.add(dimensionNumber);
                    }
                }
            }
            // The date-dimension values are the fixed month, independent of the run's own date
            // range.
            this.timeValueFieldList = generateDateList();
        }

        /**
         * Builds every day of the month set below at midnight; Calendar months count from 0, and
         * stepping one day at a time until past day 31 gives 31 entries.
         */
        private List<Date> generateDateList() {
            // 生成20191201～20191231的日期列表
            List<Date> dateList = new ArrayList<>(16);
            Calendar calendar = Calendar.getInstance();
            calendar.set(2019, 11, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date startDate = calendar.getTime();
            calendar.set(2019, 11, 31);
            Date endDate = calendar.getTime();
            while (!startDate.after(endDate)) {
                dateList.add(startDate);
                calendar.setTime(startDate);
                // 增加一天
                calendar.add(Calendar.DATE, 1);
                startDate = calendar.getTime();
            }
            return dateList;
        }

        /**
         * Same stepping over caller dates, including both ends; a start after the end gives an
         * empty list. Each entry keeps the time of day of startDate.
         */
        private List<Date> generateDateList(Date startDate, Date endDate) {
            // 生成起止日期之间（含首尾）的日期列表
            List<Date> dateList = new ArrayList<>(16);
            Calendar calendar = Calendar.getInstance();
            while (!startDate.after(endDate)) {
                dateList.add(startDate);
                calendar.setTime(startDate);
                // 增加一天
                calendar.add(Calendar.DATE, 1);
                startDate = calendar.getTime();
            }
            return dateList;
        }

        /**
         * Collects the numbers of ordinary measures only; the type is stored as a string, so the
         * enum code is converted before comparing. Other measure types stay unset on generated
         * rows.
         */
        private List<String> initOrdinaryMeasures(DynamicObject analysisModel) {
            DynamicObjectCollection dEntry = analysisModel.getDynamicObjectCollection("measure_entry");
            List<String> fields = new ArrayList<>();
            for (DynamicObject entry : dEntry) {
                DynamicObject measure = entry.getDynamicObject("measure");
                String number = measure.getString("number");
                String measuretype = measure.getString("measuretype");
                if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measuretype)) {
                    fields.add(number);
                }
            }
            return fields;
        }

        /**
         * Hashes the row's values for the model's hash dimensions; buildDetail calls it only after
         * every dimension field is set.
         */
        private String calculateDimHash(DynamicObject detailData) {
            return AnalysisModelHashUtil.calculateDimHash(detailData, modelHashDimensionNumberList);
        }
    }

    /**
     * 从队列中取出数据批量保存到数据库，队列30秒内无数据时结束。
     */
    private static class BatchDbTask implements Runnable {

        /**
         * Latch, queue and error list are shared with the owning FAFMakeDataTask and with the
         * other writers of the same run.
         */
        private final CountDownLatch cdl;
        private final BlockingQueue<List<DynamicObject>> queue;
        private final List<Exception> saveErrors;

        public BatchDbTask(CountDownLatch cdl, BlockingQueue<List<DynamicObject>> queue, List<Exception> saveErrors) {
            this.cdl = cdl;
            this.queue = queue;
            this.saveErrors = saveErrors;
        }

        @Override
        public void run() {
            // The loop ends only through the idle timeout; an interrupt or other exception during
            // poll is logged and the loop continues.
            while (true) {
                try {
                    // A writer ends after 30 seconds with no batch. Each batch taken counts the
                    // latch down once, whichever thread took it; a failed one is kept for the run.
                    List<DynamicObject> dataList = queue.poll(30, TimeUnit.SECONDS);
                    if (dataList == null) {
                        break;
                    }

                    try {
                        SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        saveErrors.add(e);
                    }
                    // Clears the list once it is saved or failed. The generator has already moved
                    // on to a new list.
                    dataList.clear();
                    cdl.countDown();
                } catch (Exception e) {
                    logger.error("BatchDbTask error:", e);
                }
            }
        }
    }

    /**
     * DataExtractingDTO plus the generation parameters read from the form and the button key that
     * tells FAFMakeDataTask whether to generate rows or only summarise.
     */
    private static class DataMakingDTO extends DataExtractingDTO {
        // 数据量
        private int dataCount;
        // 文本维度取值间隔：如7，表示每7行取值1次，其余取空
        private int dimGap;
        // 文本维度数据量：非空值的不同取值个数
        private int dimDataCount;
        // 聚合比例（百分比）：不重复数据占总数据量的比例
        private int dimAggrRate;
        // 线程数量
        private int threadCount;
        // 取数科目
        private Set<Long> accountIdSet;
        // 按钮key
        private String buttonKey;

        /**
         * Passes the selection to DataExtractingDTO; the extra fields are filled afterwards by
         * buildDataExtractingDTO and makeData.
         */
        public DataMakingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodBaseData, Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
            super(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);
        }

        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }

        public int getDimGap() {
            return dimGap;
        }

        public void setDimGap(int dimGap) {
            this.dimGap = dimGap;
        }

        public int getDimDataCount() {
            return dimDataCount;
        }

        public void setDimDataCount(int dimDataCount) {
            this.dimDataCount = dimDataCount;
        }

        public int getDimAggrRate() {
            return dimAggrRate;
        }

        public void setDimAggrRate(int dimAggrRate) {
            this.dimAggrRate = dimAggrRate;
        }

        public int getThreadCount() {
            return threadCount;
        }

        public void setThreadCount(int threadCount) {
            this.threadCount = threadCount;
        }

        public Set<Long> getAccountIdSet() {
            return accountIdSet;
        }

        public void setAccountIdSet(Set<Long> accountIdSet) {
            this.accountIdSet = accountIdSet;
        }

        public String getButtonKey() {
            return buttonKey;
        }

        public void setButtonKey(String buttonKey) {
            this.buttonKey = buttonKey;
        }
    }

}
