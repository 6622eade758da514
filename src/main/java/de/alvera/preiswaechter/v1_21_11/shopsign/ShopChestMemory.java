package de.alvera.preiswaechter.v1_21_11.shopsign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1733;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2480;
import net.minecraft.class_310;
import net.minecraft.class_3708;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Merkt sich den Inhalt der zuletzt geöffneten Kisten, Fässer und Shulkerkisten, höchstens
 * {@link #KEEP} Stück, und vergisst alles beim Weltwechsel.
 */
public final class ShopChestMemory {

  /**
   * Upper bound on remembered containers. The oldest are evicted first.
   */
  private static final int KEEP = 24;

  private static final class Entry {
    /**
     * Insertion-ordered, so items with equal counts keep the order of first appearance in the
     * container.
     */
    final Map<class_1792, Integer> counts = new LinkedHashMap<>();
    final Map<class_1792, class_1799> proto = new HashMap<>();
  }

  private static final Map<class_2338, Entry> SEEN = new LinkedHashMap<>();
  private static class_1937 level;
  private static class_437 last;
  private static class_2338 open;

  private ShopChestMemory() {}


  public static void tick() {
    class_310 mc = class_310.method_1551();
    // A world change, including leaving to no world, discards all snapshots and the open position.
    if (mc.field_1687 != level) {
      level = mc.field_1687;
      SEEN.clear();
      open = null;
      last = null;
    }
    class_437 screen = mc.field_1755;
    if (screen != last) {
      last = screen;
      open = null;
      // The container position is taken only at the moment a screen opens, from the block the
      // crosshair is aimed at. A screen that changes later is not attributed.
      if ((screen instanceof class_465<?>) && level != null && mc.field_1765 instanceof class_3965 hit
          && hit.method_17783() == class_239.class_240.field_1332
          && isContainer(level.method_8320(hit.method_17777()).method_26204())) {
        open = hit.method_17777().method_10062();
      }
    }
    if (open == null || !(screen instanceof class_465<?> hs)) return;
    class_1703 handler = hs.method_17577();
    // Nur die Containerslots zählen, nicht das Spielerinventar dahinter.
    int cells = handler instanceof class_1707 gch ? gch.method_17388() * 9
        : handler instanceof class_1733 ? 27
        : 0;
    if (cells == 0 || handler.field_7761.size() < cells) return;

    // The snapshot is rebuilt on every tick while the screen is open, so it always reflects the
    // last state seen.
    Entry e = new Entry();
    for (int i = 0; i < cells; i++) {
      class_1799 st = handler.field_7761.get(i).method_7677();
      if (st.method_7960()) continue;
      e.counts.merge(st.method_7909(), st.method_7947(), Integer::sum);
      // Keeps one single-count copy per item as the display stack, the first one found.
      e.proto.putIfAbsent(st.method_7909(), st.method_46651(1));
    }
    // Neu einfügen setzt ans Ende; bei zu vielen Einträgen fallen die ältesten weg.
    SEEN.remove(open);
    SEEN.put(open, e);
    while (SEEN.size() > KEEP) SEEN.remove(SEEN.keySet().iterator().next());
  }

  /**
   * Kiste, Fass oder Shulkerkiste – die Blöcke, deren Inhalt gemerkt wird.
   */
  public static boolean isContainer(class_2248 block) {
    return block instanceof class_2281 || block instanceof class_3708 || block instanceof class_2480;
  }

  /**
   * Was an ODER NEBEN dem Schild für Ware liegt: die beobachteten Kisten-Snapshots, zusammengefasst
   * nach Item, meistgelagerte zuerst.
   */
  public static List<class_1799> itemsAt(class_2338 sign, int max) {
    Map<class_1792, Integer> sum = new LinkedHashMap<>();
    Map<class_1792, class_1799> proto = new HashMap<>();
    for (var e : SEEN.entrySet()) {
      class_2338 c = e.getKey();
      // selbe Höhe, direkt angrenzend oder an derselben Stelle
      if (c.method_10264() == sign.method_10264()
          && Math.abs(c.method_10263() - sign.method_10263())
              + Math.abs(c.method_10260() - sign.method_10260()) <= 1) {
        e.getValue().counts.forEach((t, n) -> sum.merge(t, n, Integer::sum));
        proto.putAll(e.getValue().proto);
      }
    }
    List<Map.Entry<class_1792, Integer>> top = new ArrayList<>(sum.entrySet());
    // The sort is stable, so items with equal totals stay in first-seen order.
    top.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
    List<class_1799> out = new ArrayList<>();
    for (var e : top) {
      if (out.size() >= max) break;
      out.add(proto.get(e.getKey()));
    }
    return out;
  }
}
