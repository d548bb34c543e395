/*
 * Runs one task management request in a fixed order: parse the JSON into the parameter for
 * optType, check it, let beforeExecute cancel, execute with the executor for optType, then wrap
 * the outcome in a GenericServiceResult. Subclasses supply checkParam and may override
 * beforeExecute, isTriggerDistribute and getExecutor. T must be the class that TaskParamFactory
 * builds for optType. The casts are unchecked, so a mismatch only shows up as a ClassCastException
 * where the parameter is used.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.exec.executor.RegisterTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.faf.management.exec.executor.UpdateTaskManagementExecutor;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

/**
 * 任务管理请求处理器模板：解析 → 校验 → 执行前处理 → 执行 → 结果
 */
public abstract class TaskManagementProcessor<T> {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessor.class);

    /**
     * Set once per processor; it decides both the parameter class and the executor, and it appears
     * in log lines.
     */
    private final TaskOptTypeEnum optType;

    protected TaskManagementProcessor(TaskOptTypeEnum optType) {
        this.optType = optType;
    }

    /**
     * Package-private, so concrete processors must live in this package. A false result stops the
     * request with CLIENT_ERROR before any hook runs.
     */
    abstract ParamCheckResult checkParam(T param);

    /**
     * Runs after the check and before the executor. Setting cancel on the wrapper returns a
     * failure with the wrapper's message and code, and nothing is executed.
     */
    protected void beforeExecute(BeforeWrapperParam<T> beforeWrapperParam) {
    }

    /**
     * Consulted only after a successful execute, and here it only writes a log line.
     */
    protected boolean isTriggerDistribute(T param) {
        return false;
    }

    /**
     * Every failure carries a TaskResultCodeEnum code: CLIENT_ERROR for unparsable or invalid
     * parameters, the cancel code set by beforeExecute, SERVER_ERROR for exceptions.
     */
    @SuppressWarnings("unchecked")
    public GenericServiceResult<Object> process(String json) {
        T param;
        ParamCheckResult checkResult;
        // Parsing and checking share one try, so a TaskExecuteException from the factory and any
        // exception thrown by checkParam both become CLIENT_ERROR with the exception's message.
        try {
            param = (T) TaskParamFactory.get(optType, json);
            checkResult = checkParam(param);
        } catch (Exception e) {
            return GenericServiceResult.fail(TaskResultCodeEnum.CLIENT_ERROR.getCode(), e.getMessage());
        }
        if (!checkResult.isSuccess()) {
            return GenericServiceResult.fail(TaskResultCodeEnum.CLIENT_ERROR.getCode(), checkResult.getMessage());
        }
        try {
            BeforeWrapperParam<T> beforeWrapperParam = new BeforeWrapperParam<>(param);
            beforeExecute(beforeWrapperParam);
            if (beforeWrapperParam.isCancel()) {
                // A cancel whose error code is null or blank falls back to CLIENT_ERROR, code
                // "400"; a set code such as "401" is passed through unchanged.
                String code = StringUtils.isBlank(beforeWrapperParam.getErrorCode())
                        ? TaskResultCodeEnum.CLIENT_ERROR.getCode() : beforeWrapperParam.getErrorCode();
                return GenericServiceResult.fail(code, beforeWrapperParam.getCancelMessage());
            }
            // A new executor instance is built for each request.
            Object data = getExecutor().execute(param);
            if (isTriggerDistribute(param)) {
                logger.info("[{} - {}] trigger distribute: {}", getClass().getSimpleName(), optType, param);
            }
            return GenericServiceResult.success(data);
        } catch (Exception e) {
            // Exceptions from beforeExecute or the executor are logged with their stack trace and
            // answered as SERVER_ERROR.
            logger.error(String.format("[%s - %s] execute fail", getClass().getSimpleName(), optType), e);
            return GenericServiceResult.fail(TaskResultCodeEnum.SERVER_ERROR.getCode(), e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    protected TaskManagementExecutor<T> getExecutor() {
        switch (optType) {
            case REGISTER:
                return (TaskManagementExecutor<T>) new RegisterTaskManagementExecutor();
            case UPDATE:
                return (TaskManagementExecutor<T>) new UpdateTaskManagementExecutor();
            default:
                return new TaskManagementExecutor<T>() {
                    @Override
                    public Object execute(T param) {
                        DynamicObject[] tasks = TaskManagementDataHelper.loadDysByParam((QueryTaskParam) param);
                        return tasks == null ? new DynamicObject[0] : tasks;
                    }
                };
        }
    }
}
