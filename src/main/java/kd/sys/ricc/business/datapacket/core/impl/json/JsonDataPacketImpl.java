/*
 * Exports the selected rows of one entity into a single JSON packet file and imports such a file
 * back by matching rows on their number field. Export loads the ids in batches of 500, serialises
 * each row, appends it to the packet's data array and lets subclasses add sub-entity content keyed
 * by row id before reporting progress. Import reads the file, deserialises each row, updates or
 * inserts it one at a time, then hands each batch's pairs of saved id and packet id to the
 * sub-content hook. beforeImportPacket gates import, beforeConvertToMap and exportSubContent shape
 * export, and importSubContent adds to the import counts.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * JSON数据包：导出时分批加载实体（entitynumber）中选中的数据，转成json写入一个文件；
 * 导入时读取文件，编码（number）已存在的数据更新，其余数据新增：保留数据包中的id，该id已被其他数据占用时由平台分配新id。
 * 文件格式：{"entitynumber": 实体, "data": [数据]}，子实体的内容放在子实体名称下：{主数据id: 内容}
 */
public abstract class JsonDataPacketImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(JsonDataPacketImpl.class);

    /**
     * Rows per load on export and per sub-content hand-off on import; e.g. 1200 ids load as 500,
     * 500 and 200.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * The field that matches packet rows to existing rows on import; it is also passed to
     * importSubContent as keyFields.
     */
    private static final String KEY_FIELDS = "number";

    private static final String DATA = "data";

    private static final String ENTITY_NUMBER = "entitynumber";

    /**
     * 批量保存的类型
     */
    public enum BatchSaveType {
        /**
         * Chosen per row before saving: UPDATE when a row with the same number exists, otherwise
         * INSERT; importSubContent is called once per type that has saved rows in a batch.
         */
        INSERT, UPDATE
    }

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> param = sdpInputParams.getParam();
        String entityNumber = (String) param.get(ENTITY_NUMBER);
        String entityName = (String) param.get("entityname");
        // Selected rows must carry numeric primary keys; the same call builds the numbered
        // selection text later stored as selectedInfo.
        Map<String, Object> resMap = CommonUtil.getLongArrByRowCollection(sdpInputParams.getSelectRows(), entityName);
        long[] ids = (long[]) resMap.get("ids");
        // An ordered JSONObject keeps entitynumber ahead of data and any sub-entity sections in
        // the written file.
        JSONObject packet = new JSONObject(true);
        packet.put(ENTITY_NUMBER, entityNumber);
        JSONArray data = new JSONArray();
        packet.put(DATA, data);
        try {
            for (int from = 0; from < ids.length; from += BATCH_SIZE) {
                // The last batch is cut at ids.length; with no ids the loop never runs and a
                // packet with an empty data array is still written.
                long[] batchIds = Arrays.copyOfRange(ids, from, Math.min(ids.length, from + BATCH_SIZE));
                DynamicObject[] batchData = BusinessDataServiceHelper.load(entityNumber, "*", new QFilter("id", "in", batchIds).toArray());
                beforeConvertToMap(batchData);
                Map<String, Object> batchContentMap = new LinkedHashMap<>();
                for (DynamicObject row : batchData) {
                    // Rows are keyed by their primary key as a string, the same key the
                    // sub-content maps use, and the LinkedHashMap keeps the loaded order.
                    batchContentMap.put(String.valueOf(row.getPkValue()), JSON.parseObject(serializer(row).serializeToString(row, null)));
                }
                // data holds the very JSONObjects in batchContentMap, so changes exportSubContent
                // makes to those values also land in the data array.
                data.addAll(batchContentMap.values());
                exportSubContent(batchData, batchContentMap, packet);
                // Progress is cumulative, e.g. 1200 ids report 41, 83 and then 100 after the three
                // batches.
                ScheduleUtil.addPacketFeedbackProgress(sdpInputParams.getAddPacketProgress(), ids.length, from + batchIds.length);
            }
            // The millisecond suffix keeps repeated exports of the same entity into one directory
            // apart, e.g. bd_material followed by the current time and .json.
            String fullFilePath = sdpInputParams.getLocalPath() + File.separator + entityNumber + System.currentTimeMillis() + ".json";
            // WriteMapNullValue keeps null-valued fields in the file instead of dropping them; the
            // parent directory is created first if needed.
            FileUtils.writeStr2File(fullFilePath, JSON.toJSONString(packet, SerializerFeature.WriteMapNullValue));
            sdpOutputParams.setExportFilePath(fullFilePath);
            sdpOutputParams.setSelectedInfo((String) resMap.get("selectedInfo"));
            sdpOutputParams.setSuccess(true);
        } catch (Exception e) {
            logger.error(entityName + "导出数据出错。", e);
            sdpOutputParams.setSuccess(false);
            // Any failure while loading, converting or writing lands here; the tip is filled with
            // the entity name, joined to the cause-chain text and given a closing period if it
            // lacks one.
            sdpOutputParams.append(StringUtils.addPeriodIfMissing(String.format(CommonConstant.getExportFileErrorTip(), entityName)
                    + CommonUtil.getExceptionDetailInfo(e)), e);
        }
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // The hook must leave success true for import to go on; the default does, and anything a
        // hook appends stays in the returned output.
        beforeImportPacket(sdpInputParams, sdpOutputParams);
        if (!sdpOutputParams.isSuccess()) {
            return sdpOutputParams;
        }
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide == null ? null : guide.getString("name");
        JSONObject packet;
        // fileUrl is read through the attachment file service and the stream is closed before any
        // row is saved; a missing file or bad JSON returns at once with the read error tip.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream((String) param.get("fileUrl"))) {
            packet = JSON.parseObject(FileUtils.inputStreamToString(inputStream));
        } catch (Exception e) {
            logger.error(entityName + "导入读取文件出错。", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            return sdpOutputParams;
        }
        String entityNumber = packet.getString(ENTITY_NUMBER);
        JSONArray data = packet.getJSONArray(DATA);
        int total = data.size();
        int successCount = 0;
        // One serializer, built from an empty object of the packet's entity type, deserialises
        // every row, so all rows are read as that entity.
        DcJsonSerializer rowSerializer = serializer(BusinessDataServiceHelper.newDynamicObject(entityNumber));
        for (int from = 0; from < total; from += BATCH_SIZE) {
            // 每种保存类型：[保存后的id, 数据包中的id]
            Map<BatchSaveType, List<List<Object>>> savedIds = new EnumMap<>(BatchSaveType.class);
            // Rows go in slices of 500 so each slice's sub-content is imported right after its
            // main rows are saved.
            for (Object rowJson : data.subList(from, Math.min(total, from + BATCH_SIZE))) {
                // Each element is turned back into text because the serializer parses from a
                // string.
                DynamicObject row = (DynamicObject) rowSerializer.deserializeFromString(JSON.toJSONString(rowJson), null);
                String number = row.getString(KEY_FIELDS);
                try {
                    Object packetId = row.getPkValue();
                    DynamicObject existing = BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                            new QFilter(KEY_FIELDS, "=", number).toArray());
                    // Example: packet row id 101 with number A01. If the target already has A01 as
                    // id 205, the row becomes an UPDATE saved under id 205; if not, it is an
                    // INSERT.
                    BatchSaveType saveType = existing == null ? BatchSaveType.INSERT : BatchSaveType.UPDATE;
                    if (existing != null) {
                        // Taking the existing id makes the save overwrite that row instead of
                        // creating a second row with the same number.
                        row.set("id", existing.getPkValue());
                    } else if (BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                            new QFilter("id", "=", packetId).toArray()) != null) {
                        // Here packet id 101 already belongs to a row with another number, so the
                        // id is cleared and the platform assigns a new one; otherwise the packet
                        // id is kept.
                        row.set("id", null);
                    }
                    // Each row is saved on its own, so one failing row is reported below without
                    // stopping the rest of the batch.
                    SaveServiceHelper.save(new DynamicObject[]{row});
                    // Two parallel lists per type: index 0 holds the id after saving, which may
                    // differ from the packet id, and index 1 holds the packet id; the pair at the
                    // same position maps packet sub-content onto the saved row.
                    List<List<Object>> ids = savedIds.computeIfAbsent(saveType, type -> Arrays.asList(new ArrayList<>(), new ArrayList<>()));
                    ids.get(0).add(row.getPkValue());
                    ids.get(1).add(packetId);
                    successCount++;
                } catch (Exception e) {
                    logger.error(entityName + "导入数据出错：" + number, e);
                    sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s编码为%2$s的数据保存出错：%3$s",
                            "JsonDataPacketImpl_0", "sys-ricc-business"), entityName, number, CommonUtil.getExceptionDetailInfo(e)), e);
                }
            }
            for (Map.Entry<BatchSaveType, List<List<Object>>> ids : savedIds.entrySet()) {
                // Called once per save type with saved rows; the hook's return value is added to
                // both total and successCount, so sub-content it saves counts as imported.
                int subCount = importSubContent(entityNumber, ids.getValue().get(0), ids.getValue().get(1), packet,
                        sdpOutputParams, KEY_FIELDS, ids.getKey());
                total += subCount;
                successCount += subCount;
            }
        }
        // Success means nothing was appended to the error text, including messages from hooks and
        // from sub-content import.
        sdpOutputParams.setSuccess(sdpOutputParams.getError().length() <= 0);
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        // For example 600 rows with 3 failures and 20 saved sub-content items give successCount
        // 617 and failedCount 3.
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    private static DcJsonSerializer serializer(DynamicObject row) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(row.getDynamicObjectType());
        // Turning off the database-only restriction and turning on default values makes the JSON
        // carry every property of the row type, including ones still at their defaults.
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        return new DcJsonSerializer(binder);
    }

    /**
     * 导入前，默认允许导入
     */
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        // success starts false in a new SdpOutputParams, so without this line importPacket would
        // return immediately.
        sdpOutputParams.setSuccess(true);
    }

    /**
     * 一批数据转成map前调用
     */
    protected void beforeConvertToMap(DynamicObject[] batchData) {
    }

    /**
     * 导出一批数据的子实体内容到数据包
     */
    protected void exportSubContent(DynamicObject[] batchData, Map<String, Object> batchContentMap, JSONObject packet) {
    }

    /**
     * 导入一批已保存数据的子实体内容
     *
     * @return 保存的子实体内容数
     */
    protected int importSubContent(String entityNumber, List<Object> mainIdList, List<Object> packetIdList, JSONObject packet,
                                   SdpOutputParams sdpOutputParams, String keyFields, BatchSaveType saveType) {
        return 0;
    }

    public abstract Map<String, Object> provideData(Map<String, Object> params);
}
