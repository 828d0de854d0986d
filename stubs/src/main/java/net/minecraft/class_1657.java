// Stand-in for Minecraft's player entity: a name, health and NBT hooks.
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 {
    private final String name;
    private float health = 20.0f;
    private boolean removed;

    protected class_1657(String name) {
        this.name = name;
    }

    public UUID method_5667() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public class_2561 method_5477() {
        return () -> name;
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0f, Math.min(health, method_6063()));
    }

    /**
     * Fixed at 20 here; Minecraft reads max health from the entity's attribute.
     */
    public float method_6063() {
        return 20.0f;
    }

    public boolean method_5805() {
        return !removed && health > 0.0f;
    }

    public boolean method_31481() {
        return removed;
    }

    public void remove() {
        removed = true;
    }

    public void writeCustomDataToNbt(class_2487 nbt) {
    }

    public void readCustomDataFromNbt(class_2487 nbt) {
    }
}
