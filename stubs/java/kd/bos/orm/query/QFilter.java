package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: a condition on a property (=, !=, in) and the conditions joined to it with and.
 * A reference compares by its id.
 */
public class QFilter {

    private final String property;

    private final String compare;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        boolean matches;
        if ("=".equals(compare)) {
            matches = same(actual, value);
        } else if ("!=".equals(compare)) {
            matches = !same(actual, value);
        } else if ("in".equals(compare)) {
            matches = false;
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : asList(value);
            for (Object one : values) {
                matches |= same(actual, one);
            }
        } else {
            throw new IllegalArgumentException(compare);
        }
        for (QFilter and : ands) {
            matches &= and.test(row);
        }
        return matches;
    }

    private static List<Object> asList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
