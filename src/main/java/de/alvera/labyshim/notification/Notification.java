/*
 * Immutable toast notification built through its Builder, which defaults the duration to 5000 and
 * accepts but discards type and icon. push does not draw directly; it schedules the toast through
 * the client's execute call. The toast uses an empty text when title is null, and null when text
 * is null.
 */
package de.alvera.labyshim.notification;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.client.gui.icon.Icon;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Benachrichtigung, die als Toast angezeigt wird.
 *
 */
public final class Notification {

  private final Component title;
  private final Component text;
  private final long duration;

  private Notification(Component title, Component text, long duration) {
    this.title = title;
    this.text = text;
    this.duration = duration;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Component title() {
    return title;
  }

  public Component text() {
    return text;
  }

  public long duration() {
    return duration;
  }

  /**
   * Zeigt die Benachrichtigung sofort als Toast an, mindestens eine Sekunde lang.
   * Läuft von selbst wieder ab.
   */
  public void push() {
    var mc = class_310.method_1551();
    // The duration is clamped to at least 1000: a builder value of 300 becomes 1000, while the
    // default 5000 stays 5000.
    mc.execute(() -> class_370.method_1990(mc.method_1566(),
            new class_370.class_9037(Math.max(1_000L, this.duration)),
            this.title == null ? class_2561.method_43473() : this.title.vanilla(),
            this.text == null ? null : this.text.vanilla()));
  }

  /**
   * Benachrichtigungsart.
   */
  public enum Type {
    SYSTEM,
    ADVANCEMENT,
  }

  /**
   * Builder für eine Benachrichtigung. Art und Icon werden nicht verwendet.
   */
  public static final class Builder {

    private Component title;
    private Component text;
    /**
     * Applies when duration() is never called. build copies the current values, so one builder can
     * produce several notifications.
     */
    private long duration = 5000;

    public Builder title(Component title) {
      this.title = title;
      return this;
    }

    public Builder text(Component text) {
      this.text = text;
      return this;
    }

    public Builder type(Notification.Type type) {
      return this;
    }

    public Builder icon(Icon icon) {
      return this;
    }

    public Builder duration(long duration) {
      this.duration = duration;
      return this;
    }

    public Notification build() {
      return new Notification(this.title, this.text, this.duration);
    }

    /**
     * Baut die Benachrichtigung und zeigt sie sofort an.
     */
    public void buildAndPush() {
      this.build().push();
    }
  }
}
