/*
 * Localised message templates loaded by key from the sys-ricc-common resources, with the Chinese
 * text as default; callers fill the placeholders with String.format.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共常量与提示
 */
public final class CommonConstant {

    private static final String SYS_RICC_COMMON = "sys-ricc-common";

    private CommonConstant() {
    }

    /**
     * @return 一个%s：实体名称
     */
    public static String getImportFileErrorTip() {
        // Filled with the entity name by importPacket when the packet file cannot be read or
        // parsed.
        return ResManager.loadKDString("%s导入时读取文件出错，请检查文件是否正确。", "CommonConstant_0", SYS_RICC_COMMON);
    }

    /**
     * @return 一个%s：实体名称
     */
    public static String getExportFileErrorTip() {
        return ResManager.loadKDString("%s导出文件时发生错误。", "CommonConstant_1", SYS_RICC_COMMON);
    }

    /**
     * @return 两个%s：编码和名称所属的实体名称
     */
    public static String getSelectedTitle() {
        // The header uses the same double-tab layout as the rows CommonUtil appends, and %n ends
        // the line with the platform separator.
        return ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称%n", "CommonConstant_2", SYS_RICC_COMMON);
    }

    public static String getInsufficientAccessMessage() {
        return ResManager.loadKDString("权限不足，请联系管理员授权。", "CommonConstant_3", SYS_RICC_COMMON);
    }

    public static String getInvocationErrorTip() {
        return ResManager.loadKDString("调用接口时发生异常。", "CommonConstant_4", SYS_RICC_COMMON);
    }
}
