// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps (a data format, e.g. NBT): no member is called.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
