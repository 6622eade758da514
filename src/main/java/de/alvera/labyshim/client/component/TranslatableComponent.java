package de.alvera.labyshim.client.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_5250;

/** Ein Baustein, der erst mit der eingestellten Sprache zu einem Wort wird. */
public class TranslatableComponent extends Component {
    TranslatableComponent(class_5250 component) {
        super(component);
    }

    /** Der Sprach-Schlüssel, unter dem sich der Baustein auflöst. */
    public String getKey() {
        // Gives "" if the content is not translatable.
        return this.vanilla.method_10851() instanceof class_2588 translatable ? translatable.method_11022() : "";
    }

    /** Die Werte, die in die Lücken der Vorlage eingesetzt werden. */
    public List<Component> getArguments() {
        List<Component> result = new ArrayList<>();
        if (this.vanilla.method_10851() instanceof class_2588 translatable) {
            for (Object arg : translatable.method_11023()) {
                // Arguments that are not text, such as numbers, become plain text via
                // String.valueOf; null becomes "null".
                result.add(arg instanceof class_2561 a ? Component.of(a) : Component.text(String.valueOf(arg)));
            }
        }
        return result;
    }
}
