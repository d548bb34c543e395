/*
 * Checks code-to-constant lookups across the module's enums, the conversions between data source,
 * import and OLAP enums, and the exact message thrown for an unknown code. refused() asserts a
 * KDBizException carrying a given message. Some lookups answer null instead of throwing:
 * SelectTypeEnum for unknown or null codes, and the conversion helpers for types without a
 * counterpart.
 */
package kd.macc.faf.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.exception.KDBizException;

class EnumLookupTest {

    private static void refused(String message, Executable lookup) {
        // The message is compared verbatim, so any change to its wording breaks the assertion.
        assertEquals(message, assertThrows(KDBizException.class, lookup).getMessage());
    }

    @Test
    void lookUpsAnswerCodesAndRefuseUnknownOnes() {
        assertEquals(DataSourceTypeEnum.GLBALANCE, DataSourceTypeEnum.getEnum("4"));
        refused("DataSourceTypeEnum: 9 not exsit", () -> DataSourceTypeEnum.getEnum("9"));
        assertEquals(ImportSystemSourceTypeEnum.EPM, DataSourceTypeEnum.transDataSourceEnumToImportEnum(DataSourceTypeEnum.EPM));
        // The static conversion gives null for BIZVOUCHER, even though the constant's own getter
        // (next line) returns ASSTACT; the two paths answer differently.
        assertNull(DataSourceTypeEnum.transDataSourceEnumToImportEnum(DataSourceTypeEnum.BIZVOUCHER));
        assertEquals(ImportSystemSourceTypeEnum.ASSTACT, DataSourceTypeEnum.BIZVOUCHER.getImportSystemSourceTypeEnum());
        assertEquals(OlapFromServiceEnum.BCM, DataSourceTypeEnum.transImportEnumToOlapEnum(DataSourceTypeEnum.BCM));
        // A null argument returns null rather than throwing.
        assertNull(DataSourceTypeEnum.transImportEnumToOlapEnum(null));

        assertEquals(DataStatusEnum.OFF_DERIVE, DataStatusEnum.getEnum("-2"));
        refused("数据状态类型未定义。", () -> DataStatusEnum.getEnum("5"));

        assertEquals(DimensionSelectTypeEnum.MAPPING, DimensionSelectTypeEnum.getEnumByCode("2"));
        refused("not exit DimensionSelectTypeEnum by 9", () -> DimensionSelectTypeEnum.getEnumByCode("9"));

        assertEquals(FAFDimensionTypeEnum.DENUMS, FAFDimensionTypeEnum.getEnum("6"));
        refused("维度类型未定义。", () -> FAFDimensionTypeEnum.getEnum("7"));
        // eqScene accepts either a code string or another constant: DATABASE shares PERIOD's
        // scene, while DATE does not match code "1".
        assertTrue(FAFDimensionTypeEnum.PERIOD.eqScene("1") && FAFDimensionTypeEnum.DATABASE.eqScene(FAFDimensionTypeEnum.PERIOD));
        assertFalse(FAFDimensionTypeEnum.DATE.eqScene("1"));

        assertEquals(ImportSystemSourceTypeEnum.BCM, ImportSystemSourceTypeEnum.getEnumByCode("2"));
        refused("not exit ImportDimensionSystemSourceTypeEnum by 4", () -> ImportSystemSourceTypeEnum.getEnumByCode("4"));
        assertEquals(OlapFromServiceEnum.EPM, ImportSystemSourceTypeEnum.transImportEnumToOlapEnum(ImportSystemSourceTypeEnum.EPM));
        assertNull(ImportSystemSourceTypeEnum.transImportEnumToOlapEnum(ImportSystemSourceTypeEnum.ASSTACT));
        // BCM and ASSTACT have dimension-mapping tables and EPM has a measure-mapping table.
        // Asking a type for a table it lacks throws, as the next two lines show.
        assertEquals(List.of("faf_cmdimmapping", "pa_dimension", "faf_epmmeasuremapping"), List.of(ImportSystemSourceTypeEnum.BCM.getDimmappingTable(),
                ImportSystemSourceTypeEnum.ASSTACT.getDimmappingTable(), ImportSystemSourceTypeEnum.EPM.getMeasureMappingTable()));
        refused("not support ImportSystemSourceTypeEnum type", ImportSystemSourceTypeEnum.NEW::getDimmappingTable);
        refused("not support ImportSystemSourceTypeEnum type", ImportSystemSourceTypeEnum.ASSTACT::getMeasureMappingTable);

        assertEquals(SelectTypeEnum.MEASUREFIELD, SelectTypeEnum.getEnum("3"));
        // Unknown and null codes both give null here, with no exception.
        assertNull(SelectTypeEnum.getEnum("9"));
        assertNull(SelectTypeEnum.getEnum(null));
    }
}
