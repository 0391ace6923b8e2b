package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.DcDocument;
import kd.bos.host.HostData;

/**
 * Host stand-in: writes a document of the binder's kind as JSON text tagged with that kind, and
 * reads it back; text of another kind, or no JSON at all, reads as null. With collection PK values
 * ignored, the entry rows inside the read rows lose their ids.
 */
public class DcxmlSerializer {

    private final DcBinder binder;

    private boolean ignoreCollectionPk;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
        this.ignoreCollectionPk = ignore;
    }

    public String serializeToString(Object document, Object option) {
        JSONObject json = new JSONObject(true);
        json.put("_Type_", binder.getTag());
        for (Map.Entry<String, List<DynamicObject>> list : ((DcDocument) document).lists().entrySet()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : list.getValue()) {
                rows.add(HostData.toJson(row));
            }
            json.put(list.getKey(), rows);
        }
        return JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    public Object deserializeFromString(String content, Object option) {
        JSONObject json;
        try {
            json = JSON.parseObject(content);
        } catch (JSONException notJson) {
            return null;
        }
        if (json == null || !binder.getTag().equals(json.getString("_Type_"))) {
            return null;
        }
        DcDocument document = binder.newDocument();
        for (Map.Entry<String, Object> list : json.entrySet()) {
            if (!(list.getValue() instanceof JSONArray)) {
                continue;
            }
            for (Object row : (JSONArray) list.getValue()) {
                DynamicObject object = HostData.toObject(new DynamicObjectType(list.getKey()), (JSONObject) row);
                for (Object value : object.values().values()) {
                    if (ignoreCollectionPk && value instanceof DynamicObjectCollection) {
                        ((DynamicObjectCollection) value).forEach(entry -> entry.values().remove("id"));
                    }
                }
                document.list(list.getKey()).add(object);
            }
        }
        return document;
    }
}
