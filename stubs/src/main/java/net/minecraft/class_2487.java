// Stand-in for Minecraft's NBT compound, as a Properties table.
package net.minecraft;

import java.util.Properties;

public class class_2487 extends Properties {
    public boolean method_10545(String key) {
        return containsKey(key);
    }

    public float method_10583(String key) {
        // Non-numbers throw here; Minecraft gives 0 instead.
        return Float.parseFloat(getProperty(key, "0"));
    }

    public void method_10548(String key, float value) {
        setProperty(key, Float.toString(value));
    }

    public void method_10551(String key) {
        remove(key);
    }
}
