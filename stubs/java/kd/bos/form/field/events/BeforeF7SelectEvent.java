package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the event before a selection list opens for a field; a handler may add filters
 * to the list it shows.
 */
public class BeforeF7SelectEvent {

    private final Object source;

    private final List<QFilter> customQFilters = new ArrayList<>();

    private ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, int row, Object value) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(ListShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
