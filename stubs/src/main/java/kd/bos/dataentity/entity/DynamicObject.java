// Stand-in for the platform: a data entity of an entity type holding its property values by name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObject implements Serializable {
    private final EntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public EntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, n -> new DynamicObjectCollection());
    }
}
