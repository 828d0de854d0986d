/*
 * Launches KnotServer as a child JVM in a temporary directory, feeds it console commands on stdin,
 * and asserts on its merged output and on the files left there. Most cases replay a relog and then
 * advance ticks so the delayed health restore can fire. Config and player data are seeded first
 * where a case needs them.
 */
package org.hp.relog_health_fix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelogHealthFixTest {
    /**
     * Alex starts at 20.0, so leaving after 12.5 damage saves 7.5, the value the later restores
     * expect.
     */
    private static final String RELOG = "join Alex\ndamage Alex 12.5\nleave Alex\njoin Alex\n";
    private static final String CONFIG = "config/relog_health_fix.properties";
    private static final String DATA = "world/playerdata/Alex.dat";

    @TempDir
    Path dir;

    /**
     * Runs in the temp dir so the relative config/ and world/ paths land there; closing stdin ends
     * the command loop, and the read waits for the process to close its output.
     */
    private String run(String commands) throws IOException {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot.KnotServer")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        try (Writer input = server.outputWriter()) {
            input.write(commands);
        }
        return new String(server.getInputStream().readAllBytes());
    }

    private static void expect(String pattern, String output) {
        // (?s) lets the pattern span lines, and the full output becomes the failure message.
        assertTrue(output.matches("(?s).*" + pattern + ".*"), output);
    }

    private String write(String file, String text) throws IOException {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
        return text;
    }

    @Test
    void relogRestoresSavedHealthAfterTheDelay() throws IOException {
        // With the default delay of 60, health is still 20.0 after 60 ticks and is restored on the
        // next tick.
        expect("Alex has 20.0 health.*Restored health for Alex: 7.5.*Alex has 7.5 health",
                run(RELOG + "tick 60\nhealth Alex\ntick 1\nhealth Alex\n"));
    }

    @Test
    void configIsCreatedWithTheDefaultAndItsDelayIsUsed() throws IOException {
        run("");
        expect("restoreDelayTicks=60", Files.readString(dir.resolve(CONFIG)));
        write(CONFIG, "restoreDelayTicks=0");
        expect("Restored health for Alex: 7.5", run(RELOG + "tick 1\n"));
    }

    @Test
    void negativeOrInvalidDelaysAreIgnoredAndTheFileIsKept() throws IOException {
        for (String[] delay : new String[][] {{"negative", "-5"}, {"invalid", "soon"}}) {
            String config = write(CONFIG, "restoreDelayTicks=" + delay[1]);
            // Each bad value falls back to the default 60, so health is still 20.0 after 60 ticks.
            expect("Ignored " + delay[0] + " restoreDelayTicks: " + delay[1] + ".*Alex has 20.0 health.*Restored",
                    run(RELOG + "tick 60\nhealth Alex\ntick 1\n"));
            expect(config, Files.readString(dir.resolve(CONFIG)));
        }
    }

    @Test
    void logoutWithNoHealthLeftClearsTheSavedHealth() throws IOException {
        // No tick follows the rejoin, so Alex still has 20.0 and damage 20 leaves 0 at logout.
        run(RELOG + "damage Alex 20\nleave Alex\n");
        assertFalse(Files.readString(dir.resolve(DATA)).contains("saved_health"));
    }

    @Test
    void savedHealthThatIsInvalidIsRemovedAndAboveTheMaximumIsClamped() throws IOException {
        write(DATA, "relog_health_fix_saved_health=NaN");
        String output = run("join Alex\ntick 61\n");
        expect("Removed invalid saved health for Alex", output);
        assertFalse(output.contains("Restored"), output);
        write(DATA, "relog_health_fix_saved_health=25");
        expect("Health restore was clamped for Alex: requested 25.0, applied 20.0", run("join Alex\ntick 61\n"));
    }
}
