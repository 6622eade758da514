// Stand-in for Minecraft 1.21.11's class_10599 (something with a UUID): plain, called members only.
package net.minecraft;

import java.util.UUID;

public interface class_10599 {
    UUID method_5667(); // getUuid
}
