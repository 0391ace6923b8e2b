/*
 * Shared helpers for packet implementations: a permission check that records every missing item in
 * the output, a reader that turns the page filter parameter into a JSON string, and zip helpers
 * that write one deploy file per entry or read the current entry as UTF-8 text.
 */
package kd.sys.ricc.business.datapacket.core.helper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.FileUtils;

/**
 * 数据包公共方法
 */
public final class DataPacketHelper {

    private DataPacketHelper() {
    }

    /**
     * 校验当前用户是否拥有全部权限项，缺少时把提示写入输出结果
     */
    public static boolean checkPermissions(long userId, String appId, String formId, String entityName,
                                           SdpOutputParams sdpOutputParams, String... permItemIds) {
        List<String> missing = new ArrayList<>();
        // Every item is checked even after one fails, so the message lists all missing ones; with
        // no items at all the result is true.
        for (String permItemId : permItemIds) {
            if (!PermissionServiceHelper.checkPermission(userId, appId, formId, permItemId)) {
                missing.add(permItemId);
            }
        }
        if (!missing.isEmpty()) {
            // The list prints in its toString form, e.g. missing items a and b show as [a, b]; the
            // boolean returned mirrors whether this message was added.
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s：%2$s缺少的权限项：%3$s。",
                    "DataPacketHelper_0", "sys-ricc-business"), entityName, CommonConstant.getInsufficientAccessMessage(), missing));
        }
        return missing.isEmpty();
    }

    /**
     * 页面的过滤条件json
     */
    public static String getFilters(Map<String, Object> param) {
        Object filters = param.get("filters");
        // A String is returned as is and null stays null; any other object, such as a map
        // {status=C}, is serialised to {"status":"C"}, the form CommonQuery.getAllSelectData
        // parses.
        return filters == null || filters instanceof String ? (String) filters : JSON.toJSONString(filters);
    }

    /**
     * 把流程文件写入压缩包
     */
    public static void exportWfToZipFile(ZipOutputStream zipOut, DeployFile deployFile) throws IOException {
        // The entry is named by the deploy file name, and a name repeated in one zip makes
        // putNextEntry throw ZipException; the content is written as UTF-8 and the entry is closed
        // before the caller adds the next one.
        zipOut.putNextEntry(new ZipEntry(deployFile.getName()));
        zipOut.write(deployFile.getContent().getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
    }

    /**
     * 读取压缩包当前文件的内容
     */
    public static String getZipFileContent(ZipInputStream zipIn) throws IOException {
        // ZipInputStream reports end of stream at the end of the current entry, so only that entry
        // is read, and the stream stays open for the next getNextEntry call.
        return FileUtils.inputStreamToString(zipIn);
    }
}
