/*
 * Base for adding one schema's extraction to an AlgoX job session. execute walks the schema's
 * input batches for the params, skips each batch whose inputs yield no row, and hands every other
 * batch to the subclass's exec. outDB is the shared last step. It adds createtime and createstamp
 * columns when the model's detail entity has those properties. It then outputs the rows through an
 * insert statement that the sync model builds from the final row meta.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * Adds one schema's extraction to a session: one graph per input batch, each ending in an insert
 * into the model's detail table.
 */
public abstract class SyncSchemaExec<T extends DataSyncSchema<? extends EntityDataSource>> {

    protected T schema;
    protected DataSyncParams params;

    public SyncSchemaExec(T schema, DataSyncParams params) {
        this.schema = schema;
        this.params = params;
    }

    /**
     * Builds the graph for one batch on the given session. execute ignores the returned data set.
     */
    protected abstract DataSetX exec(JobSession session, Input[] inputs);

    /** False when no batch has any source row, so there is nothing to commit. */
    public boolean execute(JobSession session) {
        boolean added = false;
        for (List<Input> batch : schema.getInputs(params)) {
            if (hasData(batch)) {
                exec(session, batch.toArray(new Input[0]));
                added = true;
            }
        }
        return added;
    }

    /**
     * Each input is opened only to test for a first row and is closed by try-with-resources. The
     * first input that has a row ends the check, and the batch is read again later by the graph.
     */
    private static boolean hasData(List<Input> batch) {
        for (Input input : batch) {
            try (DataSet dataSet = input.read()) {
                if (dataSet.hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void outDB(DataSetX dsx) {
        DataSyncModel syncModel = schema.getSyncModel();
        MainEntityType detailType = EntityMetadataCache.getDataEntityType(syncModel.getEntitynumber_d());
        // One timestamp is taken per call, so createtime and createstamp carry the same instant on
        // every row of this graph.
        Date now = new Date();
        if (detailType.getProperty("createtime") != null) {
            dsx = dsx.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{now});
        }
        if (detailType.getProperty("createstamp") != null) {
            dsx = dsx.addFields(new Field[]{new Field("createstamp", DataType.LongType)}, new Object[]{now.getTime()});
        }
        EntityDataSource dataSource = schema.getDataSource();
        // A temporary data source uses its own entity number as the form id. Every other type uses
        // the form id of its type enum.
        String formId = DataSourceTypeEnum.TEMPPORARY == dataSource.getType()
                ? dataSource.getEntityNumber() : dataSource.getType().getFormId();
        RowMeta rowMeta = dsx.getRowMeta();
        // The row meta is read after the time columns are added, so the insert statement and the
        // output both include them.
        dsx.output(new XDbOutput("fias", syncModel.buildInsertDetailTableSQL(rowMeta, formId), rowMeta));
    }
}
