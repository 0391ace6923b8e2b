/*
 * Moves bill parameter settings in and out of a data packet as one JSON file. Export reads each
 * selected form's parameter object and serializes it with every property, including default
 * values. It collects the results as formId/data pairs, writes the list to a file under the local
 * path, and builds a tab-separated summary of the rows. Import reads the list back through the
 * attachment file service and checks permission once for the whole file. It then validates each
 * pair with isRightParam, saves the valid ones and derives the overall result from the success
 * count. The "formId" and "data" keys are the contract that both directions share.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 单据参数
 */
public class BillParameterImpl implements ISubDataPacket {

    private static final Log logger= LogFactory.getLog(BillParameterImpl.class);

    /**
     * 表单id
     */
    private static final String FORM_ID = "formId";

    /**
     * 导出单据参数
     * formId 单据表单id
     * data 参数数据
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();

        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // total and complete drive the progress feedback sent after each row, so three selected
        // rows report 1/3, then 2/3, then 3/3.
        int total = selectRows.size();
        int complete = 0;
        //收集数据
        List<Map<String, String>> parameterList = new ArrayList<>();
        for (ListSelectedRow selectRow : selectRows) {
            // The selected row's primary key is used directly as the form id, so the cast expects
            // string keys.
            String formId = (String) selectRow.getPrimaryKeyValue();
            DynamicObject billParameter = ParameterReader.getBillParameter(formId);
            //用标准的json序列化
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(billParameter.getDynamicObjectType());
            //DB字段 true：只序列化参数元数据中映射到DB的参数属性；false：序列化全部参数属性
            binder.setOnlyDbProperty(false);
            //参数DynamicObject 值为默认值的属性（值为null或""）也序列化
            binder.setSerializeDefaultValue(true);
            DcJsonSerializer jSer = new DcJsonSerializer(binder);
            //序列化
            String billParameterJsonString = jSer.serializeToString(billParameter, null);

            // Each entry holds exactly the two keys that isRightParam and the save step read back
            // on import.
            Map<String, String> billDataMap = new HashMap<>(2);
            billDataMap.put(FORM_ID, formId);
            billDataMap.put("data", billParameterJsonString);

            parameterList.add(billDataMap);
            complete++;
            //添加进度反馈
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
        }
        // The whole list is serialized only once the loop ends, so every serialized parameter
        // stays in memory until this point, giving a shape like [{"formId":"...","data":"{...}"}].
        String parameterListStr = JSON.toJSONString(parameterList);

        //写入到指定文件
        String filename = System.currentTimeMillis() + ".json";
        String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
        logger.info("单据参数导出数据,本地文件地址：" + fullFilePath);
        try {
            logger.info("单据参数导出数据,写入文件大小：" + parameterList.size());
            // If the write fails, the method returns early with success false and the error
            // message appended, and neither the export file path nor the selected info is set.
            FileUtils.writeStr2File(fullFilePath, parameterListStr);
        } catch (Exception e) {
            logger.error("BillParameterImpl.exportPacket 单据参数写入文件出错。", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("单据参数写入文件出错 %1$s。", "BillParameterImpl_0", "sys-ricc-business", new Object[0]), e.getMessage()), e);
            return sdpOutputParams;
        }
        // The file path and the row summary are filled only after the write has succeeded.
        sdpOutputParams.setExportFilePath(fullFilePath);
        sdpOutputParams.setSuccess(true);
        String subData = writeSelectedInfo(selectRows);
        sdpOutputParams.setSelectedInfo(subData);
        return sdpOutputParams;
    }

    /**
     * 导入单据参数
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // The parameter map must carry "fileUrl" and "guideInfo"; the guide's name is used both in
        // error messages and in the permission check.
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        //从文件中获取反序列化的数据
        List<Map<String, String>> parameterList;
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Try-with-resources closes the stream; any read or parse failure ends the import at once
        // with the import-file error tip, before permissions are checked.
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            String resStr = FileUtils.inputStreamToString(inputStream);
            // The file is parsed into the same list-of-string-maps shape that exportPacket writes.
            parameterList = JSON.parseObject(resStr, new TypeReference<List<Map<String, String>>>() {}, new Feature[0]);
        } catch (Exception e) {
            logger.error("导入单据参数读取文件数据异常", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            return sdpOutputParams;
        }
        //采用系统设置单据参数权限
        String formId = "bos_billparamset";
        String appId = "cts";
        boolean hasPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, formId, entityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
        if (!hasPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        //数据保存操作的结果数（成功个数），不是sql执行语句的个数
        int successCount = 0;
        int total = parameterList.size();
        for (Map<String, String> parameterMap : parameterList) {
            if (!isRightParam(parameterMap, sdpOutputParams)){
                continue;
            }
            String billFormId = parameterMap.get(FORM_ID);
            String data = parameterMap.get("data");
            try {
                // A failing save appends its message and the loop moves on, so one bad entry does
                // not stop the others.
                ParameterWriter.saveBillParameter(billFormId, data);
                successCount++;
            } catch (Exception e) {
                String errTpl = ResManager.loadKDString("保存表单id为%1$s的数据发生错误 %2$s。", "BillParameterImpl_9", "sys-ricc-business", new Object[0]);
                sdpOutputParams.append(String.format(errTpl, billFormId, e.getMessage()), e);
            }
        }
        // All saved means success; some saved, for example 3 of 5, means failure with a summary;
        // none saved means failure. An empty list gives 0 == 0 and counts as success.
        if (successCount == total) {
            sdpOutputParams.setSuccess(true);
        } else if (successCount > 0) {
            // The summary is inserted at position 0 so it appears before the per-entry messages
            // already appended.
            sdpOutputParams.getError().insert(0,
                    String.format(ResManager.loadKDString("存在导入不成功的单据参数，总数：%1$s,成功数：%2$s。 %n", "BillParameterImpl_1", "sys-ricc-business", new Object[0]), total, successCount));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("单据参数导入全部不成功，总数：%s。 %n", "BillParameterImpl_2", "sys-ricc-business", new Object[0]), total));
            sdpOutputParams.setSuccess(false);
        }
        // The counts are returned to the caller, for example 5 total and 3 saved give successCount
        // 3 and failedCount 2.
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    /**
     * 写入导出的单据参数的详细信息，用户返回给前端页面展示
     * @param selectRows
     */
    private String writeSelectedInfo(ListSelectedRowCollection selectRows){
        // Builds a header line, then one tab-separated line per selected row numbered from 1,
        // showing its primary key and name.
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(ResManager.loadKDString("序号\t单据参数表单\t单据参数名称%s。", "BillParameterImpl_3", "sys-ricc-business", System.lineSeparator()));
        int num = 1;
        for (ListSelectedRow selectRow : selectRows) {
            selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", num, selectRow.getPrimaryKeyValue(), selectRow.getName()));
            num++;
        }
        return selectedInfo.toString();
    }

