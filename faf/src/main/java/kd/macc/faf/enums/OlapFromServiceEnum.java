/*
 * Sources an OLAP profile can come from: BCM or EPM.
 */
package kd.macc.faf.enums;

/**
 * olap画像来源
 */
public enum OlapFromServiceEnum {
    BCM,
    EPM
}
