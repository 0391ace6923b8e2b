package kd.bos.entity;

import java.util.Map;

/**
 * Host stand-in: the metadata of a bill form, with the entities of its bill parameter and of its
 * bill type parameter (either may be blank).
 */
public class BillEntityType extends MainEntityType {

    private final String billParameter;

    private final String billTypePara;

    public BillEntityType(String name, String displayName, Map<String, Object> fields, String billParameter,
                          String billTypePara) {
        super(name, displayName, fields);
        this.billParameter = billParameter;
        this.billTypePara = billTypePara;
    }

    public String getBillParameter() {
        return billParameter;
    }

    public String getBillTypePara() {
        return billTypePara;
    }
}
