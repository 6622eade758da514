/*
 * Builds the plan tab of the menu from static state: the open plan, the folder being browsed, the
 * sort order and the sub-tab. fill is the entry point. It hands off to PlanView, or shows the
 * folder list or search results, or shows the detail page of the plan whose path is held in
 * selected. Row and chip clicks change this state through menu.act or menu.acting. The list starts
 * analysis of small readable plans ahead of time. The detail page starts analysis of any readable
 * plan, shows the preview image once it is uploaded to the painter, and prices each material from
 * the market buy price or else from craft cost.
 */
package de.alvera.preiswaechter.ui.menu;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.component.format.NamedTextColor;
import de.alvera.labyshim.client.component.format.TextColor;
import de.alvera.labyshim.client.gui.icon.Icon;
import de.alvera.labyshim.client.gui.screen.widget.Widget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.DivWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.layout.list.HorizontalListWidget;
import de.alvera.labyshim.client.gui.screen.widget.widgets.renderer.IconWidget;
import de.alvera.labyshim.client.resources.ResourceLocation;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.build.BlockPainter;
import de.alvera.preiswaechter.build.BuildCost;
import de.alvera.preiswaechter.build.IsoPreview;
import de.alvera.preiswaechter.build.PlanAnalysis;
import de.alvera.preiswaechter.build.PlanLibrary;
import de.alvera.preiswaechter.logic.MarketSnapshot;
import de.alvera.preiswaechter.ui.Look;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Der Reiter f\u00fcr Baupl\u00e4ne aus dem Ordner schematics: Ordnerliste, Suche und Detailseite mit
 * Vorschau und Kosten. Der zweite Unterreiter wird von PlanView gef\u00fcllt.
 */
final class BuildView {

  /**
   * Used by day only for dates older than yesterday: two-digit day and month, four-digit year.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  /**
   * A path that no longer resolves in the library is treated like null by listing and is reset to
   * null by fill.
   */
  private static String selected;    // Pfad des ge\u00f6ffneten Bauplans
  /**
   * Holds names of the form "plans/" + entry key; Set.add returning false is what skips a second
   * upload in preview.
   */
  private static final Set<String> uploaded = new HashSet<>();  // Bildressourcen schon beim Painter
  /**
   * Relative path with '/' separators; the empty string is the main folder, and list resets it to
   * empty when the folder has vanished from the tree.
   */
  private static String at = ""; // aktuell ge\u00f6ffneter Ordner
  /**
   * Passed negated to PlanLibrary.folders and PlanLibrary.tree, so false asks for newest first.
   */
  private static boolean byName;               // Sortierung: unflagged = Neueste zuerst, flagged = A\u2013Z
  private static boolean current; // Unterreiter: unflagged = Baupl\u00e4ne, flagged = PlanView

  /** \u00d6ffnet einen Bauplan \u00fcber seinen Pfad. */
  static void select(String path, boolean boost) {
    // Only stores the path; whether it still resolves is checked on the next fill or listing call.
    selected = path;
  }

  /**
   * Shows the open plan's folder if selected resolves, otherwise the browsed folder with the
   * number of plans in the whole library, not just in that folder: 1 gives "Bauplan", any other
   * count "Baupläne".
   */
  static Component subtitle(PreiswaechterAddon addon) {
    PlanLibrary library = addon.plans();
    PlanLibrary.Entry open = selected == null ? null : library.entry(selected);
    if (open != null) {
      return PreiswaechterMenu.gray(path(open.folder()));
    }
    int plans = library.entries().size();
    return PreiswaechterMenu.gray("Ordner " + path(at) + "  \u00b7  " + plans + (plans == 1
        ? " Bauplan" : " Baupl\u00e4ne"));
  }

  /** Anzeigeform eines Ordnerpfads unter schematics. */
  private static String path(String folder) {
    // For example "bases/nord" becomes "schematics / bases / nord", and "" becomes "schematics".
    return folder.isEmpty() ? "schematics" : "schematics / " + folder.replace("/", " / ");
  }

