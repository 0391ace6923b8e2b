package kd.fi.ai.formplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in for the voucher app's template import page: the organisation field lists only
 * the accounting organisations (bos_org rows with accounting true).
 */
public class ImportVchTemplatePlugin {

    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("org".equals(((FieldEdit) event.getSource()).getKey())) {
            ArrayList<Long> orgIds = new ArrayList<>();
            for (DynamicObject org : HostData.find("bos_org", new QFilter("accounting", "=", true))) {
                orgIds.add(org.getLong("id"));
            }
            event.getFormShowParameter().getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", orgIds));
        }
    }
}
