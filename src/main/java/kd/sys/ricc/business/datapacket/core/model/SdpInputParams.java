/*
 * Carries what a sub-packet needs for one run: the selected rows to export, an optional progress
 * callback, the local directory for export files and a free-form parameter map. The row collection
 * and map are created once and returned live, so callers fill them through the getters.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 子数据包的输入参数
 */
public class SdpInputParams {

    private final ListSelectedRowCollection selectRows = new ListSelectedRowCollection();

    /**
     * May stay null; ScheduleUtil then skips progress feedback.
     */
    private AddPacketProgress addPacketProgress;

    /**
     * Directory the export file is written into; the exporter appends a file separator and the
     * file name.
     */
    private String localPath;

    private final Map<String, Object> param = new HashMap<>();

    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }

    public void setAddPacketProgress(AddPacketProgress addPacketProgress) {
        this.addPacketProgress = addPacketProgress;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
