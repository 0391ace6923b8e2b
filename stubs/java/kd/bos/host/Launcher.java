package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * Host stand-in's launcher: does the host's part of one data packet job and no more. It builds
 * the input of a plug-in from its arguments, calls it on the data folder that the system property
 * ricc.host.data names, as the user that ricc.host.user names, and prints the progress it is handed
 * and every field of the result.
 * <pre>
 * Launcher PLUGIN export|import [key=value ...]
 *   rows=PK,PK            the selected rows; their number and name come from the entitynumber rows
 *   localpath=DIR         where an export writes (default .)
 *   fileUrl=FILE          the packet file to import (fileName is its name)
 *   custparam.KEY=VALUE   a custparam value
 *   guideInfo.PATH=VALUE  a guide value, such as guideInfo.page.number=FORM
 *   KEY=VALUE             any other parameter, such as entitynumber, entityname or filters
 * </pre>
 */
public final class Launcher {

    private static final String PLUGINS = "kd.sys.ricc.business.datapacket.core.impl.plugin.";

    private Launcher() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        SdpOutputParams out = run(percent -> System.out.println("progress: " + percent + "%"), args);
        System.out.println("success: " + out.isSuccess());
        System.out.println("exportFilePath: " + out.getExportFilePath());
        System.out.println("selectedInfo:\n" + out.getSelectedInfo());
        System.out.println("param: " + out.getParam());
        System.out.println("error:\n" + out.getError());
        System.out.println("devError:\n" + out.getDevError());
    }

    public static SdpOutputParams run(AddPacketProgress progress, String... args) throws ReflectiveOperationException {
        ISubDataPacket plugin = (ISubDataPacket) Class.forName(PLUGINS + args[0]).newInstance();
        SdpInputParams in = new SdpInputParams();
        in.setAddPacketProgress(progress);
        in.setLocalPath(".");
        Map<String, Object> custParam = new HashMap<>();
        in.getParam().put("custparam", custParam);
        JSONObject guide = new JSONObject();
        String rows = "";
        for (int i = 2; i < args.length; i++) {
            String key = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(key.length() + 1);
            if ("rows".equals(key)) {
                rows = value;
            } else if ("localpath".equals(key)) {
                in.setLocalPath(value);
            } else if (key.startsWith("custparam.")) {
                custParam.put(key.substring("custparam.".length()), value);
            } else if (key.startsWith("guideInfo.")) {
                JSONObject at = guide;
                String[] path = key.substring("guideInfo.".length()).split("\\.");
                for (int p = 0; p < path.length - 1; p++) {
                    if (!at.containsKey(path[p])) {
                        at.put(path[p], new JSONObject());
                    }
                    at = at.getJSONObject(path[p]);
                }
                at.put(path[path.length - 1], value);
            } else {
                in.getParam().put(key, value);
            }
        }
        in.getParam().put("guideInfo", HostData.toObject(new DynamicObjectType("ricc_guide"), guide));
        for (String pk : rows.isEmpty() ? new String[0] : rows.split(",")) {
            ListSelectedRow row = new ListSelectedRow(pk.matches("\\d+") ? (Object) Long.valueOf(pk) : pk);
            String entity = (String) in.getParam().get("entitynumber");
            DynamicObject data = entity == null ? null : HostData.findFirst(entity, new QFilter("id", "=", pk));
            if (data != null) {
                row.setNumber(data.getString("number"));
                row.setName(data.getString("name"));
            }
            in.getSelectRows().add(row);
        }
        if (in.getParam().containsKey("fileUrl")) {
            in.getParam().putIfAbsent("fileName", new File((String) in.getParam().get("fileUrl")).getName());
        }
        return "export".equals(args[1]) ? plugin.exportPacket(in) : plugin.importPacket(in);
    }
}
