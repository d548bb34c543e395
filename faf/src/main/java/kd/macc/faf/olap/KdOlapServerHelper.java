// Stand-in for the OLAP server behind BCM/EPM data sources, which cannot be had (see the class comment).
package kd.macc.faf.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;

/**
 * Stand-in for the checks against the OLAP server behind BCM/EPM data sources: that server is
 * not available here, so sync schemas on such sources are refused (model check) or reported
 * (query check); every other source passes.
 */
public class KdOlapServerHelper {

    /** "" when no enabled sync schema of the model reads a BCM/EPM source, else the error text. */
    public static String validateSyncSchemaInTypeOfEpmOrBcm(long modelId) {
        QFilter filter = new QFilter("analysismodel", "=", modelId).and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
        DynamicObjectCollection rows = QueryServiceHelper.query("pa_syncdataschema", "id, datasource.datasource_type", filter.toArray());
        if (!hasOlapSource(rows)) {
            return "";
        }
        return ResManager.loadKDString("分析模型的取数方案使用了BCM/EPM数据源，OLAP服务不可用，无法取数。",
                "KdOlapServerHelper_0", "macc-faf-business");
    }

    /** "" unless a schema row reads a BCM/EPM source, else a warning. */
    public static String checkValidateOlapQuery(DataExtractingDTO dto, DynamicObjectCollection schemaRows) {
        if (!hasOlapSource(schemaRows)) {
            return "";
        }
        return ResManager.loadKDString("所选取数方案中包含BCM/EPM数据源，OLAP服务不可用，这些方案取不到数据。",
                "KdOlapServerHelper_1", "macc-faf-business");
    }

    private static boolean hasOlapSource(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            String type = row.getString("datasource.datasource_type");
            if (DataSourceTypeEnum.BCM.getCode().equals(type) || DataSourceTypeEnum.EPM.getCode().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
