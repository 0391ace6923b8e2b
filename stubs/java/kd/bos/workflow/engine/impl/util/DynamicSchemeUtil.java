package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

/**
 * Host stand-in for the workflow service: compares the nodes ({"nodes": [{"id": ...}]}) of two
 * process resources.
 */
public final class DynamicSchemeUtil {

    private DynamicSchemeUtil() {
    }

    public static ProcessDiffResult diffProcessNodes(String oldResource, String newResource) {
        Set<String> oldNodes = nodes(oldResource);
        Set<String> newNodes = nodes(newResource);
        Set<String> added = new LinkedHashSet<>(newNodes);
        added.removeAll(oldNodes);
        oldNodes.removeAll(newNodes);
        return new ProcessDiffResult(added, oldNodes);
    }

    private static Set<String> nodes(String resource) {
        Set<String> ids = new LinkedHashSet<>();
        JSONObject json = resource == null ? null : JSON.parseObject(resource);
        JSONArray nodes = json == null ? null : json.getJSONArray("nodes");
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            ids.add(nodes.getJSONObject(i).getString("id"));
        }
        return ids;
    }
}
