// Stand-in for the Minecraft server: a console that joins, saves and ticks players.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

public class MinecraftServer {
    private final Map<String, class_3244> online = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        new MinecraftServer().run(new BufferedReader(new InputStreamReader(System.in)));
    }

    private void run(BufferedReader console) throws IOException {
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
            String[] command = line.trim().split("\\s+");
            switch (command[0]) {
                case "join" -> join(command[1]);
                case "damage" -> player(command[1]).method_6033(player(command[1]).method_6032() - Float.parseFloat(command[2]));
                case "health" -> System.out.println(command[1] + " has " + player(command[1]).method_6032() + " health");
                case "leave" -> leave(command[1]);
                case "tick" -> {
                    // Ticks advance only through this command; Minecraft's server ticks on its own
                    // loop, about twenty times a second.
                    for (int tick = Integer.parseInt(command[1]); tick > 0; tick--) {
                        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                    }
                }
                default -> System.out.println("Unknown command: " + line);
            }
        }
        for (String name : List.copyOf(online.keySet())) {
            leave(name);
        }
    }

    private class_3222 player(String name) {
        return online.get(name).method_32311();
    }

    private static Path dataFile(String name) {
        return Path.of("world", "playerdata", name + ".dat");
    }

    private void join(String name) throws IOException {
        class_3222 player = new class_3222(name);
        if (Files.exists(dataFile(name))) {
            class_2487 nbt = new class_2487();
            try (Reader reader = Files.newBufferedReader(dataFile(name))) {
                nbt.load(reader);
            }
            player.readCustomDataFromNbt(nbt);
        }
        class_3244 handler = new class_3244(player);
        online.put(name, handler);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() { }, this);
    }

    private void leave(String name) throws IOException {
        class_3244 handler = online.remove(name);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        class_2487 nbt = new class_2487();
        handler.method_32311().writeCustomDataToNbt(nbt);
        Files.createDirectories(dataFile(name).getParent());
        try (Writer writer = Files.newBufferedWriter(dataFile(name))) {
            // Player data is stored as a Properties text file here, not as compressed NBT as in
            // Minecraft.
            nbt.store(writer, null);
        }
        handler.method_32311().remove();
    }
}
