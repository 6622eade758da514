package de.alvera.labyshim.client.component;

import de.alvera.labyshim.client.component.event.ClickEvent;
import de.alvera.labyshim.client.component.event.HoverEvent;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.component.format.TextDecoration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_8828;

/**
 * Ein Baustein für Texte, die im Spielchat erscheinen.
 *
 * Mit {@link #text(String)} und {@link #translatable(String, Component...)} legst du
 * sie an, mit {@link #append(Component)}, {@link #color(TextColor)} und
 * {@link #decorate(TextDecoration)} verfeinerst du sie, mit den Ereignis-Methoden
 * reagieren sie auf Klick oder Mauszeiger. Ein Baustein darf seinerseits Bausteine
 * enthalten.
 */
public class Component {
    protected final class_5250 vanilla;

    protected Component(class_5250 component) {
        this.vanilla = component;
    }

    // --- Herstellen -----------------------------------------------------------------

    public static Component text(String str) {
        // Null becomes empty text instead of failing.
        return new TextComponent(class_2561.method_43470(str == null ? "" : str));
    }

    public static Component text(String str, TextColor color) {
        return text(str).color(color);
    }

    public static Component empty() {
        return new Component(class_2561.method_43473());
    }

    /** Ein Baustein, der erst mit der eingestellten Sprache zu einem Wort wird. */
    public static Component translatable(String key, Component... args) {
        Object[] vanillaArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Throws NullPointerException if any argument is null.
            vanillaArgs[i] = args[i].vanilla;
        }
        return new TranslatableComponent(class_2561.method_43469(key, vanillaArgs));
    }

    /** Umhüllt einen Text des Spiels; nicht veränderbare Texte werden vorher kopiert. */
    public static Component of(class_2561 component) {
        if (component == null) return empty();
        // Mutable game texts are wrapped without copying, so changes through the wrapper also
        // affect the original; immutable ones are copied first.
        var vanilla = component instanceof class_5250 mutable ? mutable : component.method_27661();
        // The content type picks the subclass, so callers can test for TextComponent or
        // TranslatableComponent.
        if (vanilla.method_10851() instanceof class_8828) return new TextComponent(vanilla);
        if (vanilla.method_10851() instanceof class_2588) return new TranslatableComponent(vanilla);
        return new Component(vanilla);
    }

    /** Das darunterliegende Spielstück, um es ins Spiel zu bringen. */
    public class_5250 vanilla() {
        return this.vanilla;
    }

    // --- Zusammenfügen --------------------------------------------------------------

    public Component append(Component component) {
        // Changes this component in place and returns it, for chaining; null is ignored.
        if (component != null) this.vanilla.method_10852(component.vanilla);
        return this;
    }

    // --- Optik ----------------------------------------------------------------------

    /** Setzt die Textfarbe; {@code null} lässt sie unverändert. */
    public Component color(TextColor color) {
        // Only RGB is set, using the value returned by TextColor.getValue.
        if (color != null) this.vanilla.method_54663(color.getValue());
        return this;
    }

    public TextColor getColor() {
        class_5251 color = this.vanilla.method_10866().method_10973();
        // Null when no colour is set explicitly, even if one is inherited from a parent.
        return color == null ? null : TextColor.color(color.method_27716());
    }

    /** Fügt einen Schriftschnitt hinzu. */
    public Component decorate(TextDecoration decoration) {
        // Null for decoration gives a NullPointerException here.
        this.vanilla.method_27692(formatting(decoration));
        return this;
    }

    /** Ein-/Ausschalten eines Schriftschnitts. */
    public Component decoration(TextDecoration decoration, boolean state) {
        // Unlike decorate, this can also switch a style off explicitly; every enum value must have
        // a case, or the switch no longer compiles.
        this.vanilla.method_27694(style -> switch (decoration) {
            case BOLD -> style.method_10982(state);
            case ITALIC -> style.method_10978(state);
            case UNDERLINED -> style.method_30938(state);
            case STRIKETHROUGH -> style.method_36140(state);
            case OBFUSCATED -> style.method_36141(state);
        });
        return this;
    }

    /** Setzt das Klick-Ereignis; {@code null} entfernt es. */
    public Component clickEvent(ClickEvent event) {
        // Replaces the whole style with a copy that differs only in the click event.
        this.vanilla.method_27694(style -> style.method_10958(event == null ? null : event.vanilla()));
        return this;
    }

    /** Setzt das Hover-Ereignis; {@code null} entfernt es. */
    public Component hoverEvent(HoverEvent event) {
        this.vanilla.method_27694(style -> style.method_10949(event == null ? null : event.vanilla()));
        return this;
    }

    // --- Auslesen -------------------------------------------------------------------

    public List<Component> getChildren() {
        List<Component> list = new ArrayList<>();
        for (class_2561 child : this.vanilla.method_10855()) {
            // Every child goes through of(), so mutable children are shared, not copied.
            list.add(of(child));
        }
        return list;
    }

    public Component copy() {
        // The deep copy is mutable, so of() wraps it without a further copy.
        return of(this.vanilla.method_27661());
    }

    /** Der Text ohne Formatierungscodes. */
    public String plain() {
        // Strips legacy section-sign codes from the rendered string; the style of the component
        // itself does not appear in it anyway.
        return class_124.method_539(this.vanilla.getString());
    }

    @Override
    public String toString() {
        return this.vanilla.getString();
    }

    static class_124 formatting(TextDecoration decoration) {
        return decoration.formatting();
    }
}
