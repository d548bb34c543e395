/*
 * Runs the dialog that names and creates a data table for an analysis model. Before binding, it
 * fills the name and number fields from custom parameters set by the opening form, and warns when
 * either is too long. Clicking the confirm button validates the name and number, then checks the
 * prefixed number against existing metadata. Creation goes ahead only when the stored analysis
 * model has no table number yet; it then updates and saves the model, returns the name and number
 * to the parent view and closes. The opener must set the "analysisModel_id" custom parameter,
 * because both createTable and returnData read it.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

public class FAFTableconfigFormPlugin extends AbstractFormPlugin {

    /**
     * Added to the entered number both in the duplicate check and in the table number that is
     * created and stored.
     */
    private static final String PREFIX = "dyn";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding, so the prefilled name and number are already in the model when the
        // fields are first shown.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener, so click sends every other key to the empty default branch.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                createTable();
                break;
            default:
                break;
        }
    }

    /**
     * 创建数据表
     */
    private void createTable() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String inputTableName = (String)model.getValue("name");
        // Names up to 19 characters pass, matching the length warning in init.
        if (StringUtils.isEmpty(inputTableName) || inputTableName.length() > 19) {
            view.showTipNotification(ResManager.loadKDString("表名长度需要小于等于19，请重新输入。", "FAFTableconfigFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            return;
        }

        String inputTableNumber = (String)model.getValue("number");
        // 校验输入
        if (!numVerify(inputTableNumber)) {
            return;
        }

        // 检查是否已存在同编码数据表
        long id = (Long) view.getFormShowParameter().getCustomParam("analysisModel_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_analysismodel");
        // Creation below runs only while this stored number is empty. When it is set and the
        // entered number is free, the click ends without creating a table or showing a message.
        String originTableNumber = dynamicObject.getString("tablenumber");
        // The duplicate check runs on the prefixed, lower-cased number: input "sales01" is checked
        // as "dynsales01" passed through buildEntityNumber.
        if (MetadataDao.checkNumber(this.formatForm(PREFIX + inputTableNumber))) {
            view.showTipNotification(ResManager.loadKDString("已存在编码相同的数据表，请重新输入。", "FAFTableconfigFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return;
        } else if (StringUtils.isEmpty(originTableNumber)) {
            // 新创建表单则返回对应表名
            this.returnData(new HashMap(16));
        }
    }

    /**
     * 创建数据表并返回对应表名
     *
     */
    private void returnData(Map<String, String> returnValue) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Stored number is "dyn" plus the input, so at most 3 + 15 = 18 characters.
        String tableNumber = PREFIX + model.getValue("number");
        String tableName = (String)model.getValue("name");

        Long analysisModelId = (Long)view.getFormShowParameter().getCustomParam("analysisModel_id");
        // The key of the result decides success. On failure, its value holds the reason shown in
        // the error notification.
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = FAFTableUtil.createOrDropTable(analysisModelId,
            FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, Boolean.FALSE, false);
        // A null result counts as failure and is shown with an empty reason.
        if (result != null && FAFSyncLogStatusEnum.SUCCESS == result.getKey()) {
            // The model is loaded again by id because only the id reaches this method.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
            dy.set("tablename", tableName);
            dy.set("tablenumber", tableNumber);
            // 新创建引入版本控制
            dy.set("version", ModelVersionEnum.new_version.getCodeStr());
            // Saved before returning to the parent, so the parent sees a model that already holds
            // the table.
            SaveServiceHelper.update(dy);
            // The parent receives tablename, tablenumber and result "true" as string entries. On
            // failure nothing is returned and the dialog stays open for another try.
            returnValue.put("tablename", tableName);
            returnValue.put("tablenumber", tableNumber);
            returnValue.put("result", "true");
            view.returnDataToParent(returnValue);
            view.close();
        } else {
            // %1$s takes the table name and %2$s takes the failure reason.
            view.showErrorNotification(
                String.format(ResManager.loadKDString("数据表[%1$s]创建失败,原因:%2$s", "FAFTableconfigFormPlugin_6", "macc-faf-formplugin", new Object[0]), tableName, result != null ? result.getValue() : ""));
        }
    }

    /**
     * 表单初始化
     *
     */
    private void init() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter originFsp = view.getFormShowParameter();
        // 获取行选中的表名及编码
        String tableName = (String)originFsp.getCustomParam("tablename");
        String tableNumber = (String)originFsp.getCustomParam("tablenumber");
        // This is only a tip. The long name still goes into the model, and createTable rejects it
        // on confirm unless the user shortens it.
        if (StringUtils.isNotEmpty(tableName) && tableName.length() > 19) {
            view.showTipNotification(
                    ResManager.loadKDString("生成的表名称长度超过19个字符，请手动修改。", "FAFTableconfigFormPlugin_3", "macc-faf-formplugin", new Object[0]));
        }
        model.setValue("name", tableName);

        // The long number is still set as well, and numVerify rejects it on confirm if it is not
        // edited down to 15 characters.
        if (StringUtils.isNotEmpty(tableNumber) && tableNumber.length() > 15) {
            view.showTipNotification(
                    ResManager.loadKDString("生成的表编码长度超过15个字符，请手动修改。", "FAFTableconfigFormPlugin_4", "macc-faf-formplugin", new Object[0]));
        }
        model.setValue("number", tableNumber);
    }

    /**
     * 校验输入
     *
     */
    private boolean numVerify(String number) {
        // The regex also accepts an empty string, so the isEmpty check is what rejects blanks;
        // upper-case letters are rejected, not lowered.
        if (StringUtils.isEmpty(number) || !number.matches("[0-9a-z_]*") || number.length() > 15) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能包含小写字母、数字和下划线，且字符数小于等于15，请重新输入。", "FAFTableconfigFormPlugin_5", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Lower-cases the whole prefixed number and passes it to buildEntityNumber, which gives the
     * entity number that checkNumber looks up.
     */
    private String formatForm(String tableNumber) {
        return AnalysisModelUtil.buildEntityNumber(tableNumber.toLowerCase());
    }

}
