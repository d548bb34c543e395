/*
 * Turns request JSON into the parameter object for an operation type. It picks the class by
 * TaskOptTypeEnum, builds an empty instance for blank JSON, deserializes otherwise, and reports
 * any failure as TaskExecuteException.
 */
package kd.macc.faf.management.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;

/**
 * 按操作类型把请求 JSON 解析为对应的参数对象；JSON 为空时返回空参数对象
 */
public class TaskParamFactory {

    public static Object get(TaskOptTypeEnum optType, String json) {
        Class<?> paramClass;
        // QUERY has no case of its own and takes the default branch.
        switch (optType) {
            case REGISTER:
                paramClass = RegisterTaskParam.class;
                break;
            case UPDATE:
                paramClass = UpdateTaskParam.class;
                break;
            default:
                paramClass = QueryTaskParam.class;
                break;
        }
        try {
            // Blank means null, empty or whitespace only. The no-arg constructor then gives an
            // instance with every field at its default, which for a query means no criteria.
            return StringUtils.isBlank(json) ? paramClass.getDeclaredConstructor().newInstance()
                    : SerializationUtils.fromJsonString(json, paramClass);
        } catch (Exception e) {
            // Malformed JSON or a failed construction is rethrown with the cause's message inside
            // a localized text, and process reports that as CLIENT_ERROR.
            throw new TaskExecuteException(String.format(ResManager.loadKDString("请求参数解析失败：%s",
                    "TaskParamFactory_0", "macc-faf-business"), e.getMessage()));
        }
    }
}