  /** Ob gerade die Liste statt eines einzelnen Bauplans gezeigt wird. */
  static boolean listing(PreiswaechterAddon addon) {
    return selected == null || addon.plans().entry(selected) == null;
  }

  /** Schaltet zwischen den Baupl\u00e4nen und dem PlanView-Unterreiter um. */
  static void current(boolean to) {
    current = to;
  }

  /**
   * The sub-tab switch is added first in every case, so it stays visible whether PlanView, the
   * list or the detail page follows.
   */
  static void fill(PreiswaechterMenu menu) {
    HorizontalListWidget flip = new HorizontalListWidget();
    flip.addId("pw-tools");
    // The two options are false and true; false is labelled "Baupläne", true takes its label from
    // PlanView.tab(), and a click stores the choice in current.
    flip.addEntry(Ui.segmented(List.of(false, true), current,
        on -> on ? PlanView.tab() : "Baupl\u00e4ne", on -> menu.act(() -> current = on)));
    menu.add(flip);

    // Returns early so nothing of the plan list or detail page is built under the PlanView
    // sub-tab.
    if (current) {
      PlanView.fill(menu);
      return;
    }

    PlanLibrary library = menu.addon().plans();
    PlanLibrary.Entry open = selected == null ? null : library.entry(selected);
    // Clears a stale selection here so that listing, subtitle and the next fill agree that the
    // list is shown.
    if (open == null) {
      selected = null;
      list(menu, library);
    } else {
      detail(menu, library, open);
    }
  }

  private static void list(PreiswaechterMenu menu, PlanLibrary library) {
    List<PlanLibrary.Entry> entries = library.entries();
    if (entries.isEmpty()) {
      menu.add(Ui.empty("bricks", "Keine Baupl\u00e4ne gefunden",
          "Baupl\u00e4ne aus dem Ordner schematics (.litematic, .schem, .schematic, .nbt) erscheinen hier."));
      menu.add(actions(menu, library, null));
      return;
    }

    // Lower-casing with Locale.ROOT keeps matching independent of the player's locale; the match
    // is a substring test on name or folder.
    String search = menu.query().trim().toLowerCase(Locale.ROOT);
    if (!search.isEmpty()) {
      List<PlanLibrary.Entry> matches = entries.stream()
          .filter(e -> e.name().toLowerCase(Locale.ROOT).contains(search)
              || e.folder().toLowerCase(Locale.ROOT).contains(search)).toList();
      for (PlanLibrary.Folder folder : PlanLibrary.folders(matches, !byName)) {
        menu.add(Ui.section(folder.name().isEmpty() ? "Hauptordner" : folder.name().replace("/", " / ")));
        readAhead(library, folder.entries());
        for (PlanLibrary.Entry entry : folder.entries()) {
          menu.add(row(menu, library, entry, false));
        }
      }
      // The grouped loop above adds nothing visible for no matches, so this line gives the empty
      // search its own message.
      if (matches.isEmpty()) {
        menu.add(Ui.text(PreiswaechterMenu.gray("Kein Bauplan passt zu \u201e" + search + "\u201c"), "pw-calm"));
      }
      return;
    }

    // Ordneransicht: Unterordner und Baupl\u00e4ne des aktuellen Ordners; ein verschwundener Ordner f\u00fchrt
    // zur\u00fcck in den Hauptordner.
    List<PlanLibrary.Folder> tree = PlanLibrary.tree(entries, !byName);
    // The main folder is never looked up here; folder stays null for it and the branches below
    // treat null as "at top level".
    PlanLibrary.Folder folder = at.isEmpty() ? null : PlanLibrary.find(tree, at);
    if (!at.isEmpty() && folder == null) {
      at = "";
    }
    // At top level the folders are the tree's top entries without the unnamed one, because that
    // one holds the main folder's own plans rather than a subfolder.
    List<PlanLibrary.Folder> folders = folder != null ? folder.children()
        : tree.stream().filter(f -> !f.name().isEmpty()).toList();
    // main is null when no plan lies directly in the main folder, and the plans then fall back to
    // an empty list.
    PlanLibrary.Folder main = PlanLibrary.find(tree, "");
    List<PlanLibrary.Entry> plans = folder != null ? folder.entries()
        : main == null ? List.of() : main.entries();

    menu.add(tools(menu, library));

    // The newest section appears only at top level and spans all folders, with up to NEWEST
    // entries; stacked rows show each plan's folder.
    if (at.isEmpty()) {
      List<PlanLibrary.Entry> fresh = PlanLibrary.newest(entries, NEWEST);
      readAhead(library, fresh);
      menu.add(Ui.section("Zuletzt hinzugef\u00fcgt"));
      for (PlanLibrary.Entry entry : fresh) {
        menu.add(row(menu, library, entry, true));
      }
    }

    if (!folders.isEmpty()) {
      menu.add(Ui.section(at.isEmpty() ? "Ordner" : "Ordner in " + label(at)));
      for (PlanLibrary.Folder sub : folders) {
        menu.add(header(menu, sub));
      }
    }

    // Runs before the rows are built, so meta reads each plan's state after any analysis has been
    // started.
    readAhead(library, plans);
    if (!plans.isEmpty()) {
      menu.add(Ui.section(at.isEmpty() ? "Baupl\u00e4ne im Hauptordner" : "Baupl\u00e4ne in " + label(at)));
      for (PlanLibrary.Entry entry : plans) {
        menu.add(row(menu, library, entry, false));
      }
    } else if (folders.isEmpty()) {
      menu.add(Ui.text(PreiswaechterMenu.gray("In diesem Ordner liegt kein Bauplan."), "pw-calm"));
    }
  }

