/*
 * A form plugin that registers click listeners for three buttons and subscribes itself to progress
 * events from the "progressbarap" control. Its click handler only delegates to the base class, and
 * its progress callback has an empty body.
 */
package kd.macc.faf.toolkit;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DoAnalysisModelToolKitPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncollect", "btncalculate", "btncc");
        // The cast requires the form to contain a control with this key that is a ProgressBar.
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void onProgress(ProgressEvent evt) {

    }
}
