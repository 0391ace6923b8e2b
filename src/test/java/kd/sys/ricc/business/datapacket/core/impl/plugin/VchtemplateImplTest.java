/*
 * Tests the voucher template plug-in, which needs an accounting organisation as a custparam
 * argument for both export and import. Export writes a JSON array of the selected templates.
 * Import looks the organisation up in the target by its number and stores every template under it.
 * The refusal tests check each precondition in turn: a missing organisation, an id and number that
 * do not match, unreadable content, and a user without grant.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class VchtemplateImplTest extends PacketTestSupport {

    private SdpOutputParams export(String... custParam) throws Exception {
        // Without a custParam the last argument repeats entitynumber, so the call carries no
        // organisation; only the first custParam is ever used.
        return run("VchtemplateImpl", "export", "entitynumber=ai_vchtemplate", "entityname=Templates",
                "rows=7001,7002", localPath(), custParam.length > 0 ? custParam[0] : "entitynumber=ai_vchtemplate");
    }

    @Test
    public void exportWritesTheSelectedTemplates() throws Exception {
        useData("source", 1);
        SdpOutputParams out = export("custparam.org=100");
        assertTrue(out.getError().toString(), out.isSuccess());
        assertEquals(2, JSON.parseArray(read(out.getExportFilePath())).size());
        assertTrue(out.getSelectedInfo().contains("VT-REC\t\tReceipt voucher"));
    }

    @Test
    public void exportRefusesWithoutOrganisationOrGrant() throws Exception {
        useData("source", 1);
        SdpOutputParams out = export();
        assertFalse(out.isSuccess());
        // With no org argument the error is the organisation message alone.
        assertEquals("导出失败，获取导入核算组织失败。", out.getError().toString().trim());

        System.setProperty("ricc.host.user", "2");
        out = export("custparam.org=100");
        assertFalse(out.isSuccess());
        // Unlike the bill type failure, a refused template export leaves an empty path, not null.
        assertEquals("", out.getExportFilePath());
        assertTrue(out.getError().toString().startsWith("没有凭证模板的导出权限"));
    }

    @Test
    public void importSavesUnderTheOrganisationFoundByNumber() throws Exception {
        useData("source", 1);
        String file = export("custparam.org=100").getExportFilePath();
        useData("target", 1);
        SdpOutputParams out = importFile("VchtemplateImpl", file, "custparam.org=100", "custparam.org_number=ORG100");
        assertTrue(out.getError().toString(), out.isSuccess());
        // Both templates land with org.id 200, the target organisation found by number ORG100, not
        // the id 100 passed in custparam.org.
        assertEquals(2, HostData.rows("ai_vchtemplate").size());
        for (DynamicObject template : HostData.rows("ai_vchtemplate")) {
            assertEquals(200L, template.getLong("org.id"));
        }
    }

    @Test
    public void importRefusals() throws Exception {
        useData("target", 1);
        // Valid JSON that holds no templates, so only the argument and grant checks can pass.
        String file = write("{\"not\": \"templates\"}");
        assertTrue(importFile("VchtemplateImpl", file).getError().toString().startsWith("导入失败，请填写导入核算组织。"));
        // Id 100 with number ORG900 is refused, and the message quotes both values.
        assertTrue(importFile("VchtemplateImpl", file, "custparam.org=100", "custparam.org_number=ORG900").getError().toString()
                .contains("组织id：100，组织编码：ORG900。"));
        // Org 200 alone passes the organisation checks and then fails on the content.
        SdpOutputParams out = importFile("VchtemplateImpl", file, "custparam.org=200");
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString(), out.getError().toString().startsWith("凭证模板导入失败，请检查文件内容"));

        System.setProperty("ricc.host.user", "2");
        // With user 2 the same call fails on permission instead of content, so the grant is
        // checked first, and no template row is written.
        out = importFile("VchtemplateImpl", file, "custparam.org=200");
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString().startsWith("没有凭证模板的[查询, 导入]权限"));
        assertTrue(HostData.rows("ai_vchtemplate").isEmpty());
    }
}
