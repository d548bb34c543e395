package kd.macc.faf.engine.task;

import java.util.concurrent.Callable;

import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * A named unit of background work. call() runs doTaskJob(); an exception is reported to the
 * listener (if any) and rethrown.
 */
public abstract class IDataAbstractWorkTask<R> implements Callable<R>, Runnable {

    protected final String taskTypeName;
    protected IExceptionListener exceptionListener;

    public IDataAbstractWorkTask(String taskTypeName) {
        this(taskTypeName, null);
    }

    public IDataAbstractWorkTask(String taskTypeName, IExceptionListener listener) {
        this.taskTypeName = taskTypeName;
        this.exceptionListener = listener;
    }

    protected abstract R doTaskJob();

    @Override
    public R call() {
        try {
            return doTaskJob();
        } catch (RuntimeException e) {
            if (exceptionListener != null) {
                exceptionListener.onException(taskTypeName, e);
            }
            throw e;
        }
    }

    @Override
    public void run() {
        call();
    }
}
