/*
 * Implements the version-specific BuildAssist by passing per-tick updates, action-bar messages,
 * leave events, tooltips, commands and key toggles on to Platzwart, MarketJump, PlanTracker and
 * the spray helpers. Several entry points fetch the configuration through Building.config() and do
 * nothing when it is null. The two command methods instead read it from PreiswaechterAddon and
 * defer their work through execute(). Whether SprayPart.PART is set decides which spray path
 * handles ticks, commands, toggles and the opmatica query. On the first tick with a configuration,
 * old settings from two JSON files are copied in once.
 */
package de.alvera.preiswaechter.v1_21_11.build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.BuildAssist;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanTracker;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.Platzwart;
import de.alvera.preiswaechter.v1_21_11.build.spray.BasicSpray;
import de.alvera.preiswaechter.v1_21_11.build.spray.SprayAim;
import de.alvera.preiswaechter.v1_21_11.build.spray.SprayPart;
import de.alvera.preiswaechter.v1_21_11.build.spray.SprayPreview;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * {@link BuildAssist} für diese Spielversion: Spray, Platzwart, Marktsprung und Plan-3D.
 */
@Implements(BuildAssist.class)
public class VersionedBuildAssist implements BuildAssist {

  @Override
  public void tick() {
    class_310 minecraft = class_310.method_1551();
    PreiswaechterConfig configuration = Building.config();
    // Einmalig die alten Fabric-Einstellungen übernehmen.
    if (configuration != null && !configuration.buildImported().get()) {
      importOldSettings(configuration);
    }
    // Platzwart and PlanTracker need a configuration, but the spray preview and spray paths below
    // still run with a null one.
    if (configuration != null) {
      Platzwart.tick(minecraft);
      if (Building.litematica()) {
        PlanTracker.tick(minecraft);
      }
    }
    SprayPreview.tick(minecraft, configuration);  // die Vorschau arbeitet auch außerhalb des Sprühens
    // Genau ein Sprühweg je Takt.
    if (SprayPart.PART != null) {
      // A present SprayPart takes the spray tick on its own; BasicSpray runs only without one,
      // with Litematica available and the old spray flow off.
      SprayPart.PART.tick(minecraft, configuration);
    } else if (Building.litematica() && !Building.oldSprayFlow()) {
      BasicSpray.tick(minecraft, configuration);
    }
  }

  @Override
  public void actionBar(String message) {
    PreiswaechterConfig configuration = Building.config();
    // Market jumps react to action-bar text only when a configuration exists and Litematica is
    // available.
    if (configuration != null && Building.litematica()) MarketJump.onActionBar(class_310.method_1551(), configuration, message);
  }

  @Override
  public void leave() {
    Platzwart.leave();
    MarketJump.leave();
    if (Building.litematica()) PlanTracker.leave();
  }

  @Override
  public void tooltip(ItemStack stack, List<Component> lines) {
    Platzwart.tooltip(stack.vanilla(), lines);
  }

  @Override
  public void platzwart(String[] args) {
    PreiswaechterConfig configuration = PreiswaechterAddon.get().configuration();
    // The configuration is read on the calling thread, and the command itself is handed to
    // execute() instead of running directly.
    class_310.method_1551().execute(() -> Platzwart.command(args, configuration));
  }

  @Override
  public void sprayFlow(String[] args) {
    PreiswaechterConfig configuration = PreiswaechterAddon.get().configuration();
    class_310.method_1551().execute(() -> {
      // The order matters: SprayPart first, then SprayAim if it consumes the arguments, then
      // status, on/off and finally the preview. For example, no arguments without Litematica fall
      // through to SprayPreview.command with an empty array.
      if (SprayPart.PART != null) { SprayPart.PART.command(args, configuration); return; }
      // Erst das Zielen behandeln.
      if (SprayAim.command(args, configuration)) return;
      if (args.length == 0 && Building.litematica()) BasicSpray.showStatus(configuration);
      else if (args.length > 0 && (args[0].equalsIgnoreCase("an") || args[0].equalsIgnoreCase("aus"))) {
        // Only "an" or "aus" (any case) switch spraying; "an" enables it and "aus" disables it.
        SprayAim.setEnabled(configuration, args[0].equalsIgnoreCase("an"));
      } else {
        SprayPreview.command(args, configuration);
      }
    });
  }

