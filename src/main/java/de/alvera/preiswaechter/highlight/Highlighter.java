package de.alvera.preiswaechter.highlight;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.blockentity.SignBlockEntity;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.entity.Entity;
import de.alvera.labyshim.client.entity.passive.villager.Villager;
import de.alvera.labyshim.client.entity.player.ClientPlayer;
import de.alvera.labyshim.client.world.ClientWorld;
import de.alvera.labyshim.client.world.block.BlockPosition;
import de.alvera.labyshim.client.world.chunk.Chunk;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.labyshim.event.client.network.server.ServerDisconnectEvent;
import de.alvera.labyshim.notification.Notification;
import de.alvera.labyshim.util.math.position.Position;
import de.alvera.preiswaechter.Perf;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.ShopLink;
import de.alvera.preiswaechter.logic.Labels;
import de.alvera.preiswaechter.logic.ShopSign;
import de.alvera.preiswaechter.render.HighlightMarker;
import de.alvera.preiswaechter.sign.SignMemo;
import de.alvera.preiswaechter.watch.SignKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Markiert per {@link HighlightMarker} Villager und Schilder in geladenen Chunks, deren Aushang zum
 * gesuchten Text bzw. Buchtitel passt. Solange eine Hervorhebung aktiv ist, wird sie regelmäßig neu
 * berechnet — so erscheinen und verschwinden die Markierungen, wenn sich Standort oder Aushang ändern.
 */
public final class Highlighter {

    private static final int REFRESH_TICKS = 20;
    /** Höchstzahl markierter Schilder. */
    private static final int MAX_SIGNS = 150;
    /** Höchstzahl markierter Villager. */
    private static final int MAX_VILLAGERS = 150;
    /** Waagerechter Suchradius um einen Villager für sein Schild. */
    private static final int LABEL_REACH = 2;
    /** So viele Blöcke unter dem Villager wird nach seinem Schild gesucht. */
    private static final int LABEL_BELOW = 1;
    /** So viele Blöcke über dem Villager wird nach seinem Schild gesucht. */
    private static final int LABEL_ABOVE = 4;
    
    /** Wie lange die Lichtbündel von „finden" höchstens stehen bleiben. */
    private static final long FIND_MILLIS = 120_000L;
    /** Mindestzeit, bevor erreichte Lichtbündel entfernt werden. */
    private static final long BEAM_MIN_MILLIS = 4_000L;
    private static final double REACHED = 2.5;
    
    private final PreiswaechterAddon addon;
    /** Je ein Marker pro Villager, der zum Ziel passt. */
    private final Map<UUID, HighlightMarker> villagers = new HashMap<>();
    private final Map<Long, HighlightMarker> signs = new HashMap<>();
    /** Je ein Lichtbündel pro Schild, das bei „finden" übergeben wurde. */
    private final Map<SignKey, HighlightMarker> beams = new HashMap<>();
    
    private long beamsUntil;
    private long beamsSince;
    
    /** Was gerade leuchtet: ein Buchtitel (mit Farbe und Ablauf) oder eine Suche
     *  ({@code search}) nach einem Wort. {@code null} = Hervorhebung aus. */
    private Target target;
    /** Wie viele Villager und Schilder zuletzt gefunden wurden. */
    private int villagerCount;
    private int signCount;
    /** Lesecache der Schilder (siehe {@link SignMemo}). */
    private final SignMemo<Label> read = new SignMemo<>();
    
    private int ticks;
    private int nextId;
    
    public Highlighter(final PreiswaechterAddon addon) {
        this.addon = addon;
    }
    
    /** Das Ziel einer Hervorhebung; {@code search} steht für eine Wortsuche statt eines Buchtitels. */
    private record Target(String text, boolean search, int color, long until) {
    }
    
    /**
     * Ein gelesener Aushang: Position, alle nicht leeren Zeilen, der zusammengefügte Text und ob die
     * Vorderseite ein Shop-Schild ist.
     */
    private record Label(int x, int y, int z, String[] lines, String text, boolean shop) {
    }
    
    public boolean isActive() {
        return this.target != null;
    }
    
    /**
     * @return der leuchtende Text, oder {@code null}, wenn nichts leuchtet.
     */
    public String target() {
        return this.target == null ? null : this.target.text;
    }
    
    /** Ob eine Wortsuche statt eines Buchtitels aktiv ist. */
    public boolean isSearch() {
        return this.target != null && this.target.search;
    }
    
    /** Leuchtet genau dieser Titel (ohne Rücksicht auf Groß-/Kleinschreibung), nicht irgendeine Suche? */
    public boolean isShowing(final String text) {
        return this.target != null && !this.target.search && this.target.text.equalsIgnoreCase(text);
    }
    
