package kd.bos.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * Host stand-in: reads parameter JSON into a parameter object, checking its type, its properties
 * and their values against the fields that the parameter entity declares.
 */
public final class ParameterUtils {

    private ParameterUtils() {
    }

    public static DynamicObject serializeToDataEntity(String data, String entity) {
        JSONObject json = JSON.parseObject(data);
        if (!entity.equals(json.getString("_Type_"))) {
            throw new KDBizException(String.format("The data is not a parameter of %s.", entity));
        }
        json.remove("_Type_");
        return fromValues(entity, json);
    }

    /** The stand-in's own: a parameter object of the entity with the given values, the others null. */
    public static DynamicObject fromValues(String entity, Map<String, Object> values) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject parameter = new DynamicObject(type);
        type.getFields().keySet().forEach(field -> parameter.set(field, null));
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object fieldType = type.getFields().get(value.getKey());
            if (fieldType == null) {
                throw new KDBizException(String.format("%s has no property %s.", entity, value.getKey()));
            }
            parameter.set(value.getKey(), cast(value.getValue(), fieldType.toString()));
        }
        return parameter;
    }

    private static Object cast(Object value, String fieldType) {
        switch (fieldType) {
            case "boolean":
                return TypeUtils.castToBoolean(value);
            case "integer":
                return TypeUtils.castToLong(value);
            case "decimal":
                return TypeUtils.castToBigDecimal(value);
            default:
                return TypeUtils.castToString(value);
        }
    }
}
