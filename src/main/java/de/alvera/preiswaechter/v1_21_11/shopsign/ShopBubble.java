package de.alvera.preiswaechter.v1_21_11.shopsign;

import de.alvera.preiswaechter.v1_21_11.build.platzwart.FullInventoryHint;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Hinweisblase nach dem Anlegen eines Shopschilds: fordert zum Klick mit der Ware aufs Schild auf,
 * bis das Schild beschriftet ist, und bestätigt es dann noch kurz.
 */
public final class ShopBubble {

  private static final long SHOWN_MS = 60_000;
  private static final long DONE_MS = 4_000;
  private static final int PANEL = 0xEE161922;
  private static final int BORDER = 0xFFFFC83D;
  private static final int BORDER_DONE = 0xFF3DDC84;
  private static final int TEXT = 0xFFF2F4F8;
  private static final int DIM = 0xFF9AA0A6;
  private static final int GOLD = 0xFFFFC83D;

  private static final int GREEN = 0xFF3DDC84;

  private static class_2338 sign;
  private static class_1799 item = class_1799.field_8037;
  /**
   * Starting time of the 60 s display window. It is set anew by start().
   */
  private static long since;
  /** Zeitpunkt, ab dem das Schild als Shop erkannt ist; danach bleibt die Blase noch kurz stehen. */
  private static long doneAt;

  private ShopBubble() {}

  /**
   * Zeigt die Blase, bis dieses Schild ein Shop ist, höchstens {@link #SHOWN_MS} lang.
   */
  public static void start(class_2338 where, class_1799 stack) {
    sign = where.method_10062();
    // The item is stored as a copy, so later changes to the caller's stack do not alter the hint
    // text or the hotbar match.
    item = stack == null ? class_1799.field_8037 : stack.method_7972();
    since = System.currentTimeMillis();
    // doneAt is reset only here. clear() leaves it untouched, so every new bubble must come
    // through start().
    doneAt = 0;
  }

  public static void clear() {
    sign = null;
    item = class_1799.field_8037;
  }

  public static boolean showing() {
    return sign != null;
  }

  /**
   * Zeichnet die Blase und erkennt dabei selbst, sobald das Schild beschriftet ist.
   */
  public static void render(class_332 g) {
    if (sign == null) return;
    class_310 mc = class_310.method_1551();
    long now = System.currentTimeMillis();
    // The bubble ends after 60 s in any case, or 4 s after success, and also when no world or
    // player exists.
    if (mc.field_1687 == null || mc.field_1724 == null || now - since > SHOWN_MS
        || (doneAt != 0 && now - doneAt > DONE_MS)) {
      clear();
      return;
    }
    // If the block at the position is no longer a sign, the bubble is dropped.
    if (!(mc.field_1687.method_8321(sign) instanceof class_2625 be)) {
      clear();
      return;
    }
    // Ist die erste Zeile beschriftet, ist das Schild jetzt ein Shop.
    if (doneAt == 0 && !be.method_49853().method_49859(0, false).getString().isBlank()) {
      doneAt = now;
    }
    // Bei offenem Screen oder ausgeblendetem HUD wird nichts gezeichnet.
    if (mc.field_1755 != null || mc.field_1690.field_1842) return;

    draw(g, mc, now, doneAt != 0);
  }

