package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDBizException;
import kd.bos.host.DcDocument;
import kd.bos.host.HostData;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.validation.ValidationError;

/**
 * Host stand-in for the workflow service's repository, on the stand-in's rows: workflow designs
 * (wf_model, their design in wf_resource by resourceid), process definitions
 * (wf_processdefinition, their resourceid), their schemes (wf_scheme by processdefinitionid, the
 * design in jsonresourceid) and the mobile bill summary settings of a bill (wf_mbillsummary_cfg by
 * billtype). A workflow design carries no summary settings here.
 */
public class RepositoryService {

    public DeployFile getDeployModel(Long id) {
        DynamicObject model = row("wf_model", id);
        DeployModel deployModel = new DeployModel();
        deployModel.getModels().add(model);
        deployModel.getResources().add(row("wf_resource", model.get("resourceid")));
        return deployFile(model, ".process", deployModel, new DcxmlSerializer(DeployModel.getDCBinder()));
    }

    public void deployModel(DeployModel deployModel, boolean isCover, boolean isCoverSummaryCfg) {
        DynamicObject model = deployModel.getModels().get(0);
        DynamicObject existing = HostData.findFirst("wf_model", new QFilter("key", "=", model.getString("key")));
        if (existing != null && !isCover) {
            throw new KDBizException(String.format("The workflow design %s already exists.", model.getString("key")));
        }
        Map<Object, Object> resourceIds = saveAsNew("wf_resource", deployModel.getResources());
        model.set("resourceid", resourceIds.get(model.get("resourceid")));
        model.set("id", existing == null ? null : existing.getPkValue());
        HostData.saveRow("wf_model", model);
    }

    public DeployFile getExportScheme(Long id) {
        DynamicObject definition = row("wf_processdefinition", id);
        ExportScheme scheme = new ExportScheme();
        scheme.getProcessDefinitions().add(definition);
        scheme.getResources().add(row("wf_resource", definition.get("resourceid")));
        for (DynamicObject oneScheme : HostData.find("wf_scheme", new QFilter("processdefinitionid", "=", id))) {
            scheme.getSchemes().add(oneScheme);
            if (!oneScheme.get("jsonresourceid").equals(definition.get("resourceid"))) {
                scheme.getResources().add(row("wf_resource", oneScheme.get("jsonresourceid")));
            }
        }
        scheme.getMobileBillSummaryCfg().addAll(HostData.find("wf_mbillsummary_cfg",
                new QFilter("billtype", "=", definition.getString("entrabill"))));
        return deployFile(definition, ".scheme", scheme, new DcxmlSerializer(ExportScheme.getDCBinder()));
    }

    public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String key) {
        DynamicObject latest = null;
        for (DynamicObject definition : HostData.find("wf_processdefinition", new QFilter("key", "=", key))) {
            latest = latest == null || definition.getLong("id") > latest.getLong("id") ? definition : latest;
        }
        return latest == null ? null : new ProcessDefinitionEntity(latest.getLong("resourceid"));
    }

    public ResourceEntity getResourceById(Long id) {
        return new ResourceEntity(row("wf_resource", id).getString("data"));
    }

    /** Stores each definition with its schemes and resources; a definition of a missing bill is refused. */
    public List<ValidationError> importSchemes(List<ImportSchemeParameter> parameters) {
        List<ValidationError> errors = new ArrayList<>();
        for (ImportSchemeParameter parameter : parameters) {
            if (parameter.getImportType() == ImportType.DONOTHING) {
                continue;
            }
            ExportScheme scheme = (ExportScheme) new DcxmlSerializer(ExportScheme.getDCBinder())
                    .deserializeFromString(parameter.getSchemeContent(), null);
            DynamicObject definition = scheme.getProcessDefinitions().get(0);
            String bill = definition.getString("entrabill");
            if (HostData.findFirst("bos_formmeta", new QFilter("number", "=", bill)) == null) {
                errors.add(new ValidationError());
                continue;
            }
            Map<Object, Object> resourceIds = saveAsNew("wf_resource", scheme.getResources());
            DynamicObject existing = HostData.findFirst("wf_processdefinition", new QFilter("key", "=", definition.getString("key")));
            definition.set("id", existing == null ? null : existing.getPkValue());
            definition.set("resourceid", resourceIds.get(definition.get("resourceid")));
            HostData.saveRow("wf_processdefinition", definition);
            HostData.rows("wf_scheme").removeIf(old -> definition.getPkValue().equals(old.get("processdefinitionid")));
            HostData.save("wf_scheme");
            for (DynamicObject oneScheme : scheme.getSchemes()) {
                oneScheme.set("processdefinitionid", definition.getPkValue());
                oneScheme.set("jsonresourceid", resourceIds.get(oneScheme.get("jsonresourceid")));
            }
            saveAsNew("wf_scheme", scheme.getSchemes());
            for (DynamicObject summary : scheme.getMobileBillSummaryCfg()) {
                DynamicObject old = HostData.findFirst("wf_mbillsummary_cfg", new QFilter("number", "=", summary.getString("number")));
                if (old == null || Boolean.TRUE.equals(parameter.getCoverSummaryCfg())) {
                    summary.set("id", old == null ? null : old.getPkValue());
                    HostData.saveRow("wf_mbillsummary_cfg", summary);
                }
            }
            if (parameter.getDiffResult() != null) {
                WfUtils.addLog("wf_processdefinition", "import", parameter.getNumber() + ": " + parameter.getDiffResult());
            }
        }
        return errors;
    }

    private static DynamicObject row(String entity, Object id) {
        DynamicObject row = HostData.findFirst(entity, new QFilter("id", "=", id));
        if (row == null) {
            throw new KDBizException(String.format("%s %s cannot be loaded.", entity, id));
        }
        return row;
    }

    private static DeployFile deployFile(DynamicObject row, String suffix, DcDocument document, DcxmlSerializer serializer) {
        return new DeployFile(row.getString("key") + suffix, serializer.serializeToString(document, null));
    }

    /** Saves the rows under new ids and answers the new id of each old one. */
    private static Map<Object, Object> saveAsNew(String entity, List<DynamicObject> rows) {
        Map<Object, Object> newIds = new HashMap<>();
        for (DynamicObject row : rows) {
            Object oldId = row.getPkValue();
            row.set("id", null);
            HostData.saveRow(entity, row);
            newIds.put(oldId, row.getPkValue());
        }
        return newIds;
    }
}
