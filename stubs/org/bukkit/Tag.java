// Stand-in for the Paper API in stubs/, not the real thing: material tags, matched by name.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> DOORS = material -> material.name().endsWith("_DOOR");
    Tag<Material> SIGNS = material -> material.name().endsWith("_SIGN") && !material.name().endsWith("_HANGING_SIGN");

    boolean isTagged(T item);
}