    public int villagerCount() {
        return this.villagerCount;
    }
    
    public int signCount() {
        return this.signCount;
    }
    
    /** Restzeit der Hervorhebung in Millisekunden; 0 wenn sie aus ist. */
    public long remainingMillis() {
        return this.target == null ? 0 : Math.max(0, this.target.until - System.currentTimeMillis());
    }
    
    /** Startet bzw. ersetzt die Hervorhebung eines Titels und markiert sofort. Die Laufzeit kommt aus der
     *  Konfiguration. */
    public void show(final String title, final int color) {
        start(new Target(title, false, color, until()));
    }
    
    /**
     * Sucht {@code query} in den Zeilen der Schilder in geladenen Chunks und lässt passende Villager und
     * passende Schilder in der Suchfarbe leuchten.
     */
    public void search(final String query) {
        start(new Target(query.trim(), true, 0x3DE0FF, until()));
    }
    
    /** Ab wann abgelaufen ist, steht schon beim Anlegen fest. */
    private long until() {
        // The end time is fixed when the target is created. Changing highlightMinutes later does
        // not extend a running highlight.
        return System.currentTimeMillis() + this.addon.configuration().highlightMinutes().get() * 60_000L;
    }
    
    /** Setzt das Ziel und markiert sofort. */
    private void start(final Target target) {
        this.target = target;
        this.ticks = 0;
        // Refreshes synchronously, so villagerCount and signCount are already current when show()
        // or search() returns.
        refresh();
    }
    
    /**
     * „finden": lässt ein Lichtbündel über jedem übergebenen Schild in der aktuellen Welt stehen, bis
     * es erreicht oder abgelaufen ist.
     *
     * @return die Zahl der aufgestellten Lichtbündel.
     */
    public int find(final List<SignKey> signs) {
        // Every previous beam is removed first, so each call replaces the whole set and restarts
        // both time windows.
        clearBeams();
        // computeIfAbsent creates only one beam per key, so duplicate keys in the list count once
        // in the returned size.
        signs.stream().filter(this::here).forEach(key -> this.beams.computeIfAbsent(key,
                at -> register(HighlightMarker.beam(at.x(), at.y(), at.z(), 0x3DE0FF))));
        final long now = System.currentTimeMillis();
        this.beamsSince = now;
        this.beamsUntil = now + FIND_MILLIS;
        return this.beams.size();
    }
    
    /** Gehört dieses Schild zu einem Fund, dessen Bündel gerade noch steht? */
    public boolean isFinding(final SignKey key) {
        return this.beams.containsKey(key);
    }
    
    public void clearBeams() {
        this.beams.values().forEach(HighlightMarker::remove);
        this.beams.clear();
    }
    
    /** Entfernt abgelaufene Lichtbündel sowie, nach einer Mindestzeit, erreichte oder in einer anderen
     *  Welt liegende. */
    private void tickBeams() {
        final long now = System.currentTimeMillis();
        
        // The overall timeout is checked first and clears every beam regardless of the player's
        // position.
        if (now > this.beamsUntil) {
            clearBeams();
            return;
        }
        
        final ClientPlayer player = Laby.labyAPI().minecraft().getClientPlayer();
        
        // During the first BEAM_MIN_MILLIS no beam is removed, even if the player already stands
        // at the sign or the world has changed.
        if (player == null || now - this.beamsSince < BEAM_MIN_MILLIS) {
            return;
        }
        
        final Position at = player.position();
        
        // Gemessen wird von der Blockmitte des Schildes zum Spieler.
        this.beams.entrySet().removeIf(entry -> {
            final SignKey key = entry.getKey();
            
            final double dx = key.x() + 0.5 - at.getX();
            final double dy = key.y() + 0.5 - at.getY();
            final double dz = key.z() + 0.5 - at.getZ();
            
            // "Reached" is a cylinder, not a sphere: within 2.5 blocks horizontally and within 2.5
            // blocks of height, both measured from the sign's block centre.
            final boolean reached = dx * dx + dz * dz <= REACHED * REACHED && Math.abs(dy) <= REACHED;
            final boolean remove = reached || !here(key);
            
            if (remove) {
                entry.getValue().remove();
            }
            
            return remove;
        });
    }
    
    private boolean here(final SignKey key) {
        return key.world().equals(this.addon.worlds().current());
    }
    
