/*
 * Carries bill type parameters as a sub-entity of bill type records, building on the JSON
 * sub-entity packet base class. On export, each bill type in a batch is resolved to its bill form,
 * and the form's bill type parameter for that bill type id is fetched and serialized. The JSON is
 * then nested under the bill type id and the form id. On import, that nested map is unpacked and
 * each JSON string is saved by form id and bill type id. Before import, the success flag is
 * replaced by the result of a permission check that uses the guide's page details.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 单据类型参数
 */
public class BillTypeImpl extends JsonSupportSubEntityImpl {

    private static final Log logger = LogFactory.getLog(BillTypeImpl.class);

    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        // The base class runs first, and then its success flag is overwritten by the permission
        // result.
        super.beforeImportPacket(sdpInputParams, sdpOutputParams);

        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        String formId = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        String appId = guideInfo.getString("page.bizappid");
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, formId, entityName, sdpOutputParams, "47156aff000000ac", "4715a0df000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        // Declares a single sub-entity named "billTypeParameter", with no further mapping values.
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        EntityMappingInfo billTypeParameter = new EntityMappingInfo("billTypeParameter", null, null);
        entityMappingInfoList.add(billTypeParameter);
        return entityMappingInfoList;
    }

    @Override
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData, Map<String, Object> batchContentMap,
                                                                     EntityMappingInfo entityMappingInfo) {
        // These are declared outside the loop so the catch block can report the form, id and
        // number of the record being processed when it failed.
        String formId = null;
        String billTypeNumber = null;
        long billTypeId = 0L;
        Map<String, Map<String, Object>> mainIdAndSubContentMap = new HashMap<>(16);
        String errMessage = "";
        try {
            for (DynamicObject billType : batchData) {
                formId = billType.getString("billformid.id");
                billTypeNumber = billType.getString("number");
                billTypeId = billType.getLong("id");
                // A bill type without a bill form stops the batch, and the error thrown after the
                // loop discards everything collected so far.
                if (formId == null) {
                    errMessage = String.format(ResManager.loadKDString("获取单据类型参数失败：找不到单据类型对应的单据，请检查。单据类型id：%1$s，单据类型编码：%2$s。", "BillTypeImpl_0", "sys-ricc-business", new Object[0]), billTypeId, billTypeNumber);
                    break;
                }
                // The cast expects the form to be a bill entity; if the lookup or the cast throws,
                // the catch block turns it into the error message.
                BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
                String billTypePara = dt.getBillTypePara();
                // Forms without a bill type parameter, and lookups that return null, produce no
                // entry for that bill type.
                if (StringUtils.isNotBlank(billTypePara)) {
                    DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId,
                            billTypePara, billTypeId);
                    if (billTypeParam != null) {
                        String jsonData = serializeToJsonData(billTypeParam);
                        Map<String, Object> jsonMap = new HashMap<>(1);
                        Map<String, Object> dataMap = new HashMap<>(1);
                        // The nesting is id -> {id -> {formId -> json}}; for example, id 101 on
                        // form "f" gives {"101": {"101": {"f": "..."}}}.
                        dataMap.put(formId, jsonData);
                        jsonMap.put(String.valueOf(billTypeId), dataMap);
                        mainIdAndSubContentMap.put(String.valueOf(billTypeId), jsonMap);
                    }
                }
            }
        } catch (Exception e) {
            errMessage = String.format(ResManager.loadKDString("获取单据类型参数失败：表单标识：%1$s，单据类型id：%2$s，单据类型编码：%3$s，报错原因:%4$s。", "BillTypeImpl_1", "sys-ricc-business", new Object[0]),
                                       formId, billTypeId, billTypeNumber, e.getMessage());
            logger.error(errMessage, e);
        }
        // The missing-form break and a caught exception both end in a RiccBizException, so a batch
        // yields either a full map or no map.
        if (StringUtils.isNotBlank(errMessage)) {
            throw new RiccBizException(errMessage);
        }
        return mainIdAndSubContentMap;
    }

    @Override
    protected int batchImportSave(String entityNumber, List<Object> mainIdList, Map<String, Object> subDataEntityMap,
                                  SdpOutputParams outputParams, String keyFields, JsonDataPacketImpl.BatchSaveType saveType) {
        int successCount = 0;
        Set<Map.Entry<String, Object>> subDataEntries = subDataEntityMap.entrySet();
        for (Map.Entry<String, Object> dataEntry : subDataEntries) {
            long billTypeId = Long.parseLong(dataEntry.getKey());
            @SuppressWarnings("unchecked")
            Map<String, Object> jsonDataMap = (Map<String, Object>) dataEntry.getValue();
            Set<Map.Entry<String, Object>> jsonDataEntries = jsonDataMap.entrySet();
            for (Map.Entry<String, Object> jsonDataEntry : jsonDataEntries) {
                String formId = jsonDataEntry.getKey();
                String jsonData = (String) jsonDataEntry.getValue();
                ParameterWriter.saveBillTypeParameter(formId, billTypeId, jsonData);
                successCount++;
            }
        }
        return successCount;
    }

    private String serializeToJsonData(DynamicObject param) {
        // Uses the same binder settings as the bill parameter export, so all properties, including
        // default values, are written.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(param.getDynamicObjectType());
        //DB字段 true：只序列化参数元数据中映射到DB的参数属性；false：序列化全部参数属性
        binder.setOnlyDbProperty(false);
        //参数DynamicObject 值为默认值的属性（值为null或""）也序列化
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jSer = new DcJsonSerializer(binder);
        //序列化
        return jSer.serializeToString(param, null);
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Always returns null.
        return null;
    }
}
