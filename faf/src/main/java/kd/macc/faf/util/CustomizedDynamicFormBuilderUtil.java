package kd.macc.faf.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * Builds and saves the designer metadata of dynamic entities (the analysis model's tables).
 */
public class CustomizedDynamicFormBuilderUtil {

    private static final Log log = LogFactory.getLog(CustomizedDynamicFormBuilderUtil.class);

    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_MESSAGE = "message";

    /**
     * The saved designer metadata of formId, or a new, empty one. The caption becomes formName.
     */
    public static CustomizedFormBuilderInfo createCustomizedFormBuilderInfo(String formId, String formName, String parentId, String modelType) {
        EntityMetadata meta = MetadataDao.readEntityMetadata(formId);
        boolean newEntity = meta == null;
        if (newEntity) {
            meta = new EntityMetadata(formId, formName);
        } else if (formName != null) {
            meta.setName(formName);
        }
        return new CustomizedFormBuilderInfo(meta, newEntity);
    }

    /**
     * Saves the metadata: the entity is registered and its table created or completed. With
     * verify, every field key must be a column name and every referenced entity must exist
     * first. The result holds "success" (Boolean) and "message".
     */
    public static Map<String, Object> SaveEntityPage(CustomizedFormBuilderInfo info, boolean verify) {
        Map<String, Object> result = new HashMap<>(4);
        EntityMetadata meta = info.getEntityMeta();
        String error = verify ? verify(meta) : null;
        if (error == null) {
            try {
                MetadataDao.save(meta);
            } catch (RuntimeException e) {
                log.error("save entity metadata failed: " + meta.getKey(), e);
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        result.put(RESULT_SUCCESS, error == null);
        result.put(RESULT_MESSAGE, error == null ? meta.getKey() : error);
        return result;
    }

    private static String verify(EntityMetadata meta) {
        if (meta.getKey() == null || !meta.getKey().matches("[a-z][a-z0-9_]*")) {
            return "invalid entity number: " + meta.getKey();
        }
        for (EntityItem<?> item : meta.getItems()) {
            if (item.getKey() == null || !item.getKey().matches("[A-Za-z][A-Za-z0-9_]*")) {
                return "invalid field key: " + item.getKey();
            }
            if (item instanceof BasedataField && !EntityMetadataCache.exists(((BasedataField) item).getBaseEntityId())) {
                return "field " + item.getKey() + " refers to an unknown entity: " + ((BasedataField) item).getBaseEntityId();
            }
        }
        return null;
    }

    /**
     * A failed save throws (throwOnError) or is logged; a successful one clears the changed mark.
     */
    public static void checkDesignerDataSaveResult(CustomizedFormBuilderInfo info, Map<String, Object> result, boolean throwOnError) {
        if (result != null && Boolean.TRUE.equals(result.get(RESULT_SUCCESS))) {
            info.setChanged(false);
            return;
        }
        String message = result == null ? "no save result" : String.valueOf(result.get(RESULT_MESSAGE));
        log.error("designer metadata not saved: " + info.getEntityMeta().getKey() + ", " + message);
        if (throwOnError) {
            throw new KDBizException(message);
        }
    }
}
