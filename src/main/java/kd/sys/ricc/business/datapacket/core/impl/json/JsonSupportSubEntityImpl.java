/*
 * Adds sub-entity handling to the JSON packet: for each configured sub-entity, export stores what
 * getBatchSubContentMap returns under that sub-entity's name, merged across batches. On import,
 * for each saved batch it looks up content by packet id, re-keys it by the id the main row got
 * when saved, merges all sub-entities into one map and passes it to batchImportSave. The
 * mainIdList and packetIdList from the base class are parallel, and getSubEntityList has to return
 * the same names on export and import for the sections to be found.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.CommonUtil;

/**
 * 支持子实体的JSON数据包：每个子实体的内容按主数据id放在数据包中子实体名称下：{主数据id: {主数据id: 内容}}，
 * 导入时主数据保存后，这些主数据的内容按保存后的id合并后批量保存
 */
public abstract class JsonSupportSubEntityImpl extends JsonDataPacketImpl {

    private static final Log logger = LogFactory.getLog(JsonSupportSubEntityImpl.class);

    /**
     * 子实体信息
     */
    protected static class EntityMappingInfo {

        private final String name;

        /**
         * 主实体到子实体、子实体到主实体的字段映射，可为空
         */
        private final Map<String, String> mainToSubMapping;

        private final Map<String, String> subToMainMapping;

        public EntityMappingInfo(String name, Map<String, String> mainToSubMapping, Map<String, String> subToMainMapping) {
            this.name = name;
            this.mainToSubMapping = mainToSubMapping;
            this.subToMainMapping = subToMainMapping;
        }

        public String getName() {
            return name;
        }
    }

    protected abstract List<EntityMappingInfo> getSubEntityList();

    /**
     * @return 主数据id -> 子实体内容
     */
    protected abstract Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData, Map<String, Object> batchContentMap,
                                                                              EntityMappingInfo entityMappingInfo);

    /**
     * @param subDataEntityMap 这批主数据的子实体内容合并后的结果
     * @return 保存成功数
     */
    protected abstract int batchImportSave(String entityNumber, List<Object> mainIdList, Map<String, Object> subDataEntityMap,
                                           SdpOutputParams outputParams, String keyFields, BatchSaveType saveType);

    @Override
    protected void exportSubContent(DynamicObject[] batchData, Map<String, Object> batchContentMap, JSONObject packet) {
        for (EntityMappingInfo info : getSubEntityList()) {
            // The section is created on the first batch and reused on later ones, so putAll
            // gathers content from every batch; a repeated main id overwrites the earlier entry.
            JSONObject subContent = packet.getJSONObject(info.getName());
            if (subContent == null) {
                subContent = new JSONObject(true);
                packet.put(info.getName(), subContent);
            }
            subContent.putAll(getBatchSubContentMap(batchData, batchContentMap, info));
        }
    }

    @Override
    protected int importSubContent(String entityNumber, List<Object> mainIdList, List<Object> packetIdList, JSONObject packet,
                                   SdpOutputParams sdpOutputParams, String keyFields, BatchSaveType saveType) {
        Map<String, Object> subDataEntityMap = new HashMap<>(16);
        for (EntityMappingInfo info : getSubEntityList()) {
            JSONObject subContent = packet.getJSONObject(info.getName());
            // Position i pairs the id a row got when saved with its id in the file.
            for (int i = 0; i < packetIdList.size(); i++) {
                String packetId = String.valueOf(packetIdList.get(i));
                JSONObject content = subContent == null ? null : subContent.getJSONObject(packetId);
                // Content is read two levels deep, section[packetId][packetId], and rows without
                // it are skipped; e.g. packet id 101 saved as 205 puts section["101"]["101"] under
                // key "205".
                if (content != null && content.get(packetId) != null) {
                    // Keys are saved ids as strings; when several sub-entities hold content for
                    // the same row, the one later in getSubEntityList replaces the earlier, since
                    // one value is kept per id.
                    subDataEntityMap.put(String.valueOf(mainIdList.get(i)), content.get(packetId));
                }
            }
        }
        // No matching content means no call to batchImportSave and nothing added to the counts.
        if (subDataEntityMap.isEmpty()) {
            return 0;
        }
        try {
            // An exception from the subclass is caught, recorded with its stack trace and counted
            // as zero saved; main rows already saved stay saved, and the appended error makes the
            // whole import unsuccessful.
            return batchImportSave(entityNumber, mainIdList, subDataEntityMap, sdpOutputParams, keyFields, saveType);
        } catch (Exception e) {
            logger.error("子实体内容保存出错。", e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("子实体内容保存出错：%s", "JsonSupportSubEntityImpl_0",
                    "sys-ricc-business"), CommonUtil.getExceptionDetailInfo(e)), e);
            return 0;
        }
    }
}
