// Stand-in for the platform: a property holding a single plain value (e.g. a primary key).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
