/*
 * Builds a selection of every row of an entity that matches simple equality filters, in the same
 * shape as a list selection, so it can be passed where selected rows are expected, e.g. to
 * CommonUtil.getLongArrByRowCollection.
 */
package kd.sys.ricc.common.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 公共查询
 */
public final class CommonQuery {

    private CommonQuery() {
    }

    /**
     * 查询实体中符合过滤条件的全部数据，作为选中行
     *
     * @param filters 过滤条件json：{"字段": 值}，为空时不过滤
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, String filters) {
        List<QFilter> qFilters = new ArrayList<>();
        // A null or blank filter string gives no conditions and so every row of the entity.
        if (StringUtils.isNotBlank(filters)) {
            for (Map.Entry<String, Object> filter : JSON.parseObject(filters).entrySet()) {
                // Each JSON key becomes an equality condition on that field, e.g. {"status":"C"}
                // gives status = C; values are passed on as parsed.
                qFilters.add(new QFilter(filter.getKey(), "=", filter.getValue()));
            }
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Only id, number and name are queried, exactly what the selected row and its summary text
        // need, so the entity must have those fields.
        for (DynamicObject data : QueryServiceHelper.query(entityNumber, "id,number,name", qFilters.toArray(new QFilter[0]))) {
            ListSelectedRow row = new ListSelectedRow(data.getPkValue());
            row.setNumber(data.getString("number"));
            row.setName(data.getString("name"));
            rows.add(row);
        }
        return rows;
    }
}
