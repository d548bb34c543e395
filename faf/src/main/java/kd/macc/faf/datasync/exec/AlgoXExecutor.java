/*
 * Turns one sync schema into an AlgoX extraction job. It reloads the schema's data source config,
 * picks a balance or an entity schema, and builds the job into a fresh session. exec must be
 * called before getSession. The session stays null when the balance check fails. isCommit repeats
 * the last result of exec. The caller owns committing the session.
 */
package kd.macc.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchemaExec;
import kd.macc.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * Builds one sync schema's extraction job (source to the model's detail table) in a new session.
 */
public class AlgoXExecutor {

    private final DataSyncModel syncModel;
    private final DataExtractingDTO dto;
    private JobSession session;
    private boolean commit;

    public AlgoXExecutor(DynamicObject model, DataExtractingDTO dto) {
        this.syncModel = new DataSyncModel(model);
        this.dto = dto;
    }

    /** True when the job has something to run. */
    public boolean exec(DynamicObject syncSchema) {
        // The schema's data source reference is loaded again as a full pa_datasourceconfig record.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(
                syncSchema.getDynamicObject("datasource").getPkValue(), "pa_datasourceconfig");
        EntityDataSource dataSource = new EntityDataSource(config);
        EntitySyncSchema schema;
        if (DataSourceTypeEnum.GLBALANCE == dataSource.getType()) {
            GlBalanceSyncSchema glSchema = new GlBalanceSyncSchema(syncSchema, syncModel, dataSource);
            // When a balance schema fails validation, no session is created and getSession stays
            // null.
            if (!glSchema.validExecute()) {
                commit = false;
                return false;
            }
            schema = glSchema;
        } else {
            schema = new EntitySyncSchema(syncSchema, syncModel, dataSource);
        }
        // The schema id in the name gives each schema its own session name.
        session = AlgoX.createSession("faf_AlgoXExecutor_" + syncSchema.getPkValue(),
                ResManager.loadKDString("财务分析基础服务-取数", "AlgoXExecutor_1", "macc-faf-business"));
        // The scope comes from the DTO's org and period sets or its date range. A false result
        // leaves a created but unused session, which FAFDataSyncHelper then does not add.
        commit = new EntitySyncSchemaExec(schema, DataSyncParams.of(dto.getTimeType(), dto.getOrgIdSet(),
                dto.getPeriodIdSet(), dto.getStartDate(), dto.getEndDate())).execute(session);
        return commit;
    }

    public boolean isCommit() {
        return commit;
    }

    public JobSession getSession() {
        return session;
    }
}
