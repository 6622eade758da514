// Stand-in for Minecraft 1.21.11's class_5498 (client/option/Perspective): plain, called members only.
package net.minecraft;

/** The camera perspective. */
public enum class_5498 {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean method_31034() { return this == FIRST_PERSON; } // isFirstPerson
}
