/*
 * Adds the mod's client command syntax to the class_634 command dispatcher each time method_11145
 * finishes handling a class_2641 packet. Every node is built with executes(ctx -> 0), so the tree
 * only serves parsing and tab completion while the commands themselves run elsewhere. The tree
 * covers the overview aliases, gokart, an optional opbk link, the shop search v, platzwart and
 * sprayflow; opbk and v are added only under the conditions checked at that moment.
 */
package de.alvera.preiswaechter.v1_21_11.mixins;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.build.SprayPaint;
import de.alvera.preiswaechter.games.GokartCommand;
import de.alvera.preiswaechter.ui.OverviewOpener;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2641;
import net.minecraft.class_634;
import net.minecraft.class_637;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers this mod's client commands so they get tab completion. */
@Mixin(class_634.class)
public abstract class MixinClientCommands {

    /**
     * Shadowed dispatcher of the target; Brigadier's register merges a literal into an existing
     * node of the same name.
     */
    @Shadow private CommandDispatcher<class_637> field_3696;

    @Unique
    private static LiteralArgumentBuilder<class_637> preiswaechter$literal(String name) {
        // The no-op executes marks the node as a complete command, so input ending here is
        // accepted by the parser.
        return LiteralArgumentBuilder.<class_637>literal(name).executes(ctx -> 0);
    }

    @Unique
    private static RequiredArgumentBuilder<class_637, String> preiswaechter$text(String name) {
        // A greedy string consumes the rest of the input, so it can only be the last node of a
        // branch.
        return RequiredArgumentBuilder.<class_637, String>argument(name, StringArgumentType.greedyString())
                .executes(ctx -> 0);
    }

    @Unique
    private static RequiredArgumentBuilder<class_637, Integer> preiswaechter$number(String name, int lo, int hi) {
        // Bounds are inclusive; input outside lo..hi, such as 40 for a 50 to 100000 range, is
        // rejected by the parser.
        return RequiredArgumentBuilder.<class_637, Integer>argument(name, IntegerArgumentType.integer(lo, hi))
                .executes(ctx -> 0);
    }

    /** After the server's command tree arrives, the mod's own commands are added to the dispatcher. */
    @Inject(method = "method_11145", at = @At("TAIL"))
    private void preiswaechter$addOwnCommands(class_2641 packet, CallbackInfo ci) {
        // The overview aliases with their subcommands and optional free-text arguments.
        for (String name : OverviewOpener.NAMES) {
            // One full tree per alias, so every alias offers the same subcommands.
            LiteralArgumentBuilder<class_637> root = preiswaechter$literal(name);
            for (String sub : OverviewOpener.SUBCOMMANDS) {
                LiteralArgumentBuilder<class_637> node = preiswaechter$literal(sub);
                // A non-null value names the optional free-text argument of this subcommand; null
                // means the subcommand takes no text.
                String second = OverviewOpener.WITH_TEXT.get(sub);
                for (String word : OverviewOpener.words(sub)) {
                    LiteralArgumentBuilder<class_637> wordNode = preiswaechter$literal(word);
                    // When the subcommand takes text, each fixed word may be followed by free text
                    // shown as "…".
                    if (second != null) wordNode.then(preiswaechter$text("…"));
                    node.then(wordNode);
                }
                // Free text is also allowed directly after the subcommand, labelled with the name
                // taken from WITH_TEXT.
                if (second != null) node.then(preiswaechter$text(second));
                root.then(node);
            }
            field_3696.register(root);
        }
        // Gokart commands with a player name.
        {
        var gokart = preiswaechter$literal("gokart");
        // Each gokart word takes a greedy player name as its last argument.
        for (String word : GokartCommand.WORDS)
            gokart.then(preiswaechter$literal(word)
                    .then(RequiredArgumentBuilder.<class_637, String>argument("Name",
                                    StringArgumentType.greedyString()).executes(ctx -> 0)));
        field_3696.register(gokart);
        }
        // Without the card browser mod, /opbk link is offered here.
        if (!FabricLoader.getInstance().isModLoaded("bkmpcardbrowser"))
            field_3696.register(preiswaechter$literal("opbk")
                    .then(preiswaechter$literal("link").then(preiswaechter$text("Code"))));
        // The shop search only on a supported server.
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Decided when the packet arrives: without an active server at that moment, v is not
        // offered until the next packet.
        if (addon != null && addon.activeServer() != null)
            field_3696.register(preiswaechter$literal("v")
                    .then(RequiredArgumentBuilder.<class_637, String>argument("Suchtext",
                            StringArgumentType.greedyString()).executes(ctx -> 0)));
        // Platzwart commands.
        field_3696.register(preiswaechter$literal("platzwart")
                .then(preiswaechter$literal("markierungen"))
                .then(preiswaechter$literal("hinweis"))
                .then(preiswaechter$literal("schwelle")
                        .then(preiswaechter$number("Blöcke", 50, 100000)))
                .then(preiswaechter$literal("zuruecksetzen"))
                .then(preiswaechter$literal("markt")
                        .then(RequiredArgumentBuilder.<class_637, String>argument("Marktname",
                                        StringArgumentType.word()).executes(ctx -> 0))));
        // One literal per HudCorner id under ecke; this node is attached under vorschau below.
        LiteralArgumentBuilder<class_637> corner = preiswaechter$literal("ecke");
        for (HudCorner option : HudCorner.values()) corner.then(preiswaechter$literal(option.id()));
        LiteralArgumentBuilder<class_637> sprayflow = preiswaechter$literal("sprayflow");
        // malen accepts an, aus, or any of the color words added in the loop below.
        LiteralArgumentBuilder<class_637> sprayPaint = preiswaechter$literal("malen")
                .then(preiswaechter$literal("an")).then(preiswaechter$literal("aus"));
        LiteralArgumentBuilder<class_637> sprayColor = preiswaechter$literal("farbe");
        // The same SprayPaint words are added under both malen and farbe, using separate nodes for
        // each.
        for (String word : SprayPaint.words()) {
            sprayPaint.then(preiswaechter$literal(word));
            sprayColor.then(preiswaechter$literal(word));
        }
        // then returns the builder itself, so each chained call adds another child directly under
        // sprayflow.
        sprayflow.then(preiswaechter$literal("an"))
                .then(preiswaechter$literal("aus"))
                .then(sprayPaint)
                .then(preiswaechter$literal("plan"))
                .then(sprayColor);
        // Finishes the tree with vorschau (an, aus, groesse with 64 to 256 pixels, ecke with
        // corner ids) and registers the whole sprayflow command.
        field_3696.register(sprayflow.then(preiswaechter$literal("vorschau")
                .then(preiswaechter$literal("an")).then(preiswaechter$literal("aus"))
                .then(preiswaechter$literal("groesse").then(preiswaechter$number("Pixel", 64, 256)))
                .then(corner)));
    }
}
