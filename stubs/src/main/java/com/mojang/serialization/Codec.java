// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec (reads a value from a data format): plain.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
