/*
 * Static loaders that read a full analysis model or dimension by primary key and wrap it for data
 * sync.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

public class BusinessDynamicObjectFactory {

    private BusinessDynamicObjectFactory() {
    }

    /** Loads the whole model (entries and references) from its pk or from a model object. */
    public static DataSyncModel createDataSyncModel(Object model) {
        // A DynamicObject is reduced to its pk and loaded again, so even a partly loaded model
        // object yields every entry and reference.
        Object pk = model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model;
        return new DataSyncModel(BusinessDataServiceHelper.loadSingle(pk, "pa_analysismodel"));
    }

    public static DataSyncDimension createDataSyncDimension(Object dimensionPk) {
        return new DataSyncDimension(BusinessDataServiceHelper.loadSingle(dimensionPk, "pa_dimension"));
    }
}
