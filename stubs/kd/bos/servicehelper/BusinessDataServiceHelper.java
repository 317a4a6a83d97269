// Stand-in for the host platform: an in-memory store of records by entity and primary key.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public class BusinessDataServiceHelper {
    /**
     * Held in process memory; the platform's helper reads and writes the database instead.
     */
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static Map<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, key -> new ConcurrentHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> table = table(type.getName());
        return Arrays.stream(pks).map(table::get).filter(Objects::nonNull).map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            table(object.getDataEntityType().getName()).put(object.getPkValue(), object.copy());
        }
    }

    public static void delete(String entity, Object[] pks) {
        Arrays.stream(pks).forEach(table(entity)::remove);
    }
}
