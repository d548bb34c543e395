package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.ModelVersionEnum;

public class FAFAnalysisModelHelper {

    /**
     * 获取最小、必要的时间维度: the model's PERIOD-necessity dimension row with its type, source
     * entity number and group (period type), or null.
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId) {
        QFilter[] filters = {new QFilter("id", "=", modelId),
                new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode())};
        return QueryServiceHelper.queryOne("pa_analysismodel",
                "dimension_entry.dimension.dimensiontype,dimension_entry.dimension.dimensionsource,dimension_entry.dimension.group",
                filters);
    }

    public static String queryTableNumber(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : model.getString("tablenumber");
    }

    /**
     * True for models built (or upgraded) with the detail + wide table layout.
     */
    public static boolean isModelNewVersion(DynamicObject model) {
        return model != null && ModelVersionEnum.new_version.getCodeStr().equals(model.getString("version"));
    }
}
