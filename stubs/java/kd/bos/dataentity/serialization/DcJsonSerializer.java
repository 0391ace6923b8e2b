package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;

/**
 * Host stand-in: writes a DynamicObject as a JSON object whose "_Type_" is its type's name, and
 * reads such JSON back into an object of the binder's type.
 */
public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object object, Object option) {
        JSONObject json = new JSONObject(true);
        json.put("_Type_", binder.getDataEntityType().getName());
        json.putAll(HostData.toJson((DynamicObject) object));
        return JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
    }

    public Object deserializeFromString(String json, Object option) {
        return HostData.toObject(binder.getDataEntityType(), JSON.parseObject(json));
    }
}
