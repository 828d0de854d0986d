// Stand-in for Fabric Loader's server launcher, mixing through the real Mixin library.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class KnotServer {
    private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.", "org.slf4j.", "com.google.", "net.fabricmc.loader.", "net.fabricmc.api.");

    public static void main(String[] args) throws Exception {
        System.setProperty("mixin.service", MixinServiceKnot.class.getName());
        MixinBootstrap.init();
        ClassLoader parent = KnotServer.class.getClassLoader();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (InputStream input = url.openStream()) {
                JsonObject mod = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Mixin entries must be strings and the mixins key must exist here; Fabric Loader
                // also accepts object entries and mods without mixins.
                mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
                // Main entrypoints must likewise be plain strings here, while Fabric Loader also
                // accepts objects with an adapter and value.
                mod.getAsJsonObject("entrypoints").getAsJsonArray("main").forEach(entry -> entrypoints.add(entry.getAsString()));
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader loader = new GameClassLoader(parent);
        for (String entrypoint : entrypoints) {
            ((ModInitializer) loader.loadClass(entrypoint).getConstructor().newInstance()).onInitialize();
        }
        loader.loadClass("net.minecraft.server.MinecraftServer").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static final class GameClassLoader extends ClassLoader {
        private GameClassLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (PARENT_PACKAGES.stream().anyMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (input == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, input.readAllBytes());
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException exception) {
                throw new ClassNotFoundException(name, exception);
            }
        }
    }
}
