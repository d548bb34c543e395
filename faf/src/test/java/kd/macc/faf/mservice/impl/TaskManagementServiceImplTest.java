/*
 * Exercises TaskManagementService through dispatch calls and through TaskInstServiceHelper. It
 * covers registration, refusal of duplicates and of tasks already run, forced re-registration and
 * parameter checks. It also covers sub-task creation, status updates that drive progress and
 * parent status, and query, isExist, manual fail, cancel and retry. Helpers build the JSON
 * parameters: json() copies a base map and then applies overrides, pairs() builds org/period
 * entries, registerAsSync() mirrors the sync registration, and tasks() loads the registered tasks
 * by request id.
 */
package kd.macc.faf.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;

class TaskManagementServiceImplTest {

    @SuppressWarnings("unchecked")
    static <T> GenericServiceResult<T> call(String method, Object arg) {
        // The unchecked cast lets each caller choose the result's data type, for example String or
        // DynamicObject[].
        return (GenericServiceResult<T>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", method, arg);
    }

    static String json(Object... keyValues) {
        return json(Map.of(), keyValues);
    }

    /**
     * Base entries are copied first, so the alternating key/value arguments override them. This is
     * how single fields of a registration are changed below.
     */
    static String json(Map<String, Object> base, Object... keyValues) {
        TaskInstParams params = new TaskInstParams();
        params.putAll(base);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return SerializationUtils.toJsonString(params);
    }

    /**
     * One map per org, all with the same period; each map becomes one task on registration.
     */
    static List<Map<String, Object>> pairs(DynamicObject period, DynamicObject... orgs) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject org : orgs) {
            list.add(Map.of("orgId", org.getPkValue(), "periodId", period.getPkValue()));
        }
        return list;
    }

    /** The parameters SyncDataExecutor.registerToTaskManager builds, sent through TaskInstServiceHelper. */
    static GenericServiceResult<String> registerAsSync(ModelFixture f, long requestId, List<Map<String, Object>> pairs) {
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("taskExecType", "manual");
        // The model id is sent as a string here, while the duplicate registration below sends the
        // raw primary key.
        params.put("anaModelId", f.model.getPkValue() + "");
        params.put("orgPeriodIds", pairs);
        params.put("businessKey", "sync");
        params.put("force", false);
        params.put("taskType", "sync");
        params.put("creatorId", 1L);
        params.put("businessInfo", "");
        return TaskInstServiceHelper.register(params);
    }

    static DynamicObject[] tasks(long requestId) {
        // Ids are queried in ascending order first, then loaded as full objects with their
        // sub-task entries.
        Object[] ids = QueryServiceHelper.query("faf_taskmanagement", "id", new QFilter[]{new QFilter("requestid", "=", requestId)}, "id asc")
                .stream().map(r -> r.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("faf_taskmanagement").getDynamicObjectType());
    }

    @Test
    void registerRefusesDuplicatesAsksToConfirmAndChecksParams() {
        ModelFixture f = new ModelFixture();
        long requestId = DB.genGlobalLongId();
        List<Map<String, Object>> pairs = pairs(f.period1, f.org1, f.org2);
        GenericServiceResult<String> result = registerAsSync(f, requestId, pairs);
        assertEquals(Boolean.TRUE, result.getSuccess(), result.getMessage());
        // The data is the number of tasks created, one per org/period pair. Each starts at status
        // "0" and progress "0%" with its own bill number.
        assertEquals("2", result.getData());
        DynamicObject[] tasks = tasks(requestId);
        assertEquals(2, tasks.length);
        for (DynamicObject task : tasks) {
            assertEquals("0", task.getString("execstatus"));
            assertEquals("0%", task.getString("progress"));
        }
        assertNotEquals(tasks[0].getString("billno"), tasks[1].getString("billno"));

        TaskInstParams again = new TaskInstParams();
        // A new request id with the same org/period pairs. While the first tasks are unfinished,
        // registration is refused with code 401 naming both orgs and the period.
        again.putAll(Map.of("cloudId", "macc", "appId", "faf", "taskType", "sync", "anaModelId", f.model.getPkValue(),
                "requestId", requestId + 1, "creatorId", 1L, "orgPeriodIds", pairs, "businessKey", "sync", "taskExecType", "manual"));
        result = call("registerTask", json(again));
        assertEquals("401", result.getCode());
        assertTrue(result.getMessage().contains(f.org1.getString("name")) && result.getMessage().contains(f.org2.getString("name"))
                && result.getMessage().contains("2024年1期"), result.getMessage());

        // After both tasks reach status "2", the same registration gets code 300 with an
        // already-executed message. Passing force true registers 2 tasks anyway.
        for (DynamicObject task : tasks) {
            task.set("execstatus", "2");
        }
        SaveServiceHelper.save(tasks);
        result = call("registerTask", json(again));
        assertEquals("300", result.getCode());
        assertTrue(result.getMessage().contains("已执行过该数据同步任务"), result.getMessage());
        result = call("registerTask", json(again, "force", true));
        assertEquals("2", result.getData());

        // Each input changes one field and must be rejected with code 400: an empty cloud id, an
        // empty pair list, or 101 pairs, one over the limit of 100.
        String[][] bad = {{json(again, "cloudId", ""), "云id不能为空。"},
                {json(again, "orgPeriodIds", List.of()), "[组织+期间]参数集合不能为空。"},
                {json(again, "orgPeriodIds", Collections.nCopies(101, pairs.get(0))), "[组织+期间]参数集合数量不能超过100。"}};
        for (String[] input : bad) {
            result = call("registerTask", input[0]);
            assertEquals("400", result.getCode());
            assertEquals(input[1], result.getMessage());
        }
    }

    @Test
    void subTasksAreCreatedAndUpdateProgressAndParentStatus() {
        ModelFixture f = new ModelFixture();
        long requestId = DB.genGlobalLongId();
        registerAsSync(f, requestId, pairs(f.period1, f.org1));
        long taskId = 0;
        // Indexed 1 to 3 to match subTaskIndex; slot 0 stays unused.
        long[] subIds = new long[4];
        for (int i = 1; i <= 3; i++) {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskIndex", i);
            params.put("subTaskCount", 3);
            params.put("requestId", requestId);
            params.put("orgId", f.org1.getPkValue());
            params.put("periodId", f.period1.getPkValue());
            params.put("subTaskName", "job" + i);
            params.put("taskExecType", "manual");
            params.put("subTaskStatus", "0");
            // Each update with a sub-task index adds a sub-task under the task matching request,
            // org and period. It answers JSON holding taskId and subTaskId.
            Map<?, ?> info = SerializationUtils.fromJsonString(TaskInstServiceHelper.update(params).getData(), Map.class);
            taskId = ((Number) info.get("taskId")).longValue();
            subIds[i] = ((Number) info.get("subTaskId")).longValue();
        }
        assertEquals(tasks(requestId)[0].getPkValue(), taskId);
        String base = "\"taskId\":" + taskId + ",\"subTaskCount\":3,\"subTaskStatus\":";

        // Starting sub-task 1 moves the parent to "1" and stamps start times on both the parent
        // and the first entry, whose seq is 1.
        call("updateTaskStatus", "{" + base + "\"1\",\"subTaskId\":" + subIds[1] + ",\"jobId\":\"j1\"}");
        DynamicObject task = tasks(requestId)[0];
        assertEquals("1", task.getString("execstatus"));
        assertNotNull(task.getDate("startexectime"));
        DynamicObject sub1 = task.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(1, sub1.getInt("seq"));
        assertNotNull(sub1.getDate("subtaskstarttime"));

        // Progress is finished sub-tasks over subTaskCount: 1 of 3 gives "33.33%", and the parent
        // stays at "1".
        call("updateTaskStatus", "{" + base + "\"2\",\"subTaskId\":" + subIds[1] + "}");
        task = tasks(requestId)[0];
        assertEquals("33.33%", task.getString("progress"));
        assertEquals("1", task.getString("execstatus"));
        assertNotNull(task.getDynamicObjectCollection("entryentity").get(0).getDate("subtaskendtime"));
        // A second finished sub-task gives 2 of 3, "66.67%". The test expects the parent at "2",
        // with end and consume times, while sub-task 2 is still unfinished.
        call("updateTaskStatus", "{" + base + "\"2\",\"subTaskId\":" + subIds[3] + "}");
        task = tasks(requestId)[0];
        assertEquals("66.67%", task.getString("progress"));
        assertEquals("2", task.getString("execstatus"));
        assertNotNull(task.getDate("endexectime"));
        assertNotNull(task.get("consumetime"));

        // Failing sub-task 2 with a 1500-character comment sets the parent to "3" and stores only
        // the first 1024 characters in loginfo. The second entry is that sub-task.
        String comment = "x".repeat(1500);
        call("updateTaskStatus", "{" + base + "\"3\",\"subTaskId\":" + subIds[2] + ",\"subTaskComment\":\"" + comment + "\"}");
        task = tasks(requestId)[0];
        assertEquals("3", task.getString("execstatus"));
        assertEquals(comment.substring(0, 1024), task.getString("loginfo"));
        assertEquals("3", task.getDynamicObjectCollection("entryentity").get(1).getString("subtaskstatus"));

        String create = "{\"subTaskCount\":3,\"requestId\":" + requestId + ",\"orgId\":" + f.org1.getPkValue()
                + ",\"periodId\":" + f.period1.getPkValue() + ",\"subTaskIndex\":";
        // Each request must be rejected with code 400: index 0, a blank status, or an unknown
        // status "9". None of them adds an entry, so the count stays at 3.
        String[][] bad = {{create + "0,\"subTaskStatus\":\"0\"}", "子任务索引不合法。"},
                {create + "1,\"subTaskStatus\":\" \"}", "子任务更新状态不能为空。"},
                {create + "1,\"subTaskStatus\":\"9\"}", "子任务状态不存在：9。"}};
        for (String[] input : bad) {
            GenericServiceResult<String> result = call("updateTaskStatus", input[0]);
            assertEquals("400", result.getCode());
            assertEquals(input[1], result.getMessage());
        }
        assertEquals(3, tasks(requestId)[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void queryMarkFailedCancelRetryAndExists() {
        ModelFixture f = new ModelFixture();
        long requestId = DB.genGlobalLongId();
        registerAsSync(f, requestId, pairs(f.period2, f.org1, f.org2));
        String byRequest = json("requestId", requestId);
        GenericServiceResult<DynamicObject[]> query = call("queryTask", byRequest);
        DynamicObject[] found = query.getData();
        // Both tasks come back with org and period loaded and no sub-task entries.
        assertEquals(2, found.length);
        assertEquals(f.org1.getString("name"), found[0].getDynamicObject("org").getString("name"));
        assertEquals(f.period2.getString("name"), found[1].getDynamicObject("period").getString("name"));
        assertEquals(0, found[0].getDynamicObjectCollection("entryentity").size());
        // A request with no fields is refused.
        query = call("queryTask", "{}");
        assertEquals("查询请求参数不能全为空。", query.getMessage());

        // isExist answers with the strings "true" and "false", here for the registered request id
        // and for an unused one.
        assertEquals("true", TaskManagementServiceImplTest.<String>call("isExist", byRequest).getData());
        assertEquals("false", TaskManagementServiceImplTest.<String>call("isExist", json("requestId", requestId + 1)).getData());

        Object first = found[0].getPkValue();
        // manualFail takes a list of task ids and returns how many tasks it failed; the other task
        // keeps status "0".
        assertEquals("1", TaskManagementServiceImplTest.<String>call("manualFail", List.of(first)).getData());
        DynamicObject[] tasks = tasks(requestId);
        assertEquals("3", tasks[0].getString("execstatus"));
        assertEquals("0", tasks[1].getString("execstatus"));

        // Cancelling by request id returns "1", counting only the task still waiting. That task
        // becomes "3" with a cancel note in loginfo.
        assertEquals("1", TaskManagementServiceImplTest.<String>call("cancelTask", byRequest).getData());
        tasks = tasks(requestId);
        assertEquals("3", tasks[1].getString("execstatus"));
        assertEquals("任务已取消。", tasks[1].getString("loginfo"));

        // Retry returns the first task to "0" and "0%" and clears its end time; the cancelled task
        // stays at "3".
        assertEquals("1", TaskManagementServiceImplTest.<String>call("retryTask", json("taskIds", List.of(first))).getData());
        tasks = tasks(requestId);
        assertEquals("0", tasks[0].getString("execstatus"));
        assertEquals("0%", tasks[0].getString("progress"));
        assertNull(tasks[0].getDate("endexectime"));
        assertEquals("3", tasks[1].getString("execstatus"));
    }
}
