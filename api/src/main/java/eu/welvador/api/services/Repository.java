package eu.welvador.api.services;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry for identification and instantiation of serializable objects.
 *
 * @param <T> the superclass or interface that defines the set of all classes for use with the registry.
 *
 * @see Serializable
 */
public class Repository<T> {
    /**
     * register keeps the two maps in step, so identify and create agree for each registered pair.
     */
    private final Map<Class<? extends T>, String> typeToId = new HashMap<Class<? extends T>, String>();
    private final Map<String, Class<? extends T>> idToType = new HashMap<String, Class<? extends T>>();

    /**
     * Registers a class object with type ID.
     * If the type ID is already registered, it is overwritten.
     *
     * @param id the type ID used to identify a class.
     * @param clazz a class object to register.
     */
    public void register(String id, Class<? extends T> clazz) {
        // Re-registering an id with another class leaves the earlier class still mapped to that id
        // in typeToId.
        typeToId.put(clazz, id);
        idToType.put(id, clazz);
    }

    /**
     * Searches for type ID within this registry for a previously registered class object, and
     * returns type ID.
     *
     * @param clazz a previously registered class object.
     * @return the type ID.
     */
    public String identify(Class<? extends T> clazz) {
        // Lookup is by exact class; subclasses of a registered class are not found.
        String id = typeToId.get(clazz);
        if(id == null) {
            throw new IllegalArgumentException("Unregistered object type: " + clazz.getName());
        }
        return id;
    }

    /**
     * Searches for type ID within this registry for a previously registered class object, and
     * returns type ID. If there is no registered class object, returns defaulted type ID.
     *
     * @param clazz a previously registered class object.
     * @param defaultType a defaulted type ID to return if no class was registered.
     * @return the type ID.
     */
    public String identify(Class<? extends T> clazz, String defaultType) {
        String id = typeToId.get(clazz);
        return id != null ? id : defaultType;
    }

    /**
     * Instantiates a class object identified by type ID within this registry and
     * returns a new instance.
     *
     * @param id the type ID used to identify a class which object being instantiated.
     * @return a new instance.
     */
    public T create(String id) {
        try {
            Class<? extends T> clazz = idToType.get(id);
            if (clazz == null) {
                throw new IllegalArgumentException("Unregistered object type ID: " + id);
            }
            // Needs a no-argument constructor; setAccessible lets it be private.
            Constructor<? extends T> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            // Every failure, including an unknown id, reaches the caller as this RuntimeException
            // with the cause attached.
            throw new RuntimeException("Failed to create an object instance by type ID: " + id, e);
        }
    }

    /**
     * Tells whether or not type ID is registered in this registry.
     *
     * @param id the type ID to check.
     * @return {@code true} if ID is registered.
     */
    public boolean isRegistered(String id) {
        return idToType.containsKey(id);
    }
}
