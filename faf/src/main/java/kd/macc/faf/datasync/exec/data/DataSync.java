/*
 * The base for serializable sync wrappers that hold a DynamicObject and its number. The
 * number-only constructor leaves dynamic null, so getDynamic returns null and getPkValue throws
 * NullPointerException.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** Wraps a model-side object (model, dimension) for the sync by its number. */
public abstract class DataSync implements Serializable {

    private static final long serialVersionUID = 1L;

    protected DynamicObject dynamic;

    protected String number;

    protected DataSync(DynamicObject dynamic) {
        this.dynamic = dynamic;
        this.number = dynamic.getString("number");
    }

    protected DataSync(String number) {
        this.number = number;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public String getNumber() {
        return number;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }
}
