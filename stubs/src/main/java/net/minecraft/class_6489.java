// Stand-in for Minecraft 1.21.11's class_6489 (GameVersion): plain, called members only.
package net.minecraft;

public interface class_6489 {
    class_6595 comp_4026(); // dataVersion
    String comp_4025(); // id
    String comp_4027(); // name

    record class_11175(String comp_4025, String comp_4027, class_6595 comp_4026) implements class_6489 { // Impl
    }
}
