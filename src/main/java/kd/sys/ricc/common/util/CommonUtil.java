/*
 * Helpers shared by packets: turn a row selection into a long id array plus a numbered summary,
 * and flatten an exception's cause chain into one line of text.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 公共工具
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 把选中行转成id数组，并记录选中数据的信息
     *
     * @return ids：long[]，selectedInfo：序号、编码、名称
     */
    public static Map<String, Object> getLongArrByRowCollection(ListSelectedRowCollection rows, String entityName) {
        long[] ids = new long[rows.size()];
        StringBuilder selectedInfo = new StringBuilder(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        int i = 0;
        for (ListSelectedRow row : rows) {
            // Each primary key must be a Number or the cast fails; i is advanced here, so the
            // summary numbering starts at 1.
            ids[i++] = ((Number) row.getPrimaryKeyValue()).longValue();
            selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i, row.getNumber(), row.getName()));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("ids", ids);
        result.put("selectedInfo", selectedInfo.toString());
        return result;
    }

    /**
     * 异常及其各层原因的信息
     */
    public static String getExceptionDetailInfo(Throwable e) {
        StringBuilder detail = new StringBuilder();
        // Walks from the exception down through getCause, using the class name where a message is
        // null; e.g. a wrapper with message "save failed" around a cause with no message gives
        // "save failed" followed by that cause's class name.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (detail.length() > 0) {
                detail.append(" ");
            }
            detail.append(cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage());
        }
        return detail.toString();
    }
}
