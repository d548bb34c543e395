/*
 * Validates and launches a data extraction for one analysis model, and reports results only
 * through the distributed FAF cache under a request id generated at construction. The constructor
 * loads the ids of the model's enabled sync schemas, and sync() runs valid() before anything else.
 * For a date range, a single SyncDataRunnable runs with no org or period, and the caller blocks
 * until it calls back. For periods, sync() checks the period/org list and may register with the
 * task manager. It then starts one runnable per org and period pair on a background thread, and a
 * fair three-permit semaphore caps how many run at once.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskTypeEnum;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.service.PeriodServiceHelper;

import org.jetbrains.annotations.Nullable;

public class SyncDataExecutor implements SyncDataExec {

    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);
    private static final int MAX_THREAD = 3;

    /**
     * Each submitted runnable holds one permit until its callback releases it. Taking all
     * MAX_THREAD permits therefore means no runnable is still in flight.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);

    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    private final Long requestId;
    private final DataSyncModel model;
    private final Set<Object> schemaList;
    private final DataExtractingDTO dataExtDTO;
    /**
     * Written from pool threads by onFail. Because it is a set, an org that fails in several
     * periods is counted once in the summary.
     */
    private final Set<Long> errorOrgIds = Collections.synchronizedSet(new HashSet<>(10));

    private DynamicObject[] schemaDynamics;

    public SyncDataExecutor(Object modelObject, DataExtractingDTO dataExtractingDTO) {
        this.model = BusinessDynamicObjectFactory.createDataSyncModel(modelObject);
        this.dataExtDTO = dataExtractingDTO;
        this.requestId = DB.genGlobalLongId();
        QFilter qFilter = new QFilter("analysismodel", QCP.equals, model.getPkValue()).and("enable", QCP.equals, EnableStatusEnum.enable.getCodeString());
        // The schema ids are read once here, and valid() and getSchemaDynamics both work from this
        // snapshot.
        this.schemaList = QueryServiceHelper.query("pa_syncdataschema", "id", qFilter.toArray())
                .stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Checks run in a fixed order, and the first failure returns its code, fail_01 to fail_07.
     * Only the code success lets sync() continue. The OLAP query tips are a warning, not a
     * failure: they are stored in the cache under FAF|<requestId>showView and success is still
     * returned.
     */
    @Override
    public ErrorCode valid() {
        // 判断 schemaList 是否为空
        if (schemaList == null || schemaList.isEmpty()) {
            return new ErrorCode("fail_01", ResManager.loadKDString("未配置取数方案。", "SyncDataExecutor_1", "macc-faf-business", new Object[0]));
        }

        // 判断分析模型是否已被删除或禁用
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(model.getPkValue(), "pa_analysismodel");
        if (analysisModel == null) {
            return new ErrorCode("fail_02", ResManager.loadKDString("所选分析模型已被删除，请重新选择。", "SyncDataExecutor_2", "macc-faf-business", new Object[0]));
        }
        if (EnableStatusEnum.disable.getCodeString().equals(analysisModel.getString("enable"))) {
            return new ErrorCode("fail_03", ResManager.loadKDString("所选分析模型已被禁用,请重新选择。", "SyncDataExecutor_3", "macc-faf-business", new Object[0]));
        }
        // 获取分析模型的实体编号
        String entityNumber = model.getEntitynumber();
        if (StringUtils.isEmpty(entityNumber)) {
            return new ErrorCode("fail_04", ResManager.loadKDString("分析模型数据表未创建或已删除。", "SyncDataExecutor_4", "macc-faf-business", new Object[0]));
        }
        try {
            // The lookup is used only for its exception. A missing entity type makes it throw, and
            // that maps to the same fail_04 as an empty entity number.
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            return new ErrorCode("fail_04", ResManager.loadKDString("分析模型数据表未创建或已删除。", "SyncDataExecutor_4", "macc-faf-business", new Object[0]));
        }
        if (!FAFAnalysisModelHelper.isModelNewVersion(model.getDynamic())) {
            logger.info("this analysisModel not Update");
            return new ErrorCode("fail_05", ResManager.loadKDString("分析模型需进行升级后再获取数据。", "SyncDataExecutor_5", "macc-faf-business", new Object[0]));
        }
        // The DTO's period dimension number must equal the number of the model's current period
        // field. A null number in the DTO also fails.
        if (dataExtDTO.getPeriodDimNumber() == null || !dataExtDTO.getPeriodDimNumber().equals(model.getPeriodField().getString("number"))) {
            return new ErrorCode("fail_06", ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。", "SyncDataExecutor_6", "macc-faf-business", new Object[0]));
        }
        String validateResult = KdOlapServerHelper.validateSyncSchemaInTypeOfEpmOrBcm(model.getDynamic().getLong("id"));
        if (!validateResult.isEmpty()) {
            return new ErrorCode("fail_07", validateResult);
        }
        QFilter qFilter = new QFilter("id", QCP.in, schemaList);
        DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("pa_syncdataschema", "id, datasource.datasource_type", new QFilter[] { qFilter });
        String tips = KdOlapServerHelper.checkValidateOlapQuery(this.dataExtDTO, dataSchemeDynColl);
        if (StringUtils.isNotEmpty(tips)) {
            cache.put("FAF|" + requestId + "showView", "showView:" + tips);
        }

        return new ErrorCode("success", "success");
    }

    @Override
    public ErrorCode sync() {
        ErrorCode valid = this.valid();
        if (!"success".equals(valid.getCode())) {
            return valid;
        }
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
        // DATE mode blocks the calling thread until its single task calls back. Period mode
        // returns as soon as the background loop is scheduled.
        if (timeTypeEnum == TimeTypeEnum.DATE) {
            execSyncDataByDateTime();
        } else {
            Long pkValue = (Long) this.model.getPkValue();
            List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
            List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
            // When this check fails, nothing is registered or started and forbidden is returned.
            if (!PeriodServiceHelper.checkPeriodOrgList(pkValue, orgIdList, periodIdList, true)) {
                return new ErrorCode("forbidden", ResManager.loadKDString("期间已关闭，不允许取数。", "SyncDataExecutor_8", "macc-faf-business", new Object[0]));
            }
            ErrorCode register = registerTask(orgIdList, periodIdList);
            if (register != null) {
                return register;
            }
            // Each pair takes a permit before its runnable is submitted. For example, 2 orgs and 3
            // periods give six tasks, started with orgs in the outer loop, and at most three run
            // at a time. An interrupt ends the loop with a RuntimeException, and no summary is
            // written.
            ThreadPools.executeOnce("queryData", () -> {
                for (Long org : orgIdList) {
                    for (Long period : periodIdList) {
                        try {
                            semaphore.acquire();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        execSyncData(org, period);
                    }
                }
                try {
                    // 等待全部任务执行完成
                    semaphore.acquire(MAX_THREAD);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Example: 5 orgs, 2 of which failed in any period, gives 3 succeeded and 2
                // failed, followed by the failed orgs' numbers joined with 、.
                if (!errorOrgIds.isEmpty()) {
                    List<String> orgNumbers = QueryServiceHelper.query("bos_org", "number", new QFilter[]{new QFilter("id", QCP.in, errorOrgIds)}).stream().map(x -> x.getString("number")).collect(Collectors.toList());
                    FAFDataSyncUtil.updateCacheSuccessMessage(
                            cache,
                            requestId,
                            String.format(ResManager.loadKDString("成功%1$s个组织，失败%2$s个组织 \r\n 失败组织编码： %3$s", "SyncDataExecutor_7", "macc-faf-business", new Object[0]),
                                    orgIdList.size() - errorOrgIds.size(), errorOrgIds.size(), String.join("、", orgNumbers)),
                            true);
                } else {
                    // 提示摘要
                    FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
                }
            });
            // This runs on the calling thread right after the loop is scheduled, not after the
            // tasks finish.
            PeriodServiceHelper.batchCreateCtrlRecord(model.getSystemId(), (Long) model.getPkValue(), orgIdList, periodIdList, dataExtDTO.getPeriodBaseData());
        }
        return new ErrorCode("success", "success");
    }

    @Nullable
    private ErrorCode registerTask(List<Long> orgIdList, List<Long> periodIdList) {
        if (dataExtDTO.isRegisterTask()) {
            GenericServiceResult<String> register = registerToTaskManager(orgIdList, periodIdList);
            if (register.getSuccess() != null && !register.getSuccess()) {
                String registerCode = register.getCode();
                TaskResultCodeEnum resultCodeEnum = TaskResultCodeEnum.getEnumByCode(registerCode);
                logger.info("MACC-FAF GenericServiceResult registerCode: " + registerCode + "errorMessage:" + register.getMessage());

                switch (resultCodeEnum) {
                    case TO_CONFIRM:
                        return new ErrorCode("TO_CONFIRM_YesNo", register.getMessage());
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        return new ErrorCode(resultCodeEnum.getCode(), register.getMessage());
                    case CLIENT_ERROR_401:
                        return  new ErrorCode("TO_CONFIRM_OK", register.getMessage());
                    default:
                        return new ErrorCode("register fail", register.getMessage());
                }
            }
        }
        return null;
    }

    private GenericServiceResult<String> registerToTaskManager(List<Long> orgIdList, List<Long> periodIdList) {
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("taskExecType", dataExtDTO.getTaskExecType());
        // The model id is sent as a string, while requestId is sent as a Long.
        params.put("anaModelId", model.getPkValue() + "");
        List<Map<String, ?>> list = new ArrayList<>();
        // Builds one map per org and period pair, with orgs in the outer loop, so 2 orgs and 3
        // periods give 6 maps.
        for (Long org : orgIdList) {
            for (Long period : periodIdList) {
                Map<String, Object> map = new HashMap<>();
                map.put("orgId", org);
                map.put("periodId", period);
                list.add(map);
            }
        }
        params.put("orgPeriodIds", list);
        params.put("businessKey", "sync");
        params.put("force", dataExtDTO.isForce());
        params.put("taskType", TaskTypeEnum.SYNC.getCode());
        params.put("creatorId", RequestContext.get().getCurrUserId());
        params.put("businessInfo", "");
        return TaskInstServiceHelper.register(params);
    }

    private void execSyncDataByDateTime() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Org and period are null here, so a failure adds null to errorOrgIds. That still makes
        // the set non-empty and suppresses the summary, which leaves only the failure text written
        // by onFail.
        execSyncData(null, null);
        try {
            // 等待全部任务执行完成
            semaphore.acquire(MAX_THREAD);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (errorOrgIds.isEmpty()) {
            // 提示摘要
            FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
        }
    }

    /**
     * Each call submits one runnable, and the caller must already hold the permit that one of the
     * callbacks below returns.
     */
    private void execSyncData(Long org, Long period) {
        SyncDataRunnable runnable = new SyncDataRunnable(model, requestId);
        runnable.setOrg(org);
        runnable.setPeriod(period);
        runnable.setDataExtractingDTO(dataExtDTO);
        runnable.setSchemaDynamics(getSchemaDynamics());
        // Every task must end through exactly one of these callbacks. A task that calls neither
        // keeps its permit, and the final acquire(MAX_THREAD) never returns.
        runnable.setCallBack(new SyncDataCallBack() {
            @Override
            public void sumFinished(Long org, Long period) {
                semaphore.release();
            }

            @Override
            public void onFail(Long org, Long period, String message) {
                try {
                    // The org is recorded before the message is written. The release sits in
                    // finally, so a cache write that throws still returns the permit.
                    errorOrgIds.add(org);
                    FAFDataSyncUtil.updateCacheSuccessMessage(
                            cache,
                            requestId,
                            message,
                            true);
                } finally {
                    semaphore.release();
                }
            }
        });
        ThreadPools.executeOnce("SyncDataExecutor", runnable);
    }

    /**
     * This is the id under which valid(), the callbacks and the summary write to the cache,
     * returned as a string.
     */
    public String getRequestId() {
        return requestId + "";
    }

    /**
     * Loaded on first use from the ids in schemaList, after which the same array is handed to
     * every runnable of this instance.
     */
    public DynamicObject[] getSchemaDynamics() {
        if (this.schemaDynamics == null) {
            MainEntityType schemaEntityType = EntityMetadataCache.getDataEntityType("pa_syncdataschema");
            schemaDynamics = BusinessDataServiceHelper.load(schemaList.toArray(), schemaEntityType);
        }
        return this.schemaDynamics;
    }

}
