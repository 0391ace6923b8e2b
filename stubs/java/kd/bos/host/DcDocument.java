package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: a document that a DcxmlSerializer writes and reads, named lists of rows.
 */
public class DcDocument {

    private final Map<String, List<DynamicObject>> lists = new LinkedHashMap<>();

    public Map<String, List<DynamicObject>> lists() {
        return lists;
    }

    public List<DynamicObject> list(String name) {
        return lists.computeIfAbsent(name, key -> new ArrayList<>());
    }
}
