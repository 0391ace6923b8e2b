package kd.bos.entity;

/**
 * Host stand-in: a display text, here in one language.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
