/*
 * Mod entry point: loads the config, then registers the connection and tick handlers.
 */
package org.hp.relog_health_fix;

import net.fabricmc.api.ModInitializer;

public final class RelogHealthFix implements ModInitializer {
	public static final String MOD_ID = "relog_health_fix";

	@Override
	public void onInitialize() {
		Config.load();
		RelogHealthEvents.register();
	}
}
