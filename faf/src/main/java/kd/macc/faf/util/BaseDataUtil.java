/*
 * Opens a modal, single-select F7 lookup list for a given form. The list can be narrowed by an
 * "in" filter, and the caller can receive its close event through a named callback on the calling
 * plugin. Everything is configured on one ListShowParameter before showForm is called.
 */
package kd.macc.faf.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class BaseDataUtil {

    public static void openF7List(AbstractFormPlugin plugin, String datarequest, String closeCallBackName,
        String filterName, Collection filterCollections, Map<String, Object> customParams) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The filter is added only when both a field name and values are supplied. For example,
        // "id" with [1, 2] restricts the list to id in (1, 2). Otherwise the list is unfiltered.
        if (StringUtils.isNotEmpty(filterName) && !CollectionUtils.isEmpty(filterCollections)) {
            ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
            filterParam.getQFilters().add(new QFilter(filterName, "in", filterCollections));
        }

        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setBillFormId(datarequest);

        // customParams is iterated directly, so it must not be null. Each entry is passed to the
        // list form as a custom parameter.
        Iterator<Map.Entry<String, Object>> iterator = customParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            listShowParameter.setCustomParam(key, value);
        }

        if (StringUtils.isNotEmpty(closeCallBackName)) {
            // The callback is keyed by the plugin's runtime class name and the given action name,
            // so the caller can tell this lookup's close event apart.
            listShowParameter.setCloseCallBack(new CloseCallBack(plugin.getClass().getName(), closeCallBackName));
        }

        // "bos_listf7" is the hosting list form, and the bill form id set above selects which
        // entity it lists.
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        plugin.getView().showForm(listShowParameter);
    }

}