    @Subscribe
    public void onTick(final GameTickEvent event) {
        if (event.phase() != Phase.POST) {
            return;
        }
        
        // Beams are checked only every 10 ticks. ticks advances whether or not a highlight is
        // active, so this keeps running after clear().
        if (!this.beams.isEmpty() && this.ticks % 10 == 0) {
            tickBeams();
        }
        
        if (this.target == null) {
            this.ticks++;
            return;
        }
        
        if (System.currentTimeMillis() > this.target.until) {
            // The title is read before clear(), because clear() sets target to null.
            final String title = this.target.text;
            
            clear();
            
            notify(Component.text("Hervorhebung beendet", NamedTextColor.GRAY), "„" + title + "“ leuchtet nicht mehr. Wieder an: Übersicht (P), Taste oder /v.");
            return;
        }
        
        // Pre-increment: the first refresh after start() comes REFRESH_TICKS ticks later, since
        // start() resets ticks to 0 and has already refreshed once.
        if (++this.ticks % REFRESH_TICKS == 0) {
            refresh();
        }
    }
    
    @Subscribe
    public void onDisconnect(final ServerDisconnectEvent event) {
        // A disconnect ends both the highlight and any beams. clear() alone leaves beams in place.
        clear();
        clearBeams();
    }
    
    /** Entfernt alle Markierungen und beendet die Hervorhebung. */
    public void clear() {
        this.target = null;
        this.villagerCount = 0;
        this.signCount = 0;
        removeAll();
        // Drops the read cache as well, so a later highlight reads every sign again.
        this.read.clear();
    }
    
    private void refresh() {
        final long start = Perf.start();
        
        try {
            search();
        } finally {
            Perf.end(Perf.Task.HIGHLIGHT, start);
        }
    }
    
    private void search() {
        final ClientWorld world = Laby.labyAPI().minecraft().clientWorld();
        final ClientPlayer clientPlayer = Laby.labyAPI().minecraft().getClientPlayer();
        
        if (world == null || clientPlayer == null || this.target == null) {
            // Without a world, player or target, all markers disappear, but target stays set. The
            // next refresh then rebuilds them.
            removeAll();
            return;
        }
        
        // Alle Schilder der geladenen Chunks, nach Blockposition.
        final Map<Long, Label> labels = new HashMap<>();
        
        for (final Chunk chunk : world.getChunks()) {
            if (!chunk.isLoaded()) {
                continue;
            }
            
            for (final SignBlockEntity sign : chunk.getSigns()) {
                if (sign.isRemoved()) {
                    continue;
                }
                
                final Label label = this.read.get(sign, Highlighter::label);
                
                if (label != null) {
                    // Keyed by block position, so the villager lookup and the shop-link keys can
                    // find a label without scanning.
                    labels.put(pack(label.x, label.y, label.z), label);
                }
            }
        }
        
        // Runs only after every loaded sign has been read through the cache in this pass.
        this.read.sweep();
        
        // Schilder, deren Aushang selbst passt.
        final List<Label> signs = new ArrayList<>();
        
        labels.values().forEach(label -> {
            if (matches(label)) {
                signs.add(label);
            }
        });
        
        // Dazu die Schilder, die der Shop-Link für passende Bücher kennt, sofern sie geladen sind.
        final ShopLink link = this.addon.shop();
        
        // Shop-linked signs count only when the sign is loaded and has text. Keys with no label in
        // this pass are dropped.
        for (final SignKey key : link == null ? List.<SignKey>of() : link.bookSigns(this::matchesText)) {
            final Label label = labels.get(pack(key.x(), key.y(), key.z()));
            
            // contains() finds a label from the first step because both lists take their instances
            // from the same labels map. A shop-linked sign that already matched on its own is not
            // added twice.
            if (label != null && !signs.contains(label)) {
                signs.add(label);
            }
        }
        
        // Villager leuchten nur, wenn das ihnen zugeordnete Schild passt.
        final List<Entity> matches = new ArrayList<>();
        
        world.getEntities().forEach(entity -> {
            if (!(entity instanceof Villager)) {
                return;
            }
            
            final Label label = labelOf(entity, labels);
            
            if (label != null && matches(label)) {
                matches.add(entity);
            }
        });
        
        final Position player = clientPlayer.position();
        
        // Die nächsten zuerst, damit das Limit die entferntesten abschneidet.
        signs.sort(Comparator.comparingDouble(label -> squared(label.x + 0.5 - player.getX(), label.y + 0.5 - player.getY(), label.z + 0.5 - player.getZ())));
        
        matches.sort(Comparator.comparingDouble(villager -> {
            final Position pos = villager.position();
            return squared(pos.getX() - player.getX(), pos.getY() - player.getY(), pos.getZ() - player.getZ());
        }));
        
        // The counts cover every match, not just the markers kept after the limits, so callers may
        // report more than are shown.
        this.villagerCount = matches.size();
        this.signCount = signs.size();
        
        // Das Limit gilt je Sorte für sich.
        syncVillagers(matches.subList(0, Math.min(MAX_VILLAGERS, matches.size())));
        syncSigns(signs.subList(0, Math.min(MAX_SIGNS, signs.size())));
    }
    