  @Override
  public void toggleSpray() {
    PreiswaechterConfig configuration = Building.config();
    if (configuration == null) return;
    // Without a SprayPart, toggling flips the stored sprayEnabled value through SprayAim.
    if (SprayPart.PART != null) SprayPart.PART.toggle(configuration);
    else SprayAim.setEnabled(configuration, !configuration.sprayEnabled().get());
  }

  @Override
  public void toggleSprayMode() {
    PreiswaechterConfig configuration = Building.config();
    if (configuration != null) SprayAim.toggleMode(configuration);
  }

  @Override
  public void stepSprayColor(int step) {
    PreiswaechterConfig configuration = Building.config();
    if (configuration != null) SprayAim.stepColor(configuration, step);
  }

  @Override
  public void marketJump() {
    if (Building.config() == null) return;
    MarketJump.key(class_310.method_1551());
  }

  @Override
  public void togglePreview() {
    PreiswaechterConfig configuration = Building.config();
    if (configuration != null) SprayPreview.setPreview(configuration, !configuration.sprayPreview().get());
  }

  @Override
  public boolean litematica() {
    return Building.litematica();
  }

  @Override
  public boolean opmatica() {
    // The query follows the same split as the tick: SprayPart answers when present, otherwise
    // SprayAim.
    return SprayPart.PART != null ? SprayPart.PART.opmatica() : SprayAim.opmatica();
  }

  /**
   * Überträgt einmalig die alten Fabric-Einstellungen in die neue Konfiguration. Fehlt eine Datei, passiert nichts.
   * Werte außer Bereich werden begrenzt, unbekannte Ecken übersprungen.
   *
   * @param configuration die neue Konfiguration
   */
  private static void importOldSettings(PreiswaechterConfig configuration) {
    // The flag is set before anything is read, so a missing folder or an unreadable file still
    // counts as imported and is not tried again on later ticks.
    configuration.buildImported().set(true);
    Path folder = Building.fabricConfig();
    if (folder == null) return;  // ohne Einstellungsordner nichts zu lesen
    read(folder.resolve("sprayflow.json"), object -> {
      flag(object, "enabled", configuration.sprayEnabled()::set);
      flag(object, "hints", configuration.sprayHints()::set);
      flag(object, "previewEnabled", configuration.sprayPreview()::set);
      // Out-of-range values are clamped, for example lookahead 20 becomes 16 and previewSize 10
      // becomes 64.
      number(object, "lookahead", 0, 16, configuration.sprayLookahead()::set);
      number(object, "previewSize", 64, 256, configuration.sprayPreviewSize()::set);
      JsonElement corner = object.get("previewCorner");
      if (corner != null && corner.isJsonPrimitive()) {
        HudCorner found = HudCorner.byId(corner.getAsString());
        if (found != null) configuration.sprayPreviewCorner().set(found);
      }
    });
    read(folder.resolve("platzwart.json"), object -> {
      flag(object, "marks", configuration.buildMarks()::set);
      flag(object, "hint", configuration.buildHint()::set);
      number(object, "threshold", 50, 100000, configuration.buildThreshold()::set);
    });
  }

  private static void read(Path file, Consumer<JsonObject> use) {
    // A missing file, or a path that is not a regular file, is skipped without a warning.
    if (!Files.isRegularFile(file)) return;
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      JsonElement parsed = JsonParser.parseReader(reader);
      // Valid JSON whose top level is not an object is ignored.
      if (parsed.isJsonObject()) use.accept(parsed.getAsJsonObject());
    } catch (IOException | RuntimeException exception) { // NOSONAR - kaputte alte Datei wird nur gemeldet
      // Malformed JSON or an exception inside the consumer ends this file only; settings applied
      // before the failure stay set, and the next file is still read.
      Building.warn("Alte Einstellungen nicht lesbar: " + file.getFileName(), exception);
    }
  }

  private static void flag(JsonObject object, String key, Consumer<Boolean> use) {
    JsonElement value = object.get(key);
    // Only real JSON booleans count; a string such as "true" leaves the setting unchanged.
    if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) use.accept(value.getAsBoolean());
  }

  private static void number(JsonObject object, String key, int min, int max, Consumer<Integer> use) {
    JsonElement value = object.get(key);
    // Only JSON numbers count; a string such as "20" is ignored.
    if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
      use.accept(Math.clamp(value.getAsInt(), min, max));
  }
}
