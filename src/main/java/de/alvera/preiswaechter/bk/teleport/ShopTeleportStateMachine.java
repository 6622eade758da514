package de.alvera.preiswaechter.bk.teleport;

/**
 * Reine Zustandsmaschine für "Zum Shop teleportieren": Citybuild-Wechsel mit
 * Disconnect/Reconnect-Bestätigung, danach Shop-Warp. Uhr, Chatausgabe und
 * Verbindungszustand kommen über {@link Environment}.
 */
public final class ShopTeleportStateMachine {

	public enum State {
		IDLE, VALIDATING, SWITCHING_CITYBUILD, WAITING_FOR_CITYBUILD,
		TELEPORTING_TO_SHOP, COMPLETED, FAILED, CANCELLED
	}

	public interface Environment {
		boolean isConnected();

		/** true, sobald der Client wieder geladen ist. */
		boolean hasClientLoaded();

		void sendCommand(String command);

		void showStatus(String message);

		long nowMs();

		void recordTeleport(String cardId);
	}

	/**
	 * Total time from the nav command until a missing reconnect counts as failure.
	 */
	private static final long TIMEOUT_MS = 12_000L;
	// Puffer nach erneut geladenem Client, bevor /sw gesendet wird.
	private static final long STABILIZE_MS = 500L;
	// Zeit, nach der ein Endzustand sich selbst zurücksetzt.
	private static final long RESET_AFTER_MS = 2_000L;
	// Wartezeit für den Sonderfall "bereits auf dem Zielcitybuild": dort gibt
	// es keinen Disconnect und damit kein sawClientUnloadedSinceNav.
	private static final long ALREADY_ON_TARGET_GRACE_MS = 2_500L;

	private final Environment env;

	private State state = State.IDLE;
	private ShopTeleportValidator.ValidatedTarget target;
	private String cardId;
	private long navSentAtMs;
	private boolean sawClientUnloadedSinceNav;
	private long loadedAgainSinceMs;
	private long terminalEnteredAtMs;
	private String statusMessage = "";

	public ShopTeleportStateMachine(Environment env) {
		this.env = env;
	}

	/**
	 * Startet einen Shop-Teleport. Validiert Citybuild + Shop-Warp, sendet
	 * {@code nav <CB>} und geht danach in den Warte-Zustand über.
	 *
	 * @return true, wenn der Teleport begonnen hat; false bei Ungültig/Beschäftigt,
	 *         Getrennt oder Fehlerfall (Status wurde bereits gemeldet).
	 */
	public boolean start(String cardId, String citybuild, String shopWarp) {
		// Only one teleport at a time; terminal states also block until tick resets them to IDLE.
		if (state != State.IDLE) {
			return false;
		}
		state = State.VALIDATING;
		ShopTeleportValidator.ValidatedTarget validated = ShopTeleportValidator.validate(citybuild, shopWarp);
		if (validated == null) {
			fail("Ungültiger Citybuild oder Shop-Warp.");
			return false;
		}
		// Checked after validation, so invalid input is reported even while disconnected.
		if (!env.isConnected()) {
			fail("Keine Serververbindung.");
			return false;
		}
		this.target = validated;
		this.cardId = cardId;
		// Flags from the previous run must be cleared before nav is sent, or the stale unload flag
		// would trigger the warp immediately.
		this.sawClientUnloadedSinceNav = false;
		this.loadedAgainSinceMs = 0L;
		state = State.SWITCHING_CITYBUILD;
		env.sendCommand(validated.navCommand());
		statusMessage = "Wechsle zu " + validated.citybuild() + " …";
		env.showStatus(statusMessage);
		// Timestamp is taken after sending, so all waits are measured from the command.
		navSentAtMs = env.nowMs();
		state = State.WAITING_FOR_CITYBUILD;
		return true;
	}

	public boolean isBusy() {
		return state != State.IDLE;
	}

	public State state() {
		return state;
	}

	public String statusMessage() {
		return statusMessage;
	}

	/** Wird pro Client-Tick gerufen; treibt Citybuild-Wartelogik, Timeout und Zustands-Reset. */
	public void tick() {
		if (state == State.IDLE) {
			return;
		}
		long now = env.nowMs();
		if (state == State.WAITING_FOR_CITYBUILD) {
			// Being disconnected also counts as unloaded, so the reload check does not need a
			// separate disconnect case.
			boolean loaded = env.isConnected() && env.hasClientLoaded();
			if (!loaded) {
				sawClientUnloadedSinceNav = true;
				// Any new unload restarts the stabilize wait, so the 500 ms must be continuous
				// loaded time.
				loadedAgainSinceMs = 0L;
			} else if (sawClientUnloadedSinceNav) {
				// 0 marks not-yet-loaded; this assumes nowMs never returns exactly 0.
				if (loadedAgainSinceMs == 0L) {
					loadedAgainSinceMs = now;
				}
				if (now - loadedAgainSinceMs >= STABILIZE_MS) {
					sendShopWarp();
					return;
				}
			} else if (now - navSentAtMs >= ALREADY_ON_TARGET_GRACE_MS) {
				// Kein Disconnect beobachtet: gehe davon aus, daß wir bereits auf
				// dem Zielcitybuild sind, und teleportiere weiterhin mit /sw.
				sendShopWarp();
				return;
			}
			// Reached only while still waiting, so a slow but successful reload after 12 s still
			// fails.
			if (now - navSentAtMs > TIMEOUT_MS) {
				fail("Citybuild-Wechsel fehlgeschlagen.");
			}
			return;
		}
		if (state == State.COMPLETED || state == State.FAILED || state == State.CANCELLED) {
			// Nach kurzer Anzeigezeit zurück zu IDLE.
			if (now - terminalEnteredAtMs >= RESET_AFTER_MS) {
				reset();
			}
		}
	}

	/** Hook für die Verbindungstrennung: bricht einen Teleport in der Validierungs- oder Wechselphase ab. */
	public void onDisconnect() {
		// While waiting, a disconnect is expected from the citybuild switch and must not cancel.
		if (state == State.SWITCHING_CITYBUILD || state == State.VALIDATING) {
			cancel("Teleport abgebrochen.");
		}
	}

	private void sendShopWarp() {
		state = State.TELEPORTING_TO_SHOP;
		env.sendCommand(target.swCommand());
		env.recordTeleport(cardId);
		state = State.COMPLETED;
		terminalEnteredAtMs = env.nowMs();
		statusMessage = "Shop-Teleport gestartet: " + target.shopWarp() + ".";
		env.showStatus(statusMessage);
	}

	private void fail(String message) {
		state = State.FAILED;
		terminalEnteredAtMs = env.nowMs();
		statusMessage = message;
		// The § prefix is a formatting code for the status line only; statusMessage keeps the
		// plain text.
		env.showStatus("§c" + message);
	}

	private void cancel(String message) {
		state = State.CANCELLED;
		terminalEnteredAtMs = env.nowMs();
		statusMessage = message;
		env.showStatus("§c" + message);
	}

	private void reset() {
		state = State.IDLE;
		target = null;
		cardId = null;
		navSentAtMs = 0L;
		sawClientUnloadedSinceNav = false;
		loadedAgainSinceMs = 0L;
		terminalEnteredAtMs = 0L;
		statusMessage = "";
	}

}
