package kd.macc.faf.handle;

import kd.macc.faf.rdb.RdbSQLInfo;

/**
 * Runs one SQL unit and returns its result (for calculations, the number of rows written).
 */
public interface IFAFDataHandler<R> {

    R handle(RdbSQLInfo info);
}
