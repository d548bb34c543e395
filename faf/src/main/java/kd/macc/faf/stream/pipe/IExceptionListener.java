package kd.macc.faf.stream.pipe;

/**
 * Told of an exception thrown by a work task.
 */
public interface IExceptionListener {

    void onException(String taskTypeName, Throwable e);
}
