/*
 * Declares task operations that take their request parameters as a JSON string, except manualFail,
 * which takes a list of task ids, and wrap each outcome in a GenericServiceResult.
 */
package kd.macc.faf.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.GenericServiceResult;

public interface TaskManagementService {
    public GenericServiceResult<String> registerTask(String requestParamsJson);
    public GenericServiceResult<String> updateTaskStatus(String requestParamsJson);
    public GenericServiceResult<String> manualFail(List<Long> taskIds);
    public GenericServiceResult<String> cancelTask(String paramsJsonStr);
    public GenericServiceResult<String> retryTask(String paramsJsonStr);
    /**
     * This is the only operation whose result carries entity records as a DynamicObject array
     * rather than a string.
     */
    public GenericServiceResult<DynamicObject[]> queryTask(String jsonStr);
    public GenericServiceResult<String> isExist(String paramsJsonStr);
}
