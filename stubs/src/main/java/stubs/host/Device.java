// Stand-in for the keyboard and mouse, the device GLFW reads: which keys and mouse buttons the player holds down.
package stubs.host;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * GLFW runs on its null platform here (see {@code Client.glfwWindow}): it has no keyboard or mouse and nothing can feed
 * it input, so its {@code glfwGetKey} and {@code glfwGetMouseButton} would always answer RELEASE. This class keeps the
 * device's state instead, set by {@link Client} before it sends each key or button event (as GLFW's state changes before
 * its callbacks run), and answers those two queries with GLFW's descriptors. {@link GameLoader} passes the game's and the
 * mod's classes through {@link #redirect}, which points their calls of the two GLFW queries here; every other GLFW call
 * still goes to GLFW. Loaded by the launcher's loader, so the game's classes and {@link Client} share one state.
 */
public final class Device {
    private static final String GLFW = "org/lwjgl/glfw/GLFW";
    private static final Set<Integer> KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> BUTTONS = ConcurrentHashMap.newKeySet();

    private Device() {
    }

    /** As GLFW.glfwGetKey: GLFW_PRESS (1) while the key is held, else GLFW_RELEASE (0). */
    public static int glfwGetKey(long window, int key) {
        // The window argument is ignored, so one state serves every window where GLFW keeps one
        // per window. GLFW's sticky keys mode is not honoured.
        return KEYS.contains(key) ? 1 : 0;
    }

    /** As GLFW.glfwGetMouseButton: GLFW_PRESS (1) while the button is held, else GLFW_RELEASE (0). */
    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS.contains(button) ? 1 : 0;
    }

    /** A key (GLFW code) goes down or up. */
    public static void key(int key, boolean down) {
        if (down) KEYS.add(key);
        else KEYS.remove(key);
    }

    /** A mouse button (0 left, 1 right, 2 middle, ...) goes down or up. */
    public static void button(int button, boolean down) {
        if (down) BUTTONS.add(button);
        else BUTTONS.remove(button);
    }

    /** The class with its calls of GLFW.glfwGetKey / glfwGetMouseButton pointed at this class (unchanged if it has none). */
    static byte[] redirect(byte[] b) {
        String text = new String(b, StandardCharsets.ISO_8859_1);
        if (!text.contains("glfwGetKey") && !text.contains("glfwGetMouseButton")) return b;
        ClassReader reader = new ClassReader(b);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean itf) {
                        if (opcode == Opcodes.INVOKESTATIC && owner.equals(GLFW)
                                && (method.equals("glfwGetKey") || method.equals("glfwGetMouseButton"))) {
                            owner = Device.class.getName().replace('.', '/');
                        }
                        super.visitMethodInsn(opcode, owner, method, desc, itf);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
