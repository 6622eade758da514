// Stand-in for the game's main loop and its server: starts the client and the mod, then plays a script (loaded by GameLoader).
package stubs.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import org.lwjgl.glfw.GLFW;
import net.minecraft.class_1041;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1706;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2625;
import net.minecraft.class_2641;
import net.minecraft.class_2653;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_303;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_408;
import net.minecraft.class_465;
import net.minecraft.class_471;
import net.minecraft.class_476;
import net.minecraft.class_498;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_7497;
import net.minecraft.class_7923;
import net.minecraft.class_8242;
import net.minecraft.class_9209;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * The client and the server around it. Starts the client ({@code class_310}), calls the client entry points of
 * {@code fabric.mod.json} and fires {@code CLIENT_STARTED}, then reads a script, one action a line ({@code #} starts
 * a comment; arguments are separated by blanks, the last one takes the rest of the line):
 * <pre>
 * join &lt;address&gt;            join a server: world, player, connection, server info; JOIN
 * player &lt;name&gt; [&lt;x&gt; &lt;y&gt; &lt;z&gt;]  the server lists another player in the tab list (uuid: the offline uuid of the
 *                            name; the skin textures the session server holds for the name, as an online-mode
 *                            server); with a place, the player also stands there in the world
 * chat &lt;text&gt;               the server sends a chat line
 * actionbar &lt;text&gt;          the server sets the action bar text
 * bossbar [&lt;text&gt;]          the server shows a boss bar with the text (none: removes it)
 * say &lt;text&gt;                the player opens the chat, types the line (or /command) and presses Enter
 * key [shift+|ctrl+|alt+]&lt;name&gt;  the player presses a key: a, 1, f3, escape, enter, left.shift, ... (GLFW names)
 * type &lt;text&gt;               the player types the text into the open screen
 * click &lt;text&gt; [right]      the player clicks the drawn text (exact, else the first containing it), else the drawn
 *                            item with that id (e.g. gold_ingot: an icon)
 * link &lt;text&gt;               the player clicks the part of the newest chat line that shows the text and carries
 *                            a click event: its command runs as a clicked command, a suggestion opens the chat with it
 * tick [&lt;n&gt;]               n client ticks (default 1), each with a frame
 * sleep &lt;ms&gt;                waits (answers of other threads arrive; they are run on the next tick)
 * give &lt;item&gt; [&lt;count&gt; [damage=&lt;n&gt;] [data=&lt;json&gt;] [map=&lt;id&gt;[:&lt;colours&gt;]] [&lt;name&gt;]]  puts an item (id, e.g.
 *                            diamond, or any block id) into the inventory; damage: the uses a tool has already lost;
 *                            data: its custom data (minecraft:custom_data; a JSON object taken as NBT: whole numbers
 *                            ints, booleans bytes); map: a filled map's id, with map colour bytes (comma-separated,
 *                            filling the map in bands from the top) the world gets that map's state
 * inventory                  prints the non-empty slots of the inventory: slot, count, item id
 * break &lt;x&gt; &lt;y&gt; &lt;z&gt;        the player holds attack on the block at x y z, one tick a step, until it breaks or the
 *                            client stops the stroke; as the server, a broken block costs the held tool one use, and
 *                            the block actions are acknowledged
 * tooltip [&lt;slot&gt;]          prints the tooltip of the item in the slot (default: the selected one)
 * screen                     prints the text the open screen draws
 * hud                        prints the text the HUD draws
 * placement &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;file&gt;  adds a Litematica placement of the .litematic file at x y z
 * sign &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;text&gt;  the server puts an oak sign at x y z; its front reads the text ({@code |} starts the next line)
 * villager &lt;x&gt; &lt;y&gt; &lt;z&gt;     the server puts a villager into the world, standing at x y z
 * container &lt;rows&gt; &lt;title&gt;  the server opens a chest-style container of rows × 9 slots under the title (a
 *                            container.* key, e.g. container.chest, is sent translatable, as for the game's containers)
 * slot &lt;n&gt; &lt;item&gt; [...]     the server sets slot n of the open screen's handler (its own slots first, then the
 *                            player's 27 + 9) to the item (as for give)
 * anvil &lt;title&gt;              the server opens an anvil under the title (e.g. an input window: Preis eingeben)
 * editsign &lt;x&gt; &lt;y&gt; &lt;z&gt;     the server opens the editing screen of the sign at x y z
 * slots                      prints the filled slots of the open container screen: slot id, count, item id, and the
 *                            colours filled over the slot this frame ({@code fill AARRGGBB}, e.g. a mark)
 * fill &lt;x1&gt; &lt;y1&gt; &lt;z1&gt; &lt;x2&gt; &lt;y2&gt; &lt;z2&gt; &lt;block&gt;  the server sets the blocks of the box (a block id, e.g. white_wool; air clears)
 * tp &lt;x&gt; &lt;y&gt; &lt;z&gt; [&lt;yaw&gt; [&lt;pitch&gt;]]  the server moves the player there (and turns it)
 * hold &lt;name&gt; / release &lt;name&gt;  the player holds a key (as for key) or a mouse button (mouse.left, mouse.right,
 *                            mouse.middle) down / lets it go; GLFW's key and button queries answer PRESS meanwhile
 *                            (the launcher's keyboard and mouse: Device), as they do for the keys of key and click
 * click &lt;x&gt; &lt;y&gt; [right]   the player moves the pointer to the point (scaled screen coordinates), a frame is drawn
 *                            there, then the button is clicked (click &lt;text&gt; does the same at the text's middle)
 * drag &lt;x1&gt; &lt;y1&gt; &lt;x2&gt; &lt;y2&gt;  the player presses the left button at the first point and moves to the second in
 *                            eight steps, a frame each, then lets go
 * aim &lt;x&gt; &lt;y&gt; &lt;z&gt; [&lt;side&gt;]  the player looks at the block at x y z (the crosshair target), at its side (up, down,
 *                            north, south, west, east; default up); at the entity in that block if there is one
 * drop &lt;file&gt;...           the player drops the files onto the window: the open screen gets them
 * hurt                       the player takes a hit (its hurt time starts)
 * leave                      leaves the server (DISCONNECT)
 * quit                       quits (CLIENT_STOPPING); done at the end of the script anyway
 * </pre>
 * It prints, one line each: {@code [chat] } what the chat shows, {@code [send] } what goes to the server,
 * {@code [screen] } the screen that opens ({@code -} when it closes), {@code [draw] } / {@code [hud] } the text of the
 * screen / the HUD, {@code [tooltip] } the tooltip's text, {@code [slot] } a slot of the inventory or the open
 * container, {@code [toast] }, {@code [sound] }, {@code [particle] } (type and place of a particle added to the world),
 * and {@code [error] } for an action that failed (the run then ends with exit code 1).
 */
public final class Client {
    private static final PrintStream OUT = System.out;
    private static final UUID BOSS_BAR = UUID.nameUUIDFromBytes("launcher-boss-bar".getBytes(StandardCharsets.UTF_8));
    private static final PacketSender SENDER = new PacketSender() { };

    private final class_310 client;
    private final String name;
    private class_437 shownScreen;
    private int sentShown;
    private int syncId;
    private boolean quit;

    private Client(class_310 client, String name) {
        this.client = client;
        this.name = name;
    }

    /** Starts the client and the mod, plays the script (a file, or standard input when null); the exit code. */
    public static int run(Path gameDir, String name, String script) throws Exception {
        FabricLoader.setGameDir(gameDir);
        class_310 mc = new class_310();
        mc.window.handle = glfwWindow(mc.window);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        mc.session = new class_320(name, uuid, "0");
        mc.apiServices = new class_7497(new MinecraftSessionService());
        Client c = new Client(mc, name);
        mc.field_1705.method_1743().lineListener = line -> class_327.plain(line).lines().forEach(l -> OUT.println("[chat] " + l));
        mc.toastManager.listener = t -> OUT.println("[toast] " + class_327.plain(t.title)
                + (t.description == null ? "" : " | " + class_327.plain(t.description)));
        mc.soundManager.listener = s -> OUT.println("[sound] " + s.soundId());

        // Only the client entry points run here; Fabric Loader runs the main ones before them.
        for (String entry : entrypoints("client")) {
            // Only a class name with a no-argument constructor works here; Fabric Loader also
            // takes Class::member references and language adapters.
            Object init = Class.forName(entry, true, Client.class.getClassLoader()).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) init).onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        c.flush();

        int code = 0;
        try (BufferedReader in = new BufferedReader(script == null
                ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : Files.newBufferedReader(Path.of(script), StandardCharsets.UTF_8))) {
            for (String line; !c.quit && (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    c.act(line);
                } catch (Exception | LinkageError e) {
                    OUT.println("[error] " + line + ": " + e);
                    e.printStackTrace();
                    code = 1;
                }
                c.flush();
            }
        }
        if (!c.quit) c.act("quit");
        c.flush();
        return code;
    }

    /** A hidden window on GLFW's null platform: the GLFW calls the code makes (keys, key names) have a window to ask. */
    private static long glfwWindow(class_1041 window) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW does not start");
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        return GLFW.glfwCreateWindow(window.method_4489(), window.method_4506(), "Minecraft", 0L, 0L);
    }

    /** The entry points of the given kind from fabric.mod.json. */
    private static List<String> entrypoints(String kind) throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = Client.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points != null && points.has(kind)) for (JsonElement e : points.getAsJsonArray(kind))
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return names;
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "join" -> join(rest);
            case "player" -> player(rest);
            case "chat" -> client.field_1705.method_1743().method_1812(class_2561.method_43470(rest));
            case "actionbar" -> client.field_1705.method_1758(class_2561.method_43470(rest), false);
            case "bossbar" -> {
                if (rest.isEmpty()) client.field_1705.method_1740().bars().remove(BOSS_BAR);
                else client.field_1705.method_1740().bars().put(BOSS_BAR, new class_345(BOSS_BAR, class_2561.method_43470(rest), 1.0F));
            }
            case "say" -> {
                client.method_1507(new class_408("", false));
                flush();
                client.type(rest);
                press(257, 0);
            }
            case "key" -> key(rest);
            case "type" -> client.type(rest);
            case "click" -> click(rest);
            case "drag" -> drag(rest);
            case "aim" -> aim(rest);
            case "drop" -> drop(rest);
            case "hurt" -> hurt();
            case "link" -> link(rest);
            case "tick" -> {
                for (int i = 0, n = rest.isEmpty() ? 1 : Integer.parseInt(rest); i < n; i++) tick();
            }
            case "sleep" -> Thread.sleep(Long.parseLong(rest));
            case "give" -> give(rest);
            case "tooltip" -> tooltip(rest);
            case "inventory" -> inventory();
            case "break" -> breakBlock(rest);
            case "screen" -> print("[draw] ", client.renderScreen(null));
            case "hud" -> print("[hud] ", client.renderHud());
            case "placement" -> placement(rest);
            case "sign" -> sign(rest);
            case "villager" -> villager(rest);
            case "container" -> container(rest);
            case "slot" -> slot(rest);
            case "anvil" -> anvil(rest);
            case "editsign" -> editSign(rest);
            case "slots" -> slots();
            case "fill" -> fill(rest);
            case "tp" -> tp(rest);
            case "hold" -> hold(rest, true);
            case "release" -> hold(rest, false);
            case "leave" -> leave();
            case "quit" -> {
                if (client.networkHandler != null) leave();
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                quit = true;
            }
            default -> throw new IllegalArgumentException("unknown action " + w[0]);
        }
    }

    /** Joins a server: the connection, the world with the player in it, the server info; then JOIN. */
    private void join(String address) {
        if (address.isEmpty()) throw new IllegalArgumentException("join <address>");
        if (client.networkHandler != null) leave();
        GameProfile profile = new GameProfile(client.session.method_44717(), name);
        class_642 info = new class_642(address, address);
        class_634 handler = new class_634(client, profile, info);
        class_638 world = new class_638(handler);
        world.particleListener = p -> OUT.println("[particle] " + p);
        class_746 player = new class_746(world, profile, handler);
        world.addEntity(player);
        handler.addPlayer(new class_640(profile, 0));
        client.currentServerEntry = info;
        client.networkHandler = handler;
        client.field_1687 = world;
        client.field_1724 = player;
        client.field_1761 = new class_636(client);
        client.method_1507(null);
        sentShown = 0;
        handler.method_11145(new class_2641(List.of()));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, SENDER, client);
    }

    /**
     * The server lists another player in the tab list, with the offline uuid its name has (as the session's); with a
     * place, the player also stands there in the world (moved there when it is already in it).
     */
    private void player(String spec) {
        String[] a = spec.split("\\s+");
        if (spec.isEmpty() || (a.length != 1 && a.length != 4)) throw new IllegalArgumentException("player <name> [<x> <y> <z>]");
        if (client.networkHandler == null) throw new IllegalStateException("no server: join first");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[0]).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = profile(id, a[0]);
        client.networkHandler.addPlayer(new class_640(profile, 0));
        if (a.length == 1) return;
        class_1657 other = client.field_1687.method_18470(id);
        if (other == null) {
            other = new class_745(client.field_1687, profile);
            client.field_1687.addEntity(other);
        }
        other.refreshPositionAndAngles(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), 0F, 0F);
    }

    /** The listed player's profile with the properties (skin textures) that chronokit.sessionserver holds for the
     *  name, found through chronokit.mojang; none when they don't know it. */
    private static GameProfile profile(UUID id, String name) {
        GameProfile profile = new GameProfile(id, name);
        try {
            JsonObject found = fetch(System.getProperty("chronokit.mojang") + "/users/profiles/minecraft/" + name);
            JsonObject session = fetch(System.getProperty("chronokit.sessionserver") + "/session/minecraft/profile/"
                    + found.get("id").getAsString());
            for (JsonElement e : session.getAsJsonArray("properties")) {
                String key = e.getAsJsonObject().get("name").getAsString();
                profile.properties().put(key, new Property(key, e.getAsJsonObject().get("value").getAsString()));
            }
        } catch (Exception unknown) {
            // no skin server here, or it does not know the name: listed without textures
        }
        return profile;
    }

    private static JsonObject fetch(String url) throws Exception {
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (answer.statusCode() != 200) throw new IllegalStateException(url + ": " + answer.statusCode());
        return JsonParser.parseString(answer.body()).getAsJsonObject();
    }

    private void leave() {
        class_634 handler = client.networkHandler;
        if (handler == null) return;
        flush();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.method_1507(null);
        client.field_1724 = null;
        client.field_1687 = null;
        client.field_1761 = null;
        client.networkHandler = null;
        client.currentServerEntry = null;
    }

    /** One client tick as the game runs it, then a frame. */
    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        client.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        frame();
    }

    /** A frame as the game draws it: the game renderer, then the HUD and the open screen at the pointer. */
    private void frame() {
        client.field_1773.method_3192(client.renderTickCounter, true);
        client.render();
        flush();
    }

    private static final Map<String, Integer> KEYS = new HashMap<>();

    /** A key by its GLFW name (as in the key's translation key key.keyboard.&lt;name&gt;), with modifiers before it. */
    private void key(String spec) {
        keyNames();
        String[] parts = spec.toLowerCase().split("\\+");
        int mods = 0;
        List<Integer> held = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            int bit = switch (parts[i]) { case "shift" -> 1; case "ctrl" -> 2; case "alt" -> 4; default -> 0; };
            if (bit == 0) throw new IllegalArgumentException("unknown modifier " + parts[i]);
            mods |= bit;
            held.add(bit == 1 ? 340 : bit == 2 ? 341 : 342);
        }
        Integer code = KEYS.get(parts[parts.length - 1]);
        if (code == null) throw new IllegalArgumentException("unknown key " + parts[parts.length - 1]);
        for (int k : held) keyEvent(k, 1, mods);
        press(code, mods);
        for (int k : held) keyEvent(k, 0, 0);
    }

    /** Presses and releases a key (GLFW code). */
    private void press(int code, int mods) {
        keyEvent(code, 1, mods);
        keyEvent(code, 0, mods);
    }

    /** A key event as the keyboard sends it (1 press, 0 release); the key is down on the device (GLFW's state) first. */
    private void keyEvent(int code, int action, int mods) {
        Device.key(code, action != 0);
        client.field_1774.method_1466(client.window.method_4490(), action, new class_11908(code, 0, mods));
    }

    /** A mouse button event at the pointer; the button is down on the device (GLFW's state) first. */
    private void buttonEvent(int button, boolean down) {
        Device.button(button, down);
        client.mouse.method_1601(client.window.method_4490(), new class_11910(button, 0), down ? 1 : 0);
    }

    private static void keyNames() {
        if (KEYS.isEmpty()) for (int code = 32; code <= 348; code++) {
            String key = class_3675.class_307.field_1668.method_1447(code).method_1441();
            if (!key.endsWith(".unknown")) KEYS.putIfAbsent(key.substring("key.keyboard.".length()), code);
        }
    }

    /**
     * Holds a key or mouse button down until it is released (a press event, later a release event); GLFW's queries see
     * it down meanwhile. Mouse buttons by the game's names: mouse.left, mouse.right, mouse.middle, mouse.4, ...
     */
    private void hold(String name, boolean down) {
        keyNames();
        String key = name.toLowerCase();
        if (key.startsWith("mouse.")) {
            String b = key.substring("mouse.".length());
            buttonEvent(switch (b) { case "left" -> 0; case "right" -> 1; case "middle" -> 2; default -> Integer.parseInt(b) - 1; }, down);
            return;
        }
        Integer code = KEYS.get(key);
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        keyEvent(code, down ? 1 : 0, 0);
    }

    /** Clicks the drawn text of the frame (screen over HUD): an exact match first, else the first containing it. */
    /** Clicks a chat link: the newest line's part that shows the text and carries a click event. */
    private void link(String text) {
        for (class_303 line : client.field_1705.method_1743().lines()) {
            class_2558 event = line.comp_893().method_27658((style, part) -> part.contains(text)
                    ? Optional.ofNullable(style.method_10970()) : Optional.empty(), class_2583.field_24360).orElse(null);
            if (event instanceof class_2558.class_10609 run) {
                client.field_1724.field_3944.method_71927(run.command(), null);
                return;
            }
            if (event instanceof class_2558.class_10610 suggest) {
                client.method_1507(new class_408(suggest.command(), false));
                return;
            }
            if (event != null) {
                OUT.println("[open] " + event);
                return;
            }
        }
        throw new IllegalArgumentException("no chat link shows: " + text);
    }

    private void click(String spec) {
        int button = 0;
        if (spec.endsWith(" right")) {
            button = 1;
            spec = spec.substring(0, spec.length() - 6);
        }
        String[] at = spec.split("\\s+");
        if (at.length == 2 && at[0].matches("-?[0-9.]+") && at[1].matches("-?[0-9.]+")) {
            clickAt(Double.parseDouble(at[0]), Double.parseDouble(at[1]), button);
            return;
        }
        List<class_332.Drawn> drawn = new ArrayList<>(client.renderScreen(null).drawn);
        drawn.addAll(client.renderHud().drawn);
        class_332.Drawn hit = null;
        for (class_332.Drawn d : drawn) if (d.text().equals(spec)) { hit = d; break; }
        if (hit == null) for (class_332.Drawn d : drawn) if (d.text().contains(spec)) { hit = d; break; }
        String item = spec.contains(":") ? spec : "minecraft:" + spec;
        if (hit == null) for (class_332.Drawn d : client.renderScreen(null).drawnItems) if (d.text().equals(item)) { hit = d; break; }
        if (hit == null) throw new IllegalArgumentException("nothing drawn reads " + spec);
        clickAt(hit.x() + hit.width() / 2.0, hit.y() + hit.height() / 2.0, button);
    }

    /** Moves the pointer to the point (scaled screen coordinates), lets a frame be drawn there, then clicks the button. */
    private void clickAt(double x, double y, int button) {
        client.mouse.onCursorPos(client.window.method_4490(), x, y);
        frame();
        buttonEvent(button, true);
        buttonEvent(button, false);
    }

    /** Presses the left button at the first point, moves the pointer to the second in steps (a frame each), lets go. */
    private void drag(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 4) throw new IllegalArgumentException("drag <x1> <y1> <x2> <y2>");
        double x1 = Double.parseDouble(a[0]), y1 = Double.parseDouble(a[1]);
        double x2 = Double.parseDouble(a[2]), y2 = Double.parseDouble(a[3]);
        long window = client.window.method_4490();
        client.mouse.onCursorPos(window, x1, y1);
        frame();
        buttonEvent(0, true);
        for (int i = 1, n = 8; i <= n; i++) {
            client.mouse.onCursorPos(window, x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n);
            frame();
        }
        buttonEvent(0, false);
    }

    /**
     * The player looks at the block at x y z, at its given side (default up): the crosshair target, as the game finds it
     * each frame. An entity in that block (a hanging item frame, a villager) is looked at instead; air is a miss.
     */
    private void aim(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 3) throw new IllegalArgumentException("aim <x> <y> <z> [<side>]");
        class_638 world = client.field_1687;
        if (world == null) throw new IllegalStateException("no world: join first");
        class_2338 pos = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        class_2350 side = class_2350.field_11036;
        if (a.length > 3) side = Arrays.stream(class_2350.values()).filter(d -> d.method_15434().equals(a[3].toLowerCase()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown side " + a[3]));
        for (class_1297 entity : world.entities()) {
            if (entity != client.field_1724 && entity.getBlockPos().equals(pos)) {
                client.field_1692 = entity;
                client.field_1765 = new class_3966(entity);
                return;
            }
        }
        client.field_1692 = null;
        class_243 at = new class_243(pos.method_10263() + 0.5 + side.method_10148() * 0.5,
                pos.method_10264() + 0.5 + side.method_10164() * 0.5, pos.method_10260() + 0.5 + side.method_10165() * 0.5);
        client.field_1765 = world.method_8320(pos).method_26215() ? class_3965.missed(at, side, pos) : new class_3965(at, side, pos, false);
    }

    /** Files dropped onto the window: the open screen gets their paths, as GLFW's drop callback hands them on. */
    private void drop(String spec) {
        if (spec.isEmpty()) throw new IllegalArgumentException("drop <file>...");
        if (client.field_1755 == null) throw new IllegalStateException("no screen is open");
        List<Path> files = new ArrayList<>();
        for (String file : spec.split("\\s+")) files.add(Path.of(file).toAbsolutePath());
        client.field_1755.method_29638(files);
    }

    /** The player takes a hit, as the server's damage reports it: the hurt time starts (10 ticks, counting down). */
    private void hurt() {
        if (client.field_1724 == null) throw new IllegalStateException("no player: join first");
        client.field_1724.field_6235 = 10;
    }

    private void give(String spec) {
        class_1799 stack = stack(spec);
        if (client.field_1724 == null) throw new IllegalStateException("no player: join first");
        if (!client.field_1724.method_31548().insertStack(stack)) throw new IllegalStateException("the inventory is full");
    }

    /** An item stack from {@code <item> [<count> [damage=<n>] [data=<json>] [map=<id>[:<colours>]] [<name>]]}. */
    private class_1799 stack(String spec) {
        String[] a = spec.split("\\s+", 3);
        class_2960 id = class_2960.method_60654(a[0].contains(":") ? a[0] : "minecraft:" + a[0]);
        if (class_7923.field_41178.method_10223(id).isEmpty()) throw new IllegalArgumentException("unknown item " + a[0]);
        class_1799 stack = new class_1799(class_7923.field_41178.method_63535(id), a.length > 1 ? Integer.parseInt(a[1]) : 1);
        String named = a.length > 2 ? a[2] : "";
        while (named.startsWith("damage=") || named.startsWith("data=") || named.startsWith("map=")) {
            int end = named.startsWith("data=") ? jsonEnd(named, "data=".length()) : named.split("\\s", 2)[0].length();
            String option = named.substring(0, end);
            named = named.substring(end).strip();
            String value = option.substring(option.indexOf('=') + 1);
            if (option.startsWith("damage=")) stack.method_7974(Integer.parseInt(value));
            else if (option.startsWith("data=")) {
                if (!(nbt(JsonParser.parseString(value)) instanceof class_2487 compound)) throw new IllegalArgumentException("data=<json object>");
                stack.method_57379(class_9334.field_49628, class_9279.method_57456(compound));
            } else map(stack, value);
        }
        if (!named.isEmpty()) stack.method_57379(class_9334.field_49631, class_2561.method_43470(named));
        return stack;
    }

    /** Where the JSON object or array starting at {@code from} ends (after its closing bracket). */
    private static int jsonEnd(String text, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == '{' || c == '[') depth++;
            else if ((c == '}' || c == ']') && --depth == 0) return i + 1;
            else if (depth == 0 && Character.isWhitespace(c)) return i;
        }
        return text.length();
    }

    /** JSON as NBT: objects as compounds, arrays as lists, whole numbers as ints, others as doubles, booleans as bytes. */
    private static class_2520 nbt(JsonElement json) {
        if (json.isJsonObject()) {
            class_2487 compound = new class_2487();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) compound.method_10566(e.getKey(), nbt(e.getValue()));
            return compound;
        }
        if (json.isJsonArray()) {
            class_2499 list = new class_2499();
            for (JsonElement e : json.getAsJsonArray()) list.add(nbt(e));
            return list;
        }
        var value = json.getAsJsonPrimitive();
        if (value.isBoolean()) return new class_2514.Value(class_2520.BYTE, (byte) (value.getAsBoolean() ? 1 : 0));
        if (value.isString()) return class_2519.method_23256(value.getAsString());
        double number = value.getAsDouble();
        return number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE
                ? class_2497.method_23247((int) number) : new class_2514.Value(class_2520.DOUBLE, number);
    }

    /**
     * The map id {@code <id>[:<colour>,...]} on a filled map; with colours (map colour bytes: colour id × 4 + shade),
     * the world gets that map's state, the colours filling it in bands from top to bottom.
     */
    private void map(class_1799 stack, String spec) {
        if (client.field_1687 == null) throw new IllegalStateException("no world: join first");
        String[] a = spec.split(":", 2);
        class_9209 id = new class_9209(Integer.parseInt(a[0]));
        stack.method_57379(class_9334.field_49646, id);
        if (a.length < 2) return;
        String[] colours = a[1].split(",");
        class_22 state = new class_22();
        for (int i = 0; i < state.field_122.length; i++) state.field_122[i] = (byte) Integer.parseInt(colours[i / 128 * colours.length / 128]);
        client.field_1687.putMapState(id, state);
    }

    private void inventory() {
        if (client.field_1724 == null) throw new IllegalStateException("no player: join first");
        var inventory = client.field_1724.method_31548();
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!stack.method_7960()) OUT.println("[slot] " + i + " " + stack);
        }
    }

    /** Attack held on the block until it breaks (at most 40 ticks) or a stroke is refused; then the server's answer. */
    private void breakBlock(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 3) throw new IllegalArgumentException("break <x> <y> <z>");
        class_638 world = client.field_1687;
        class_746 player = client.field_1724;
        if (world == null || player == null) throw new IllegalStateException("no world: join first");
        class_2338 pos = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        if (world.method_8320(pos).method_26215()) throw new IllegalArgumentException("no block at " + spec);
        boolean going = client.field_1761.method_2910(pos, class_2350.field_11036);
        for (int i = 0; going && i < 40 && !world.method_8320(pos).method_26215(); i++) {
            tick();
            going = client.field_1761.method_2902(pos, class_2350.field_11036);
        }
        class_1799 tool = player.method_6047();
        if (world.method_8320(pos).method_26215() && tool.method_7963() && !player.method_31549().field_7477) {
            tool.method_7974(tool.method_7919() + 1);
            if (tool.method_7919() >= tool.method_7936()) player.method_31548().method_5447(player.method_31548().method_67532(), class_1799.field_8037);
        }
        world.method_41927(world.pendingUpdateManager().method_41942());
    }

    /** The tooltip as the game builds it (the name, then ItemTooltipCallback's listeners), drawn at the mouse. */
    private void tooltip(String slot) {
        if (client.field_1724 == null) throw new IllegalStateException("no player: join first");
        var inventory = client.field_1724.method_31548();
        class_1799 stack = inventory.method_5438(slot.isEmpty() ? inventory.method_67532() : Integer.parseInt(slot));
        if (stack.method_7960()) throw new IllegalStateException("the slot is empty");
        List<class_2561> lines = new ArrayList<>(List.of(stack.method_7964()));
        // Listeners get a null tooltip context here; in the game they are handed one.
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, class_1836.field_41070, lines);
        class_332 context = new class_332(client.window.method_4486(), client.window.method_4502());
        context.drawItemTooltip(client.field_1772, lines, stack.method_32347(), (int) client.mouse.x, (int) client.mouse.y);
        print("[tooltip] ", context);
    }

    private void placement(String spec) {
        String[] a = spec.split("\\s+", 4);
        if (a.length < 4) throw new IllegalArgumentException("placement <x> <y> <z> <file>");
        Path file = Path.of(a[3]).toAbsolutePath();
        var schematic = SchematicHolder.getInstance().getOrLoad(file);
        if (schematic == null) throw new IllegalArgumentException("not a schematic: " + file);
        class_2338 origin = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        String name = file.getFileName().toString().replaceFirst("\\.litematic$", "");
        DataManager.getSchematicPlacementManager().addSchematicPlacement(SchematicPlacement.createFor(schematic, origin, name, true, true));
    }

    /** An oak sign block with its block entity; the front lines from the text split at {@code |}. */
    private void sign(String spec) {
        String[] a = spec.split("\\s+", 4);
        if (a.length < 4) throw new IllegalArgumentException("sign <x> <y> <z> <text>");
        if (client.field_1687 == null) throw new IllegalStateException("no world: join first");
        class_2338 pos = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        class_2680 state = class_7923.field_41175.method_63535(class_2960.method_60656("oak_sign")).method_9564();
        client.field_1687.setBlockState(pos, state);
        class_2625 sign = new class_2625(pos, state);
        class_8242 text = new class_8242();
        String[] lines = a[3].split("\\|", -1);
        for (int i = 0; i < Math.min(4, lines.length); i++) text = text.method_49857(i, class_2561.method_43470(lines[i].strip()));
        sign.method_49844(text, true);
        sign.method_31662(client.field_1687);
        client.field_1687.addBlockEntity(pos, sign);
    }

    private void villager(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 3) throw new IllegalArgumentException("villager <x> <y> <z>");
        if (client.field_1687 == null) throw new IllegalStateException("no world: join first");
        class_1646 villager = new class_1646(client.field_1687);
        villager.refreshPositionAndAngles(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0F, 0F);
        client.field_1687.addEntity(villager);
    }

    /**
     * The server opens a chest-style container: rows of 9 slots above the player's inventory, under the title (a
     * {@code container.*} key is sent translatable, as for the game's own containers; other titles as plain text).
     */
    private void container(String spec) {
        String[] a = spec.split("\\s+", 2);
        if (a.length < 2) throw new IllegalArgumentException("container <rows> <title>");
        class_746 player = client.field_1724;
        if (player == null) throw new IllegalStateException("no player: join first");
        // Any row count is taken here; the game's chest-style screen types come in 1 to 6 rows
        // only.
        int rows = Integer.parseInt(a[0]);
        class_1707 handler = new class_1707(nextSyncId(), player.method_31548(), new class_1277(rows * 9), rows);
        player.field_7512 = handler;
        client.method_1507(new class_476(handler, player.method_31548(), title(a[1])));
    }

    /** The server opens an anvil under the title. */
    private void anvil(String title) {
        if (title.isEmpty()) throw new IllegalArgumentException("anvil <title>");
        class_746 player = client.field_1724;
        if (player == null) throw new IllegalStateException("no player: join first");
        class_1706 handler = new class_1706(nextSyncId(), player.method_31548());
        player.field_7512 = handler;
        client.method_1507(new class_471(handler, player.method_31548(), title(title)));
    }

    private int nextSyncId() {
        syncId = syncId % 100 + 1;
        return syncId;
    }

    private static class_2561 title(String title) {
        return title.startsWith("container.") && !title.contains(" ") ? class_2561.method_43471(title) : class_2561.method_43470(title);
    }

    /** The server sets a slot of the open screen's handler (slot ids as the handler counts them; its own slots first). */
    private void slot(String spec) {
        String[] a = spec.split("\\s+", 2);
        if (a.length < 2) throw new IllegalArgumentException("slot <n> <item> [<count> ...]");
        if (client.networkHandler == null || client.field_1724 == null) throw new IllegalStateException("no server: join first");
        client.networkHandler.method_11109(new class_2653(client.field_1724.field_7512.field_7763, 0, Integer.parseInt(a[0]), stack(a[1])));
    }

    /** The server opens the editing screen of the sign at x y z (its front). */
    private void editSign(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 3) throw new IllegalArgumentException("editsign <x> <y> <z>");
        if (client.field_1687 == null) throw new IllegalStateException("no world: join first");
        class_2338 pos = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        if (!(client.field_1687.method_8321(pos) instanceof class_2625 sign)) throw new IllegalArgumentException("no sign at " + spec);
        client.method_1507(new class_498(sign, true, false));
    }

    /** Prints the filled slots of the open container screen: id, count, item, and the colours filled over the slot. */
    private void slots() {
        if (!(client.field_1755 instanceof class_465<?> screen)) throw new IllegalStateException("no container screen is open");
        class_332 frame = client.renderScreen(null);
        for (class_1735 slot : screen.method_17577().field_7761) {
            if (!slot.method_7681()) continue;
            int[] at = screen.slotPosition(slot);
            StringBuilder line = new StringBuilder("[slot] " + slot.id + " " + slot.method_7677());
            for (class_332.Drawn fill : frame.fills)
                if (fill.x() >= at[0] && fill.y() >= at[1] && fill.x() + fill.width() <= at[0] + 16 && fill.y() + fill.height() <= at[1] + 16)
                    line.append(" fill ").append(fill.text());
            OUT.println(line);
        }
    }

    /** Sets every block of the box between the two corners, as the server's /fill. */
    private void fill(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 7) throw new IllegalArgumentException("fill <x1> <y1> <z1> <x2> <y2> <z2> <block>");
        if (client.field_1687 == null) throw new IllegalStateException("no world: join first");
        class_2960 id = class_2960.method_60654(a[6].contains(":") ? a[6] : "minecraft:" + a[6]);
        if (class_7923.field_41175.method_10223(id).isEmpty()) throw new IllegalArgumentException("unknown block " + a[6]);
        class_2680 state = class_7923.field_41175.method_63535(id).method_9564();
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[i]);
        // There is no block-count limit here; the game's /fill refuses boxes over its limit (32768
        // blocks by default).
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++)
                    client.field_1687.setBlockState(new class_2338(x, y, z), state);
    }

    /** Moves the player, as the server's teleport; yaw and pitch stay unless given. */
    private void tp(String spec) {
        String[] a = spec.split("\\s+");
        if (a.length < 3) throw new IllegalArgumentException("tp <x> <y> <z> [<yaw> [<pitch>]]");
        class_746 player = client.field_1724;
        if (player == null) throw new IllegalStateException("no player: join first");
        player.refreshPositionAndAngles(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                a.length > 3 ? Float.parseFloat(a[3]) : player.method_36454(), a.length > 4 ? Float.parseFloat(a[4]) : player.method_36455());
    }

    private static void print(String prefix, class_332 context) {
        for (String text : context.drawnText) OUT.println(prefix + text);
    }

    /** Prints what was sent to the server and a screen that opened or closed since the last call. */
    private void flush() {
        class_634 handler = client.networkHandler;
        if (handler != null) while (sentShown < handler.sent.size()) OUT.println("[send] " + handler.sent.get(sentShown++));
        class_437 screen = client.field_1755;
        if (screen != shownScreen) {
            shownScreen = screen;
            OUT.println("[screen] " + (screen == null ? "-"
                    : screen.getClass().getSimpleName() + " " + class_327.plain(screen.method_25440())));
        }
        OUT.flush();
    }
}
