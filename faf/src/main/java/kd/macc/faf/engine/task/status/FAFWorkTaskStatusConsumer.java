/*
 * Collects task status events from any thread and answers with the latest status per task key.
 * updateTaskStatus only queues events. getTaskStatus drains the queue into a map, so a later event
 * overwrites an earlier one for the same key, and then looks the key up.
 */
package kd.macc.faf.engine.task.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives status events of the work task groups and keeps the latest one per task key.
 */
public class FAFWorkTaskStatusConsumer implements IDataWorkTaskStatusMgr {

    /**
     * The single shared instance; the private constructor keeps others from being made.
     */
    private static final FAFWorkTaskStatusConsumer INSTANCE = new FAFWorkTaskStatusConsumer();

    private final BlockingQueue<IDataSimpleWorkTaskStatisticStatus> events = new LinkedBlockingQueue<>();
    /**
     * Keyed by each event's task key. Entries are only ever put, never removed, so a finished
     * task's last status stays readable.
     */
    private final Map<Serializable, IDataSimpleWorkTaskStatisticStatus> latest = Collections.synchronizedMap(new HashMap<>());

    private FAFWorkTaskStatusConsumer() {
    }

    public static FAFWorkTaskStatusConsumer getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateTaskStatus(IDataSimpleWorkTaskStatisticStatus event) throws InterruptedException {
        // Null events are dropped here, so they never reach the map.
        if (event != null) {
            events.put(event);
        }
    }

    /**
     * The latest status received for the task, or null.
     */
    public IDataSimpleWorkTaskStatisticStatus getTaskStatus(Serializable taskKey) {
        List<IDataSimpleWorkTaskStatisticStatus> drained = new ArrayList<>();
        events.drainTo(drained);
        for (IDataSimpleWorkTaskStatisticStatus event : drained) {
            latest.put(event.getTaskKey(), event);
        }
        return latest.get(taskKey);
    }
}