  /** Letzter Teil eines Ordnerpfads. */
  private static String label(String folder) {
    // For example "bases/nord" gives "nord"; a path without '/' is returned whole.
    int cut = folder.lastIndexOf('/');
    return cut < 0 ? folder : folder.substring(cut + 1);
  }

  /** Liest lesbare, noch unbekannte Baupl\u00e4ne bis zur Gr\u00f6\u00dfengrenze vorab ein. */
  private static void readAhead(PlanLibrary library, List<PlanLibrary.Entry> plans) {
    // Only readable plans of at most READ_AHEAD_BYTES whose phase is NEW are started, so running,
    // finished or failed analyses are not restarted from the list.
    for (PlanLibrary.Entry entry : plans) {
      if (entry.readable() && entry.size() <= READ_AHEAD_BYTES
          && library.state(entry).phase() == PlanLibrary.Phase.NEW) {
        library.analyze(entry);
      }
    }
  }

  /** \u00dcbernimmt den ersten Ordner aus einer kommagetrennten Angabe. */
  static void unfold(String value) {
    // Keeps the trimmed text before the first comma: "bases/nord, alt" gives "bases/nord", and ""
    // stays "" because split returns one empty element.
    at = value.split(",")[0].trim();
  }

  /** Werkzeugzeile \u00fcber der Ordneransicht: Zur\u00fcck, Sortierung, Neu einlesen, Ordner \u00f6ffnen. */
  private static Widget tools(PreiswaechterMenu menu, PlanLibrary library) {
    HorizontalListWidget row = new HorizontalListWidget();
    row.addId("pw-tools");
    // The back chip exists only below top level; "bases/nord" goes up to "bases", and "bases" goes
    // up to "".
    if (!at.isEmpty()) {
      int cut = at.lastIndexOf('/');
      final String up = cut < 0 ? "" : at.substring(0, cut);
      row.addEntry(Ui.tip(Ui.chip("\u2190 Zur\u00fcck", false, menu.acting(() -> at = up)),
          "Eine Ebene hoch: " + path(up)));
    }
    row.addEntry(Ui.segmented(List.of(false, true), byName,
        on -> on ? "A\u2013Z" : "Neueste zuerst", on -> menu.act(() -> byName = on)));
    row.addEntry(Ui.tip(Ui.chip("Neu einlesen", false, menu.acting(library::refresh)),
        "Liest den Ordner sofort neu \u2013 neue und ge\u00e4nderte Baupl\u00e4ne kommen auch so nach ein paar Sekunden"));
    // With at empty, resolve returns the root itself, so the main folder is opened.
    row.addEntry(Ui.tip(Ui.chip("Ordner \u00f6ffnen", false, () -> Laby.labyAPI().minecraft().chatExecutor()
        .openFile(library.root().resolve(at).toAbsolutePath().toString())),
        "\u00d6ffnet " + path(at) + " im Explorer"));
    return row;
  }

