package kd.macc.faf.cache;

/**
 * Cache regions of the module.
 */
public interface IDataCacheModule {

    String FAF = "faf";
}
