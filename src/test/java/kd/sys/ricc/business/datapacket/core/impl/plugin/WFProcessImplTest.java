/*
 * Tests the workflow process definition plug-in, which exports selected definitions as a zip of
 * .scheme entries and imports such a zip back. Unlike the design import, an illegal entry, an
 * empty entry, a duplicate process number or an empty archive refuses the whole archive before
 * anything is deployed. A re-import of changed schemes covers the definitions, keeps one mobile
 * bill summary setting and writes a log row describing the node changes.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.HostData;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class WFProcessImplTest extends PacketTestSupport {

    private static final String ORDER = "Proc_pm_order_audit.scheme";

    private static final String INVOICE = "Proc_sm_invoice_audit.scheme";

    /**
     * Every export starts from user 1's copy of the source sample.
     */
    private SdpOutputParams export(String rowsOrFilters) throws Exception {
        useData("source", 1);
        return run("WFProcessImpl", "export", "entitynumber=wf_processdefinition", "entityname=PD", localPath(), rowsOrFilters);
    }

    private SdpOutputParams importZip(Map<String, String> files) throws Exception {
        // Each call zips the given entries afresh into a new temporary file.
        return run("WFProcessImpl", "import", "fileUrl=" + zip(files), "guideInfo.name=PD");
    }

    @Test
    public void exportWritesOneSchemeFilePerDefinition() throws Exception {
        SdpOutputParams out = export("rows=8501,8502");
        Map<String, String> files = entries(out.getExportFilePath());
        assertEquals(Arrays.asList(ORDER, INVOICE), Arrays.asList(files.keySet().toArray()));
        // The order scheme text carries its mobile bill summary number MBS_pm_order, which the
        // last test collides with.
        assertTrue(files.get(ORDER).contains("MBS_pm_order"));
        // Two definitions give two progress reports, 50 then 100.
        assertEquals(Arrays.asList(50, 100), progress);

        // Filtering on entrabill pm_order keeps only the order scheme.
        out = export("filters={\"entrabill\":\"pm_order\"}");
        assertEquals("[" + ORDER + "]", entries(out.getExportFilePath()).keySet().toString());
    }

    @Test
    public void importDeploysThenRecordsTheDiffAndCoversSummaries() throws Exception {
        Map<String, String> files = entries(export("rows=8501,8502").getExportFilePath());
        useData("target", 1);
        SdpOutputParams out = importZip(files);
        assertTrue(out.getError().toString(), out.isSuccess());
        assertEquals(2, out.getParam().get("successCount"));
        assertEquals(0, out.getParam().get("failedCount"));
        // A first deploy into an empty target leaves no log rows.
        assertTrue(HostData.rows("wf_log").isEmpty());

        // A plain text replace renames node check to review in the invoice scheme; every
        // occurrence of check in that text changes.
        files.put(INVOICE, files.get(INVOICE).replace("check", "review"));
        out = importZip(files);
        assertTrue(out.getError().toString(), out.isSuccess());
        // Still two definitions and one summary setting, so the re-import covers instead of
        // adding; the log row at index 1 describes the invoice diff.
        assertEquals(2, HostData.rows("wf_processdefinition").size());
        assertEquals(1, HostData.rows("wf_mbillsummary_cfg").size());
        assertEquals("Proc_sm_invoice_audit: added nodes [review], removed nodes [check]",
                HostData.rows("wf_log").get(1).getString("description"));
    }

    @Test
    public void importRefusesTheWholeArchive() throws Exception {
        Map<String, String> exported = entries(export("rows=8501,8502").getExportFilePath());
        useData("target", 1);
        // A working copy, so entries can be added and cleared while exported stays intact for the
        // later cases.
        Map<String, String> files = new LinkedHashMap<>(exported);
        files.put("readme.txt", "not a scheme");
        // One illegal entry refuses the archive even though both schemes in it are valid.
        assertTrue(importZip(files).getError().toString().startsWith("处理文件时发生错误：文件中含有不合法的文件：readme.txt。"));
        files.clear();
        // Empty entry text is reported by the entry's name.
        files.put("empty.scheme", "");
        assertTrue(importZip(files).getError().toString().startsWith("处理文件时发生错误：empty.scheme 文件内容为空。"));
        files.clear();
        files.put(ORDER, exported.get(ORDER));
        // Two entries with the same scheme text share one process number.
        files.put("copy.scheme", exported.get(ORDER));
        assertTrue(importZip(files).getError().toString().contains("文件“copy.scheme”与“Proc_pm_order_audit.scheme”中存在重复的流程编码"));
        files.clear();
        // An empty map gives a zip with no entries, which yields two messages on separate lines.
        SdpOutputParams out = importZip(files);
        assertEquals("压缩中不包含有效的方案文件，请重新上传。" + System.lineSeparator() + "没有需要新建或覆盖的流程。", out.getError().toString().trim());
        // None of the refused archives deployed anything.
        assertTrue(HostData.rows("wf_processdefinition").isEmpty());

        files.put(ORDER, exported.get(ORDER));
        // Deploys the order scheme; the result is not checked and only sets up the conflict below.
        importZip(files);
        // Same process number bound to sm_invoice collides with the pm_order definition just
        // deployed.
        files.put(ORDER, exported.get(ORDER).replace("\"pm_order\"", "\"sm_invoice\""));
        assertTrue(importZip(files).getError().toString().contains("已存在流程编码为 Proc_pm_order_audit 的其他单据流程"));
    }

    @Test
    public void importRefusesASummaryNumberOfAnotherBillType() throws Exception {
        Map<String, String> files = entries(export("rows=8501").getExportFilePath());
        useData("target", 1);
        // Seeds a summary setting numbered MBS_pm_order but owned by sm_invoice, the same number
        // the order scheme carries.
        Files.write(new File(System.getProperty(HostData.FOLDER), "wf_mbillsummary_cfg.json").toPath(),
                "[{\"id\": 1, \"number\": \"MBS_pm_order\", \"billtype\": \"sm_invoice\"}]".getBytes(StandardCharsets.UTF_8));
        SdpOutputParams out = importZip(files);
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString().startsWith("流程Proc_pm_order_audit中的移动单据摘要设置MBS_pm_order已经存在，但对应的单据实体不相同"));
        // The summary conflict stops the import before the definition is saved.
        assertTrue(HostData.rows("wf_processdefinition").isEmpty());
    }
}