  /** Kachel f\u00fcr einen Unterordner; ein Klick \u00f6ffnet ihn. */
  private static Widget header(PreiswaechterMenu menu, PlanLibrary.Folder folder) {
    DivWidget head = new DivWidget();
    head.addId("pw-fold");
    // A chest marks a folder with no subfolders and a barrel one with subfolders.
    Widget art = Ui.item(folder.children().isEmpty() ? "chest" : "barrel");
    head.addChild(art.addId("pw-fold-icon"));
    head.addChild(Ui.text(folder.label(), 0xFFFFFF, "pw-fold-title"));
    int plans = folder.total();
    // Counts the children plus one if the folder holds plans of its own. For example, two children
    // and own plans give 3, so the text reads "in 3 Ordnern"; fewer than 2 adds nothing.
    int folders = folder.children().size() + (folder.entries().isEmpty() ? 0 : 1);
    String count = plans + (plans == 1 ? " Bauplan" : " Baupl\u00e4ne")
        + (folders < 2 ? "" : " in " + folders + " Ordnern");
    head.addChild(Ui.text(count + "  \u00b7  neuester " + day(folder.newest()), 0x7C8291, "pw-fold-about"));
    head.addChild(Ui.text("\u2192", 0x6FAFC2, "pw-fold-count"));
    return Ui.tip(Ui.clickable(head, menu.acting(() -> at = folder.name())),
        "\u00d6ffnen: " + path(folder.name()));
  }

  /** Eine Zeile pro Bauplan. In der Liste der neuesten steht der Ordner vor der Kurzangabe,
   *  sonst Gr\u00f6\u00dfe und Kosten oder Dateiangaben. */
  private static Widget row(PreiswaechterMenu menu, PlanLibrary library, PlanLibrary.Entry entry, boolean stacked) {
    // stacked is true only in the newest section, where the folder replaces size and cost so the
    // row stays short.
    DivWidget row = new DivWidget();
    row.addId("pw-plan");
    Widget icon = Ui.item(entry.readable() ? "filled_map" : "paper");
    row.addChild(icon.addId("pw-plan-icon"));
    Widget name = Ui.text(entry.name(), 0xFFFFFF, "pw-plan-name");
    row.addChild(name);

    Component sub;
    if (stacked) {
      name.addId("pw-plan-name-short");
      sub = PreiswaechterMenu.gray((entry.folder().isEmpty() ? "Hauptordner"
          : entry.folder().replace("/", " / ")) + "  \u00b7  ").append(shortMeta(menu.addon(), library, entry));
    } else {
      sub = meta(menu.addon(), library, entry);
    }
    row.addChild(Ui.text(sub, "pw-plan-meta"));

    // Stores the relative path, the same key that library.entry resolves in fill, listing and
    // subtitle.
    return Ui.clickable(row, () -> menu.act(() -> selected = entry.relative()));
  }

  /** Kurzangabe: ungef\u00e4hre Kosten, sobald der Bauplan gelesen ist, sonst das Datum. */
  private static Component shortMeta(PreiswaechterAddon addon, PlanLibrary library, PlanLibrary.Entry entry) {
    // Shows the cost only in phase DONE; any other phase falls back to the date the plan was
    // added.
    PlanLibrary.State state = library.state(entry);
    if (state.phase() == PlanLibrary.Phase.DONE) {
      // The cost is recomputed with a fresh market snapshot every time the row is built.
      return Component.text("~" + Look.money(cost(addon, state.analysis()).total()) + " $",
          TextColor.color(0xFFC83D));
    }
    return PreiswaechterMenu.gray(day(entry.added()));
  }

