// Stand-in for Minecraft's server-side player.
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_3222(String name) {
        super(name);
    }
}
