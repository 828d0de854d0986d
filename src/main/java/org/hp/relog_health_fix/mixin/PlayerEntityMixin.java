/*
 * Gives every class_1657 its own class_2487 store and keeps the saved-health entry in step with
 * the entity's data. After writeCustomDataToNbt, the entry is copied out or method_10551 is
 * applied to it in the output. After readCustomDataFromNbt, the store is matched to the loaded
 * data the same way. RelogHealthEvents uses the store through RelogHealthData, so a value stored
 * at logout can outlive the in-memory player.
 */
package org.hp.relog_health_fix.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_2487;

import org.hp.relog_health_fix.RelogHealthData;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class PlayerEntityMixin implements RelogHealthData {
    /**
     * Must equal the key string in RelogHealthEvents, since these injections copy only this one
     * entry.
     */
    private static final String SAVED_HEALTH_KEY = "relog_health_fix_saved_health";

    /**
     * One store per entity instance, created with it and starting without the key.
     */
    private final class_2487 relogHealthFix$persistentData = new class_2487();

    @Override
    public class_2487 relogHealthFix$getPersistentData() {
        return relogHealthFix$persistentData;
    }

    // Copies the saved health into the player's NBT so it survives server restarts.
    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void relogHealthFix$writeCustomDataToNbt(class_2487 nbt, CallbackInfo callbackInfo) {
        if (relogHealthFix$persistentData.method_10545(SAVED_HEALTH_KEY)) {
            nbt.method_10548(SAVED_HEALTH_KEY, relogHealthFix$persistentData.method_10583(SAVED_HEALTH_KEY));
        } else {
            nbt.method_10551(SAVED_HEALTH_KEY);
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void relogHealthFix$readCustomDataFromNbt(class_2487 nbt, CallbackInfo callbackInfo) {
        if (nbt.method_10545(SAVED_HEALTH_KEY)) {
            relogHealthFix$persistentData.method_10548(SAVED_HEALTH_KEY, nbt.method_10583(SAVED_HEALTH_KEY));
        } else {
            relogHealthFix$persistentData.method_10551(SAVED_HEALTH_KEY);
        }
    }
}
