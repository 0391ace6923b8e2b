/*
 * Exercises the BillParameterImpl packet through the shared test support: export of two forms,
 * import of that export into another data set, import of a hand-written packet with eight entries
 * of which one is valid, and refusals for missing permission or an unreadable file. The exported
 * packet is a JSON array of entries with a formId and a data string, and import reports
 * successCount and failedCount in the result map.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.param.ParameterReader;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class BillParameterImplTest extends PacketTestSupport {

    /**
     * Exports pm_order and sm_invoice from the source data set and checks that each number appears
     * next to its name, tab-separated as CommonUtil formats it, before returning the file path.
     */
    private String exportBoth() throws Exception {
        useData("source", 1);
        SdpOutputParams out = run("BillParameterImpl", "export", "entitynumber=bos_formmeta", "rows=pm_order,sm_invoice", localPath());
        assertTrue(out.isSuccess());
        assertTrue(out.getSelectedInfo().contains("pm_order\t\tPurchase order"));
        assertTrue(out.getSelectedInfo().contains("sm_invoice\t\tSales invoice"));
        return out.getExportFilePath();
    }

    @Test
    public void exportWritesOneEntryPerForm() throws Exception {
        JSONArray packet = JSON.parseArray(read(exportBoth()));
        assertEquals("pm_order", packet.getJSONObject(0).getString("formId"));
        // The data field is itself a JSON string, so it is parsed a second time to read maxlines.
        assertEquals(200, JSON.parseObject(packet.getJSONObject(0).getString("data")).getIntValue("maxlines"));
        assertEquals("sm_invoice", packet.getJSONObject(1).getString("formId"));
        // Progress is expected once per exported form: two forms give 50 then 100.
        assertEquals(Arrays.asList(50, 100), progress);
    }

    @Test
    public void importSavesEveryParameter() throws Exception {
        String packet = exportBoth();
        useData("target", 1);
        SdpOutputParams out = run("BillParameterImpl", "import", "fileUrl=" + packet, "guideInfo.name=Bill parameters");
        assertTrue(out.getError().toString(), out.isSuccess());
        assertEquals(2, out.getParam().get("successCount"));
        assertEquals(0, out.getParam().get("failedCount"));
        // Values from the source are readable in the target after import, here maxlines 200 and
        // autoaudit false.
        assertEquals(200L, ParameterReader.getBillParameter("pm_order").get("maxlines"));
        assertFalse(ParameterReader.getBillParameter("sm_invoice").getBoolean("autoaudit"));
    }

    @Test
    public void importReportsEachBadEntryAndSavesTheRest() throws Exception {
        useData("target", 1);
        // The Java escapes leave backslash-quoted JSON, so inside the outer packet this decodes to
        // the data string {"_Type_":"pm_order_param","maxlines":7}.
        String good = "{\\\"_Type_\\\":\\\"pm_order_param\\\",\\\"maxlines\\\":7}";
        // Only the first entry is valid; the others cover an empty formId, a form without
        // metadata, a non-bill entity, a bill without parameters, empty data, data typed for
        // another form and a non-numeric maxlines.
        String packet = write("[{\"formId\":\"pm_order\",\"data\":\"" + good + "\"},"
                + "{\"formId\":\"\",\"data\":\"" + good + "\"},"
                + "{\"formId\":\"xx_none\",\"data\":\"" + good + "\"},"
                + "{\"formId\":\"bd_material\",\"data\":\"" + good + "\"},"
                + "{\"formId\":\"im_receipt\",\"data\":\"" + good + "\"},"
                + "{\"formId\":\"sm_invoice\",\"data\":\"\"},"
                + "{\"formId\":\"sm_invoice\",\"data\":\"" + good + "\"},"
                + "{\"formId\":\"pm_order\",\"data\":\"{\\\"_Type_\\\":\\\"pm_order_param\\\",\\\"maxlines\\\":\\\"many\\\"}\"}]");
        SdpOutputParams out = run("BillParameterImpl", "import", "fileUrl=" + packet, "guideInfo.name=Bill parameters");
        String error = out.getError().toString();
        assertFalse(out.isSuccess());
        // The summary comes first and counts all eight entries, one of them saved.
        assertTrue(error, error.startsWith("存在导入不成功的单据参数，总数：8,成功数：1。"));
        assertTrue(error, error.contains("无法获取单据参数表单信息，表单id为空。"));
        assertTrue(error, error.contains("xx_none的表单元数据不存在。"));
        assertTrue(error, error.contains("Material(bd_material)不是单据实体类型。"));
        assertTrue(error, error.contains("Inventory receipt(im_receipt)没有配置单据参数。"));
        assertTrue(error, error.contains("Sales invoice(sm_invoice)配置的单据参数数据为空。"));
        assertTrue(error, error.contains("Sales invoice(sm_invoice)单据参数数据解析异常，数据记录的类型和当前表单不匹配"));
        assertTrue(error, error.contains("Purchase order(pm_order)单据参数数据解析异常，请确认数据是否正确"));
        assertEquals(1, out.getParam().get("successCount"));
        assertEquals(7, out.getParam().get("failedCount"));
        // The last pm_order entry fails to parse, so the value 7 from the first entry is the one
        // kept.
        assertEquals(7L, ParameterReader.getBillParameter("pm_order").get("maxlines"));
    }

    @Test
    public void importRefusesWithoutGrantOrReadableFile() throws Exception {
        String packet = exportBoth();
        // With the second target data set the import is refused for lack of permission, reported
        // under the guide name, and no bos_billparameter.json appears in the host data directory.
        useData("target", 2);
        SdpOutputParams out = run("BillParameterImpl", "import", "fileUrl=" + packet, "guideInfo.name=Bill parameters");
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString(), out.getError().toString().startsWith("Bill parameters：权限不足"));
        assertFalse(new File(System.getProperty("ricc.host.data"), "bos_billparameter.json").exists());

        // A file URL that does not exist ends with the read error tip filled with the guide name.
        out = run("BillParameterImpl", "import", "fileUrl=" + packet + ".missing", "guideInfo.name=Bill parameters");
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString().startsWith("Bill parameters导入时读取文件出错"));
    }
}
