/*
 * Builds the synchronised target rows. The constructor lays out a result row meta with a Long id
 * column followed by one column per DataSyncTransfer. It binds each transfer to its result index
 * and to source or result column indexes, then reorders the transfers with SyncTransferSort. map
 * creates one result row per source row, gives it a new global id and lets each transfer fill its
 * column in that order.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncMapFunction extends MapFunction {

    private static final long serialVersionUID = -6528044827391422282L;

    // 结果行元数据信息
    private final RowMeta resultRowMeta;

    // 数据同步映射关系
    private final List<DataSyncTransfer> dataTransfers;

    public SyncMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers) {
        this.setSourceRowMeta(rowMeta);
        List<Field> list = new ArrayList<>(dataTransfers.size());
        // id字段
        list.add(new Field("id", DataType.LongType));
        // Transfer columns start at 1, after id, so transfers [a, b] get indexes 1 and 2 in a
        // three-column result row.
        int index = list.size();
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            syncTransfer.setIndex(index++);
            list.add(new Field(syncTransfer.getFieldName(), syncTransfer.getDataType()));
            // 绑定sourceField索引
            String sourceFieldName = syncTransfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                // Names starting with "dim_" are looked up as "_entryid_" plus the name. Otherwise
                // a flexfield is appended after an underscore, e.g. "billno" with flexfield "f"
                // becomes "billno_f".
                if (sourceFieldName.startsWith("dim_")) { // 辅助属性
                    sourceFieldName = "_entryid_" + sourceFieldName;
                } else {
                    // 单据类型辅助属性是加在源单编码后的 xxx_flexfieldname结构
                    String flexfield = syncTransfer.getFlexfield();
                    if (StringUtils.isNotEmpty(flexfield)) {
                        sourceFieldName += "_" + flexfield;
                    }
                }
                int fieldIndex = rowMeta.getFieldIndex(sourceFieldName, false);
                // A missing source column leaves sourceFieldNameIndex null, so types "1" and "6"
                // then write the type default.
                if (fieldIndex == -1) {
                    continue;
                }
                syncTransfer.setSourceFieldNameIndex(fieldIndex);
            }
        }
        resultRowMeta = new RowMeta(list.toArray(new Field[0]));

        // 结构同步（2）与自定义策略（4）设置源字段索引
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            if (!"2".equals(dataTransfer.getTransferType())
                    && !"4".equals(dataTransfer.getTransferType())) {
                continue;
            }
            List<String> sourceFields = dataTransfer.getSourceFields();
            // Type "4" reads its fields from the source row and type "2" from the result row, so
            // their indexes are taken from the matching meta.
            RowMeta indexRowMeta = "4".equals(dataTransfer.getTransferType()) ? rowMeta : resultRowMeta;
            List<Integer> indexs = sourceFields.stream().map(indexRowMeta::getFieldIndex).collect(Collectors.toList());
            dataTransfer.setSourceFieldsIndex(indexs);
        }

        // 重新对List<SyncTransfer> 排序，用于处理嵌套同步规则
        this.dataTransfers = new SyncTransferSort(dataTransfers).getsort();
    }

    @Override
    public RowX map(RowX row) {
        RowX resultRowX = new RowX(resultRowMeta.getFieldCount());
        // Column 0 gets a fresh id from DB.genGlobalLongId for each row.
        resultRowX.set(0, DB.genGlobalLongId());
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            // dataSyncTransfer会根据transferType为resultRowX赋值
            syncTransfer.transfer(row, resultRowX);
        }
        return resultRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