  /** Datum als \u201eheute\u201c, \u201egestern\u201c oder dd.MM.yyyy. */
  private static String day(long epoch) {
    // Both sides use the system default zone, so "heute" and "gestern" follow the player's local
    // calendar day.
    LocalDate added = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate();
    LocalDate now = LocalDate.now();
    if (added.equals(now)) return "heute";
    if (added.equals(now.minusDays(1))) return "gestern";
    return DATE.format(added);
  }

  /**
   * Shows size and cost in phase DONE and a percentage in phase RUNNING; any other phase shows
   * file facts, with the format first for unreadable plans.
   */
  private static Component meta(PreiswaechterAddon addon, PlanLibrary library, PlanLibrary.Entry entry) {
    PlanLibrary.State state = library.state(entry);
    if (state.phase() == PlanLibrary.Phase.DONE) {
      PlanAnalysis analysis = state.analysis();
      BuildCost.Cost cost = cost(addon, analysis);
      return PreiswaechterMenu.gray(size(analysis) + "  \u00b7  ")
          .append(Component.text("~" + Look.money(cost.total()) + " $", TextColor.color(0xFFC83D)));
    }
    if (state.phase() == PlanLibrary.Phase.RUNNING) {
      // The progress is scaled by 100 and rounded, so 0.374 shows as 37 %.
      return Component.text("wird gelesen \u2026 " + Math.round(state.progress() * 100.0) + " %",
          TextColor.color(0x3DE0FF));
    }
    String readable = entry.readable() ? "" : entry.format().toUpperCase(Locale.ROOT) + "  \u00b7  ";
    return PreiswaechterMenu.gray(readable + megabytes(entry.size()) + "  \u00b7  " + day(entry.added()));
  }

  private static void detail(PreiswaechterMenu menu, PlanLibrary library, PlanLibrary.Entry entry) {
    menu.add(actions(menu, library, entry));

    // Unreadable plans return here without analysis; the page offers only the back and open-folder
    // actions added above.
    if (!entry.readable()) {
      DivWidget note = new DivWidget();
      note.addId("pw-wide");
      note.addChild(Ui.text("BAUPLAN  \u00b7  ." + entry.format().toUpperCase(Locale.ROOT),
          0x7C8291, "pw-wide-title"));
      note.addChild(Ui.text(Component.text(entry.name(), NamedTextColor.WHITE)
          .append(PreiswaechterMenu.gray("  \u00b7  " + megabytes(entry.size())
              + "  \u00b7  hinzugef\u00fcgt " + day(entry.added()))), "pw-wide-text"));
      note.addChild(Ui.text("Vorschau und Kosten gibt es f\u00fcr .litematic und .nbt. In Litematica laden geht trotzdem.",
          0x7C8291, "pw-wide-meta"));
      menu.add(note);
      return;
    }

    // state is read before analysis starts, so a plan that was NEW still shows the waiting view in
    // this build.
    PlanLibrary.State state = library.state(entry);
    // Auf der Detailseite wird unabh\u00e4ngig von der Dateigr\u00f6\u00dfe eingelesen.
    if (state.phase() == PlanLibrary.Phase.NEW) {
      library.analyze(entry);
    }

    DivWidget head = new DivWidget();
    head.addId("pw-wide");
    head.addChild(Ui.text("BAUPLAN", 0x7C8291, "pw-wide-title"));
    Component line = Component.text(entry.name(), NamedTextColor.WHITE);
    // analysis stays null until the analysis has produced one, so size, block count and author are
    // added only once it is known.
    PlanAnalysis analysis = state.analysis();
    if (analysis != null) {
      line = line.append(PreiswaechterMenu.gray("  \u00b7  " + size(analysis) + "  \u00b7  "
          + Look.money(analysis.info().blocks()) + " Bl\u00f6cke"));
      String author = analysis.info().author();
      if (!author.isBlank()) {
        head.addChild(Ui.text("von " + author, 0x7C8291, "pw-wide-meta"));
      }
    }
    head.addChild(Ui.text(line, "pw-wide-text"));
    menu.add(head);

    // DONE relies on analysis being set from the same state object; FAILED offers a retry, and
    // every other phase shows progress.
    switch (state.phase()) {
      case DONE -> {
        menu.add(preview(menu.addon(), entry, analysis.preview()));
        costs(menu, menu.addon(), analysis);
      }
      case FAILED -> {
        DivWidget failed = new DivWidget();
        failed.addId("pw-wide");
        failed.addChild(Ui.text("VORSCHAU", 0x7C8291, "pw-wide-title"));
        failed.addChild(Ui.text(Component.text("Konnte nicht gelesen werden \u2013 die Datei ist besch\u00e4digt oder kein Bauplan ("
            + state.error() + ")", TextColor.color(0xFF4D4D)), "pw-wide-text"));
        // The retry calls analyze through menu.act, the same call used for a NEW plan.
        failed.addChild(Ui.chip("Nochmal", false, () -> menu.act(() -> library.analyze(entry)))
            .addId("pw-wide-action"));
        menu.add(failed);
      }
      default -> {
        DivWidget wait = new DivWidget();
        wait.addId("pw-wide");
        wait.addChild(Ui.text("VORSCHAU", 0x7C8291, "pw-wide-title"));
        wait.addChild(Ui.text(Component.text("Wird gelesen \u2026 "
            + Math.round(state.progress() * 100.0) + " %", TextColor.color(0x3DE0FF))
            .append(PreiswaechterMenu.gray(entry.size() > 20_000_000
                ? "  \u00b7  gro\u00dfe Pl\u00e4ne brauchen eine Weile" : "")), "pw-wide-text"));
        wait.addChild(Ui.text(megabytes(entry.size()), 0x7C8291, "pw-wide-meta"));
        wait.addChild(Ui.bar(state.progress(), "cyan", "pw-wide-bar"));
        menu.add(wait);
      }
    }
  }

