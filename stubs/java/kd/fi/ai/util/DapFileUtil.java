package kd.fi.ai.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in for the voucher app's template files: voucher templates (ai_vchtemplate rows,
 * org a reference to bos_org) written to and read from one JSON file.
 */
public class DapFileUtil {

    public Map<String, String> exportTemplate(String localPath, long[] ids) throws IOException {
        Map<String, String> result = new HashMap<>(1);
        JSONArray templates = new JSONArray();
        for (long id : ids) {
            DynamicObject template = HostData.findFirst("ai_vchtemplate", new QFilter("id", "=", id));
            if (template == null) {
                result.put("error", String.format("The voucher template %s does not exist.", id));
                return result;
            }
            templates.add(HostData.toJson(template));
        }
        File file = new File(localPath, "vchtemplate" + System.currentTimeMillis() + ".json");
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), JSON.toJSONString(templates, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        result.put("fileName", file.getAbsolutePath());
        return result;
    }

    /** Saves the file's templates for the organisation, in place of its templates of the same number. */
    public Map<String, String> uploadRule(String path, Long orgId) {
        Map<String, String> result = new HashMap<>(1);
        DynamicObject org = HostData.findFirst("bos_org", new QFilter("id", "=", orgId));
        DynamicObject orgRef = new DynamicObject(new DynamicObjectType("bos_org"));
        orgRef.set("id", orgId);
        orgRef.set("number", org.getString("number"));
        orgRef.set("name", org.getString("name"));
        try {
            for (Object json : JSON.parseArray(HostData.read(new File(path)))) {
                DynamicObject template = HostData.toObject(new DynamicObjectType("ai_vchtemplate"), (JSONObject) json);
                DynamicObject old = HostData.findFirst("ai_vchtemplate", new QFilter("number", "=",
                        template.getString("number")), new QFilter("org", "=", orgId));
                template.set("id", old == null ? null : old.getPkValue());
                template.set("org", orgRef);
                HostData.saveRow("ai_vchtemplate", template);
            }
        } catch (RuntimeException e) {
            result.put("ERROR", "the file holds no voucher templates: " + e.getMessage());
        }
        return result;
    }
}
