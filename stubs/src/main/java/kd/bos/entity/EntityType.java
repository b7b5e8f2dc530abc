// Stand-in for the platform: the type of a data entity.
package kd.bos.entity;

import java.io.Serializable;

public class EntityType implements Serializable {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
