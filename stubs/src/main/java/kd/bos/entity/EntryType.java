// Stand-in for the platform: the type of an entry's rows, inside its parent type.
package kd.bos.entity;

public class EntryType extends EntityType {
    private final EntityType parent;

    public EntryType(String name, EntityType parent) {
        super(name);
        this.parent = parent;
    }

    public EntityType getParent() {
        return parent;
    }
}
