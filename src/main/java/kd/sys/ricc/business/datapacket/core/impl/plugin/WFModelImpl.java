/*
 * Packs workflow process designs into a zip file and deploys them back from one, as a data-packet
 * plug-in. Export checks the caller's permission and resolves the selected rows, or every row
 * matching the filters. It then loads each deploy model by id, writes it into a timestamped zip
 * under the local path and reports progress per row. Import reads each ".process" entry from an
 * attachment zip, and checkAndDeployModel parses it with the shared serializer, rejects
 * duplicates, missing bills and number clashes, and deploys it through a reflective service call
 * or the repository. Both paths report results and messages through one SdpOutputParams.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileUtils;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 流程数据包
 */
public class WFModelImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(WFModelImpl.class);
    /**
     * One serializer is kept per instance and reused for every imported file; it is bound to the
     * deploy-model binder so that text deserializes into DeployModel.
     */
    private final DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
    /**
     * Used both as the model number column in wf_model queries and as the field read from parsed
     * and queried models.
     */
    private static final String WFMODEL_NUMBER = "key";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Only export guards a null input; importPacket reads its parameters directly.
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("流程设计导出失败，参数错误，请联系管理员。",
                    "WFModelImpl_0", "sys-ricc-business", new Object[0]));
            return sdpOutputParams;
        }
        // 权限校验
        boolean hasPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                "wf", "wf_model",
                getModelName(), sdpOutputParams, "4730fc9f000004ae");
        // checkPermissions also receives sdpOutputParams, so whatever it records there is returned
        // with success set to false.
        if (!hasPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        Map<String, Object> param = sdpInputParams.getParam();
        String entityName = (String) param.get("entityname");
        String entityNumber = (String) param.get("entitynumber");
        // 记录选中行到规定的标准格式
        ListSelectedRowCollection rows = sdpInputParams.getSelectRows();
        // An empty selection means export all: the list filters are rebuilt from the parameters
        // and every matching row is fetched.
        if (rows.isEmpty()) {
            // 全选
            String filters = DataPacketHelper.getFilters(param);
            rows = CommonQuery.getAllSelectData(entityNumber, filters);
        }
        int size = rows.size();
        // The current millisecond count keeps repeated exports of one entity from sharing a file
        // name.
        String zipFilename = entityName + System.currentTimeMillis() + ".zip";
        String fullPath = sdpInputParams.getLocalPath() + File.separator + zipFilename;
        File zipFile = kd.sys.ricc.common.util.FileUtils.createFile(
                FileUtils.checkFileUrl(fullPath));
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

        List<Long> errorDataIds = new ArrayList<>();
        try (ZipOutputStream out =
                     new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {

            int i = 1;
            for (ListSelectedRow row : rows) {
                // i is post-incremented here, so after the first row i is 2 and the progress call
                // reports 1 of size rows done.
                selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i++, row.getNumber(),
                        row.getName()));
                long id = (long) row.getPrimaryKeyValue();

                // 获取流程模型
                DeployFile deployFile = null;
                try {
                    // A failed load is recorded by id, and its cause goes to the developer error
                    // text and the log instead of stopping the loop.
                    deployFile = getRepositoryService().getDeployModel(id);
                } catch (Exception exportError) {
                    errorDataIds.add(id);
                    String errorMsg =
                            StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s",
                                    "WFModelImpl_1", "sys-ricc-business", new Object[0]), entityName, id,
                                    CommonUtil.getExceptionDetailInfo(exportError)));
                    sdpOutputParams.getDevError().append(errorMsg);
                    logger.error(errorMsg);
                } // 导出单个数据
                // Once any id has failed, later rows are still listed in selectedInfo and counted
                // for progress but are no longer written into the archive.
                if (errorDataIds.isEmpty() && deployFile != null) {
                    DataPacketHelper.exportWfToZipFile(out, deployFile);
                }
                // 反馈进度
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i - 1);
            }
            // At this point success only means the archive was written without an exception;
            // recorded load failures override it below.
            sdpOutputParams.setSuccess(true);
        } catch (Exception ex) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(CommonConstant.getExportFileErrorTip(), entityName);
            sdpOutputParams.append(msg, ex);
            logger.error(msg, ex);
        }
        // Failed ids are mapped back to their model numbers with a single query, so the user
        // message names both the ids and the numbers.
        if (!errorDataIds.isEmpty()) {
            sdpOutputParams.setSuccess(false);
            List<String> errModelNumbers = new ArrayList<>();
            DynamicObjectCollection errModels =
                    QueryServiceHelper.query("wf_model", WFMODEL_NUMBER, new QFilter("id", "in", errorDataIds).toArray());
            errModels.forEach(errModel -> errModelNumbers.add(errModel.getString(WFMODEL_NUMBER)));
            sdpOutputParams.append(String.format(ResManager.loadKDString(
                    "%1$s可能存在脏数据导致导出失败, 请联系管理员查看monitor日志进行排查，异常数据id：%2$s, " +
                            "对应流程设计编码：%3$s。",
                    "WFModelImpl_2", "sys-ricc-business", new Object[0]), entityName, errorDataIds.toString(),
                    errModelNumbers.toString()));
        }
        sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        // The export path is exposed only when the whole export succeeded.
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setExportFilePath(zipFile.getAbsolutePath());
        }
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        String zipFileName = (String) param.get("fileName");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 权限校验
        boolean hasPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                "wf", "wf_model",
                getModelName(), sdpOutputParams, "47150e89000000ac", "4730fc9f000003ae");
        if (!hasPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // Maps each model number already seen in this archive to a description of the file it came
        // from, so that a second file carrying the same process is rejected.
        Map<String, String> procFileMap = new HashMap<>(8);
        int successCount = 0;
        int total = 0;
        try (
                InputStream inputStream = fileService.getInputStream(fileUrl);
                ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream),
                        Charset.forName("GBK"))
        ) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // total counts every entry, including rejected non-process ones, so those are
                // included in failedCount.
                total++;
                String fileName = zipEntry.getName();
                if (!fileName.endsWith(".process")) {
                    final String msg = String.format(ResManager.loadKDString("%1$s中含有不合法的文件：%2$s。",
                            "WFModelImpl_3", "sys-ricc-business", new Object[0]), zipFileName, fileName);
                    sdpOutputParams.append(msg);
                    continue;
                }
                // 读取文件内容
                String content = DataPacketHelper.getZipFileContent(zipIn);
                // 进行流程导入逻辑处理
                String errMsg = checkAndDeployModel(zipFileName, procFileMap, fileName, content);
                if (!StringUtils.isEmpty(errMsg)) {
                    sdpOutputParams.append(errMsg);
                    continue;
                }
                successCount++;
            }
        } catch (Exception ex) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(CommonConstant.getImportFileErrorTip(), entityName);
            sdpOutputParams.append(msg, ex);
            logger.error(msg, ex);
            return sdpOutputParams;
        }
        // Success depends only on the error text being empty, while the counts still report
        // partial progress; for example, three entries with two deployed give successCount 2 and
        // failedCount 1.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    /**
     * 获取流程资源服务
     *
     * @return 流程资源服务
     */
    private RepositoryService getRepositoryService() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    /*
      检查是否可以进行导入并且部署流程
     */
    private String checkAndDeployModel(String zipFileName, Map<String, String> procFileMap, String fileName,
                                       String content) {
        if (StringUtils.isEmpty(content)) {
            String msgTpl = ResManager.loadKDString("%1$s: %2$s 文件内容为空。", "WFModelImpl_4",
                    "sys-ricc-business", new Object[0]);
            return String.format(msgTpl, zipFileName, fileName);
        }
        // 此时生成的文件是内存中的文件，文件类型不可知，需要进一步使用processengine的
        // DCBinder进行拦截解析
        serializer.setColloctionIgnorePKValue(true);

        DeployModel deployModel = (DeployModel) serializer.deserializeFromString(content, null);
        if (deployModel == null) {
            String msgTpl = ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的process文件。",
                    "WFModelImpl_5", "sys-ricc-business", new Object[0]);
            return String.format(msgTpl, fileName);
        }
        //  本质这里只存在一个，通过list取出即可
        List<DynamicObject> models = deployModel.getModels();
        // Only the first model is read; the number, the bill, the type check and the final log
        // entry all come from it.
        DynamicObject model = models.get(0);
        String wfModelNumber = model.getString(WFMODEL_NUMBER);
        String entrabill = model.getString("entrabill");
        String procFile = procFileMap.get(wfModelNumber);
        if (procFile != null) {
            return String.format(ResManager.loadKDString("%1$s 与  %2$s中的%3$s文件中的流程重复。",
                    "WFModelImpl_6", "sys-ricc-business", new Object[0]), procFile, zipFileName, fileName);
        }
        // The number is reserved before the later checks, so even a file rejected below blocks any
        // later file with the same number in this archive.
        procFileMap.put(wfModelNumber, String.format(ResManager.loadKDString("%1$s中的%2$s文件。",
                "WFModelImpl_7", "sys-ricc-business", new Object[0]), zipFileName, fileName));
        // 判断是否实体是否已经存在, 存在的话需要判断对应的数据包实体是否一致
        if (!QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", entrabill)})) {
            return String.format(ResManager.loadKDString("单据 %s 不存在，不能导入。",
                    "WFModelImpl_8", "sys-ricc-business", new Object[0]), entrabill);
        }
        // A model with this number bound to a different bill blocks the import; one bound to the
        // same bill passes on to deployment.
        QFilter[] filters = new QFilter[]{new QFilter(WFMODEL_NUMBER, "=", wfModelNumber),
                new QFilter("entrabill", "!=", entrabill)};
        if (QueryServiceHelper.exists("wf_model", filters)) {
            return String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。",
                    "WFModelImpl_9", "sys-ricc-business", new Object[0]),
                    wfModelNumber);
        }
        // 校验流程类型是否一致
        ImportExportProcessUtil.checkProcessTypeConsistent(wfModelNumber, model.getString("type"), false);

        // The newer deployment service is located by reflection and receives the raw file content
        // rather than the parsed model; its result object is also read reflectively.
        try {
            WorkflowService service = ServiceFactory.getService(WorkflowService.class);
            Method getServiceMethod = service.getClass().getMethod("getService", Class.class);
            Object wfImplementService = getServiceMethod.invoke(service, Class.forName(
                    "kd.bos.workflow.implement.service.WFImplementService"));
            Method deployMethod = wfImplementService.getClass().getMethod("deployModelMigrated", String.class);
            // 用object接收返回结果，再通过反射解析
            Object result = deployMethod.invoke(wfImplementService, content);

            String error = processOperationResult(result);
            if (StringUtils.isNotBlank(error)) {
                return ResManager.loadKDString("流程%1$s导入失败，%2$s", "WFModelImpl_13", "sys-ricc-business",
                        new Object[]{wfModelNumber, error});
            }
        } catch (NoSuchMethodException | ClassNotFoundException reflectionError) {
            logger.info("ricc部署流程设计找不到新的接口和方法，沿用旧导入方法。");
            // 找不到新接口时沿用旧的部署方式，已存在同编码流程则覆盖
            QFilter[] qFilters = new QFilter[]{new QFilter(WFMODEL_NUMBER, "=", wfModelNumber)};
            boolean isCover = QueryServiceHelper.exists("wf_model", qFilters);
            boolean isCoverSummaryCfg = true;

            RepositoryService repositoryService =
                    ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            repositoryService.deployModel(deployModel, isCover, isCoverSummaryCfg);
        } catch (IllegalAccessException accessError) {
            throw new RuntimeException(CommonConstant.getInsufficientAccessMessage(), accessError);
        } catch (InvocationTargetException invocationError) {
            throw new RuntimeException(CommonConstant.getInvocationErrorTip(), invocationError);
        }
        // 部署流程后再额外添加日志
        WfUtils.addLog("wf_model", ResManager.loadKDString("导入流程", "WFModelImpl_10",
                        "sys-ricc-business", new Object[0]),
                // ID: {id} 编码: {number}。
                String.format(
                        ResManager.loadKDString("流程ID: %1$s 编码: %2$s。", "WFModelImpl_11",
                                "sys-ricc-business", new Object[0]), String.valueOf(models.get(0).getPkValue()),
                        wfModelNumber)
        );

        // null tells importPacket that this file was deployed.
        return null;
    }


    /**
     * 处理操作结果
     *
     * @param operationResult 操作结果
     * @return 异常信息
     * @throws NoSuchMethodException     no such method exception
     * @throws InvocationTargetException invocation target exception
     * @throws IllegalAccessException    illegal access exception
     */
    private static String processOperationResult(Object operationResult) throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        // The result is read only through public isSuccess, getMessage and getData methods looked
        // up by name, so any result type that provides them can be handled.
        Class<?> resultClass = operationResult.getClass();

        Method isSuccessMethod = resultClass.getMethod("isSuccess");
        boolean success = (boolean) isSuccessMethod.invoke(operationResult);

        Method getMessageMethod = resultClass.getMethod("getMessage");
        String message = (String) getMessageMethod.invoke(operationResult);

        Method getDataMethod = resultClass.getMethod("getData");
        Object data = getDataMethod.invoke(operationResult);

        logger.info("ricc流程部署结果：success: " + success + "message: " + message + "data: " + (data != null ? data : "null"));
        // A failed result returns its message as the error text; a successful one returns null,
        // and getData is only logged.
        if (!success) {
            return message;
        }
        return null;
    }


    /**
     * Localized display name passed to the permission checks of both import and export.
     */
    private String getModelName() {
        return ResManager.loadKDString("流程设计", "WFModelImpl_12",
                "sys-ricc-business", new Object[0]);
    }

}
