/*
 * Forwards game ticks, action-bar texts, disconnects, item tooltips, key presses and the two chat
 * commands "platzwart" and "sprayflow" to the BuildAssist. Ticks and disconnects reach the assist
 * whenever one exists, while every other path first checks enabled(), which also reads the addon's
 * configuration switch. A key press triggers at most one assist action.
 */
package de.alvera.preiswaechter.build;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.Minecraft;
import de.alvera.labyshim.client.chat.command.Command;
import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ActionBarReceiveEvent;
import de.alvera.labyshim.event.client.input.KeyEvent;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.labyshim.event.client.network.server.ServerDisconnectEvent;
import de.alvera.labyshim.event.client.world.ItemStackTooltipEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;

/**
 * Leitet Ereignisse, Tasten und Befehle an den {@link BuildAssist} weiter.
 */
public final class BuildListener {

  private final PreiswaechterAddon addon;
  private final BuildAssist assist;

  public BuildListener(PreiswaechterAddon addon, BuildAssist assist) {
    this.addon = addon;
    this.assist = assist;
  }

  /**
   * Both a non-null assist and the switched-on configuration are needed, so the handlers that use
   * this check never dereference a null assist.
   */
  private boolean enabled() {
    return assist != null && addon.configuration().enabled().get();
  }

  @Subscribe
  public void onTick(GameTickEvent event) {
    // Only the POST phase passes, so tick() runs once per game tick. It is deliberately not gated
    // by the configuration switch.
    if (event.phase() != Phase.POST || assist == null) {
      return;
    }
    assist.tick();
  }

  @Subscribe
  public void onActionBar(ActionBarReceiveEvent event) {
    // Only the PRE phase is used, and nothing happens without an active server. The message
    // reaches the assist flattened to plain text by the plain serializer.
    if (event.phase() != Phase.PRE || !enabled() || event.getMessage() == null || addon.activeServer() == null) {
      return;
    }
    assist.actionBar(Laby.references().componentRenderer().plainSerializer().serialize(event.getMessage()));
  }

  @Subscribe
  public void onDisconnect(ServerDisconnectEvent event) {
    // Runs even when the addon is switched off, so the assist can drop its per-server state.
    if (assist != null) {
      assist.leave();
    }
  }

  @Subscribe
  public void onTooltip(ItemStackTooltipEvent event) {
    if (!enabled() || event.itemStack() == null || event.itemStack().isAir()) {
      return;
    }
    assist.tooltip(event.itemStack(), event.getTooltipLines());
  }

  @Subscribe
  public void onKey(KeyEvent event) {
    if (event.state() != KeyEvent.State.PRESS || !enabled()) {
      return;
    }
    PreiswaechterConfig config = addon.configuration();
    // All six bindings are compared first. If one key is bound to several actions, the chain below
    // picks the first in this order: toggle, preview, mode, colour step, market jump.
    boolean toggle = matches(config.sprayToggleKey().get(), event.key());
    boolean preview = matches(config.sprayPreviewKey().get(), event.key());
    boolean mode = matches(config.sprayModeKey().get(), event.key());
    boolean next = matches(config.sprayColorNextKey().get(), event.key());
    boolean prev = matches(config.sprayColorPrevKey().get(), event.key());
    boolean jump = matches(config.marketJumpKey().get(), event.key());
    Minecraft mc = Laby.labyAPI().minecraft();
    // Presses are ignored outside the game and while any screen is open, so typing in chat or
    // menus does not trigger actions.
    if (!(toggle || preview || mode || next || prev || jump) || !mc.isIngame() || mc.minecraftWindow().isScreenOpened()) {
      return;
    }
    if (toggle) {
      assist.toggleSpray();
    } else if (preview) {
      assist.togglePreview();
    } else if (mode) {
      assist.toggleSprayMode();
    } else if (next || prev) {
      // If next and prev share one key, next wins and the step is +1.
      assist.stepSprayColor(next ? 1 : -1);
    } else {
      assist.marketJump();
    }
  }

  /**
   * Nicht belegte Bindungen ({@code null} oder "Keine") passen nie.
   */
  private static boolean matches(Key bound, Key pressed) {
    return bound != null && bound != Key.NONE && bound.equals(pressed);
  }

  public Command platzwart() {
    return new Command("platzwart") {
      @Override
      public boolean execute(String alias, String[] args) {
        // When switched off, the command returns false without touching the assist.
        if (!enabled()) {
          return false;
        }
        assist.platzwart(args);
        return true;
      }
    };
  }

  public Command sprayFlow() {
    return new Command("sprayflow") {
      @Override
      public boolean execute(String alias, String[] args) {
        if (!enabled()) {
          return false;
        }
        assist.sprayFlow(args);
        return true;
      }
    };
  }
}
