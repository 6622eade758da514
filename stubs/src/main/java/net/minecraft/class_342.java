// Stand-in for Minecraft 1.21.11's class_342 (client/gui/widget/TextFieldWidget): plain, called members only.
package net.minecraft;

public class class_342 extends class_339 {
    public void method_1852(String p0) { } // setText
    public void method_1863(java.util.function.Consumer p0) { } // setChangedListener
    public void method_1880(int p0) { } // setMaxLength
    public String method_1882() { return null; } // getText
    public void method_1890(java.util.function.Predicate p0) { } // setTextPredicate
    public void method_47404(class_2561 p0) { } // setPlaceholder
}
