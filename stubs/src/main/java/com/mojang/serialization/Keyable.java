// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Keyable (supertype of Registry): no member is called.
package com.mojang.serialization;

public interface Keyable {
}
