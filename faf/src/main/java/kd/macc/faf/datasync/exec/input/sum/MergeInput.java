/*
 * Serializable holder for two input arrays: the detail rows and, where used, the earlier summary
 * rows. The setters store the given array references, and both fields stay null until set.
 */
package kd.macc.faf.datasync.exec.input.sum;

import java.io.Serializable;

import kd.bos.algo.Input;

/** Detail rows to summarise and, for calculation measures, the earlier summary rows. */
public class MergeInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Input[] detailInput;
    private Input[] sumInput;

    public Input[] getDetailInput() {
        return detailInput;
    }

    public void setDetailInput(Input[] detailInput) {
        this.detailInput = detailInput;
    }

    public Input[] getSumInput() {
        return sumInput;
    }

    public void setSumInput(Input[] sumInput) {
        this.sumInput = sumInput;
    }
}
