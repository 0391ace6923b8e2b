/*
 * Moves workflow process definitions between environments as a zip of scheme files, one kind of
 * sub data packet. Export takes the selected rows, or every row matching the packet filters, asks
 * the workflow repository for each row's export scheme, and writes the schemes into one zip under
 * the packet's local path while reporting progress. Import reads every entry of an uploaded zip
 * and turns each .scheme file into an import parameter, after checking for duplicates and clashes
 * with existing definitions. It then checks mobile bill summary settings and deploys all
 * parameters in one call, through a reflectively found workflow method or else the repository's
 * importSchemes. Both directions report errors, selected rows and counts through the returned
 * SdpOutputParams, and the parsing steps share the one serializer field.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationError;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * ClassName : WFProcessImpl <br/>
 * Description : 流程管理导入导出<br/>
 */
public class WFProcessImpl implements ISubDataPacket {
    private final static Log logger = LogFactory.getLog(WFProcessImpl.class);
    /**
     * Shared by importSchemeFile and checkMobileBillSummaryCfg. importSchemeFile switches it to
     * ignore collection primary key values, and the later deserializing in
     * checkMobileBillSummaryCfg reuses this same instance with that setting.
     */
    private final DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
    // 流程定义编码字段
    private static final String PROCESS_NUMBER = "key";
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SYS_RICC_BUSINESS = "sys-ricc-business";

