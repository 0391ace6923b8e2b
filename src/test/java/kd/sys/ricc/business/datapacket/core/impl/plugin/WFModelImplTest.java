/*
 * Tests the workflow design plug-in, which exports selected designs as a zip holding one .process
 * entry per design and imports such a zip back. Export selects rows either by an id list or by a
 * JSON filter on entrabill, and a design that cannot be loaded fails the whole export. Import
 * handles entries one by one: bad entries are reported and counted as failures while valid ones
 * are still deployed. A second import of the same designs covers the existing rows.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.HostData;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class WFModelImplTest extends PacketTestSupport {

    /**
     * Entry name of the pm_order design in an exported zip.
     */
    private static final String ORDER = "Proc_pm_order_audit.process";

    private SdpOutputParams export(String... rowsOrFilters) throws Exception {
        useData("source", 1);
        // Only the first argument is passed on; it is either rows= or filters=.
        return run("WFModelImpl", "export", "entitynumber=wf_model", "entityname=WF", localPath(), rowsOrFilters[0]);
    }

    private SdpOutputParams importZip(String zip) throws Exception {
        // fileName is the archive name the import's messages quote, as the error checks below
        // show.
        return run("WFModelImpl", "import", "fileUrl=" + zip, "fileName=designs.zip", "guideInfo.name=WF");
    }

    @Test
    public void exportWritesOneProcessFilePerDesign() throws Exception {
        SdpOutputParams out = export("rows=8001,8002");
        assertTrue(out.isSuccess());
        assertEquals(Arrays.asList(ORDER, "Proc_sm_invoice_audit.process"), Arrays.asList(entries(out.getExportFilePath()).keySet().toArray()));
        // Two designs give two progress reports, 50 then 100.
        assertEquals(Arrays.asList(50, 100), progress);
        assertTrue(out.getSelectedInfo().contains("2\t\tProc_sm_invoice_audit\t\tSales invoice audit"));
    }

    @Test
    public void exportSelectsByFilterAndFailsOnAnUnloadableDesign() throws Exception {
        // A filter on entrabill selects only the sm_invoice design.
        SdpOutputParams out = export("filters={\"entrabill\":\"sm_invoice\"}");
        assertEquals("[Proc_sm_invoice_audit.process]", entries(out.getExportFilePath()).keySet().toString());

        // 8003 cannot be loaded, so the export fails as a whole and writes no zip, even with 8001
        // valid.
        out = export("rows=8001,8003");
        assertFalse(out.isSuccess());
        assertNull(out.getExportFilePath());
        assertTrue(out.getError().toString().contains("异常数据id：[8003], 对应流程设计编码：[Proc_bd_material_lost]"));
        // The user error names the id and design number, while the dev error carries the exception
        // text for 8003.
        assertTrue(out.getDevError().toString().contains("WF8003导出时发生异常"));
    }

    @Test
    public void importDeploysAndCovers() throws Exception {
        String zip = export("rows=8001,8002").getExportFilePath();
        useData("target", 1);
        // The second import reports two successes again and leaves two rows, so it covers the
        // designs instead of adding copies.
        for (int i = 0; i < 2; i++) {
            SdpOutputParams out = importZip(zip);
            assertTrue(out.getError().toString(), out.isSuccess());
            assertEquals(2, out.getParam().get("successCount"));
        }
        assertEquals(2, HostData.rows("wf_model").size());
        assertEquals("pm_order", HostData.rows("wf_model").get(0).getString("entrabill"));
    }

    @Test
    public void importReportsBadEntriesAndDeploysTheRest() throws Exception {
        // The exported text of a single design is reused to build hand-made archives.
        String order = entries(export("rows=8001").getExportFilePath()).get(ORDER);
        useData("target", 1);
        Map<String, String> files = new LinkedHashMap<>();
        files.put(ORDER, order);
        // Not a .process entry, so it is reported as an illegal file.
        files.put("readme.txt", "not a design");
        // Same process as the first entry under another entry name, so it is reported as a
        // duplicate.
        files.put("again.process", order);
        // The process number is renamed first so the duplicate check does not catch it; then the
        // bill is pointed at xx_none, which the target lacks.
        files.put("lost.process", order.replace("Proc_pm_order_audit", "Proc_lost").replace("\"pm_order\"", "\"xx_none\""));
        SdpOutputParams out = importZip(zip(files));
        String error = out.getError().toString();
        assertTrue(error, error.contains("designs.zip中含有不合法的文件：readme.txt。"));
        assertTrue(error, error.contains("designs.zip中的Proc_pm_order_audit.process文件。 与  designs.zip中的again.process文件中的流程重复。"));
        assertTrue(error, error.contains("单据 xx_none 不存在，不能导入。"));
        // Of the four entries only the first deploys; the other three are counted as failures
        // without stopping it.
        assertEquals(1, out.getParam().get("successCount"));
        assertEquals(3, out.getParam().get("failedCount"));

        files.clear();
        // Same process number as the deployed design but bound to sm_invoice, so it is refused as
        // another bill's process.
        files.put("other.process", order.replace("\"pm_order\"", "\"sm_invoice\""));
        error = importZip(zip(files)).getError().toString();
        assertTrue(error, error.contains("已存在流程编码为 Proc_pm_order_audit 的其他单据流程"));

        System.setProperty("ricc.host.user", "2");
        out = importZip(zip(files));
        // Without grant the import is refused as a whole, and wf_model still holds only the one
        // design from the first archive.
        assertTrue(out.getError().toString().startsWith("流程设计：权限不足"));
        assertEquals(1, HostData.rows("wf_model").size());
    }
}
