package kd.bos.list;

/**
 * Host stand-in: how a list is shown, here only its filter.
 */
public class ListShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
