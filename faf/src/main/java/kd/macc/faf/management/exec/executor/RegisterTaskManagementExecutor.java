package kd.macc.faf.management.exec.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.faf.management.bo.param.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * <p>
 * 注册新任务执行器
 */
public class RegisterTaskManagementExecutor extends TaskManagementExecutor<RegisterTaskParam> {

    /**
     * Returns the number of records saved, which equals the number of organization-period pairs in
     * the request.
     */
    @Override
    public Object execute(RegisterTaskParam registerTaskParam) {
        DynamicObject[] taskDys = buildTaskDys(registerTaskParam);
        TaskManagementDataHelper.batchSave(taskDys);
        return taskDys.length;
    }

    protected DynamicObject[] buildTaskDys(RegisterTaskParam registerTaskParam) {
        String entityName = "faf_taskmanagement";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);

        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // One number is requested per pair, so the i-th pair below takes the i-th number. A blank
        // entity instance is passed as the data the code rule is evaluated against.
        String[] batchNumbers = CodeRuleServiceHelper.getBatchNumber(entityName, new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)), null, orgPeriodIds.size());
        // No numbers means no usable code rule is configured, so registration stops before any
        // record is built or saved.
        if (ArrayUtils.isEmpty(batchNumbers)) {
            throw new TaskExecuteException(ResManager.loadKDString("生成任务时找不到有效的编码规则，请检查任务管理模块的编码规则配置。", "RegisterTaskManagementExecutor_0", "macc-faf-business", new Object[0]));
        }

        // Taken once so that all records of one request carry the same creation time.
        Date now = new Date();
        List<DynamicObject> registerTaskDys = new ArrayList<>(orgPeriodIds.size());
        for (int i = 0; i < orgPeriodIds.size(); i++) {
            OrgPeriodCombBO orgPeriodCombBO = orgPeriodIds.get(i);

            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("requestid", registerTaskParam.getRequestId());
            dynamicObject.set("billno", batchNumbers[i]);
            dynamicObject.set("tasktype", registerTaskParam.getTaskType());
            dynamicObject.set("anamodel", registerTaskParam.getAnaModelId());
            dynamicObject.set("org", orgPeriodCombBO.getOrgId());
            dynamicObject.set("period", orgPeriodCombBO.getPeriodId());
            dynamicObject.set("creator", registerTaskParam.getCreatorId());
            dynamicObject.set("createtime", now);
            // New tasks start with no completed sub-tasks, in the same percentage text format that
            // UpdateTaskManagementExecutor later writes, such as "37.50%".
            dynamicObject.set("progress", "0%");
            dynamicObject.set("execstatus", TaskStatusEnum.TODO.getCode());
            dynamicObject.set("exectype", registerTaskParam.getTaskExecType());
            dynamicObject.set("businessinfo", registerTaskParam.getBusinessInfo());
            dynamicObject.set("businesskey", registerTaskParam.getBusinessKey());
            registerTaskDys.add(dynamicObject);
        }
        return registerTaskDys.toArray(new DynamicObject[0]);
    }
}