  private static void draw(class_332 g, class_310 mc, long now, boolean done) {
    class_327 f = mc.field_1772;
    String head = done ? "Das Schild ist jetzt ein Shop" : "Jetzt mit dem Item aufs Schild klicken";
    String line =
        done
            ? "Pr\u00fcfen kannst du es mit /shopinfo"
            : item.method_7960()
                ? "Rechtsklick auf das Schild, mit der Ware in der Hand"
                : "Rechtsklick mit " + item.method_7964().getString() + " in der Hand";

    boolean icon = !done && !item.method_7960();
    int pad = 6;
    // The box fits the wider of its two lines. h is 6 + 20 + 6 - 1 = 31.
    int textW = Math.max(f.method_1727(head), f.method_1727(line));
    int w = pad + (icon ? 20 : 0) + textW + pad;
    int h = pad + 20 + pad - 1;

    int sw = g.method_51421();
    int sh = g.method_51443();
    // Oscillates between 0 and 1 with a period of about 1.57 s.
    float pulse = (float) (0.5 + 0.5 * Math.sin(now / 250.0));

    // Liegt die Ware in der Hotbar, sitzt die Blase über ihrem Slot und zeigt darauf;
    // sonst steht sie unter der Bildschirmmitte.
    int handSlot = -1;
    if (!done && !item.method_7960()) {
      class_1661 inv = mc.field_1724.method_31548();
      for (int i = 0; i < 9; i++) {
        // Matches by item and components, not count, so a partly used stack is still found.
        if (class_1799.method_7984(inv.method_5438(i), item)) {
          handSlot = i;
          break;
        }
      }
    }
    // The hotbar is 182 px wide and centred, and each slot is 20 px with its centre 10 px in. On a
    // 400 px wide screen, slot 0 gives 119. If no slot is found, slot 0 is used for the value, but
    // slotX is only read when handSlot >= 0.
    int slotX = sw / 2 - 91 + Math.max(handSlot, 0) * 20 + 10; // Mitte des Hotbar-Slots

    int x;
    int y;
    if (handSlot >= 0) {
      // Kept at least 4 px from both screen edges.
      x = Math.max(4, Math.min(sw - w - 4, slotX - w / 2));
      y = sh - 60 - h; // hängt überm Hotbar, mit Luft für den Zeiger drunter
    } else {
      x = sw / 2 - w / 2;
      y = sh / 2 + 30;
    }
    FullInventoryHint.panel(g, x, y, w, h, PANEL, done ? BORDER_DONE : BORDER);

    int tx = x + pad + (icon ? 20 : 0);
    if (icon) g.method_51427(item, x + pad, y + (h - 16) / 2);
    g.method_51433(f, head, tx, y + pad, done ? GREEN : TEXT, false);
    g.method_51433(f, line, tx, y + pad + 10, DIM, false);

    // Nach dem Erfolg entfällt der Zeiger.
    if (done) return;
    // t stays in 0..0.5, so the colour swings at most halfway from gold to white. Alpha is always
    // forced to opaque.
    int color = mix(BORDER, 0xFFFFFFFF, pulse * 0.5f);
    if (handSlot >= 0) {
      int yFrom = y + h;
      int yTo = sh - 24;
      g.method_25294(slotX - 1, yFrom, slotX + 1, yTo - 6, color);
      for (int i = 0; i < 6; i++) { // Pfeilspitze nach unten
        g.method_25294(slotX - 5 + i, yTo - 6 + i, slotX + 5 - i, yTo - 5 + i, color);
      }
      g.method_73198(slotX - 11, sh - 23, 22, 22, color); // Rahmen um den Hotbar-Slot
    } else {
      int ay = sh / 2 + 12;
      for (int i = 0; i < 6; i++) { // Pfeilspitze nach oben zur Bildschirmmitte
        g.method_25294(sw / 2 - i, ay + i, sw / 2 + i + 1, ay + i + 1, color);
      }
      g.method_25294(sw / 2 - 1, ay + 6, sw / 2 + 1, y, color);
    }
  }

  /**
   * Blends only RGB linearly. The alpha of both inputs is ignored.
   */
  private static int mix(int a, int b, float t) {
    int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
    int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
    int r = Math.round(ar * (1 - t) + br * t);
    int gr = Math.round(ag * (1 - t) + bg * t);
    int bl = Math.round(ab * (1 - t) + bb * t);
    return 0xFF000000 | (r << 16) | (gr << 8) | bl;
  }
}
