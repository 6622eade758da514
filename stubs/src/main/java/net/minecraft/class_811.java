// Stand-in for Minecraft 1.21.11's class_811 (item/ModelTransformationMode): plain, called members only.
package net.minecraft;

public enum class_811 implements class_3542 {
    field_4315("none"), // NONE
    field_4323("thirdperson_lefthand"), // THIRD_PERSON_LEFT_HAND
    field_4320("thirdperson_righthand"), // THIRD_PERSON_RIGHT_HAND
    field_4321("firstperson_lefthand"), // FIRST_PERSON_LEFT_HAND
    field_4322("firstperson_righthand"), // FIRST_PERSON_RIGHT_HAND
    field_4316("head"), // HEAD
    field_4317("gui"), // GUI
    field_4318("ground"), // GROUND
    field_4319("fixed"); // FIXED

    private final String name;
    class_811(String name) { this.name = name; }
    @Override public String method_15434() { return name; }
    public boolean method_29998() { return this == field_4321 || this == field_4322; } // isFirstPerson
}