    /**
     * 判断导入的单据参数数据是否合理
     * @param parameterMap
     * @param sdpOutputParams
     * @return
     */
    private boolean isRightParam(Map<String, String> parameterMap, SdpOutputParams sdpOutputParams){
        // The checks run in order and the first failure appends its message and returns false:
        // blank form id, missing metadata, not a bill entity, no bill parameter configured, blank
        // data, unparsable JSON, type mismatch, then failed conversion.
        String billFormId = parameterMap.get(FORM_ID);
        if (StringUtils.isBlank(billFormId)){
            String errTpl = ResManager.loadKDString("无法获取单据参数表单信息，表单id为空。", "BillParameterImpl_4", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(errTpl);
            return false;
        }
        MainEntityType entityType = null;
        try {
            entityType = EntityMetadataCache.getDataEntityType(billFormId);
        }catch (Exception e){
            String errTpl = ResManager.loadKDString("%1$s的表单元数据不存在。", "BillParameterImpl_8", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, billFormId), e);
            return false;
        }
        // The display name is read before the bill-type check so that every later message can show
        // both the name and the id.
        String displayName = entityType.getDisplayName().getLocaleValue();
        if (!(entityType instanceof BillEntityType)){
            String errTpl = ResManager.loadKDString("%1$s(%2$s)不是单据实体类型。", "BillParameterImpl_5", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, displayName, billFormId));
            return false;
        }
        // The bill parameter name configured on the form; blank means the form has no bill
        // parameter to import into.
        String billParameter = ((BillEntityType)entityType).getBillParameter();
        if (StringUtils.isBlank(billParameter)){
            String errTpl = ResManager.loadKDString("%1$s(%2$s)没有配置单据参数。", "BillParameterImpl_6", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, displayName, billFormId));
            return false;
        }
        String data = parameterMap.get("data");
        if (StringUtils.isBlank(data)){
            String errTpl = ResManager.loadKDString("%1$s(%2$s)配置的单据参数数据为空。", "BillParameterImpl_7", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, displayName, billFormId));
            return false;
        }
        Map<String, Object> map;
        try {
            map = SerializationUtils.fromJsonString(data, Map.class);
        }catch (Exception e) {
            logger.error("单据参数data数据解析异常", e);
            String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，请确认数据是否正确 %3$s。", "BillParameterImpl_11", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, displayName, billFormId, e.getMessage()), e);
            return false;
        }
        // The "_Type_" recorded in the serialized data must equal this form's bill parameter name,
        // so data exported for a different parameter type is rejected.
        if (!(map != null && StringUtils.equals((String) map.get("_Type_"), billParameter))){
            String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，数据记录的类型和当前表单不匹配，请确认数据是否正确。", "BillParameterImpl_10", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, displayName, billFormId));
            return false;
        }
        try {
            // A trial conversion whose result is discarded; it only surfaces conversion errors
            // before ParameterWriter is called.
            ParameterUtils.serializeToDataEntity(data, billParameter);
        }catch (Exception e) {
            logger.error("单据参数data数据解析异常", e);
            String errTpl = ResManager.loadKDString("%1$s(%2$s)单据参数数据解析异常，请确认数据是否正确 %3$s。", "BillParameterImpl_11", "sys-ricc-business", new Object[0]);
            sdpOutputParams.append(String.format(errTpl, displayName, billFormId, e.getMessage()), e);
            return false;
        }
        return true;
    }
}
