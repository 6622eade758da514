package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.jobs.JobItemTracker;
import de.alvera.preiswaechter.v1_21_11.mixins.BossBarAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_345;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Reads the tracked data out of the game: the boss-bars on the screen and the Jobitem shop, if it is open. The rules that judge all of it lie in
 * {@link JobItemTracker}, free of the game.
 */
public final class JobItemReader {
  private JobItemReader() {
  }

  /**
   * The texts of the boss-bars on the screen.
   */
  public static List<String> bars() {
    // The list is returned even when empty, so callers never receive null from this method.
    List<String> bars = new ArrayList<>();
    class_310 client = class_310.method_1551();
    // Before the HUD exists there are no boss-bars to read, so an empty list is returned.
    if (client.field_1705 == null) {
      return bars;
    }

    try {
      // A runtime failure while walking the map ends the loop, but the bars already added are
      // still returned.
      Map<UUID, class_345> events = ((BossBarAccess) client.field_1705.method_1740()).chronokit$bars();
      for (class_345 event : events.values()) {
        bars.add(event.method_5414().getString());
      }
    } catch (RuntimeException ignored) {
      // keep the bars read so far
    }
    return bars;
  }

  /**
   * The Jobitem shop as it stands and lies — or {@code null} if another screen is open.
   */
  public static List<JobItemTracker.Slot> menu() {
    class_310 client = class_310.method_1551();
    // Only a container screen whose title contains "Jobitem" counts as the shop; any other screen
    // gives null, not an empty list.
    if (!(client.field_1755 instanceof class_465<?> screen)
        || !screen.method_25440().getString().contains("Jobitem")) {
      return null;
    }

    List<JobItemTracker.Slot> slots = new ArrayList<>();
    for (class_1735 slot : screen.method_17577().field_7761) {
      // Slots backed by the player's own inventory are left out, so only the shop's slots are
      // reported.
      if (client.field_1724 != null && slot.field_7871 == client.field_1724.method_31548()) {
        continue; // skip the player's own inventory
      }
      class_1799 stack = slot.method_7677();
      // Empty slots are skipped, so the list can be shorter than the shop's slot count.
      if (stack.method_7960()) {
        continue;
      }
      List<String> description = new ArrayList<>();
      // A stack without lore gets an empty description list rather than null.
      class_9290 lore = stack.method_58694(class_9334.field_49632);
      if (lore != null) {
        for (class_2561 line : lore.comp_2400()) {
          description.add(line.getString());
        }
      }
      // Each slot carries the display name, the lore lines, the registry path of the item id and
      // one further value read from the stack.
      slots.add(new JobItemTracker.Slot(
          stack.method_7964().getString(), description,
          class_7923.field_41178.method_10221(stack.method_7909()).method_12832(), stack.method_7958()));
    }
    return slots;
  }
}
