// Stand-in for Mojang authlib's com.mojang.authlib.properties.Property (e.g. the skin "textures"): plain.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
