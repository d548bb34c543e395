package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

public class EntityMetaHelper {

    /**
     * Brings the model's current state into the designer metadata before it is saved: captions of
     * the dimension and measure fields, and the reference properties (field_number_tag) of the
     * base-data dimension fields.
     */
    public static void constructMetadataList(CustomizedFormBuilderInfo info, DynamicObject analysisModel) {
        EntityMetadata meta = info.getEntityMeta();
        for (DynamicObject dimEntry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            EntityItem<?> item = dimension == null ? null : meta.getItem(dimension.getString("number"));
            if (item == null) {
                continue;
            }
            item.setName(dimension.getString("name"));
            if (item instanceof BasedataField) {
                ((BasedataField) item).setRefProps(toRefProps(dimEntry.getString("field_number_tag")));
            }
        }
        for (DynamicObject measureEntry : analysisModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = measureEntry.getDynamicObject("measure");
            EntityItem<?> item = measure == null ? null : meta.getItem(measure.getString("number"));
            if (item != null) {
                item.setName(measure.getString("name"));
            }
        }
    }

    private static List<RefProp> toRefProps(String fieldNumberTag) {
        if (fieldNumberTag == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(fieldNumberTag.split(",")).map(String::trim).filter(s -> !s.isEmpty()).distinct()
                .map(RefProp::new).collect(Collectors.toList());
    }

    /**
     * The entity referenced by a base-data field of the entity; empty when the entity or field is
     * unknown or the field is not base data.
     */
    public static Optional<String> getBaseEntityId(String entityNumber, String fieldName) {
        if (!EntityMetadataCache.exists(entityNumber)) {
            return Optional.empty();
        }
        Object property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldName);
        if (property instanceof BasedataProp) {
            return Optional.ofNullable(((BasedataProp) property).getBaseEntityId());
        }
        return Optional.empty();
    }
}