  /**
   * entry is null on the empty list, which then shows only the open-folder chip for the browsed
   * folder.
   */
  private static Widget actions(PreiswaechterMenu menu, PlanLibrary library, PlanLibrary.Entry entry) {
    HorizontalListWidget tools = new HorizontalListWidget();
    tools.addId("pw-tools");
    if (entry != null) {
      // Zur\u00fcck zur Liste, ge\u00f6ffnet im Ordner des Bauplans.
      String folder = entry.folder();
      // Going back also sets at to the plan's folder, so the list opens where the plan lies, even
      // if the plan was reached from search or the newest section.
      tools.addEntry(Ui.tip(Ui.chip("\u2190 Zur\u00fcck", false, () -> menu.act(() -> {
        selected = null;
        at = folder;
      })), "Zur\u00fcck zu " + path(folder)));
      // Reread is offered only for readable plans, since only those are analyzed.
      if (entry.readable()) {
        tools.addEntry(Ui.tip(Ui.chip("Neu einlesen", false, menu.acting(() -> library.reread(entry))),
            "Liest diesen Bauplan noch einmal von vorn"));
      }
    }
    String folder = entry == null ? at : entry.folder();
    tools.addEntry(Ui.tip(Ui.chip("Ordner \u00f6ffnen", false, () -> Laby.labyAPI().minecraft().chatExecutor()
        .openFile(library.root().resolve(folder).toAbsolutePath().toString())),
        "\u00d6ffnet " + path(folder) + " im Explorer"));
    return tools;
  }

  /** Zeigt die Isometrie-Vorschau; das Bild wird je Bauplan nur einmal an den Painter \u00fcbergeben. */
  private static Widget preview(PreiswaechterAddon addon, PlanLibrary.Entry entry, IsoPreview.Image image) {
    // The same name serves as the upload key and as the texture path in the "preiswaechter"
    // namespace below.
    String name = "plans/" + entry.key();
    BlockPainter painter = addon.blockPainter();
    // Without a painter, && skips the add, so the name is not recorded and the upload can still
    // happen once a painter exists.
    if (painter != null && uploaded.add(name)) {
      painter.upload(name, image.width(), image.height(), image.pixels());
    }
    DivWidget stage = new DivWidget();
    stage.addId("pw-plan-stage");
    IconWidget view = new IconWidget(Icon.texture(ResourceLocation.create("preiswaechter", name))
        .resolution(image.width(), image.height()));
    view.addId("pw-plan-preview");
    stage.addChild(view);
    return stage;
  }

