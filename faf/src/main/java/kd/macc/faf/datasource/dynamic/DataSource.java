/*
 * Base for configured data sources, wrapping the pa_datasourceconfig object; getType reads its
 * datasource_type code through DataSourceTypeEnum.
 */
package kd.macc.faf.datasource.dynamic;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.DataSourceTypeEnum;

/** A configured data source ({@code pa_datasourceconfig}). */
public abstract class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final DynamicObject config;

    protected DataSource(DynamicObject config) {
        this.config = config;
    }

    public DataSourceTypeEnum getType() {
        // Returns whatever DataSourceTypeEnum.getEnum gives for the stored code.
        return DataSourceTypeEnum.getEnum(config.getString("datasource_type"));
    }
}
