package kd.sys.ricc.business.datapacket.schedule;

/**
 * 数据包进度反馈，由调度任务传入
 */
public interface AddPacketProgress {

    /**
     * @param percent 已完成的百分比
     */
    void feedback(int percent);
}
