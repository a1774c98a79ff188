// Stand-in for the platform interface: the type of an entity, entry or data row.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    /** The entity or entry that holds this entry; null for an entity. */
    IDataEntityType getParent();

    LocaleString getDisplayName();
}
