/*
 * Tests the plug-ins that export and import JSON packets for receipt/payment rules and bill types,
 * each run through the launcher against a fresh copy of a sample data folder. Exports read the
 * source sample. Imports switch the host to a copy of the target sample and feed back the file an
 * export wrote, which stays in its temporary folder after the switch. Most import tests run the
 * same packet twice to check that the second pass updates rows in place. Permission refusals are
 * checked by changing the ricc.host.user property between runs.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * Bill types and receipt/payment rules, the JSON data packets.
 */
public class JsonPacketTest extends PacketTestSupport {

    /**
     * Guide arguments for bill type imports; the name Bill types comes back as the prefix of the
     * permission error checked below.
     */
    private static final String[] BILL_TYPE_GUIDE = {"guideInfo.name=Bill types",
            "guideInfo.page.number=ricc_billtypeguide", "guideInfo.page.bizappid=ricc"};

    /**
     * Always exports from user 1's copy of the source sample into a new local folder; rows is a
     * comma list of the ids to select.
     */
    private SdpOutputParams export(String plugin, String entity, String rows) throws Exception {
        useData("source", 1);
        return run(plugin, "export", "entitynumber=" + entity, "entityname=Rows", "rows=" + rows, localPath());
    }

    @Test
    public void exportRecpayRulesFillsBlankTexts() throws Exception {
        SdpOutputParams out = export("CasRecpayRuleImpl", "cas_recpayrule", "501,502");
        assertTrue(out.getSelectedInfo().contains("RPR-002\t\tCustomer receipts"));
        // The exported file is a JSON object whose data array holds the rules, each with its entry
        // rows under entryentity.
        JSONArray rules = JSON.parseObject(read(out.getExportFilePath())).getJSONArray("data");
        JSONObject first = rules.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        // The *str fields are the blank texts the test name refers to; the export is expected to
        // fill them with display names, or with entity numbers as the payee and payer types show.
        assertEquals("Bank transfer", first.getString("e_paymenttypestr"));
        assertEquals("Purchase receipt", first.getString("e_receivingtypestr"));
        assertEquals("Operating outflow", first.getString("e_fundflowitemstr"));
        assertEquals("bd_supplier", first.getString("e_payeetypestr"));
        assertEquals("bos_org", first.getString("e_payertypestr"));
        assertEquals("Acme Ltd", first.getString("e_recerstr"));
        assertEquals("Petty cash", rules.getJSONObject(0).getJSONArray("entryentity").getJSONObject(1).getString("e_paymenttypestr"));
        // The second rule's first entry gets no payment type text at all, so the key reads as null
        // rather than filled.
        assertNull(rules.getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).get("e_paymenttypestr"));
    }

    @Test
    public void importRecpayRulesInsertsThenUpdates() throws Exception {
        // The packet path survives the switch to the target sample because the export wrote it
        // under its own temporary folder.
        String packet = export("CasRecpayRuleImpl", "cas_recpayrule", "501,502").getExportFilePath();
        useData("target", 1);
        // Imported twice: both passes report two successes and the row count stays two, so the
        // second pass updates the existing rules instead of inserting copies.
        for (int i = 0; i < 2; i++) {
            SdpOutputParams out = importFile("CasRecpayRuleImpl", packet, "guideInfo.name=Rules");
            assertTrue(out.getError().toString(), out.isSuccess());
            assertEquals(2, out.getParam().get("successCount"));
        }
        assertEquals(2, HostData.rows("cas_recpayrule").size());
        DynamicObject rule = HostData.rows("cas_recpayrule").get(0);
        // The first rule keeps its source id 501 and its filled entry texts.
        assertEquals(501L, rule.getPkValue());
        assertEquals("Bank transfer", rule.getDynamicObjectCollection("entryentity").get(0).getString("e_paymenttypestr"));
    }

    @Test
    public void exportBillTypesCarriesStoredParameters() throws Exception {
        SdpOutputParams out = export("BillTypeImpl", "bos_billtype", "1001,1002");
        JSONObject packet = JSON.parseObject(read(out.getExportFilePath()));
        assertEquals(2, packet.getJSONArray("data").size());
        JSONObject parameters = packet.getJSONObject("billTypeParameter");
        // Only one of the two exported bill types carries stored parameters, so billTypeParameter
        // has a single key.
        assertEquals(1, parameters.size());
        // Parameters are keyed by bill type id twice, then by form number; the value is itself
        // JSON text and is parsed again below.
        String data = parameters.getJSONObject("1001").getJSONObject("1001").getString("pm_order");
        assertEquals("order_a4", JSON.parseObject(data).getString("printtemplate"));
        // One progress report of 100 for the whole export; progress belongs to this test instance,
        // so other tests add nothing to it.
        assertEquals(Arrays.asList(100), progress);
    }

    @Test
    public void exportFailsOnBillTypeWithoutForm() throws Exception {
        // Bill type 1003 makes the whole export fail: no file is written, although 1001 on its own
        // exports in the test above.
        SdpOutputParams out = export("BillTypeImpl", "bos_billtype", "1001,1003");
        assertFalse(out.isSuccess());
        assertNull(out.getExportFilePath());
        // The error names the failing row by its id and its number.
        assertTrue(out.getError().toString(), out.getError().toString().contains("单据类型id：1003，单据类型编码：pm_order_BT_X"));
    }

    @Test
    public void importBillTypesSavesParametersWithGrantOnly() throws Exception {
        String packet = export("BillTypeImpl", "bos_billtype", "1001,1002").getExportFilePath();
        // User 2 lacks the grant on the target copy.
        useData("target", 2);
        SdpOutputParams out = importFile("BillTypeImpl", packet, BILL_TYPE_GUIDE);
        assertFalse(out.isSuccess());
        // The refusal is prefixed with the guide name and leaves bos_billtype empty, so nothing is
        // written before the permission check fails.
        assertTrue(out.getError().toString().startsWith("Bill types：权限不足"));
        assertTrue(HostData.rows("bos_billtype").isEmpty());

        // Switching only the user keeps the same target folder, so this import starts from the
        // state the refusal left.
        System.setProperty("ricc.host.user", "1");
        out = importFile("BillTypeImpl", packet, BILL_TYPE_GUIDE);
        assertTrue(out.getError().toString(), out.isSuccess());
        // Three successes are reported while two bill type rows land, and the parameter of 1001
        // becomes readable through SystemParamServiceHelper.
        assertEquals(3, out.getParam().get("successCount"));
        assertEquals(2, HostData.rows("bos_billtype").size());
        DynamicObject parameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("pm_order", "pm_order_typeparam", 1001L);
        assertTrue(parameter.getBoolean("needaudit"));
    }

    @Test
    public void importBillTypesMovesRowsOffTakenIdsAndParametersFollow() throws Exception {
        String packet = export("BillTypeImpl", "bos_billtype", "1001,1002").getExportFilePath();
        useData("target", 1);
        // Replaces the target's bill types: id 1001 is taken by a local row with another number,
        // and 2002 already holds number sm_invoice_BT_S.
        Files.write(Paths.get(System.getProperty(HostData.FOLDER), "bos_billtype.json"), ("[{\"id\": 1001, \"number\": \"local_BT\"},"
                + "{\"id\": 2002, \"number\": \"sm_invoice_BT_S\"}]").getBytes(StandardCharsets.UTF_8));
        // Run twice to check that a repeated import neither moves rows again nor duplicates them.
        for (int i = 0; i < 2; i++) {
            assertTrue(importFile("BillTypeImpl", packet, BILL_TYPE_GUIDE).isSuccess());
        }
        // Three rows remain: the local row keeps id 1001 and its number, while pm_order_BT_S is
        // stored under 2003 instead of its exported id.
        assertEquals(3, HostData.rows("bos_billtype").size());
        assertEquals("local_BT", HostData.findFirst("bos_billtype", new QFilter("id", "=", 1001L)).getString("number"));
        assertEquals(2003L, HostData.findFirst("bos_billtype", new QFilter("number", "=", "pm_order_BT_S")).getPkValue());
        // One parameter row after two imports, and its billtypeid follows the bill type to 2003
        // instead of the exported 1001.
        assertEquals(1, HostData.rows("bos_billtypeparameter").size());
        assertEquals(2003L, HostData.rows("bos_billtypeparameter").get(0).getLong("billtypeid"));
    }
}
