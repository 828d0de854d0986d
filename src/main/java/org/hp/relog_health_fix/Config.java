/*
 * Loads restoreDelayTicks from a properties file in the Fabric config directory, keeping the
 * default of 60 when the file, the key or its value is unusable. When no file exists, it writes
 * one holding the current value. RelogHealthEvents reads the public field at each join, so load
 * has to run before players connect.
 */
package org.hp.relog_health_fix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelogHealthFix.MOD_ID);
    private static final String CONFIG_FILE_NAME = RelogHealthFix.MOD_ID + ".properties";
    private static final int DEFAULT_RESTORE_DELAY_TICKS = 60;

    /**
     * Mutable and read directly by other code; in this file only load changes it, and only to a
     * value of zero or more.
     */
    public static int restoreDelayTicks = DEFAULT_RESTORE_DELAY_TICKS;

    public static void load() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
        Properties properties = new Properties();

        if (Files.exists(configPath)) {
            try (InputStream input = Files.newInputStream(configPath)) {
                properties.load(input);
                String configuredDelay = properties.getProperty("restoreDelayTicks");
                if (configuredDelay != null) {
                    try {
                        // Whitespace is trimmed first, so " 20 " parses to 20; "-5" is rejected
                        // below and "abc" throws, and both leave the prior value in place.
                        int parsedDelay = Integer.parseInt(configuredDelay.trim());
                        if (parsedDelay >= 0) {
                            restoreDelayTicks = parsedDelay;
                        } else {
                            LOGGER.warn("Ignored negative restoreDelayTicks: {}", configuredDelay);
                        }
                    } catch (NumberFormatException exception) {
                        LOGGER.warn("Ignored invalid restoreDelayTicks: {}", configuredDelay);
                    }
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not read config file: {}", configPath, exception);
            }
        }

        // Checked again instead of using else, so a file that exists but failed to read is left
        // untouched; an existing file is never rewritten, even when the key is missing.
        if (!Files.exists(configPath)) {
            properties.setProperty("restoreDelayTicks", Integer.toString(restoreDelayTicks));
            try {
                Files.createDirectories(configPath.getParent());
                try (OutputStream output = Files.newOutputStream(configPath)) {
                    properties.store(output, "Relog Health Fix configuration");
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not write config file: {}", configPath, exception);
            }
        }
    }

    private Config() {
    }
}
