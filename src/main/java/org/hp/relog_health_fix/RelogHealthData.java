/*
 * Exposes a per-player class_2487 store, implemented on class_1657 by PlayerEntityMixin.
 */
package org.hp.relog_health_fix;

import net.minecraft.class_2487;

public interface RelogHealthData {
    class_2487 relogHealthFix$getPersistentData();
}
