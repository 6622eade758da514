/*
 * Provides one shared holder for version-dependent parts. Each part is created lazily on its first
 * request through Parts.load, which gets a class name under a fixed package prefix and the
 * expected interface type. Every getter is synchronized on the single instance and checks its
 * field for null. It loads the part once and returns the cached object on later calls.
 */
package de.alvera.preiswaechter.core.generated;

import de.alvera.preiswaechter.Parts;
import de.alvera.preiswaechter.build.BlockPainter;
import de.alvera.preiswaechter.build.BuildAssist;
import de.alvera.preiswaechter.diag.GameContext;
import de.alvera.preiswaechter.friends.FriendSkins;
import de.alvera.preiswaechter.items.ItemFacts;
import de.alvera.preiswaechter.jobs.PlayerItems;
import de.alvera.preiswaechter.mapart.MapArtGame;
import de.alvera.preiswaechter.watch.ChimeOutput;

/** Lädt die versionsabhängigen Teile beim ersten Zugriff und hält sie danach fest. */
public final class DefaultReferenceStorage {
    /**
     * Created eagerly when the class initialises; with the private constructor, get() is the only
     * way to reach it.
     */
    private static final DefaultReferenceStorage INSTANCE = new DefaultReferenceStorage();
    /**
     * The prefix ends with a dot, so appended names form fully qualified class names, e.g. RUNNER
     * + "VersionedItemFacts" gives "de.alvera.preiswaechter.v1_21_11.VersionedItemFacts".
     */
    private static final String RUNNER = "de.alvera.preiswaechter.v1_21_11.";

    /**
     * Each part field stays null until its getter first loads it.
     */
    private BuildAssist buildAssist;
    private BlockPainter blockPainter;
    private ChimeOutput chimeOutput;
    private FriendSkins friendSkins;
    private GameContext gameContext;
    private ItemFacts itemFacts;
    private MapArtGame mapArtGame;
    private PlayerItems playerItems;

    private Object shopBlocks;
    private Object signColorReader;
    private Object devWorld;

    private DefaultReferenceStorage() {
    }

    public static DefaultReferenceStorage get() {
        return INSTANCE;
    }

    /**
     * Synchronizing on the shared instance stops two threads from loading the same part twice; if
     * the load yields null, the next call tries again.
     */
    public synchronized BuildAssist buildAssist() {
        if (this.buildAssist == null) {
            // Unlike the other parts, this class name adds the "build." sub-package after the
            // prefix.
            this.buildAssist = Parts.load(RUNNER + "build.VersionedBuildAssist", BuildAssist.class);
        }
        return this.buildAssist;
    }

    public synchronized BlockPainter blockPainter() {
        if (this.blockPainter == null) {
            this.blockPainter = Parts.load(RUNNER + "VersionedBlockPainter", BlockPainter.class);
        }
        return this.blockPainter;
    }

    public synchronized ChimeOutput chimeOutput() {
        if (this.chimeOutput == null) {
            this.chimeOutput = Parts.load(RUNNER + "VersionedChimeOutput", ChimeOutput.class);
        }
        return this.chimeOutput;
    }

    public synchronized FriendSkins friendSkins() {
        if (this.friendSkins == null) {
            this.friendSkins = Parts.load(RUNNER + "VersionedFriendSkins", FriendSkins.class);
        }
        return this.friendSkins;
    }

    public synchronized GameContext gameContext() {
        if (this.gameContext == null) {
            this.gameContext = Parts.load(RUNNER + "VersionedGameContext", GameContext.class);
        }
        return this.gameContext;
    }

    public synchronized ItemFacts itemFacts() {
        if (this.itemFacts == null) {
            this.itemFacts = Parts.load(RUNNER + "VersionedItemFacts", ItemFacts.class);
        }
        return this.itemFacts;
    }

    public synchronized MapArtGame mapArtGame() {
        if (this.mapArtGame == null) {
            this.mapArtGame = Parts.load(RUNNER + "VersionedMapArtGame", MapArtGame.class);
        }
        return this.mapArtGame;
    }

    public synchronized PlayerItems playerItems() {
        if (this.playerItems == null) {
            this.playerItems = Parts.load(RUNNER + "VersionedPlayerItems", PlayerItems.class);
        }
        return this.playerItems;
    }

    /**
     * The caller picks T and the cast is unchecked, so a mismatching type only fails with a
     * ClassCastException where the result is assigned or used.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T shopBlocks() {
        return (T) this.shopBlocks;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T signColorReader() {
        return (T) this.signColorReader;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T devWorld() {
        return (T) this.devWorld;
    }
}
