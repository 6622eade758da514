package de.alvera.preiswaechter.build;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.world.item.ItemStack;
import de.alvera.labyshim.reference.annotation.Referenceable;

import java.util.List;

/**
 * Die Bau-Funktionen des Addons; der {@link BuildListener} versorgt sie mit
 * Ereignissen, Tasten und Befehlen.
 */
@Referenceable
public interface BuildAssist {

  /** Wird nach jedem Spieltick aufgerufen. */
  void tick();

  /** Wird beim Verlassen des Servers aufgerufen. */
  void leave();

  /** Ergaenzt die Tooltip-Zeilen eines Items. */
  void tooltip(ItemStack stack, List<Component> lines);

  /** Befehl "platzwart" mit seinen Argumenten. */
  void platzwart(String[] args);

  /** Befehl "sprayflow" mit seinen Argumenten. */
  void sprayFlow(String[] args);

  /** An-/Ausschalten des Spruehens. */
  void toggleSpray();

  /** Schaltet die Vorschau um. */
  void togglePreview();

  /** Wechselt den Spruehmodus. */
  void toggleSprayMode();

  /** Naechste (+1) oder vorige (-1) Farbe. */
  void stepSprayColor(int richtung);

  /** Sprung zum Markt. */
  void marketJump();

  /** Klartext einer empfangenen Aktionsleiste. */
  void actionBar(String text);

  /**
   * Whether the Litematica integration is available; the assist uses it as a source for build
   * plans.
   */
  boolean litematica();

  /**
   * Counterpart to litematica() for the opmatica integration; callers check it before relying on
   * that source.
   */
  boolean opmatica();
}
