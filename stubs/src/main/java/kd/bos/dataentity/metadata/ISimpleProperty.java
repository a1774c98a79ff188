// Stand-in for the platform interface: a property holding one value, such as a primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
