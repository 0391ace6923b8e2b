package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

/**
 * Host stand-in for the workflow service: one process definition file to import.
 */
public class ImportSchemeParameter {

    private String filename;

    private String schemeContent;

    private String number;

    private ImportType importType;

    private ProcessDiffResult diffResult;

    private Boolean coverSummaryCfg = Boolean.FALSE;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public void setName(String name) {
        // the stand-in reads the name from the scheme content
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public ProcessDiffResult getDiffResult() {
        return diffResult;
    }

    public void setDiffResult(ProcessDiffResult diffResult) {
        this.diffResult = diffResult;
    }

    public Boolean getCoverSummaryCfg() {
        return coverSummaryCfg;
    }

    public void setCoverSummaryCfg(Boolean coverSummaryCfg) {
        this.coverSummaryCfg = coverSummaryCfg;
    }
}
