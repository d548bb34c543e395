// Stand-in for the platform: base of data entities (primary key).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
