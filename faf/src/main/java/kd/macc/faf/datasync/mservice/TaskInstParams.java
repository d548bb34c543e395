/*
 * Plain string-keyed map of request values, which TaskInstServiceHelper serialises to JSON before
 * each call.
 */
package kd.macc.faf.datasync.mservice;

import java.util.HashMap;

/**
 * 任务管理服务请求参数
 */
public class TaskInstParams extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
