/*
 * Creates and saves the master data the tests build on, using the same new, set and save steps the
 * platform's forms use. A shared counter hands out unique numbers, and save and addRow take
 * alternating field keys and values. dimension and schema return unsaved objects for the caller to
 * extend, while basedata, period, measure and model save at once. createTables drives the table
 * configuration dialog, so the plugin itself creates the model's tables.
 */
package kd.macc.faf;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.system.FAFTableconfigFormPlugin;

/**
 * Master data the tests create, saved through the stand-in's ORM as the platform's forms would.
 */
public final class TestData {

    /**
     * Counter shared by every caller; unique is synchronized, so parallel tests never draw the
     * same number.
     */
    private static int seq;

    private TestData() {
    }

    /**
     * The counter is increased before use, so the first call with "sys" gives "sys1".
     */
    public static synchronized String unique(String prefix) {
        return prefix + (++seq);
    }

    /**
     * keyValues alternate key, then value; each key must be a String, and an odd count fails at
     * the last key with an index error.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /**
     * The row is only added to the parent in memory and is stored when the parent is saved.
     */
    public static DynamicObject addRow(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    public static DynamicObject basedata(String entity, String number) {
        return save(entity, "number", number, "name", number + "_name", "enable", "1");
    }

    public static DynamicObject entityObject(String number) {
        // Reusing an existing record means a source entity named by several dimensions is saved
        // only once.
        DynamicObject exists = BusinessDataServiceHelper.loadSingle(number, "bos_entityobject");
        return exists != null ? exists : save("bos_entityobject", "id", number, "number", number, "name", number);
    }

    public static DynamicObject period(DynamicObject periodType, int year, int month) {
        // Example: year 2024, month 1 and period type pk 7 give "202401_7". The quarter (month -
        // 1) / 3 + 1 maps months 1-3 to 1 and 10-12 to 4, and the end date is the first day of the
        // next month.
        String number = year + String.format("%02d", month) + "_" + periodType.getPkValue();
        return save("bd_period", "number", number, "name", year + "年" + month + "期", "enable", "1",
                "periodtype", periodType, "periodyear", year, "periodnumber", month,
                "periodquarter", (month - 1) / 3 + 1, "isadjustperiod", Boolean.FALSE,
                "begindate", date(year, month, 1), "enddate", date(year, month + 1, 1));
    }

    @SuppressWarnings("deprecation")
    public static Date date(int year, int month, int day) {
        // This deprecated constructor takes years since 1900 and a zero-based month at local
        // midnight, and it is lenient: month 13 of 2024 rolls over to January 2025, which period
        // relies on for December.
        return new Date(year - 1900, month - 1, day);
    }

    /** Dimension of a type code ("1" base data, "3" text, "5" date, "6" enum …) on a source entity. */
    public static DynamicObject dimension(DynamicObject system, String number, String type, String source, Object group) {
        // Returned unsaved so callers can add entry rows, as for enum values, before saving.
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        dim.set("number", number);
        dim.set("name", number + "_name");
        dim.set("system", system);
        dim.set("dimensiontype", type);
        dim.set("systemsource", "0");
        dim.set("isdefault", Boolean.FALSE);
        if (source != null) {
            dim.set("dimensionsource", entityObject(source));
        }
        if (group != null) {
            dim.set("group", group);
        }
        return dim;
    }

    public static DynamicObject measure(DynamicObject system, String number) {
        return save("pa_measure", "number", number, "name", number + "_name", "system", system,
                "measuretype", "1", "systemsource", "0");
    }

    /** A model with the given dimensions (necessity code or null) and measures, enabled. */
    public static DynamicObject model(DynamicObject system, Map<DynamicObject, String> dims, DynamicObject... measures) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        String number = unique("model");
        model.set("number", number);
        model.set("name", number);
        model.set("enable", "1");
        model.set("analysis_system", system);
        model.set("createtime", new Date());
        // Rows follow the map's iteration order, and a null necessity is stored as the empty
        // string.
        dims.forEach((dim, necessity) -> addRow(model, "dimension_entry", "dimension", dim,
                "necessity_dim", necessity == null ? "" : necessity, "field_number_tag", "number,name"));
        for (DynamicObject measure : measures) {
            addRow(model, "measure_entry", "measure", measure);
        }
        return SaveServiceHelper.save(new DynamicObject[]{model})[0];
    }

    /** An enabled, manually matched sync schema of the model over the data source; the caller adds its rows. */
    public static DynamicObject schema(DynamicObject model, DynamicObject source) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("pa_syncdataschema");
        schema.set("number", unique("sch"));
        schema.set("name", "sch");
        schema.set("enable", "1");
        schema.set("analysismodel", model);
        schema.set("datasource", source);
        schema.set("matchmodel", "manual");
        return schema;
    }

    /** Opens the table dialog for the model, as its list does, and presses OK with the given number. */
    public static FormView createTables(Object modelId, String name, String number) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_tableconfig");
        parameter.setCustomParam("analysisModel_id", modelId);
        parameter.setCustomParam("tablename", name);
        parameter.setCustomParam("tablenumber", number);
        FormView view = new FormView(parameter);
        view.open(new FAFTableconfigFormPlugin());
        // Pressing OK creates the tables; the view is returned so callers can inspect it.
        view.click("btnok");
        return view;
    }

    /**
     * Parsing from text keeps the scale as written, so "2.50" keeps two decimals.
     */
    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