    /**
     * Ob ein Aushang zum Ziel passt. Eine Wortsuche (außer nach einer Verzauberung) sucht im ganzen
     * Text. Sonst passen Shop-Schilder nur bei einer Suche, und es zählt, ob ein Wort des Aushangs
     * oder der ganze Text dasselbe Buch wie das Ziel bezeichnet.
     */
    private boolean matches(final Label label) {
        // Part-word searches compare against the whole joined text. Neither the shop flag nor
        // single words play a role here.
        if (partWord()) {
            return Labels.matchesSearch(label.text, this.target.text);
        }
        
        // A book title (not a search) never matches a shop sign.
        if (label.shop && !this.target.search) {
            return false;
        }
        
        for (final String word : Labels.words(label.lines)) {
            if (Labels.sameBook(word, this.target.text)) {
                return true;
            }
        }
        
        // Falls back to the whole text for names that span several lines or words.
        return Labels.sameBook(label.text, this.target.text);
    }
    
    /** Ob ein Buchname zum Ziel passt, nach denselben Regeln wie {@link #matches(Label)}. */
    private boolean matchesText(final String text) {
        return partWord() ? Labels.matchesSearch(text, this.target.text) : Labels.sameBook(text, this.target.text);
    }
    
    /** Ein Wortteil reicht bei einer Suche, außer die Suche ist eine Verzauberung. */
    private boolean partWord() {
        // Must be called only while target is non-null; every caller runs after that check.
        return this.target.search && !Labels.isEnchantment(this.target.text);
    }
    
    /** Welches Schild zu diesem Villager gehört: das nächste Nicht-Shop-Schild im Umkreis, wobei der
     *  Höhenunterschied kaum zählt. */
    private static Label labelOf(final Entity villager, final Map<Long, Label> labels) {
        final Position pos = villager.position();
        // Floor rather than a cast, so negative coordinates round toward the block the villager
        // actually stands in.
        final int x = (int) Math.floor(pos.getX());
        final int y = (int) Math.floor(pos.getY());
        final int z = (int) Math.floor(pos.getZ());
        
        Label best = null;
        double bestDistance = Double.MAX_VALUE;
        
        // The search box is 5 x 5 horizontally (LABEL_REACH 2) and 6 blocks high, from 1 below to
        // 4 above the villager's block.
        for (int dy = -LABEL_BELOW; dy <= LABEL_ABOVE; dy++) {
            for (int dx = -LABEL_REACH; dx <= LABEL_REACH; dx++) {
                for (int dz = -LABEL_REACH; dz <= LABEL_REACH; dz++) {
                    final Label label = labels.get(pack(x + dx, y + dy, z + dz));
                    
                    if (label == null) {
                        continue;
                    }
                    
                    // Waagerechter Abstand zur Schildmitte; die Höhe geht nur schwach gewichtet ein.
                    final double ddx = label.x + 0.5 - pos.getX();
                    final double ddz = label.z + 0.5 - pos.getZ();
                    final double ddy = label.y + 0.5 - pos.getY();
                    // Height is weighted by 0.05. A sign 3 blocks above adds only 0.45, while one
                    // 1 block to the side adds 1.0. A shelf sign over a villager's head therefore
                    // beats a neighbour's sign beside it.
                    final double distance = ddx * ddx + ddz * ddz + 0.05 * ddy * ddy;
                    
                    // Shop-Schilder gehören zu keinem Villager.
                    if (distance < bestDistance && label.shop) {
                        continue;
                    }
                    
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = label;
                    }
                }
            }
        }
        
