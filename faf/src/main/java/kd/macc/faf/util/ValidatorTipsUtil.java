/*
 * Checks whether an analysis model can still be used and returns a localized message for the first
 * problem found. The checks run in order: the record exists, it has a table number, its version
 * field holds the new-version code, and the derived detail entity exists in metadata.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.ModelVersionEnum;

public class ValidatorTipsUtil {

    /**
     * Returns null when every check passes, otherwise the message of the first failing check.
     */
    public static String isModelNewVersion(Long analysisModelId) {
        QFilter qFilter = new QFilter("id", "=", analysisModelId);
        DynamicObject analysisModel = QueryServiceHelper.queryOne("pa_analysismodel", "version,tablenumber", qFilter.toArray());
        if (analysisModel == null) {
            return ResManager.loadKDString("分析模型已不存在，请重新选择。", "ValidatorTipsUtil_0", "macc-faf-formplugin", new Object[0]);
        }

        String tableNumber = analysisModel.getString("tablenumber");
        if (StringUtils.isEmpty(tableNumber)) {
            return ResManager.loadKDString("该模型还没有数据表，请先建表。", "ValidatorTipsUtil_2", "macc-faf-formplugin", new Object[0]);
        }

        // The version property is looked up first so that a query result without it is treated as
        // needing an upgrade. String.valueOf turns a null version into "null", which also fails
        // the comparison.
        IDataEntityProperty versionField = analysisModel.getDynamicObjectType().getProperties().get("version");
        // The detail entity number is built from the table number. When MetadataDao.checkNumber
        // returns false for it, the model is reported as needing an upgrade.
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        if (versionField == null || !ModelVersionEnum.new_version.getCodeStr().equals(String.valueOf(analysisModel.get("version")))
                || !MetadataDao.checkNumber(entityNumber)) {
            return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", "ValidatorTipsUtil_1", "macc-faf-formplugin", new Object[0]);
        }
        return null;
    }
}