  private static void costs(PreiswaechterMenu menu, PreiswaechterAddon addon, PlanAnalysis analysis) {
    BuildCost.Cost cost = cost(addon, analysis);
    DivWidget head = new DivWidget();
    head.addId("pw-wide");
    head.addChild(Ui.text("KOSTEN", 0x7C8291, "pw-wide-title"));
    // With unpriced materials the total leaves them out, so it is shown as a lower bound, with
    // "mindestens".
    Component line = Component.text((cost.unpriced() > 0 ? "mindestens ~" : "~")
        + Look.money(cost.total()) + " $", TextColor.color(0xFFC83D))
        .append(PreiswaechterMenu.gray("  \u00b7  " + cost.lines().size() + " Materialien"));
    if (cost.unpriced() > 0) {
      line = line.append(Component.text("  \u00b7  " + cost.unpriced() + " ohne Preis", TextColor.color(0xF26A1B)));
    }
    head.addChild(Ui.text(line, "pw-wide-text"));
    head.addChild(Ui.text("Marktpreis (Kauf), sonst Rezept", 0x7C8291, "pw-wide-meta"));
    menu.add(head);

    for (BuildCost.Line materials : cost.lines()) {
      DivWidget row = new DivWidget();
      row.addId("pw-mat");
      Widget icon = Ui.item(materials.item());
      row.addChild(icon.addId("pw-mat-icon"));
      row.addChild(Ui.text(Component.text(Look.itemName(materials.item()), NamedTextColor.WHITE)
          .append(PreiswaechterMenu.gray("  \u00d7" + Look.money(materials.count()))), "pw-mat-name"));
      // Priced lines show the total and the unit price, marked "Rezept" when the price came from
      // the recipe; unpriced lines show "ohne Preis".
      row.addChild(Ui.text(materials.priced()
          ? Component.text(Look.money(materials.total()) + " $", NamedTextColor.WHITE)
              .append(PreiswaechterMenu.gray("  je " + Look.money(materials.each())
                  + (materials.recipe() ? " \u00b7 Rezept" : "")))
          : Component.text("ohne Preis", TextColor.color(0xF26A1B)), "pw-mat-price"));
      menu.add(row);
    }
  }

  /** Der Wert der Materialien: Kaufpreis vom Markt, sonst die Herstellungskosten nach Rezept. */
  private static BuildCost.Cost cost(PreiswaechterAddon addon, PlanAnalysis analysis) {
    // One snapshot per call keeps every material priced from the same market state; item ids are
    // upper-cased before the lookup.
    MarketSnapshot market = addon.marketData().market().snapshot();
    // The first function yields the buy price, or null when there is none or no buy side; the
    // second supplies the craft cost.
    return BuildCost.of(analysis.materials(),
        item -> market.price(item.toUpperCase(Locale.ROOT)).filter(MarketSnapshot.Price::hasBuy)
            .map(MarketSnapshot.Price::buy).orElse(null),
        item -> addon.marketData().craftCost(item.toUpperCase(Locale.ROOT)));
  }

  private static String size(PlanAnalysis analysis) {
    return analysis.info().sizeX() + " \u00d7 " + analysis.info().sizeY() + " \u00d7 " + analysis.info().sizeZ();
  }

  /** Dateigr\u00f6\u00dfe in KB (mindestens 1) oder in MB mit einer Nachkommastelle. */
  private static String megabytes(long size) {
    // Uses decimal units. For example, 450 bytes shows 1 KB because of the minimum, and 2,345,678
    // bytes rounds to 23 tenths, which shows as 2.3 MB.
    return size < 1_000_000
        ? Math.max(1, size / 1000) + " KB"
        : Look.money(Math.round(size / 100_000.0) / 10.0) + " MB";
  }

  /** Anzahl der zuletzt hinzugef\u00fcgten Baupl\u00e4ne oben in der Liste. */
  private static final int NEWEST = 5;

  /** Gr\u00f6\u00dfte Datei, die die Liste ungefragt vorab einliest. */
  private static final long READ_AHEAD_BYTES = 30_000_000;
}
