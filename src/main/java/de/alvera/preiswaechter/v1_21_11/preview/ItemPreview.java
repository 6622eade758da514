/*
 * Builds a list of blocks from a special item in the constructor, one each for a backpack, a
 * filter and a compressor target when present, and then measures and draws them as a tooltip
 * section. Height and width come from the same rows() and cell() helpers the drawing loop uses, so
 * the measured size and the drawn layout stay in step. Each block has a title, a coloured detail
 * text and a grid of at most nine columns, with filled cells first and empty capacity cells after
 * them.
 */
package de.alvera.preiswaechter.v1_21_11.preview;

import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.preiswaechter.items.SpecialItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5632;
import net.minecraft.class_5684;
import net.minecraft.class_7923;

/**
 * Tooltip-Vorschau für Spezial-Items: Rucksackinhalt, Filter und Komprimierziel, jeweils mit
 * Überschrift, einer kurzen Detailzeile und einem Raster aus Item-Zellen.
 */
public final class ItemPreview implements class_5632, class_5684 {

  /**
   * The drawing code compares the current cell size against CELL to choose between unscaled and
   * scaled item drawing.
   */
  private static final int CELL = 18; // 16er Item + 1 Luft rundum
  private static final int COLUMNS = 9;
  /**
   * Vertical space for the title and detail line above each grid.
   */
  private static final int HEAD = 11;

  private static final int LABEL = 0xFF3DE0FF;
  private static final int QUIET = 0xFF6E7485;
  private static final int CELL_COLOR = 0x30FFFFFF;
  private static final int CELL_EMPTY = 0x14FFFFFF;

  /** {@code cells} ist die Kapazität des Kastens (mehr als abgelegt = die leeren Zellen drunter). */
  private record Block(
      String title, String detail, int detailColor, List<class_1799> items, int cells) {}

  /**
   * Filled only by the constructor; it stays empty when the item has none of the three parts,
   * which isEmpty reports.
   */
  private final List<Block> blocks = new ArrayList<>();

  public ItemPreview(SpecialItem item) {
    if (item.backpack() != null) {
      SpecialItem.Backpack b = item.backpack();
      List<class_1799> loose = new ArrayList<>();
      for (ItemStack held : b.items()) loose.add(held.vanilla());
      // A slot count of zero or below falls back to the number of held items, e.g. 5 items and
      // slots 0 give "5 / 5 belegt".
      int slots = b.slots() > 0 ? b.slots() : loose.size();
      String detail = loose.size() + " / " + slots + " belegt";
      // Ist der Rucksack noch erweiterbar, steht die Höchstzahl dahinter.
      if (b.maxSlots() > slots) detail += "  \u00b7  max. " + b.maxSlots();
      // The grid is capped at 27 cells unless more items are held: with slots 54 and 10 items it
      // draws 27 cells, and with 30 items it draws 30.
      blocks.add(new Block("Rucksack", detail, QUIET, loose, Math.max(loose.size(), Math.min(slots, 27))));
    }
    if (item.filter() != null) {
      SpecialItem.Filter f = item.filter();
      List<class_1799> entries = new ArrayList<>();
      for (String raw : f.items()) {
        class_1792 it = class_7923.field_41178.method_63535(class_2960.method_60656(raw));
        // Ids that resolve to nothing or to the field_8162 item are dropped, so they neither show
        // nor count in the size.
        if (it != null && it != class_1802.field_8162) entries.add(new class_1799(it));
      }
      String rule = f.whitelist() ? "nimmt nur diese auf" : "l\u00e4sst diese liegen";
      // Belegung gegen Kapazität, sofern eine bekannt ist.
      String meta = f.maxSlots() > 0 ? "  \u00b7  " + entries.size() + " / " + f.maxSlots() : "";
      blocks.add(new Block("Filter", rule + meta, f.whitelist() ? 0xFF3DDC84 : 0xFFFF4D4D,
          entries, Math.max(entries.size(), f.maxSlots() > 0 ? Math.min(f.maxSlots(), 27) : 0)));
    }
    if (item.compressor() != null) {
      List<class_1799> one = new ArrayList<>();
      if (item.compressor().icon() != null) one.add(item.compressor().icon().vanilla());
      // Unbekannte Komprimierziele erscheinen gedämpft.
      boolean known = item.compressor().known();
      blocks.add(new Block("Komprimiert zu", item.compressor().name(),
          known ? 0xFFFFFFFF : 0xFF9AA3B2, one, one.size()));
    }
  }

