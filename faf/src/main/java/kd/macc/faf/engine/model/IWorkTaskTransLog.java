package kd.macc.faf.engine.model;

import java.io.Serializable;

/**
 * The record a background work task runs on.
 */
public interface IWorkTaskTransLog extends Serializable {
}
