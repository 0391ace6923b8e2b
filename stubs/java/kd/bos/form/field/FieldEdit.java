package kd.bos.form.field;

/**
 * Host stand-in: a field of a form, known by its key.
 */
public class FieldEdit {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
