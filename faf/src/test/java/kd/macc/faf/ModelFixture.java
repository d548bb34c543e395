/*
 * Builds a complete analysis model for one analysis system: base data, six dimensions, two
 * measures and a model that ties them together. Every number comes from TestData.unique, so
 * fixtures do not collide. Field initializers run first, in declaration order, and create the base
 * data; the constructor then saves the dimensions and the model. tableNumber stays null until
 * withTables runs.
 */
package kd.macc.faf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One analysis system with org, period and account base-data dimensions, a text, a date and an enum
 * dimension, two measures and a model over them; {@link #withTables()} creates its tables through the
 * table dialog.
 */
public class ModelFixture {

    public final DynamicObject system = TestData.basedata("pa_anasystemsetting", TestData.unique("sys"));
    public final DynamicObject periodType = TestData.basedata("bd_periodtype", TestData.unique("pt"));
    public final DynamicObject accountTable = TestData.basedata("bd_accounttable", TestData.unique("at"));
    public final DynamicObject org1 = TestData.basedata("bos_org", TestData.unique("org"));
    public final DynamicObject org2 = TestData.basedata("bos_org", TestData.unique("org"));
    public final DynamicObject period1 = TestData.period(periodType, 2024, 1);
    public final DynamicObject period2 = TestData.period(periodType, 2024, 2);
    /**
     * Declared after accountTable because account() reads it during field initialization.
     */
    public final DynamicObject account1 = account();
    public final DynamicObject account2 = account();
    public final DynamicObject orgDim;
    public final DynamicObject periodDim;
    public final DynamicObject accountDim;
    public final DynamicObject textDim;
    public final DynamicObject dateDim;
    public final DynamicObject enumDim;
    public final DynamicObject amount;
    public final DynamicObject qty;
    public final DynamicObject model;
    /**
     * Tests save summary rows to this entity and detail rows to this number plus "_d".
     */
    public String tableNumber;

    public ModelFixture() {
        orgDim = saveDim(TestData.dimension(system, TestData.unique("dorg"), "1", "bos_org", null));
        periodDim = saveDim(TestData.dimension(system, TestData.unique("dper"), "1", "bd_period", periodType));
        accountDim = saveDim(TestData.dimension(system, TestData.unique("dacc"), "1", "bd_accountview", accountTable.getPkValue()));
        textDim = saveDim(TestData.dimension(system, TestData.unique("dtxt"), "3", null, null));
        dateDim = saveDim(TestData.dimension(system, TestData.unique("ddat"), "5", null, null));
        // The enum dimension stays unsaved until its two value rows, A and B, are added to
        // entryentityenums.
        DynamicObject enumObj = TestData.dimension(system, TestData.unique("denm"), "6", null, null);
        TestData.addRow(enumObj, "entryentityenums", "value", "A", "title", "甲");
        TestData.addRow(enumObj, "entryentityenums", "value", "B", "title", "乙");
        enumDim = saveDim(enumObj);
        amount = TestData.measure(system, TestData.unique("amt"));
        qty = TestData.measure(system, TestData.unique("qty"));
        // The LinkedHashMap keeps the dimension rows in this order; org, period and account get
        // necessity codes "0", "1" and "2", and the other three get none.
        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        dims.put(orgDim, "0");
        dims.put(periodDim, "1");
        dims.put(accountDim, "2");
        dims.put(textDim, null);
        dims.put(dateDim, null);
        dims.put(enumDim, null);
        model = TestData.model(system, dims, amount, qty);
    }

    /**
     * Each account is a leaf of accountTable and uses its unique number as its name.
     */
    private DynamicObject account() {
        String number = TestData.unique("acc");
        return TestData.save("bd_accountview", "number", number, "name", number, "enable", "1",
                "accounttable", accountTable, "isleaf", Boolean.TRUE);
    }

    private static DynamicObject saveDim(DynamicObject dim) {
        return SaveServiceHelper.save(new DynamicObject[]{dim})[0];
    }

    /**
     * The dialog gets the plain number, but the entity tests read is that number with a "dyn"
     * prefix, e.g. "dyn" + "t12"; returning this allows chaining after the constructor.
     */
    public ModelFixture withTables() {
        String number = TestData.unique("t");
        TestData.createTables(model.getPkValue(), "表" + number, number);
        tableNumber = "dyn" + number;
        return this;
    }
}
