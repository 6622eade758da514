// Stand-in for Minecraft 1.21.11's com.mojang.blaze3d.vertex.VertexFormat (?): plain, called members only.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    /** The draw mode (quads, triangles ...). */
    public enum class_5596 {
        field_27382; // QUADS
    }
}
