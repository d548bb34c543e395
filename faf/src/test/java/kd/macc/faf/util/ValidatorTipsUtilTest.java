/*
 * Checks the tip ValidatorTipsUtil.isModelNewVersion returns for an analysis model id. It expects
 * one message when no model exists, one when the model has no data table, one when the model's
 * version needs an upgrade, and null when the model passes.
 */
package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.ModelFixture;

class ValidatorTipsUtilTest {

    @Test
    void modelMustExistHaveATableAndBeOnTheNewVersion() {
        ModelFixture f = new ModelFixture();
        Long modelId = (Long) f.model.getPkValue();
        // -1 is used as an id that no stored model has.
        assertEquals("分析模型已不存在，请重新选择。", ValidatorTipsUtil.isModelNewVersion(-1L));
        assertEquals("该模型还没有数据表，请先建表。", ValidatorTipsUtil.isModelNewVersion(modelId));

        // Once the fixture builds the tables, the check passes and returns null.
        f.withTables();
        assertNull(ValidatorTipsUtil.isModelNewVersion(modelId));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        // Setting version to 0 and saving it turns the same passing model into one that needs an
        // upgrade.
        model.set("version", "0");
        SaveServiceHelper.update(model);
        assertEquals("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", ValidatorTipsUtil.isModelNewVersion(modelId));
    }
}
