/*
 * Restricts the model lookup on this edit form to models that belong to the analysis system
 * already chosen on the form. The listener registered here runs before the model F7 lookup opens.
 * It reads the current system value, cancels the lookup with a tip if none is set, and otherwise
 * limits the lookup to the ids that DataCheckBusinessHelper.queryModelSet returns for that
 * system's id.
 */
package kd.macc.faf.bservice;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;

public class SystemAndModelEditFormPlugin extends AbstractFormPlugin {

	protected static final String FIELD_SYSTEM = "system";
	protected static final String FIELD_MODEL = "model";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit modelF7 = (BasedataEdit) this.getControl(FIELD_MODEL);
		// 模型只能从所选分析体系下的模型中选择
		modelF7.addBeforeF7SelectListener(event -> {
			Object analysisSystem = this.getModel().getValue(FIELD_SYSTEM);
			// Without a chosen system there is no id to query models by, so the lookup is
			// cancelled instead of opening unfiltered.
			if (analysisSystem == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择“分析体系”。", "SystemAndModelEditFormPlugin_0", "macc-faf-formplugin"));
				event.setCancel(true);
				return;
			}
			Set<Long> ids = DataCheckBusinessHelper.queryModelSet(((DynamicObject) analysisSystem).getLong("id"),
					"bd_period");
			event.addCustomQFilter(new QFilter("id", "in", ids));
		});
	}
}
