/*
 * Static helpers that call TaskManagementService of the macc cloud's faf app through
 * DispatchServiceHelper. register first adds cloudId and appId to the params, while update sends
 * the params as given. Both pass the params as one JSON string and cast the reply to a string
 * result.
 */
package kd.macc.faf.datasync.mservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用任务管理服务（TaskManagementService）注册任务、新增/更新子任务
 */
public class TaskInstServiceHelper {

    private static final String CLOUD_ID = "macc";
    private static final String APP_ID = "faf";

    public static GenericServiceResult<String> register(TaskInstParams params) {
        // These entries are written into the caller's map, so they remain there after the call.
        params.put("cloudId", CLOUD_ID);
        params.put("appId", APP_ID);
        return invoke("registerTask", params);
    }

    /**
     * Without subTaskId the sub-task is created and data is the JSON {"taskId":…,"subTaskId":…}.
     */
    public static GenericServiceResult<String> update(TaskInstParams params) {
        return invoke("updateTaskStatus", params);
    }

    @SuppressWarnings("unchecked")
    private static GenericServiceResult<String> invoke(String method, TaskInstParams params) {
        // The method name picks the service operation, and the whole parameter map travels as a
        // single JSON string argument.
        return (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID,
                "TaskManagementService", method, SerializationUtils.toJsonString(params));
    }
}
