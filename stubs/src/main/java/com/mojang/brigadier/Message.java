// Stand-in for Mojang brigadier's com.mojang.brigadier.Message: plain, called members only.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
