/*
 * Converts a completed-of-total count into a percentage for the optional progress callback.
 */
package kd.sys.ricc.business.schedule;

import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 调度工具
 */
public final class ScheduleUtil {

    private ScheduleUtil() {
    }

    /**
     * 按完成数和总数反馈完成百分比，总数为0时即全部完成
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int total, int complete) {
        if (addPacketProgress != null) {
            // Integer division truncates, e.g. 1 of 3 gives 33 and 1000 of 1200 gives 83; a zero
            // total reports 100 instead of dividing by zero.
            addPacketProgress.feedback(total == 0 ? 100 : complete * 100 / total);
        }
    }
}
