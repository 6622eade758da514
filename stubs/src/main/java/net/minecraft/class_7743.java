// Stand-in for Minecraft 1.21.11's class_7743 (client/gui/screen/ingame/AbstractSignEditScreen): plain, called members only.
package net.minecraft;

import org.joml.Matrix3x2fStack;

/**
 * The sign edit screen: four lines, the current one edited at a cursor; Up/Down/Enter change the row,
 * Done or Escape finish. The lines stay readable through messages() after the screen closed.
 */
public abstract class class_7743 extends class_437 {
    protected final class_2625 field_40424; // blockEntity
    protected final boolean front;
    private final String[] field_40425; // messages
    private int field_40428; // currentRow
    private class_3728 field_40429; // selectionManager

    public class_7743(class_2625 blockEntity, boolean front, boolean filtered) {
        super(class_2561.method_43471("sign.edit"));
        this.field_40424 = blockEntity;
        this.front = front;
        this.field_40425 = new String[4];
        class_8242 text = blockEntity == null ? null : front ? blockEntity.method_49853() : blockEntity.method_49854();
        for (int i = 0; i < 4; i++) {
            class_2561 line = text == null ? null : text.method_49859(i, filtered);
            field_40425[i] = line == null ? "" : line.getString();
        }
    }

    public String[] messages() { return field_40425.clone(); }

    @Override
    protected void method_25426() { // init
        method_37063(class_4185.method_46430(class_5244.field_24334, button -> finishEditing())
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 144, 200, 20).method_46431());
        // Every sign gets a fixed line width of 90 pixels in this stub, unlike the game, which
        // takes the limit from the sign's block entity, so hanging signs allow narrower lines.
        field_40429 = new class_3728(() -> field_40425[field_40428], this::method_49913,
                s -> field_22793.method_1727(s) <= 90);
    }

    private void finishEditing() { field_22787.method_1507(null); }

    @Override
    public boolean method_25400(class_11905 input) { // charTyped
        field_40429.insert(input.method_74226());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) { // keyPressed
        int key = input.comp_4795();
        if (key == 265) {
            field_40428 = field_40428 - 1 & 3;
            field_40429.method_16204();
            return true;
        }
        if (key == 264 || input.method_74231()) {
            field_40428 = field_40428 + 1 & 3;
            field_40429.method_16204();
            return true;
        }
        if (key == 259) {
            field_40429.delete(-1);
            return true;
        }
        if (key == 261) {
            field_40429.delete(1);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, -1);
        method_45659(context);
    }

    private void method_45659(class_332 context) { // renderSign
        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.translate(field_22789 / 2.0F, 90.0F);
        method_45656(context);
        for (int i = 0; i < 4; i++)
            context.method_51433(field_22793, field_40425[i], -field_22793.method_1727(field_40425[i]) / 2, i * 10 - 20, 0xFF000000, false);
        matrices.popMatrix();
    }

    protected abstract void method_45656(class_332 context); // renderSignBackground

    private void method_49913(String message) { field_40425[field_40428] = message; } // setCurrentRowMessage

    /**
     * This is empty in this stub, unlike the game, whose screen sends the edited lines to the
     * server when it is removed; here nothing is sent.
     */
    @Override
    public void method_25432() { } // removed

    @Override public boolean method_25421() { return false; } // shouldPause
}
