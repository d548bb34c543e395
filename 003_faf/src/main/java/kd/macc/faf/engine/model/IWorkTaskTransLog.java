package kd.macc.faf.engine.model;

import java.io.Serializable;

import kd.macc.faf.enums.FAFWorkTaskTypeEnum;

/**
 * The record a background work task runs on.
 */
public interface IWorkTaskTransLog extends Serializable {

    FAFWorkTaskTypeEnum getTaskType();
}
