/*
 * Drives the analysis-model toolkit plugin through a form view that holds a progress bar, clicking
 * four buttons and firing one progress event. An anonymous subclass records each event only after
 * the plugin's own handler returns. The recorded list therefore shows which events reach the
 * plugin, and in what order.
 */
package kd.macc.faf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;

class DoAnalysisModelToolKitPluginTest {

    @Test
    void opensWithButtonAndProgressListeners() {
        List<String> events = new ArrayList<>();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_analysismodeltoolkit");
        FormView view = new FormView(parameter);
        ProgressBar bar = new ProgressBar("progressbarap");
        view.addControl(bar);
        // Each override calls the plugin first, so a plugin handler that throws stops the record
        // and fails the test.
        view.open(new DoAnalysisModelToolKitPlugin() {
            @Override
            public void click(EventObject evt) {
                super.click(evt);
                events.add(((Control) evt.getSource()).getKey());
            }

            @Override
            public void onProgress(ProgressEvent evt) {
                super.onProgress(evt);
                events.add("progress");
            }
        });
        // btnother is clicked too but is left out of the expected list, so the plugin must not
        // receive its click; the other three keys must arrive in this order, before the progress
        // event.
        for (String key : new String[]{"btncollect", "btncalculate", "btncc", "btnother"}) {
            view.click(key);
        }
        bar.fireProgress();
        assertEquals(List.of("btncollect", "btncalculate", "btncc", "progress"), events);
    }
}
