/*
 * Before batch data is converted to maps, fills blank text fields on each rule's entry rows from
 * their source fields. For reference fields it copies the referenced object's name, and for plain
 * string fields it copies the value unchanged. Text fields that already have a value are left as
 * they are.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * 收付款规则
 */
public class CasRecpayRuleImpl extends JsonDataPacketImpl {

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        //分录中为空的文本字段用对应的类型/对象值填充
        if (null != batchData && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o -> {
                DynamicObjectCollection configs = o.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(configs)) {
                    configs.forEach(f -> {
                        // For example, if e_paymenttypestr is blank and the payment type is named
                        // "Cash", it becomes "Cash"; a non-blank e_paymenttypestr is kept.
                        if (!ObjectUtils.isEmpty(f.getDynamicObject("e_paymenttype"))) {
                            if(StringUtils.isBlank(f.getString("e_paymenttypestr")))
                                //1 结算方式
                                f.set("e_paymenttypestr", f.getDynamicObject("e_paymenttype").getString("name"));
                        }

                        // A string source is copied only when it is non-blank, so a blank source
                        // leaves its text field blank.
                        if (StringUtils.isNotBlank(f.getString("e_payeetype"))) {
                            if(StringUtils.isBlank(f.getString("e_payeetypestr")))
                                //2 收款单位类型
                                f.set("e_payeetypestr", f.getString("e_payeetype"));
                        }

                        if (!ObjectUtils.isEmpty(f.getDynamicObject("e_receivingtype"))) {
                            if(StringUtils.isBlank(f.getString("e_receivingtypestr")))
                                //3 收款单据类型
                                f.set("e_receivingtypestr", f.getDynamicObject("e_receivingtype").getString("name"));
                        }

                        if (StringUtils.isNotBlank(f.getString("e_payertype"))) {
                            if(StringUtils.isBlank(f.getString("e_payertypestr")))
                                //4 付款单位类型
                                f.set("e_payertypestr", f.getString("e_payertype"));
                        }

                        // The fund flow item is handled like the payment type, copying the
                        // referenced name.
                        if (!ObjectUtils.isEmpty(f.getDynamicObject("e_fundflowitem"))) {
                            if(StringUtils.isBlank(f.getString("e_fundflowitemstr")))
                                f.set("e_fundflowitemstr", f.getDynamicObject("e_fundflowitem").getString("name"));
                        }

                        // The receiver and payer strings are handled like the payee and payer
                        // types, copying the raw value.
                        if (StringUtils.isNotBlank(f.getString("e_recer"))) {
                            if(StringUtils.isBlank(f.getString("e_recerstr")))
                                f.set("e_recerstr", f.getString("e_recer"));
                        }

                        if (StringUtils.isNotBlank(f.getString("e_payer"))) {
                            if(StringUtils.isBlank(f.getString("e_payerstr")))
                                f.set("e_payerstr", f.getString("e_payer"));
                        }
                    });
                }
            });
        }
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Always returns null.
        return null;
    }
}
