// Stand-in for the platform interface: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column of the property. */
    String getAlias();

    /** The entity or entry that holds the property. */
    IDataEntityType getParent();
}
