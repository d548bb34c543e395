/*
 * Guards the "refreshcheckresult" operation on the data check report list, then reloads the list
 * after it runs. Before the operation runs, it sets the batch options and rejects any selection
 * that contains a report whose run mode is automatic after data replenishment. When any selected
 * report has passed, it asks the user to confirm and cancels the current run. After the operation
 * runs, it invokes "refresh".
 */
package kd.macc.faf.bservice.check;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class DataCheckReportList extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("refreshcheckresult".equals(operate.getOperateKey())) {
			// These options are set before any check, so they are already on the operate passed to
			// the confirm callback below.
			operate.getOption().setVariableValue("batchop_batchsize", "1");
			operate.getOption().setVariableValue("bos_bigdata_aysn", "1");
			ListSelectedRowCollection selectedData = args.getListSelectedData();
			Object[] primaryKeyValues = selectedData.getPrimaryKeyValues();
			// 执行方式为“数据补录后自动校验”的报告不允许更新校验结果
			if (DataCheckBusinessHelper.exsitRunModeReport(primaryKeyValues,
					DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA.getCode())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("执行方式是“数据补录后自动校验”的报告不支持更新报告结果。",
								"DataCheckReportList_0", "macc-faf-formplugin"));
				args.setCancel(true);
				return;
			}
			// 存在校验通过的报告时，先请用户确认再更新
			Object sourceName = operate.getParameter().get("sourceName");
			// When the operation's sourceName parameter is "MessageCallBackType", the prompt is
			// skipped, so an operation arriving that way runs without asking again.
			if (!"MessageCallBackType".equals(sourceName)
					&& DataCheckBusinessHelper.exsitPassReport(primaryKeyValues)) {
				operate.getOption().removeVariable("ishasright");
				this.getView()
						.showConfirm(
								ResManager.loadKDString(
										"所选的校验报告中存在校验结果为通过的报告，请确认是否继续更新校验结果。",
										"DataCheckReportList_1", "macc-faf-formplugin"),
								MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								new ConfirmCallBackListener("contentChange", operate));
				// Only the confirm dialog is left open; it was registered with callback id
				// "contentChange" and this same operate.
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("refreshcheckresult".equals(operate.getOperateKey())) {// 刷新列表
			// Reloads the list so the updated check results are shown.
			this.getView().invokeOperation("refresh");
		}
	}
}
