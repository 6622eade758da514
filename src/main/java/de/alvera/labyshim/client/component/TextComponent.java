/*
 * Wraps a game text that holds literal content, and reads that literal string back.
 */
package de.alvera.labyshim.client.component;

import net.minecraft.class_5250;
import net.minecraft.class_8828;

/** Ein Baustein, der einfachen Text trägt. */
public class TextComponent extends Component {
    TextComponent(class_5250 component) {
        super(component);
    }

    public String getText() {
        // Gives an empty string, not null, if the content is not literal text.
        return this.vanilla.method_10851() instanceof class_8828 text ? text.comp_737() : "";
    }
}
