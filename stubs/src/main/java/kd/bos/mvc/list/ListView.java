// Stand-in for the platform: the view of a list; the host sets its filter values and selected rows.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {

    private final ControlFilters controlFilters = new ControlFilters();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
