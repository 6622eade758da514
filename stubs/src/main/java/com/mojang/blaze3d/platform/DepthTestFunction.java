// Stand-in for blaze3d's com.mojang.blaze3d.platform.DepthTestFunction (ships with Minecraft 1.21.11).
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST, EQUAL_DEPTH_TEST, LEQUAL_DEPTH_TEST, LESS_DEPTH_TEST, GREATER_DEPTH_TEST
}
