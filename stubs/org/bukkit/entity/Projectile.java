// Stand-in for the Paper API in stubs/, not the real thing: a projectile such as an arrow, with whoever shot it.
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {
    private final Object shooter;

    public Projectile(Location location, Object shooter) {
        super(location);
        this.shooter = shooter;
    }

    public Object getShooter() {
        return shooter;
    }
}
