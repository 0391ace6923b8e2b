package kd.bos.entity.datamodel;

/**
 * Host stand-in: one selected row of a list, its primary key, number and name.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    private String number;

    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
