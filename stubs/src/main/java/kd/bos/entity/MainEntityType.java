// Stand-in for the platform: the type of a bill, with its entries by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