    /**
     * Exports the chosen process definitions into one zip and returns the zip path only when every
     * row exported without error. Rows come from the selection, or from a filter query when the
     * selection is empty. selectedInfo lists each row with its running number, number and name,
     * and is set whenever the zip stream closed normally.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A null input stops here with only a message, before any permission check or file
        // creation.
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("流程管理导出失败，参数错误，请联系管理员。",
                    "WFProcessImpl_0", SYS_RICC_BUSINESS, new Object[0]));
            return sdpOutputParams;
        }
        // The output object is handed to the helper, so any denial message comes from there. This
        // method only clears the success flag and returns before touching the file system.
        boolean hasPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "wf",
                "wf_processdefinition", getProcessName(), sdpOutputParams, "4730fc9f000004ae");
        if (!hasPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        Map<String, Object> param = sdpInputParams.getParam();
        String entityName = (String) param.get("entityname");
        String entityNumber = (String) param.get("entitynumber");
        ListSelectedRowCollection rows = sdpInputParams.getSelectRows();
        // An empty selection means "export by filter", not "export nothing": every row matching
        // the filters built from the param map is exported.
        if (rows.isEmpty()) {
            String filters = DataPacketHelper.getFilters(param);
            rows = CommonQuery.getAllSelectData(entityNumber, filters);
        }

        int size = rows.size();
        // 压缩包中文件比较多,需要使用压缩流来输出.
        String zipFilename = entityName + System.currentTimeMillis() + ".zip";
        String fullPath = WfUtils.checkPath(sdpInputParams.getLocalPath() + File.separator + zipFilename);
        File zipFile = FileUtils.createFile(fullPath);
        StringBuilder selectedInfo = new StringBuilder();
        // The title line comes first; the loop below adds one tab-separated line per row.
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // Holds the ids whose export scheme lookup threw. Their presence decides both whether
        // later schemes are written and the final success flag.
        List<Long> errorDataIds = new ArrayList<>();//导流程出现异常记录下异常的流程的id
        // 保存到压缩包
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            int i = 1;
            // 导出流程处理
            for (ListSelectedRow row : rows) {
                // i is post-incremented here, so after this line it is one ahead. Example: on the
                // third row the text shows 3, i becomes 4, and the progress call below reports i -
                // 1 = 3 rows handled.
                selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i++, row.getNumber(), row.getName()));
                // The primary key is cast straight to long, so it must be a numeric Long id.
                long id = (long) row.getPrimaryKeyValue();
                DeployFile deployFile = null;
                // A failing row is recorded and the loop continues, so selectedInfo and progress
                // still cover every row.
                try {
                    deployFile = this.getRepositoryService().getExportScheme(id);
                } catch (Exception e) {
                    //暂时log异常的数据
                    errorDataIds.add(id);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s",
                            "WFProcessImpl_1", SYS_RICC_BUSINESS, new Object[0]), entityName, id, CommonUtil.getExceptionDetailInfo(e));
                    sdpOutputParams.getDevError().append(StringUtils.addPeriodIfMissing(errorMsg));
                    logger.error(errorMsg);
                }
                // 如果导出有错数据不添加到压缩包,后边直接导出失败
                if (errorDataIds.isEmpty() && deployFile != null) {
                    DataPacketHelper.exportWfToZipFile(out, deployFile);
                }
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i - 1);
            }
            // At this point success only means the stream closed cleanly; failed rows override it
            // below.
            sdpOutputParams.setSuccess(true);
        } catch (Exception e) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(CommonConstant.getExportFileErrorTip(), entityName);
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
            return sdpOutputParams;
        }

        //传递异常给上层流程
        if (!errorDataIds.isEmpty()) {
            sdpOutputParams.setSuccess(false);
            List<String> errProcessNumbers = new ArrayList<>();
            DynamicObjectCollection errModels = QueryServiceHelper.query("wf_processdefinition", PROCESS_NUMBER,
                    new QFilter("id", "in", errorDataIds).toArray());
            errModels.forEach(errModel -> errProcessNumbers.add(errModel.getString(PROCESS_NUMBER)));
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s可能存在脏数据导致导出失败, " +
                            "请联系管理员查看monitor日志进行排查，异常数据id：%2$s, 对应流程管理编码：%3$s。",
                    "WFProcessImpl_2", SYS_RICC_BUSINESS, new Object[0]),
                    entityName, errorDataIds.toString(), errProcessNumbers.toString()));
        }
        sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        // The zip path is exposed only on success, so callers never receive a partial zip.
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setExportFilePath(zipFile.getAbsolutePath());
        }
        return sdpOutputParams;
    }

    /**
     * Imports a zip of scheme files taken from the attachment file service at the fileUrl param.
     * Every entry is parsed first; any invalid entry aborts the whole import before deploying.
     * Then all parameters are deployed together. The returned param map always carries
     * successCount and failedCount when the parsing stage finished, but is not set when parsing
     * failed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        guide.getString("name");
        // Import needs two permission codes; on denial it returns before the file is opened.
        boolean hasPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "wf",
                "wf_processdefinition", getProcessName(), sdpOutputParams, "47150e89000000ac", "4730fc9f000003ae");
        if (!hasPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // processNumsMap maps each process key to the entry name it came from. It lives across all
        // entries, so a key repeated in two files is caught.
        List<ImportSchemeParameter> schemeParameters = new ArrayList<>(16);
        Map<String, String> processNumsMap = new HashMap<>(16);
        int successCount = 0;
        int total = 0;
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName("GBK"))) {
            ZipEntry zipEntry = null;
            // 遍历压缩包中的每一个文件，并且导入。
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // total counts every entry, including ones that later fail. It is the base for
                // both counts reported at the end.
                total++;
                // 获取压缩包中的每一个文件的名字
                String name = zipEntry.getName();
                // closeEntry runs in finally so the stream is left consistent even when parsing
                // throws. The exception still ends the loop through the outer catch.
                try {
                    ImportSchemeParameter parameter = importSchemeFile(zipIn, name, processNumsMap);
                    schemeParameters.add(parameter);
                } finally {
                    zipIn.closeEntry();
                }
            }
            // With no entries a message is added and processing continues, and the block below
            // adds its own message too.
            if (schemeParameters.isEmpty()) {
                sdpOutputParams.append(ResManager.loadKDString("压缩中不包含有效的方案文件，请重新上传。",
                        "WFProcessImpl_3", SYS_RICC_BUSINESS, new Object[0]));
            }
        } catch (KDBizException e) {
            // A KDBizException already carries a finished message from importSchemeFile, so only
            // that message is shown. Other exceptions get full detail. Both return before any
            // deploy, so one bad entry stops the whole import.
            logger.error(e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("处理文件时发生错误：%s。",
                    "WFProcessImpl_4", SYS_RICC_BUSINESS, new Object[0]), e.getMessage()));
            return sdpOutputParams;
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(ResManager.loadKDString("处理文件时发生错误：%s。",
                            "WFProcessImpl_4", SYS_RICC_BUSINESS, new Object[0]),
                    CommonUtil.getExceptionDetailInfo(e)));
            return sdpOutputParams;
        }

        try {
            if (schemeParameters.isEmpty()) {
                sdpOutputParams.append(ResManager.loadKDString("没有需要新建或覆盖的流程。", "WFProcessImpl_5",
                        SYS_RICC_BUSINESS, new Object[0]));
            } else {
                List<ValidationError> errors;
                //1、按流程收集方案内容，key为流程编码和导入类型
                Map<String, String> procNumberContent = new HashMap<>(schemeParameters.size());
                for (ImportSchemeParameter schemeParameter : schemeParameters) {
                    String procNumberImportType = String.format("%1$s,%2$s", schemeParameter.getNumber(),
                            schemeParameter.getImportType().toString());
                    procNumberContent.put(procNumberImportType, schemeParameter.getSchemeContent());
                }

                //2、覆盖时校验移动单据审批摘要设置页面提示
                if (checkMobileBillSummaryCfg(schemeParameters, procNumberContent, sdpOutputParams)) {
                    // 3、反射调用流程处理提供的新增的导入接口,并获取错误条数
                    int error = 0;
                    try {
                        // The newer deploy method is looked up by name at run time. Its result is
                        // read through processOperationResult.
                        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
                        // 使用反射获取WFImplementService，以避免编译时依赖
                        Method getServiceMethod = service.getClass().getMethod("getService", Class.class);
                        Object wfImplementService = getServiceMethod.invoke(service,
                                Class.forName("kd.bos.workflow.implement.service.WFImplementService"));

                        // 反射调用deploySchemeMigrated方法
                        Method deployMethod = wfImplementService.getClass().getMethod("deploySchemeMigrated",
                                List.class);
                        Object result = deployMethod.invoke(wfImplementService, schemeParameters);
                        error = processOperationResult(result, sdpOutputParams);
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        logger.info("ricc部署流程管理，找不到新的接口或方法，沿用旧的方法进行导入。");
                        // 如果WFImplementService或deploySchemeMigrated方法不存在，使用原有的方法
                        errors = this.getRepositoryService().importSchemes(schemeParameters);
                        error = errors.size();
                    } catch (IllegalAccessException e) {
                        // Access and invocation failures are rethrown unchecked and land in the
                        // outer catch, which records them as an import error.
                        throw new RuntimeException(CommonConstant.getInsufficientAccessMessage(), e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(CommonConstant.getInvocationErrorTip(), e);
                    }

                    // Example: 5 entries and a failed result whose data list has 2 items give 3
                    // successes and 2 failures.
                    successCount = total - error;
                }
            }
        } catch (Exception e) {
            sdpOutputParams.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("导入流程管理文件时发生错误：%s。",
                    "WFProcessImpl_6", SYS_RICC_BUSINESS, new Object[0]), e.getMessage());
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
        }
        // The final flag depends only on whether any error text was collected, so it overrides
        // every earlier setSuccess call.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        // 记录成功与失败数量
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    /**
     * 处理流程操作的结果。
     * 该方法通过反射调用流程相关的API，处理流程操作的结果，并将结果记录在给定的sdpOutputParams对象中。
     *
     * @param operationResult 操作结果对象，通过反射调用获得。
     * @param sdpOutputParams 用于输出操作结果的SdpOutputParams对象。
     * @return 处理后的错误数量，如果没有错误则为0。
     * @throws NoSuchMethodException    反射调用方法不存在时抛出。
     * @throws InvocationTargetException 反射调用方法执行过程中发生异常时抛出。
     * @throws IllegalAccessException   反射调用方法时发生访问权限问题时抛出。
     */
    private static int processOperationResult(Object operationResult, SdpOutputParams sdpOutputParams)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The result type is known only by its isSuccess, getMessage and getData methods, all
        // looked up by name. A missing one throws NoSuchMethodException to the caller.
        Class<?> resultClass = operationResult.getClass();
        // 获取isSuccess方法并调用
        Method isSuccessMethod = resultClass.getMethod("isSuccess");
        boolean success = (boolean) isSuccessMethod.invoke(operationResult);
        // 获取getMessage方法并调用
        Method getMessageMethod = resultClass.getMethod("getMessage");
        String message = (String) getMessageMethod.invoke(operationResult);
        // 获取getData方法并调用
        Method getDataMethod = resultClass.getMethod("getData");
        Object data = getDataMethod.invoke(operationResult);
        // 使用JSON工具类打印data
        logger.info("ricc流程管理部署结果：success:" + success + "message: " + message + "data: "
                + (data != null ? JSON.toJSONString(data) : "null"));
        // A failed call always adds its message. It counts the size of the data when that is a
        // List, and 1 error when the data is null or not a List.
        if (!success) {
            // The engine's message is passed as the format argument, so it appears inside the
            // localized text.
            sdpOutputParams.append(ResManager.loadKDString("流程导入失败，%1$s，详细信息请到monitor查看。",
                    "WFProcessImpl_15", SYS_RICC_BUSINESS, new Object[]{message}));
            return data instanceof List ? ((List<?>) data).size() : 1;
        }
        return 0;
    }

    /**
     * The service is fetched from the factory on every call; nothing is cached on this instance.
     */
    private RepositoryService getRepositoryService() {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        return service.getRepositoryService();
    }

    /**
     * <p>
     * 作用：解析压缩包中的流程方案文件并生成导入参数
     * </p>
     *
     * @param zipIn     压缩文件流
     * @param filename  文件名
     * @param processNums  存储流程编码和方案文件名的map
     * @return 流程方案导入参数
     */
    private ImportSchemeParameter importSchemeFile(ZipInputStream zipIn, String filename, Map<String, String> processNums) throws IOException {
        // Only names ending in .scheme are accepted. Any other entry, a directory entry included,
        // throws and aborts the whole import.
        if (!filename.endsWith(".scheme")) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件中含有不合法的文件：%s。",
                    "WFProcessImpl_7", SYS_RICC_BUSINESS, new Object[0]), filename));
        }
        // Reads the content of the entry the stream is currently positioned on, so it must run
        // before closeEntry.
        String content = DataPacketHelper.getZipFileContent(zipIn);
        ImportSchemeParameter parameter = new ImportSchemeParameter();
        parameter.setFilename(filename);
        if (WfUtils.isEmpty(content)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s 文件内容为空。",
                    "WFProcessImpl_8", SYS_RICC_BUSINESS, new Object[0]), filename));
        }

        // 通过dcxml序列化解析scheme文件
        serializer.setColloctionIgnorePKValue(true);
        // Parsing here only validates the file and reads its first definition. The raw text, not
        // the parsed object, is what gets deployed.
        ExportScheme exportScheme = (ExportScheme) serializer.deserializeFromString(content, null);
        if (exportScheme == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的scheme文件。",
                    "WFProcessImpl_9", SYS_RICC_BUSINESS, new Object[0]), filename));
        }
        parameter.setSchemeContent(content);
        List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
        // Only the first process definition is used, and the list is assumed to be non-empty.
        DynamicObject processDefinition = processDefinitions.get(0);
        String entrabill = processDefinition.getString("entrabill");
        String number = processDefinition.getString(PROCESS_NUMBER);
        //判断文件中是否存在重复的流程编码，存在不能导入，因为会将最后一个编码的流程覆盖
        String existFileName = processNums.get(number);
        // A key already seen in an earlier entry is rejected, naming both files. Otherwise the
        // later entry would overwrite the earlier one at deploy.
        if (!StringUtils.isEmpty(existFileName)) {
            // 文件“%1$s”与“%2$s”中存在重复的流程编码“%3$s”, 不允许导入，请您重新打包去掉重复的数据后再试.
            throw new KDBizException(String.format(ResManager.loadKDString("文件“%1$s”与“%2$s”中存在重复的流程编码“%3$s”, " +
                            "不允许导入，请您重新打包去掉重复的数据后再试。", "WFProcessImpl_14", SYS_RICC_BUSINESS, new Object[0]),
                    filename, existFileName, number));
        }
        // The key is recorded only after the check passes, so the first file that uses it keeps
        // it.
        processNums.put(number, filename);
        // Matches an existing definition with the same key but a different entrabill. That means
        // the key already belongs to a process for another bill, and the import stops.
        QFilter[] filters = new QFilter[]{
                new QFilter(PROCESS_NUMBER, "=", number),
                new QFilter("entrabill", "!=", entrabill)
        };
        if (QueryServiceHelper.exists("wf_processdefinition", filters)) {
            throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。",
                    "WFProcessImpl_10", SYS_RICC_BUSINESS, new Object[0]), number));
        }
        ImportExportProcessUtil.checkProcessTypeConsistent(number, processDefinition.getString("type"),
                true);

        parameter.setName(processDefinition.getString("name"));
        parameter.setNumber(processDefinition.getString(PROCESS_NUMBER));
        // Every parsed file is marked as a CREATE import. This is the type text the summary check
        // later reads back from the map key.
        parameter.setImportType(ImportType.getImportType("CREATE"));

        // 查找现在有的流程定义，记录下Diff结果
        RepositoryService service = this.getRepositoryService();
        // When a definition with this key already exists, its stored resource is diffed against
        // the file's default scheme resource, and the result travels with the parameter.
        ProcessDefinitionEntity latestProcDef = service.getLatestProcessDefinitionByKey((String) processDefinition.get(PROCESS_NUMBER));
        if (latestProcDef != null) {
            ResourceEntity resource = service.getResourceById(latestProcDef.getResourceId());
            ProcessDiffResult result = DynamicSchemeUtil.diffProcessNodes(resource.getData(),
                    getDefaultSchemeResource(exportScheme));
            parameter.setDiffResult(result);
        }
        return parameter;
    }

    /**
     * Finds the first scheme flagged isdefault and returns the data of the resource whose id
     * equals its jsonresourceid, or that resource's content when the data is empty. It returns
     * null when no scheme is default or the first default has no matching resource. The break
     * means later defaults are never tried.
     */
    private String getDefaultSchemeResource(ExportScheme exportScheme) {
        List<DynamicObject> schemes = exportScheme.getSchemes();
        List<DynamicObject> resources = exportScheme.getResources();
        for (DynamicObject scheme : schemes) {
            if (!scheme.getBoolean("isdefault")) {
                continue;
            }
            Long resourceId = scheme.getLong("jsonresourceid");
            for (DynamicObject resource : resources) {
                if (resourceId.equals(resource.get("id"))) {
                    String data = resource.getString("data");
                    return WfUtils.isNotEmpty(data) ? data : resource.getString("content");
                }
            }
            break;
        }
        return null;
    }

    /**
     * <p>
     * 作用：校验移动单据审批摘要设置
     * <p>
     *
     * @param schemeParameters  流程方案导入参数
     * @param procNumberContent 流程编码和流程的内容
     * @return 是否允许导入
     */
    private boolean checkMobileBillSummaryCfg(List<ImportSchemeParameter> schemeParameters, Map<String, String> procNumberContent, SdpOutputParams sdpOutputParams) {
        // Each process's scheme is deserialized again to read its mobile bill summary settings.
        // Existing summaries on the same bill type mark the parameter to overwrite them. Any that
        // exist under another bill type block the import. A null or empty map passes.
        if (procNumberContent != null && !procNumberContent.isEmpty()) {
            StringBuilder sameEntityMbSummaryNumbers = new StringBuilder();
            StringBuilder notSameEntityMbSummaryNumbers = new StringBuilder();
            // 如果与对应的流程编码和流程类型都相同，则提示已存在并且覆盖
            for (Map.Entry<String, String> entry : procNumberContent.entrySet()) {
                String procNumber = entry.getKey().split(",")[0];
                String importType = entry.getKey().split(",")[1];
                String schemeContent = entry.getValue();
                ExportScheme exportScheme = (ExportScheme) serializer.deserializeFromString(schemeContent, null);
                List<DynamicObject> mobileBillSummarys = exportScheme.getMobileBillSummaryCfg();
                if (mobileBillSummarys != null && !mobileBillSummarys.isEmpty()) {
                    StringBuilder sameMbSummaryNumbers = new StringBuilder();
                    StringBuilder notSameMbSummaryNumbers = new StringBuilder();
                    // 区分单据类型相同和不同的移动单据摘要设置
                    getTargetMobileBillSummarys(mobileBillSummarys, importType, sameMbSummaryNumbers, notSameMbSummaryNumbers);
                    // Every number was appended with a trailing full-width comma, so a non-trivial
                    // list is longer than 1. The substring drops that last comma, e.g. "S1，S2，"
                    // becomes "S1，S2".
                    if (sameMbSummaryNumbers.length() > 1) {
                        String mbSummaryNumbers = sameMbSummaryNumbers.substring(0, sameMbSummaryNumbers.length() - 1);
                        sameEntityMbSummaryNumbers.append(String.format(ResManager.loadKDString("流程%1$s中的移动单据摘要设置%2$s，",
                                "WFProcessImpl_11", SYS_RICC_BUSINESS, new Object[0]), procNumber, mbSummaryNumbers));
                        for (ImportSchemeParameter schemeParameter : schemeParameters) {
                            // 流程编码相同，则覆盖摘要设置
                            if (procNumber.equals(schemeParameter.getNumber())) {
                                // Every parameter with this process number is told to overwrite
                                // the existing summary settings when deployed.
                                schemeParameter.setCoverSummaryCfg(Boolean.TRUE);
                            }
                        }
                    }
                    if (notSameMbSummaryNumbers.length() > 1) {
                        String summaryNumbers = notSameMbSummaryNumbers.substring(0, notSameMbSummaryNumbers.length() - 1);
                        notSameEntityMbSummaryNumbers.append(String.format(ResManager.loadKDString("流程%1$s中的移动单据摘要设置%2$s，",
                                "WFProcessImpl_11", SYS_RICC_BUSINESS, new Object[0]), procNumber, summaryNumbers));
                    }
                }
            }

            // 给出提示不允许导入
            if (notSameEntityMbSummaryNumbers.length() > 1) {
                String errorNotification = String.format(ResManager.loadKDString("%s已经存在，但对应的单据实体不相同，" +
                                "不允许导入，请修改编码后再尝试导入。",
                        "WFProcessImpl_12", SYS_RICC_BUSINESS, new Object[0]),
                        notSameEntityMbSummaryNumbers.substring(0, notSameEntityMbSummaryNumbers.length() - 1));
                sdpOutputParams.append(errorNotification);
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     * 作用：获取实体类型相同和不相同的流程摘要设置编码
     * </p>
     *
     * @param mobileBillSummarys      流程摘要设置
     * @param importType              流程导入类型：新建、覆盖或不执行
     * @param sameMbSummaryNumbers    实体类型相同的流程摘要设置编码
     * @param notSameMbSummaryNumbers 实体类型不同的流程摘要设置编码
     */
    private void getTargetMobileBillSummarys(List<DynamicObject> mobileBillSummarys, String importType,
                                             StringBuilder sameMbSummaryNumbers, StringBuilder notSameMbSummaryNumbers) {
        // Two existence queries run per summary: the same number on the same bill type, and the
        // same number on any other bill type. One number can land in both lists. An import type of
        // DONOTHING adds it to neither.
        for (DynamicObject mobileBillSummary : mobileBillSummarys) {
            String summaryNumber = mobileBillSummary.getString("number");
            String billType = mobileBillSummary.getString("billtype_id");
            QFilter numberFilter = new QFilter("number", "=", summaryNumber);
            QFilter sameBillTypeFilter = new QFilter("billtype", "=", billType);
            boolean existsSameEntityMbSummary = QueryServiceHelper.
                exists("wf_mbillsummary_cfg", new QFilter[] {numberFilter, sameBillTypeFilter});
            if (existsSameEntityMbSummary && !ImportType.DONOTHING.
                toString().equals(importType)) {
                sameMbSummaryNumbers.append(summaryNumber).append('，');
            }
            QFilter otherBillTypeFilter = new QFilter("billtype", "!=", billType);
            boolean existsNotSameEntityMbSummary = QueryServiceHelper.
                exists("wf_mbillsummary_cfg", new QFilter[] {numberFilter, otherBillTypeFilter});
            if (existsNotSameEntityMbSummary && !ImportType.DONOTHING.
                toString().equals(importType)) {
                notSameMbSummaryNumbers.append(summaryNumber).append('，');
            }
        }
    }

    /**
     * Localized display name of this packet type, passed to both permission checks.
     */
    private String getProcessName() {
        return ResManager.loadKDString("流程管理", "WFProcessImpl_13", SYS_RICC_BUSINESS,
                new Object[0]);
    }

}
