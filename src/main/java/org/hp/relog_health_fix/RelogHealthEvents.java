/*
 * Carries a player's health across a disconnect and rejoin. On disconnect, a positive, finite
 * health is written under a key in the player's RelogHealthData store; on join, a valid stored
 * value schedules a restore. The end-of-tick handler counts each scheduled restore down, then
 * applies it with method_6033 or skips it, and calls method_10551 on the key in both cases.
 * Scheduled restores live in a static map keyed by player UUID and shared by all three handlers
 * that register wires up.
 */
package org.hp.relog_health_fix;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class RelogHealthEvents {
    /**
     * Same string as in PlayerEntityMixin; if the two differ, values written here never reach the
     * entity's saved data.
     */
    private static final String SAVED_HEALTH_KEY = "relog_health_fix_saved_health";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds at most one restore per UUID: a second join replaces the entry, and a disconnect
     * removes it.
     */
    private static final Map<UUID, PendingRestore> PENDING_RESTORES = new HashMap<>();

    public static void register() {
        ServerPlayConnectionEvents.DISCONNECT.register(RelogHealthEvents::onPlayerDisconnected);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onPlayerJoined(handler, server));
        ServerTickEvents.END_SERVER_TICK.register(RelogHealthEvents::onServerTick);
    }

    private static void onPlayerDisconnected(class_3244 handler, MinecraftServer server) {
        class_3222 player = handler.method_32311();
        // Removed before anything else so that a restore still counting down cannot later act on
        // the player object that just left.
        PENDING_RESTORES.remove(player.method_5667());

        class_2487 persistentData = ((RelogHealthData) player).relogHealthFix$getPersistentData();
        float health = player.method_6032();
        // A dead or zero-health player gets no stored value, so the next join finds nothing and
        // schedules no restore.
        if (!Float.isFinite(health) || health <= 0.0f || !player.method_5805()) {
            persistentData.method_10551(SAVED_HEALTH_KEY);
            LOGGER.debug("Skipped storing non-positive health for {}", player.method_5477().getString());
            return;
        }

        persistentData.method_10548(SAVED_HEALTH_KEY, health);
        LOGGER.debug("Stored logout health for {}: {}", player.method_5477().getString(), health);
    }

    private static void onPlayerJoined(class_3244 handler, MinecraftServer server) {
        class_3222 player = handler.method_32311();
        class_2487 persistentData = ((RelogHealthData) player).relogHealthFix$getPersistentData();
        if (!persistentData.method_10545(SAVED_HEALTH_KEY)) {
            return;
        }

        float savedHealth = persistentData.method_10583(SAVED_HEALTH_KEY);
        // A stored value can also come from loaded data through the mixin, so it is checked again
        // here; zero, negative, NaN and infinite values are discarded with a warning.
        if (!Float.isFinite(savedHealth) || savedHealth <= 0.0f) {
            persistentData.method_10551(SAVED_HEALTH_KEY);
            LOGGER.warn("Removed invalid saved health for {}", player.method_5477().getString());
            return;
        }

        // Health is applied after a delay so it is not overwritten during the join process.
        PENDING_RESTORES.put(player.method_5667(), new PendingRestore(server, player, savedHealth, Config.restoreDelayTicks));
        LOGGER.debug("Scheduled health restore for {} in {} ticks", player.method_5477().getString(), Config.restoreDelayTicks);
    }

    private static void onServerTick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingRestore>> iterator = PENDING_RESTORES.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingRestore pendingRestore = iterator.next().getValue();
            // Entries made under a different server instance are dropped, because the static map
            // outlives any one server.
            if (pendingRestore.server() != server) {
                iterator.remove();
                continue;
            }
            // With a delay of 60, the entry is decremented on 60 ticks and applied on the 61st; a
            // delay of 0 applies it on the first tick after the join.
            if (pendingRestore.remainingTicks() > 0) {
                pendingRestore.decrement();
                continue;
            }

            // Removing through the iterator is what allows dropping entries mid-loop without a
            // ConcurrentModificationException.
            iterator.remove();
            class_3222 player = pendingRestore.player();
            class_2487 persistentData = ((RelogHealthData) player).relogHealthFix$getPersistentData();
            // A player for whom method_31481 is true or method_5805 is false gets no health, but
            // the key still gets method_10551, just as on the applied path.
            if (player.method_31481() || !player.method_5805()) {
                persistentData.method_10551(SAVED_HEALTH_KEY);
                LOGGER.debug("Skipped health restore for removed or dead player {}", player.method_5477().getString());
                continue;
            }

            player.method_6033(pendingRestore.health());
            // Read back because method_6033 may not store the requested value; a mismatch is
            // logged with method_6063 reported as the max.
            float appliedHealth = player.method_6032();
            persistentData.method_10551(SAVED_HEALTH_KEY);
            if (Float.compare(appliedHealth, pendingRestore.health()) != 0) {
                LOGGER.warn(
                        "Health restore was clamped for {}: requested {}, applied {}, max {}",
                        player.method_5477().getString(),
                        pendingRestore.health(),
                        appliedHealth,
                        player.method_6063()
                );
            } else {
                LOGGER.info("Restored health for {}: {}", player.method_5477().getString(), appliedHealth);
            }
        }
    }

    /**
     * One scheduled restore: server and player tie it to where it was made, health is the value to
     * apply, and remainingTicks is the only mutable field, counted down by onServerTick.
     */
    private static final class PendingRestore {
        private final MinecraftServer server;
        private final class_3222 player;
        private final float health;
        private int remainingTicks;

        private PendingRestore(MinecraftServer server, class_3222 player, float health, int remainingTicks) {
            this.server = server;
            this.player = player;
            this.health = health;
            this.remainingTicks = remainingTicks;
        }

        private MinecraftServer server() {
            return server;
        }

        private class_3222 player() {
            return player;
        }

        private float health() {
            return health;
        }

        private int remainingTicks() {
            return remainingTicks;
        }

        private void decrement() {
            remainingTicks--;
        }
    }

    private RelogHealthEvents() {
    }
}
