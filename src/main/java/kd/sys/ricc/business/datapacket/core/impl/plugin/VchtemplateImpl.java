/*
 * Exports and imports voucher template data packets by calling a processing class that is loaded
 * by name and invoked through reflection. Export checks the current user's export permission for
 * the chosen org, then passes the local path and selected ids to the processor and records either
 * its error or the returned file name. Import resolves the target org, checks two permissions and
 * gathers any missing ones into one message, then hands the temp file path and org id to the
 * processor. Both paths derive success from whether the output's error text is empty. The org is
 * resolved against a filter taken from another form plugin's F7 hook.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 凭证模板数据包的导入导出实现，通过反射调用凭证模板的文件处理类。
 */
public class VchtemplateImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(VchtemplateImpl.class);

    /**
     * Loaded through TypesContainer for both directions. It must expose public
     * exportTemplate(String, long[]) and uploadRule(String, Long) methods and a usable no-arg
     * constructor, because a new instance is created for each call.
     */
    private static final String PROCESS_CLASS = "kd.fi.ai.util.DapFileUtil";

    public static final String ORG = "org";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Starting with an empty path means every early return and every failure leaves an empty
        // export path rather than an unset one.
        sdpOutputParams.setExportFilePath("");
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，传入参数为空。", "VchtemplateImpl_0", "sys-ricc-business"));
            return sdpOutputParams;
        }

        Map<String, Object> customParam = sdpInputParams.getParam();
        String entityName = (String) customParam.get("entityname");
        Map<String, Object> inputParam = (Map<String, Object>) customParam.get("custparam");
        Object org = inputParam.get(ORG);

        if (org == null) {
            sdpOutputParams.append(ResManager.loadKDString("导出失败，获取导入核算组织失败。", "VchtemplateImpl_4", "sys-ricc-business"));
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // A non-numeric org value throws NumberFormatException here, outside the try block, so it
        // propagates to the caller.
        Long orgId = Long.parseLong(org.toString());

        //权限校验
        int hasExportPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId, "iep", "ai_vchtemplate", "4730fc9f000004ae");
        // Only a result of 1 counts as granted; any other value stops the export before any file
        // work is done.
        if (hasExportPermission != 1) {
            String permTips = ResManager.loadKDString("没有凭证模板的导出权限，请添加权限后再试。", "VchtemplateImpl_7", "sys-ricc-business");
            sdpOutputParams.append(permTips);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        //将集合转成数组
        Map<String, Object> resMap = CommonUtil.getLongArrByRowCollection(sdpInputParams.getSelectRows(), entityName);
        // The helper returns both the id array under "ids" and a text summary under "selectedInfo"
        // in one map.
        long[] selectedIds = (long[]) resMap.get("ids");

        //记录选中数据的信息
        sdpOutputParams.setSelectedInfo((String) resMap.get("selectedInfo"));

        Class<?> clazz = TypesContainer.getOrRegister(PROCESS_CLASS);
        Method method = null;
        try {
            method = clazz.getMethod("exportTemplate", String.class, long[].class);
            Map<String, String> result = (Map<String, String>) method.invoke(clazz.newInstance(), sdpInputParams.getLocalPath(), selectedIds);
            // Export results use the lowercase keys "error" and "fileName", while import reads
            // "ERROR".
            Object errMessage = result.get("error");
            if (StringUtils.isNotBlank(errMessage)) {
                sdpOutputParams.append(errMessage.toString());
            } else {
                sdpOutputParams.setExportFilePath(result.get("fileName"));
            }
        } catch (Exception e) {
            // Any exception, including one thrown inside the processor, is logged and appended
            // together with its detail text, so the success check below turns false.
            logger.error("凭证模板导出失败。", e);
            sdpOutputParams.append(
                StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("凭证模板导出失败。%1$s", "VchtemplateImpl_1",
                    "sys-ricc-business"), CommonUtil.getExceptionDetailInfo(e))), e);
        }
        //是否成功
        boolean success = sdpOutputParams.getError().length() <= 0;
        // Success is decided only by the accumulated error text, so any message appended above
        // marks the export as failed.
        sdpOutputParams.setSuccess(success);
        //增加完成百分比
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, sdpInputParams.getSelectRows().size(), sdpInputParams.getSelectRows().size());
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Failure is the default, so every early return below reports failure without setting it
        // again.
        sdpOutputParams.setSuccess(false);

        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        Map<String, Object> custParam = (Map<String, Object>) sdpInputParams.getParam().get("custparam");

        if (custParam.isEmpty()) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，请填写导入核算组织。", "VchtemplateImpl_3", "sys-ricc-business"));
            return sdpOutputParams;
        }

        Object org = custParam.get(ORG);

        if (org == null) {
            sdpOutputParams.append(ResManager.loadKDString("导入失败，获取导入核算组织失败。", "VchtemplateImpl_11", "sys-ricc-business"));
            return sdpOutputParams;
        }

        //组织暂存时，保存了代码
        Object orgNumber = custParam.get("org_number");

        // A return of 0 means neither the id nor the number matched an allowed org.
        Long orgId = getOrgId(org, orgNumber);
        //找不到组织时orgId为0
        if (orgId == 0L) {
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("凭证模板配置的导入核算组织在当前系统找不到"
                    + "或者不符合凭证模板导入核算组织过滤条件，组织id：%1$s，组织编码：%2$s。", "VchtemplateImpl_5",
                "sys-ricc-business"), org, orgNumber));
            return sdpOutputParams;
        }

        int hasViewPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
            orgId, "iep", "ai_vchtemplate", "47150e89000000ac");

        //保存没有权限的权限名称，用于提示
        Set<String> noPermissionItemName = new HashSet<>(2);

        if (hasViewPermission != 1) {
            noPermissionItemName.add(ResManager.loadKDString("查询", "VchtemplateImpl_8", "sys-ricc-business"));
        }

        //权限校验
        int hasImportPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
            orgId, "iep", "ai_vchtemplate", "4730fc9f000003ae");

        if (hasImportPermission != 1) {
            noPermissionItemName.add(ResManager.loadKDString("导入", "VchtemplateImpl_9", "sys-ricc-business"));
        }

        if (!noPermissionItemName.isEmpty()) {
            String msgTpl = ResManager.loadKDString("没有凭证模板的%s权限，请添加权限后再试。", "VchtemplateImpl_10", "sys-ricc-business");
            // The set is formatted through its toString, so when both checks fail the two names
            // appear together in brackets, in HashSet order.
            sdpOutputParams.append(String.format(msgTpl, noPermissionItemName));
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        //获取文件的临时路径
        String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 0);

        //反射调用凭证模板导入
        Class<?> clazz = TypesContainer.getOrRegister(PROCESS_CLASS);
        Method method = null;
        try {
            // The org id is boxed to match the Long parameter that getMethod looks up.
            method = clazz.getMethod("uploadRule", String.class, Long.class);
            Map<String, String> result = (Map<String, String>) method.invoke(clazz.newInstance(), tempFileUrl, orgId);
            // Any non-blank value under "ERROR" is wrapped in a message telling the user to check
            // the file content.
            Object errMessage = result.get("ERROR");
            if (StringUtils.isNotBlank(errMessage)) {
                sdpOutputParams.append(StringUtils.addPeriodIfMissing(
                    String.format(ResManager.loadKDString("凭证模板导入失败，请检查文件内容，%s", "VchtemplateImpl_6",
                        "sys-ricc-business"), errMessage)));
            }
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            logger.error("凭证模板导入发生异常。", e);
            // Only reflective exceptions are caught here; a runtime exception, such as a failed
            // cast of the result, propagates to the caller.
            sdpOutputParams.append(e.getMessage(), e);
        }

        boolean success = (sdpOutputParams.getError().length() <= 0);
        sdpOutputParams.setSuccess(success);

        return sdpOutputParams;
    }

    /**
     * 获取导入自动生成凭证模板的组织id.
     *
     * @param org 导入核算组织的id.
     * @param orgNumber 已暂存：导入核算组织编号.
     * @return 导入核算组织id.
     */
    private long getOrgId(Object org, Object orgNumber) {
        // The id is tried first, and the number second. Example: org "100" whose id appears in the
        // filter's id list returns 100 at once; otherwise bos_org is searched by number under the
        // same filter.
        Long orgId = Long.parseLong(org.toString());
        // 获取导入自动生成凭证模板的组织过滤条件
        QFilter vchFilter = getVchFilter();
        if (vchFilter != null) {
            // The filter's value is cast to a list of ids, and contains compares with Long
            // equality.
            List<Long> orgIdList = (ArrayList<Long>) vchFilter.getValue();
            if (orgIdList.contains(orgId)) {
                logger.info(String.format("导入凭证模板通过id找到组织信息，id为：%s", orgId));
                return orgId;
            }
        }

        QFilter qFilter = new QFilter("number", "=", orgNumber);
        // ANDing the filter means a number match must still satisfy the org restriction, so an org
        // outside it yields 0.
        qFilter.and(vchFilter);
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle("bos_org", "id,number", qFilter.toArray());
        if (orgInfo != null) {
            logger.info(String.format("导入凭证模板通过编码找到组织信息，编码为：%s", orgNumber));
            return orgInfo.getLong("id");
        }

        // 找不到返回初始值0
        return 0L;
    }

    /**
     * Builds a synthetic F7 event for field key "org" with an empty ListShowParameter, invokes the
     * plugin's beforeF7Select on a new instance, and reads back the first QFilter the plugin
     * placed on the list filter parameter. The result is null when the reflective call fails.
     */
    private QFilter getVchFilter() {
        QFilter qFilter = null;
        try {
            Class<?> clazz = TypesContainer.getOrRegister("kd.fi.ai.formplugin.ImportVchTemplatePlugin");
            Method method = clazz.getMethod("beforeF7Select", BeforeF7SelectEvent.class);
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(ORG);
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, 0, null);
            // The plugin writes its filter into this show parameter, so it must be set before the
            // invoke call; without it the read below would have nothing to cast.
            beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
            method.invoke(clazz.newInstance(), beforeF7SelectEvent);
            beforeF7SelectEvent.getCustomQFilters();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<QFilter> qfilterList = filterParam.getQFilters();
            // Only the first filter is used, so the plugin is expected to put the org restriction
            // at index 0.
            qFilter = qfilterList.get(0);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            logger.error("获取凭证模板界面点击导入时选择组织的过滤条件出错。", e);
        }
        return qFilter;
    }
}