        return best;
    }
    
    /**
     * Liest beide Seiten eines Schildes; {@code null}, wenn keine Zeile Text trägt.
     */
    private static Label label(final SignBlockEntity sign) {
        final List<String> lines = new ArrayList<>(8);
        String[] front = null;
        
        for (final SignBlockEntity.SignSide side : SignBlockEntity.SignSide.values()) {
            if (!sign.hasSide(side)) {
                continue;
            }
            
            final String[] sideLines = sign.getStringLines(side);
            
            if (side == SignBlockEntity.SignSide.FRONT) {
                front = sideLines;
            }
            
            for (final String line : sideLines) {
                // Null and blank lines are dropped and the rest trimmed. A sign whose every side
                // is empty yields null and is never marked.
                if (line != null && !line.isBlank()) {
                    lines.add(line.trim());
                }
            }
        }
        
        if (lines.isEmpty()) {
            return null;
        }
        
        final BlockPosition position = sign.position();
        // Nur die Vorderseite wird als Shop-Schild geprüft.
        final boolean shop = front != null && front.length >= 4 && ShopSign.parse(front).isPresent();
        
        // Lines of both sides are joined with single spaces, front first as SignSide.values()
        // orders them.
        return new Label(position.getX(), position.getY(), position.getZ(), lines.toArray(size -> new String[size]), String.join(" ", lines), shop);
    }
    
    /**
     * Gleicht die Villager-Marker mit der Trefferliste ab: Neue kommen dazu, Weggefallene verschwinden,
     * und die Farbe kommt aus dem Shop-Link oder ist die Standardfarbe.
     */
    private void syncVillagers(final List<Entity> matches) {
        final Map<UUID, Entity> byId = new HashMap<>();
        
        matches.forEach(entity -> byId.put(entity.getUniqueId(), entity));
        
        final Iterator<Map.Entry<UUID, HighlightMarker>> iterator = this.villagers.entrySet().iterator();
        
        while (iterator.hasNext()) {
            final Map.Entry<UUID, HighlightMarker> entry = iterator.next();
            final Entity villager = byId.get(entry.getKey());
            
            // A marker that no longer follows the same entity instance is removed here. It is then
            // created anew below with its current colour.
            if (villager == null || !entry.getValue().follows(villager)) {
                entry.getValue().remove();
                iterator.remove();
            }
        }
        
        final ShopLink link = this.addon.shop();
        
        byId.forEach((id, villager) -> {
            // -1 from the shop link means no stored colour, so the default green is used.
            final int booked = link == null ? -1 : link.villagerColor(id);
            final int color = booked == -1 ? 0x3DDC84 : booked;
            final HighlightMarker marker = this.villagers.get(id);
            
            if (marker == null) {
                this.villagers.put(id, register(HighlightMarker.villager(villager, color)));
            } else {
                marker.setColor(color);
            }
        });
    }
    
    /**
     * Dasselbe für die Schilder: Was nicht mehr passt, fällt weg, der Rest bekommt die Zielfarbe.
     */
    private void syncSigns(final List<Label> matches) {
        final Map<Long, Label> hits = new HashMap<>();
        
        matches.forEach(label -> hits.put(pack(label.x, label.y, label.z), label));
        
        final Iterator<Map.Entry<Long, HighlightMarker>> iterator = this.signs.entrySet().iterator();
        
        while (iterator.hasNext()) {
            final Map.Entry<Long, HighlightMarker> entry = iterator.next();
            
            if (!hits.containsKey(entry.getKey())) {
                entry.getValue().remove();
                iterator.remove();
            }
        }
        
        final int color = this.target.color;
        
        hits.forEach((id, label) -> {
            final HighlightMarker marker = this.signs.get(id);
            
            if (marker == null) {
                // Marker ids are the packed positions, so a sign re-read at the same block keeps
                // its existing marker and only changes colour.
                this.signs.put(id, register(HighlightMarker.sign(label.x, label.y, label.z, color)));
            } else {
                marker.setColor(color);
            }
        });
    }
    
    /** Registriert den Marker als Weltobjekt unter einer fortlaufenden Kennung. */
    private HighlightMarker register(final HighlightMarker marker) {
        // nextId never resets, so every registration gets a name that was not used before in this
        // instance.
        Laby.references().worldObjectRegistry().register("preiswaechter_highlight_" + this.nextId++, marker);
        
        return marker;
    }
    
    private void removeAll() {
        this.villagers.values().forEach(HighlightMarker::remove);
        this.villagers.clear();
        this.signs.values().forEach(HighlightMarker::remove);
        this.signs.clear();
    }
    
    private static long pack(final int x, final int y, final int z) {
        // Packs a block position into one map key: x in the top 26 bits, z in the next 26, y in
        // the low 12. Negative values keep only their masked low bits, so y = -64 becomes 4032.
        // Example: pack(1, 5, 2) = (1 << 38) | (2 << 12) | 5. Keys collide only for positions 2^26
        // apart horizontally or 4096 apart vertically.
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (long) y & 0xFFF;
    }
    
    private static double squared(final double x, final double y, final double z) {
        return x * x + y * y + z * z;
    }
    
    private static void notify(final Component title, final String text) {
        Notification.builder().title(title).text(Component.text(text, NamedTextColor.GRAY)).type(Notification.Type.SYSTEM).duration(4_000).buildAndPush();
    }
    
}
