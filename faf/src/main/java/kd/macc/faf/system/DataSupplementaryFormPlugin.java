/*
 * Lists enabled analysis models, grouped by their enabled analysis system, in a card entry that a
 * system-name search can narrow, and opens the imported-data list of whichever model row is
 * clicked inside the "listflex" container. On each row click it first lines up the display
 * property of base-data fields in the model's generated entity metadata with the name property of
 * the referenced entity. For new-version models it does the same for the "_d" detail entity. Any
 * change is saved before the list parameter is built. The page cache keeps the page ID of the last
 * opened list, so a later click whose model fails the version check can close it. Both click
 * handlers read the hidden ids of the current row, so the entry must already be filled by
 * initLabelEntry.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.BusinessPermissionHelper;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;
import kd.macc.faf.util.ValidatorTipsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 数据补录
 */
public class DataSupplementaryFormPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    /**
     * Registers this plugin as the row-click listener of the card entry, which is what routes
     * clicks to entryRowClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);
    }

    /**
     * Hooks the search box so that pressing Enter calls search, which reloads the entry with the
     * typed text.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null name adds no name condition, so every enabled model with a table number is
        // listed.
        this.initLabelEntry(null);
        CardEntry cardEntry = this.getControl("entryentity");
        // The first row is selected and clicked so its list opens as soon as the form is created.
        // With no model listed there is no row to click.
        if (this.getModel().getEntryRowCount("entryentity") > 0) {
            cardEntry.selectRows(0, true);
            cardEntry.entryRowClick(0);
        }
    }

    /**
     * Runs two queries: first the ids of enabled systems, then the enabled models of those systems
     * whose table number is not a single space. Sorting by system id descending and then model id
     * descending keeps the rows of one system next to each other.
     */
    private void initLabelEntry(String analysisSysName) {
        QFilter enableFilter = new QFilter("enable","=",EnableStatusEnum.enable.getCodeString());
        List<Object> systemIdList = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",enableFilter.toArray(),null,-1);
        QFilter filter = new QFilter("tablenumber", "!=", " ").and(enableFilter).and("analysis_system.id","in",systemIdList);
        if (StringUtils.isNotEmpty(analysisSysName)) {
            // The wildcards on both sides make this a substring match: searching "cost" matches
            // any system name that contains "cost".
            filter.and("analysis_system.name", "like", "%" + analysisSysName + "%");
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("DataSupplementaryFormPlugin.initLabelEntry",
                "pa_analysismodel", "id,name,analysis_system.id,analysis_system.name", filter.toArray(), "analysis_system.id desc, id desc");
        // The entry is cleared only when the query returns a data set; otherwise the rows already
        // shown remain.
        if (dataSet != null) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            model.deleteEntryData("entryentity");
            // All rows are written between beginInit and endInit, and the view of the entry is
            // refreshed only once, after the loop.
            model.beginInit();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                int entryIndex = model.createNewEntryRow("entryentity");
                model.setValue("systemid", row.get("analysis_system.id"), entryIndex);
                model.setValue("systemname", row.get("analysis_system.name"), entryIndex);
                model.setValue("modelid", row.get("id"), entryIndex);
                model.setValue("modelname", row.get("name"), entryIndex);
            }
            dataSet.close();
            model.endInit();
            view.updateView("entryentity");
        }
    }

    /**
     * Only clicks on the model card entry react. The metadata repair runs before the list opens,
     * so the list is built on the saved metadata.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("entryentity".equals(key)) {
            this.repairBaseDimensionDisProp();
            this.showModelList();
        }
    }

    /**
     * Loads the model of the current row by its id and does nothing when its table number is
     * empty. The main entity is saved only when at least one field's display property changed. For
     * a new-version model, both the number and the name get the "_d" suffix, for example table
     * number "abc" becomes "abc_d", and the detail entity is checked the same way.
     */
    private void repairBaseDimensionDisProp() {
        IDataModel model = this.getModel();
        int entryIndex = model.getEntryCurrentRowIndex("entryentity");
        Long modelId = (Long)model.getValue("modelid", entryIndex);
        DynamicObject anaModelDY = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        String tableNumber = anaModelDY.getString("tablenumber");
        String inputTableName = anaModelDY.getString("tablename");
        if (StringUtils.isNotEmpty(tableNumber)) {
            CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(tableNumber, inputTableName);
            if (builderInfo.isChanged()) {
                EntityMetaHelper.constructMetadataList(builderInfo,anaModelDY);
                CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, false),true);
            }
            //新版分析模型判断分录是否有修改
            boolean isNewVersion = FAFAnalysisModelHelper.isModelNewVersion(anaModelDY);
            if (isNewVersion) {
                String tableNumber_dtl = tableNumber + "_d";
                String inputTableName_dtl = inputTableName +"_d";
                CustomizedFormBuilderInfo builderDetailInfo = getCustomizedFormBuilderInfo(tableNumber_dtl, inputTableName_dtl);
                if (builderDetailInfo.isChanged()) {
                    EntityMetaHelper.constructMetadataList(builderDetailInfo,anaModelDY);
                    CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderDetailInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderDetailInfo, false),true);
                }
            }
        }
    }

    /**
     * For each base-data field, compares its display property with the name property of the
     * referenced base entity type. On a mismatch it takes the new value and marks the builder info
     * as changed. An exception on one field is caught inside the loop, so the remaining fields are
     * still checked.
     */
    private CustomizedFormBuilderInfo getCustomizedFormBuilderInfo(String tableNumber, String inputTableName) {
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                AnalysisModelUtil.buildEntityNumber(tableNumber), inputTableName, "2UK0B8T0A=WJ", "BaseFormModel");
        builderInfo.setBizUnitId("2XF5B1YXIBCY");
        builderInfo.setDbRoute("fias");
        for (EntityItem<?> item: builderInfo.getEntityMeta().getItems()) {
            if (item instanceof BasedataField) {
                BasedataField field = (BasedataField)item;
                try {
                    String oldDisplayProp = field.getDisplayProp();
                    String newDisplayProp = ((BasedataEntityType)EntityMetadataCache.getDataEntityTypeById(field.getBaseEntityId())).getNameProperty();
                    if (!StringUtils.equals(oldDisplayProp, newDisplayProp)) {
                        field.setDisplayProp(newDisplayProp);
                        builderInfo.setChanged(true);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return builderInfo;
    }

    /**
     * When the version check returns a message, the message is shown, any list opened by an
     * earlier click is closed, and no new list is opened. Otherwise the detail entity list is
     * opened with system and model ids as custom parameters, shows only imported rows, and applies
     * an org restriction when one applies.
     */
    private void showModelList() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryIndex = model.getEntryCurrentRowIndex("entryentity");
        Long systemId = (Long)model.getValue("systemid", entryIndex);
        Long modelId = (Long)model.getValue("modelid", entryIndex);

        String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
        if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
            view.showTipNotification(modelNewVersionMsg);
            String listFlexPageId = this.getPageCache().get("listFlexPageId");
            // The cached id may point to a list page that is already gone, which is why the view
            // lookup is checked for null.
            if (listFlexPageId != null){
                IFormView listFlexView = view.getView(listFlexPageId);
                if (listFlexView != null) {
                    listFlexView.invokeOperation("close");
                    view.sendFormAction(listFlexView);
                }
            }
            return;
        }

        QFilter filter = new QFilter("id", "=", modelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pa_analysismodel", filter.toArray());
        String tableNumber = dynamicObject.getString("tablenumber");
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entityNumber);
        lsp.setFormId("bos_list");
        lsp.setCaption(String.format(ResManager.loadKDString("%s数据补录列表", "DataSupplementaryFormPlugin_0", "macc-faf-formplugin", new Object[0]), dynamicObject.get("tablename")));
        // The opened list receives the system and model ids of the clicked row through these
        // custom parameters.
        lsp.getCustomParams().put("analysis_system", systemId);
        lsp.getCustomParams().put("analysis_model", modelId);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setAppId(view.getFormShowParameter().getAppId());
        lsp.getOpenStyle().setTargetKey("listflex");
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        //只显示导入的数据
        qFilters.add(new QFilter("importbatch", "!=", " "));
        //缓存本次打开列表的页面ID
        this.getPageCache().put("listFlexPageId", lsp.getPageId());
        //获取组织条件过滤
        String orgField = null;
        // Takes the first dimension row marked with the org necessity code; its dimension number
        // is used as the field name of the org filter. Rows with no dimension are skipped.
        DynamicObjectCollection dimensionCol = dynamicObject.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dimensionRow : dimensionCol) {
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            String field = dimension.getString("number");
            String necessityDim = dimensionRow.getString("necessity_dim");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                orgField = field;
                break;
            }
        }
        // With no org dimension, or for a super user, the list opens without an org filter. Other
        // users see only their permitted org ids. With none, they get a tip and no list, even
        // though the page cache already holds this list's page id.
        if (orgField != null) {
            long currUserId = RequestContext.get().getCurrUserId();
            if (!PermissionServiceHelper.isSuperUser(currUserId)) {
                //校验是否有权限
                List<Long> permissionOrgIds = BusinessPermissionHelper.getUnionAppPermissionList(currUserId, "pa_anasystemsetting", "3KAS06ROI392");
                if (permissionOrgIds == null || permissionOrgIds.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("您没有数据补录的查询权限，请联系管理员添加权限。", "DataSupplementaryFormPlugin_1", "macc-faf-formplugin", new Object[0]));
                    return;   //没有权限不显示
                }
                qFilters.add(new QFilter(orgField, "in", permissionOrgIds));
            }
        }
        view.showForm(lsp);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String analysisSysName = searchEnterEvent.getText();
        this.initLabelEntry(analysisSysName);
    }

}
