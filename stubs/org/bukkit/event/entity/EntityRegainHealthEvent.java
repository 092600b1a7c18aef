// Stand-in for the Paper API in stubs/, not the real thing: an entity heals.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
    public EntityRegainHealthEvent(Entity entity) {
        super(entity);
    }
}