  public boolean isEmpty() {
    return blocks.isEmpty();
  }

  @Override
  public int method_32661(class_327 font) {
    // Starts at 2 to match the y + 2 offset in drawing; one block with 10 cells at size 18 gives 2
    // + 11 + 2 * 18 + 4 = 53.
    int h = 2;
    for (Block b : blocks) h += HEAD + rows(b) * cell() + 4;
    return h;
  }

  @Override
  public int method_32664(class_327 font) {
    int w = 0;
    for (Block b : blocks) {
      // The grid part is at least one and at most nine cells wide, e.g. 3 cells at size 18 give 54
      // pixels.
      w =
          Math.max(
              Math.max(w, font.method_1727(b.title() + "  " + b.detail())),
              Math.min(COLUMNS, Math.max(1, b.cells())) * cell());
    }
    return w;
  }

  @Override
  public void method_32666(class_327 f, int x, int y, int maxW, int maxH, class_332 g) {
    int y0 = y + 2;
    int cell = cell();
    for (Block b : blocks) {
      g.method_51433(f, b.title(), x, y0, LABEL, true);
      g.method_51433(f, b.detail(), x + f.method_1727(b.title() + "  "), y0, b.detailColor(), true);
      y0 += HEAD;
      int n = Math.max(b.cells(), b.items().size());
      for (int i = 0; i < n; i++) {
        // Cells fill row by row, so i = 10 lands in column 1 of row 1.
        int cx = x + (i % COLUMNS) * cell;
        int cy = y0 + (i / COLUMNS) * cell;
        boolean filled = i < b.items().size();
        // The rectangle is one pixel smaller than the cell, leaving a gap between neighbours.
        g.method_25294(cx, cy, cx + cell - 1, cy + cell - 1, filled ? CELL_COLOR : CELL_EMPTY);
        if (!filled) continue; // leere Zellen bleiben ohne Item
        class_1799 it = b.items().get(i);
        if (cell == CELL) {
          g.method_51427(it, cx + 1, cy + 1);
          g.method_51431(f, it, cx + 1, cy + 1);
        } else {
          g.method_51448().pushMatrix();
          g.method_51448().translate(cx + 1, cy + 1);
          // At cell size 12 this gives 10 / 16 = 0.625; the push and pop keep the translate and
          // scale limited to this item.
          float s = (cell - 2) / 16f; // das 16er Item auf die kleinere Zelle einpassen
          g.method_51448().scale(s, s);
          g.method_51427(it, 0, 0);
          g.method_51431(f, it, 0, 0);
          g.method_51448().popMatrix();
        }
      }
      // Advances by exactly the amount the height calculation adds per block.
      y0 += rows(b) * cell + 4;
    }
  }

  /**
   * Die Zelle: 18 Pixel, bei einer Fensterhöhe unter 300 nur 12.
   */
  private static int cell() {
    return class_310.method_1551().method_22683().method_4502() < 300 ? 12 : CELL;
  }

  private static int rows(Block b) {
    int n = Math.max(b.cells(), b.items().size());
    // Ceiling division: 10 cells give 2 rows, and a block with neither items nor capacity takes no
    // grid space.
    return n == 0 ? 0 : (n + COLUMNS - 1) / COLUMNS;
  }
}
