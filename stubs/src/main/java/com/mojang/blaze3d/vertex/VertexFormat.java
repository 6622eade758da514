// Stand-in for Minecraft 1.21.11's com.mojang.blaze3d.vertex.VertexFormat (?): plain, called members only.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class class_5596 {
        public com.mojang.blaze3d.vertex.VertexFormat.class_5596 field_27382; // ?
    }
}
