/*
 * Exercises FAFDimensionHelper on one analysis system holding five dimensions. They are an
 * account-based dimension filtered by account table, an assistant-data dimension, a text
 * dimension, a two-value enum dimension, and a preset text dimension. The test creates them, then
 * checks loading, type filters and value queries, BCM/EPM mapping rows, enum items, algo and field
 * data types, and whether a dimension is used by modeled tables. Last, it deletes every dimension
 * of the system.
 */
package kd.macc.faf.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.TestData;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

class FAFDimensionHelperTest {

    /**
     * Returns the saved copy, which carries the primary key the later queries need.
     */
    private static DynamicObject save(DynamicObject dim) {
        return SaveServiceHelper.save(new DynamicObject[]{dim})[0];
    }

    private static Object account(DynamicObject table) {
        // Creates an account under the given account table and returns only its primary key.
        return TestData.save("bd_accountview", "number", TestData.unique("acc"), "accounttable", table).getPkValue();
    }

    @Test
    void helpersAnswerFromTheDimensionsOfOneSystem() {
        DynamicObject system = TestData.basedata("pa_anasystemsetting", TestData.unique("sys"));
        DynamicObject table = TestData.basedata("bd_accounttable", TestData.unique("at"));
        // Two accounts in the target table form the expected filter result. A third account in
        // another table must be excluded by the type filter.
        Set<Object> accounts = Set.of(account(table), account(table));
        account(TestData.basedata("bd_accounttable", TestData.unique("at")));
        DynamicObject base = TestData.dimension(system, TestData.unique("dacc"), "1", "bd_accountview", table.getPkValue());
        // typefield names the account's field that holds its table, so the helper can filter
        // accounts by accounttable equal to this table's id.
        base.set("typefield", "accounttable");
        base = save(base);
        DynamicObject asst = TestData.dimension(system, TestData.unique("dast"), "2", null, null);
        asst.set("assistantsource", TestData.basedata("bos_assistantdatagroup", TestData.unique("ag")));
        asst = save(asst);
        DynamicObject text = save(TestData.dimension(system, TestData.unique("dtxt"), "3", null, null));
        DynamicObject enumDim = TestData.dimension(system, TestData.unique("denm"), "6", null, null);
        TestData.addRow(enumDim, "entryentityenums", "value", "A", "title", "甲");
        TestData.addRow(enumDim, "entryentityenums", "value", "B", "title", "乙");
        enumDim = save(enumDim);
        DynamicObject preset = TestData.dimension(system, TestData.unique("dpre"), "3", null, null);
        // Marks the dimension as a preset. The system query below expects the other four
        // dimensions but not this one.
        preset.set("isdefault", Boolean.TRUE);
        preset = save(preset);

        // Reloads from the database to confirm typefield was persisted.
        base = FAFDimensionHelper.loadDimension(base.getPkValue());
        assertEquals("accounttable", base.getString("typefield"));
        assertEquals(Set.of(base.getString("number"), text.getString("number")),
                Arrays.stream(FAFDimensionHelper.loadDimension(new Object[]{base.getPkValue(), text.getPkValue()}))
                        .map(d -> d.getString("number")).collect(Collectors.toSet()));
        assertEquals(Optional.of("bd_accounttable"), FAFDimensionHelper.getTypeFieldBaseEntityId(base));
        assertEquals(Optional.empty(), FAFDimensionHelper.getTypeFieldBaseEntityId(text));
        assertEquals(table.getString("number"), FAFDimensionHelper.loadGroupDynamicObject(base).getString("number"));
        // A dimension without a typefield gets a null filter rather than one that matches
        // everything.
        assertNull(FAFDimensionHelper.getDimensionTypeQFilter(text));
        QFilter typeFilter = FAFDimensionHelper.getDimensionTypeQFilter(base);
        // The filter must narrow bd_accountview to exactly the two accounts in the target table.
        assertEquals(accounts, Set.copyOf(QueryServiceHelper.queryPrimaryKeys("bd_accountview", typeFilter.toArray(), null, -1)));

        // The result is keyed by dimension primary key, one entry per requested dimension.
        Map<Object, DynamicObject> types = FAFDimensionHelper.queryDimensionType(new Object[]{base.getPkValue(), text.getPkValue()});
        assertEquals(2, types.size());
        assertEquals(accounts, Set.of(FAFDimensionHelper.queryDimensionValueByType(types.get(base.getPkValue()))));
        assertTrue(FAFDimensionHelper.isDefaultPresetDimension(preset.getPkValue()));
        assertFalse(FAFDimensionHelper.isDefaultPresetDimension(base.getPkValue()));
        assertEquals(Set.of(base.getPkValue(), asst.getPkValue(), text.getPkValue(), enumDim.getPkValue()),
                FAFDimensionHelper.queryDimensionByAnaSystem(system.getPkValue()).stream().map(d -> d.get("id")).collect(Collectors.toSet()));
        assertEquals("bd_accountview", FAFDimensionHelper.getDimensionSource(base, DimensionTypeEnum.DATABASE));
        assertEquals("bos_assistantdata_detail", FAFDimensionHelper.getDimensionSource(asst, DimensionTypeEnum.ASSISTANTDATA));
        assertNull(FAFDimensionHelper.getDimensionSource(text, DimensionTypeEnum.OTHER));

        // Mapping rows store BCM values in cm* fields and EPM values in epm* fields. The helper
        // returns both under the shared im* aliases checked below.
        TestData.save("faf_cmdimmapping", "dimension", base, "cmmodel", 11L, "cmdimension", 12L, "cmdimnumber", "Entity", "cmdimname", "组织", "membermodel", "m1");
        TestData.save("faf_epmdimmapping", "dimension", text, "epmmodel", 21L, "epmdimension", 22L, "epmdimnumber", "Account", "epmdimname", "科目");
        DynamicObjectCollection bcm = FAFDimensionHelper.queryDimensionMappingByAnaSystem(system.getPkValue(), ImportSystemSourceTypeEnum.BCM);
        assertEquals(1, bcm.size());
        DynamicObject row = bcm.get(0);
        // Only the BCM mapping carries membermodel; the EPM check leaves it out.
        assertEquals(List.of(base.getPkValue(), 11L, 12L, "Entity", "组织", "m1"), List.of(row.get("dimension"), row.getLong("immodel"),
                row.getLong("imdimension"), row.getString("imdimnumber"), row.getString("imdimname"), row.getString("membermodel")));
        DynamicObjectCollection epm = FAFDimensionHelper.queryDimensionMappingByAnaSystem(system.getPkValue(), ImportSystemSourceTypeEnum.EPM);
        assertEquals(1, epm.size());
        row = epm.get(0);
        assertEquals(List.of(text.getPkValue(), 21L, 22L, "Account", "科目"), List.of(row.get("dimension"), row.getLong("immodel"),
                row.getLong("imdimension"), row.getString("imdimnumber"), row.getString("imdimname")));
        // The NEW import type has no mapping table, and the helper returns null for it.
        assertNull(FAFDimensionHelper.queryDimensionMappingByAnaSystem(system.getPkValue(), ImportSystemSourceTypeEnum.NEW));

        // Items follow the enum entry order, value then title, for example "A:甲".
        assertEquals(List.of("A:甲", "B:乙"), FAFDimensionHelper.getValueMapItems(enumDim).stream()
                .map(i -> i.getValue() + ":" + i.getName()).collect(Collectors.toList()));
        assertEquals(List.of("A:甲", "B:乙"), FAFDimensionHelper.getComboItems(enumDim).stream()
                .map(i -> i.getValue() + ":" + i.getCaption()).collect(Collectors.toList()));

        // Base and assistant dimensions hold ids and give LongType; text and enum dimensions give
        // StringType.
        assertEquals(List.of(DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType),
                Arrays.stream(new DynamicObject[]{base, asst, text, enumDim}).map(FAFDimensionHelper::getDimensionAlgoDataType).collect(Collectors.toList()));
        // Field types come from each entity's field metadata: a base-data reference as LongType, a
        // text field as StringType, a date-time as DateType.
        assertEquals(List.of(DataType.LongType, DataType.StringType, DataType.DateType),
                List.of(FAFDimensionHelper.getEntityFieldDataType("bd_accountview", "accounttable"),
                        FAFDimensionHelper.getEntityFieldDataType("pa_dimension", "dimensionsource"),
                        FAFDimensionHelper.getEntityFieldDataType("pa_analysismodel", "createtime")));

        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        dims.put(base, null);
        dims.put(text, null);
        DynamicObject model = TestData.model(system, dims);
        // A model that uses the text dimension is not enough: it only counts as modeled once
        // createTables has built the model's tables.
        assertFalse(FAFDimensionHelper.dimensionAlreadyCreateModeling(text.getPkValue()));
        String number = TestData.unique("dh");
        TestData.createTables(model.getPkValue(), "表" + number, number);
        assertTrue(FAFDimensionHelper.dimensionAlreadyCreateModeling(text.getPkValue()));

        // Every pa_dimension row of the system must go, the preset one included.
        FAFDimensionHelper.deleteDimensionByAnaSystemIds(system.getPkValue());
        assertTrue(QueryServiceHelper.queryPrimaryKeys("pa_dimension", new QFilter("system", "=", system.getPkValue()).toArray(), null, -1).isEmpty());
    }
}
