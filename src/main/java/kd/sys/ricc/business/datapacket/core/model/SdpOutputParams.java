/*
 * Collects the outcome of one export or import: a success flag, user-facing error text, stack
 * traces kept apart for administrators, the export file path, the selection summary and a result
 * map such as successCount and failedCount.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * 子数据包的输出结果：错误信息给用户，开发错误信息（异常堆栈）给管理员
 */
public class SdpOutputParams {

    /**
     * Starts false, so an import hook has to set it true before import continues.
     */
    private boolean success;

    private final StringBuilder error = new StringBuilder();

    private final StringBuilder devError = new StringBuilder();

    private String exportFilePath;

    private String selectedInfo;

    private Map<String, Object> param;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void append(String message) {
        // Each message ends with the platform line separator so several errors read as separate
        // lines.
        error.append(message).append(System.lineSeparator());
    }

    public void append(String message, Throwable e) {
        append(message);
        StringWriter stackTrace = new StringWriter();
        // The stack trace goes only to devError, keeping it out of the user text while the message
        // still lands in error.
        e.printStackTrace(new PrintWriter(stackTrace));
        devError.append(stackTrace);
    }

    /**
     * Returned live, not copied; importPacket decides success from its length, so any append marks
     * the result unsuccessful.
     */
    public StringBuilder getError() {
        return error;
    }

    public StringBuilder getDevError() {
        return devError;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
