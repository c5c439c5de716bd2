/*
 * Keeps a static name-to-object table of BaseHost sources: register adds a source under its
 * non-empty name, find looks up by name, unregister removes by name.
 */
package unnamed;

import java.util.Hashtable;

public final class ItemRegistry {

    private static Hashtable registry = new Hashtable();

    private ItemRegistry() {
    }

    public static void register(BaseHost source) {
        if (StringUtils.isEmpty(source.getName())) {
            return;
        }
        // First registration wins: a taken name, or the same object already stored under any name,
        // is ignored.
        if (registry.contains(source) || registry.containsKey(source.getName())) {
            return;
        }
        registry.put(source.getName(), source);
    }

    public static Object find(String name) {
        return registry.get(name);
    }

    public static void unregister(BaseHost source) {
        if (source == null) {
            return;
        }
        if (StringUtils.isEmpty(source.getName())) {
            return;
        }
        registry.remove(source.getName());
    }
}
