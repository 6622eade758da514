package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.friends.FriendSkins;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2960;

/** Freunde-Skins dieser Version: Texturen und Modelltyp über {@link ShowSkin}, Jubeln und Aufstellen über die Freunde-Welt. */
@Implements(FriendSkins.class)
public class VersionedFriendSkins implements FriendSkins {

    // einmaliges Diagnose-Log je Textur, nur im Dev-Modus
    private static final Set<String> LOGGED = new HashSet<>();

    @Override
    public ResourceLocation texture(String name) {
        // A null or blank name falls back to the own look.
        class_2960 texture = look(name).texture();
        if (Dev.enabled() && LOGGED.add(texture.toString())) {
            PreiswaechterAddon.get().logger().info("[Freunde] Skin " + name + " -> " + texture);
        }
        // Handed on as namespace and path.
        return ResourceLocation.create(texture.method_12836(), texture.method_12832());
    }

    @Override
    public boolean slim(String name) { return look(name).slim(); }

    @Override
    public void cheer() { FriendsWorld.cheerAll(); }

    @Override
    public void lineUp() { FriendsWorld.lineUp(); }

    /** Ohne Namen das eigene Aussehen, sonst der genannte Spieler mit dem eigenen als Ersatz. */
    private static ShowSkin.Look look(String name) {
        // For a named player, the own look is passed as the fallback.
        return name == null || name.isBlank() ? ShowSkin.own() : ShowSkin.player(name, ShowSkin.own());
    }
}
