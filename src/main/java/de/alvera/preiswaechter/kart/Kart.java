package de.alvera.preiswaechter.kart;

/**
 * Kart physics with soft arcade slides (velocity eases to the heading instead of snapping).
 * All pure tick maths, no Minecraft types, so the rules can be read and reasoned about alone.
 *
 * <p>Driving is arcade: W/S sets a target speed for the surface ({@link Surface#top()}),
 * A/D rotates the heading. Steering and grip bite fully only while grounded; in the air
 * the kart keeps most of the vector it left the ground with.
 *
 * <p>The {@link Track} doubles as the heightmap: the kart stands at
 * {@code track.topAt(x, z)} and leaves it when the floor drops away or a jump pad launches it.
 * Collision against the floor is deliberately simple: each axis is tested independently
 * and rejected wholesale.
 */
public final class Kart {
	private static final float ACCEL = 6.5f;
	private static final float BRAKE = 14f;
	private static final float REVERSE = 2.5f;
	private static final float TURN = 150f;
	private static final float GRAVITY = 22f;
	private static final float BOOST = 1.3f; // speed cap multiplier while boosting

	/** How far ahead of the kart the wall probe looks. */
	private static final float NOSE = 0.22f;

	/** Share of speed kept, reversed, after hitting a wall. */
	private static final float BOUNCE = 0.35f;

	/** How squarely the heading must point into a wall for the hit to count as head-on. */
	private static final float HEAD_ON = 0.7f;

	/**
	 * Driving input, normalised.
	 *
	 * @param gas   forward or backward throttle, -1..1
	 * @param steer turn, -1..1
	 * @param drift jump / drift key held
	 * @param use   the use-item key is held
	 */
	public record Input(float gas, float steer, boolean drift, boolean use) {
		public static final Input NONE = new Input(0, 0, false, false);

		/** Input without an item action (the common case). */
		public Input(float gas, float steer, boolean drift) {
			this(gas, steer, drift, false);
		}
	}

	// Mario-Kart-style drift tiers, in seconds of drifting, and the boost each one pays.
	public static final float[] DRIFT_TIERS = {0.7f, 1.5f, 2.5f};
	public static final float[] DRIFT_BOOSTS = {0.55f, 1f, 1.6f};

	/** Minimum speed for a jump pad launch, and the upward speed it gives. */
	public static final float JUMP_SPEED = 3f;
	public static final float JUMP_UP = 11.5f;

	/**
	 * Glider: opens after this long airborne when the floor below is missing or far down.
	 * The glide then clamps the descent and keeps some steering and grip in the air.
	 */
	public static final float GLIDE_AFTER = 0.6f;
	public static final float GLIDE_KEEP = 0.95f; // share of speed kept when the glider opens
	public static final float GLIDE_SINK = 0.2f; // fall rate, fraction of horizontal speed
	public static final float GLIDE_SINK_LEAST = 1f; // ...with a floor in blocks/s
	public static final float GLIDE_TURN = 0.55f; // steering while gliding, fraction of grounded
	private static final float GLIDE_GRIP = 2f; // velocity-to-heading blend rate while gliding, 1/s
	private static final float GLIDE_FALL = 0.35f; // share of gravity while sinking toward the glide rate

	/** Trick: press the drift key within this long of take-off. */
	public static final float TRICK_WINDOW = 0.2f;

	/** Minimum speed for a trick. */
	public static final float TRICK_SPEED = 3.5f;
	public static final float TRICK_TIME = 0.5f; // seconds the trick rotation lasts
	public static final float TRICK_BOOST = 0.7f; // boost awarded at the next landing

	/** Share of speed kept when a spin starts. */
	private static final float SPIN_KEEP = 0.3f;

	/** Braking force used while a spin rolls the kart to a stop, speed/s^2. */
	private static final float SPIN_BRAKE = 6f;

	/** Hit protection in seconds: after a hit that lands, and after a shield soaks one. */
	public static final float SAFE = 2.5f;
	public static final float SHIELD_SAFE = 1f;

	public static final float GHOST = 1.8f;
	public static final int MOST_GEMS = 10;
	public static final float GEM_SPEED = 0.01f;
	public static final int GEMS_LOST = 3;

	// ── Loop ────────────────────────────────────────────────────────────────────

	/** Minimum speed to enter a loop. */
	public static final float LOOP_SPEED = 4f;
	/** Boost given when leaving a loop. */
	public static final float LOOP_BOOST = 0.6f;
	// While looping `loop != null` and `loopTurn` runs 0→1 through the loop;
	// `loopFrom`/`loopAcross` are the entry and exit positions across the loop.
	// The position is read off the loop's path, not integrated.

	/** Position. */
	public double x;
	public double y;
	public double z;
	/** Heading in degrees. */
	public float yaw;
	/** Signed speed along the heading, blocks/s. Negative while reversing. */
	public float speed;

	/** Velocity. Horizontal follows {@link #speed}, vertical is integrated gravity. */
	private double vx;

	private double vz;
	private float vy;
	/** Airborne. */
	public boolean air;
	/** Sliding; the drift charges while it lasts. */
	public boolean drifting;
	/** Seconds of drift charge. */
	public float charge;
	/** Seconds of boost banked: while positive the kart drives toward the boosted speed. */
	public float boost;
	/** Wheel angle for the renderer, eased toward the input so it reads as steering. */
	public float wheel;

	/** Wheel roll since spawn, radians, derived from distance covered. */
	public float roll;

	/** Seconds since the last wall knock, large when uneventful. */
	public float bumped = 9f;

	/** Seconds since the last wall contact. */
	private float touched = 9f;

	/** Seconds since the last touchdown. */
	public float landed = 9f;

	/** Scales grip. */
	public float grip = 1f;

	/** Scales speed, acceleration and turning. */
	public float tempo = 1f;

	/** The loop being ridden while != null. */
	private de.alvera.preiswaechter.kart.Track.Loop loop;

	/** Progress along the loop, 0 = entry → 1 = exit. */
	private double loopTurn;

	/** Transverse position entering and leaving the loop, eased between. */
	private double loopFrom;

	private double loopAcross;

	/**
	 * True once the loop has been ridden to its exit. Gates re-entry so the loop's landing
	 * tile (which still reads {@link Surface#LOOP}) can't relaunch it.
	 */
	private boolean loopDone;

	// ── Glider / trick ──────────────────────────────────────────────────────────

	/** Seconds since the kart left the ground, valid while {@link #air}. */
	private float airTime;

	/** Height the current air run started from. */
	private double fromY;

	/** Glider deployed for the current run. */
	private boolean gliding;

	/** Current run started from a jump pad. */
	private boolean launched;

	private boolean tricked;

	/** Rotation progress of the live trick; valid between 0 and {@link #TRICK_TIME}. */
	private float trickTime = 9f;

	/** Jump-pad launches and teleports so far. */
	private int leaps;

	private boolean wasDrift;

	/** Seconds since the last rising edge of the drift key. */
	private float sincePress = 9f;

	/** Snap to the surface under the new position on the next tick: teleports. */
	private boolean landNext;

	// ── Temporary status effects ────────────────────────────────────────────────

	/** Remaining and total spin, seconds. */
	private float spinLeft;

	private float spinTotal;

	/** Remaining slow and its multiplier. */
	private float slowLeft;
	private float slowFactor = 1f;

	/** Remaining ice time. */
	private float iceLeft;

	// ── Hit protection ──────────────────────────────────────────────────────────

	/** A shield is held and will be spent on the next hit. */
	private boolean shield;

	/** Seconds of post-hit recovery immunity. */
	private float safe;

	/** Seconds of ghost immunity. */
	private float ghost;

	// ── Kart items ──────────────────────────────────────────────────────────────

	/** The held item, or null. */
	private KartItem item;

	/** Uses left while {@link #item} is held. */
	private int uses;

	/** Seconds the current item has been held. */
	private float heldFor;

	// ── Gems ────────────────────────────────────────────────────────────────────
	private int gems;

	/**
	 * @param yaw heading in degrees (0 = south, 90 = west, 180 = north)
	 */
	public Kart(double x, double y, double z, float yaw) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.fromY = y;
	}

	/** The surface the kart is currently over. */
	public Surface under(Track track) {
		return track.surfaceAt(x, z);
	}

	/**
	 * Advance one tick. {@code dt} is capped so a single oversized step cannot tunnel
	 * through thin walls.
	 *
	 * @param track the loaded course
	 * @param input current driving input
	 * @param dt    seconds since the last tick
	 */
	public void step(Track track, Input input, float dt) {
		// Capping at 0.05 s keeps a lag spike from moving the kart far enough in one step to pass
		// a wall. Slower frames simply run slower.
		dt = Math.min(dt, 0.05f);
		// A teleport settles onto the floor it moved to.
		if (landNext) {
			landNext = false;
			double floor = track.topAt(x, z);
			air = Double.isNaN(floor);
			if (!air) {
				y = floor;
				vy = 0;
			}
		}
		// On a loop the whole ride is scripted.
		if (loop != null) {
			goRound(track, dt);
			return;
		}

		// Rising edge of the drift key: arms the trick.
		boolean press = input.drift() && !wasDrift;
		wasDrift = input.drift();
		sincePress = press ? 0f : sincePress + dt;

		// Spinning: no driving input while the kart rolls to a stop.
		boolean spin = spinLeft > 0;
		if (spin) {
			// Replacing the input here means throttle, steering, drift and trick all see no input
			// for the rest of the tick.
			input = Input.NONE;
			press = false;
		}

		// Off-deck spots use GRASS values, so the speed, drag and grip lookups below always get a
		// drivable surface's numbers.
		Surface surface = under(track);
		if (!surface.drivable()) {
			surface = Surface.GRASS; // off the deck you still roll, just slowly
		}
		boolean grounded = !air;
		bumped += dt;
		touched += dt;
		landed += dt;
		trickTime += dt;
		airTime += air ? dt : 0f;
		heldFor += item == null ? 0f : dt;
		spinLeft = Math.max(0, spinLeft - dt);
		slowLeft = Math.max(0, slowLeft - dt);
		iceLeft = Math.max(0, iceLeft - dt);
		safe = Math.max(0, safe - dt);
		ghost = Math.max(0, ghost - dt);

		float slow = slowLeft > 0 ? slowFactor : 1f;
		boolean iced = iceLeft > 0;
		// Taking the min means ice can only lower drag, never raise it above the real surface's.
		float drag = iced ? Math.min(surface.drag(), Surface.ICE.drag()) : surface.drag();
		float tempo = this.tempo;

		/*
		 * The cap is the surface's top speed scaled by tempo, gems, boost and slows.
		 * Acceleration clamps to it, while anything already faster sheds at drag.
		 */
		float target = surface.top() * tempo * bonus() * (boost > 0 ? BOOST : 1f) * slow;
		if (grounded) {
			if (spin) {
				// Snapping to 0 when the step would overshoot stops the speed from flipping sign
				// around zero. The same pattern is used in the coasting branch.
				float roll = SPIN_BRAKE * tempo * dt;
				speed = Math.abs(speed) <= roll ? 0 : speed - Math.signum(speed) * roll;
			} else if (input.gas() > 0.05f) {
				// Throttle inside ±0.05 counts as no input, so stick noise falls through to
				// coasting.
				if (speed < 0) {
					speed = Math.min(0, speed + BRAKE * tempo * dt); // brake out of reverse first
				} else if (speed < target) {
					speed = Math.min(target, speed + ACCEL * tempo * input.gas() * dt);
				}
			} else if (input.gas() < -0.05f) {
				if (speed > 0) {
					speed = Math.max(0, speed - BRAKE * tempo * dt); // brake first, then reverse
				} else {
					// Reverse is capped at REVERSE regardless of tempo or surface.
					speed = Math.max(-REVERSE, speed - ACCEL * 0.6f * dt);
				}
			} else {
				// Coasting bleeds speed off at the surface's drag.
				float roll = REVERSE * drag * tempo * dt;
				speed = Math.abs(speed) <= roll ? 0 : speed - Math.signum(speed) * roll;
			}
			// Overspeed, e.g. when a boost runs out, bleeds off at road drag.
			if (speed > target) {
				speed = Math.max(target, speed - 9f * surface.drag() * tempo * dt);
			}
		}

		if (grounded) {
			// A drift needs the key, more than 0.3 steer and more than JUMP_SPEED forward.
			// Releasing any of these while drifting cashes in the charge. Charge survives airtime,
			// because this block only runs grounded.
			if (input.drift() && Math.abs(input.steer()) > 0.3f && speed > JUMP_SPEED) {
				drifting = true;
				charge += dt;
			} else if (drifting) {
				drifting = false;
				// Example: 1.6 s of charge passes 0.7 and 1.5 but not 2.5, so tier 2 banks a 1 s
				// boost. Max keeps a longer boost already banked.
				int level = tier(charge);
				if (level > 0) {
					boost = Math.max(boost, DRIFT_BOOSTS[level - 1]);
				}
				charge = 0;
			}
		}

		// Boost pads give a boost and ease the heading the way their arrow points.
		int push = track.pushAt(x, z);
		if (surface == Surface.BOOST && grounded) {
			boost = Math.max(boost, 0.7f);
			if (push >= 0) {
				// Push codes map to yaw: 0 faces east (-90), 1 south (0), 2 west (90), anything
				// else north (180).
				float toward = switch (push) {
					case 0 -> -90f;
					case 1 -> 0f;
					case 2 -> 90f;
					default -> 180f;
				};
				// wrap takes the short way round, and the 3/s rate eases the heading rather than
				// snapping it.
				yaw += wrap(toward - yaw) * Math.min(1f, 3f * dt);
			}
		}
		if (boost > 0) {
			boost -= dt;
			// The boost push works only forward and grounded, so it never speeds up a reversing
			// kart.
			if (grounded && speed >= 0 && speed < target) {
				speed = Math.min(target, speed + 20f * tempo * dt);
			}
		}

		wheel += (input.steer() - wheel) * Math.min(1f, 10f * dt);
		/*
		 * Below 2.5 blocks/s the turn rate scales down with speed, and reverses with it.
		 */
		float turn = Math.min(1f, Math.abs(speed) / 2.5f) * Math.signum(speed);
		// Just after a wall contact the throttle direction gives steering even when
		// nearly stopped, so the kart can be turned away from the wall.
		if (touched < 0.5f && grounded && Math.abs(input.gas()) > 0.05f) {
			// The 0.6 floor lets a nearly stopped kart pinned to a wall still rotate. Its sign
			// follows the throttle, not the speed.
			turn = Math.signum(input.gas()) * Math.max(Math.abs(turn), 0.6f);
		}
		// Example: tempo 1.2 gives 150 × 1.07 = 160.5°/s, and drifting raises that to about
		// 232.7°/s.
		float rate = TURN * (1f + 0.35f * (tempo - 1f)) * (drifting ? 1.45f : 1f);
		/*
		 * In the air steering is weaker: a little more with the glider open.
		 */
		float control = grounded ? 1f : (gliding ? GLIDE_TURN : 0.3f);
		yaw += input.steer() * (rate * control) * turn * dt;
		yaw = (float) wrap(yaw);

		// ── Horizontal velocity ──────────────────────────────────────────────────
		double ax = -Math.sin(Math.toRadians(yaw));
		double az = Math.cos(Math.toRadians(yaw));
		float gripNow;
		if (grounded) {
			gripNow = (iced ? Math.min(surface.grip(), Surface.ICE.grip()) : surface.grip()) * grip
					* (drifting ? 0.45f : 1f) * 10f * (spin ? 0.3f : 1f);
		} else {
			gripNow = gliding ? GLIDE_GRIP : 0.3f;
		}
		// blend is the share of the gap to the heading-aligned velocity closed this tick. Grounded
		// it is usually 1 after clamping, so grip snaps; low values leave the kart sliding.
		double blend = Math.min(1f, gripNow * dt);
		vx += (ax * speed - vx) * blend;
		vz += (az * speed - vz) * blend;

		// Roll is distance divided by the wheel radius, giving radians. It goes negative in
		// reverse.
		roll += speed * dt / 0.08f; // wheel radius 0.08

		// Each axis tested and taken wholesale - see cannot().
		double nx = x + vx * dt;
		boolean bx = vx != 0 && hits(track, nx, z, Math.signum(vx), 0);
		if (!bx) {
			x = nx;
		}
		double nz = z + vz * dt;
		boolean bz = vz != 0 && hits(track, x, nz, 0, Math.signum(vz));
		if (!bz) {
			z = nz;
		}
		if (bx || bz) {
			bounce(bx, bz);
		}

		// ── Vertical ─────────────────────────────────────────────────────────────
		double floor = track.topAt(x, z);
		if (air) {
			// Gliding eases the fall toward a slow sink rate instead of free fall.
			if (gliding && vy < 0) {
				// Example: at 20 blocks/s the sink rate is 4 blocks/s. Below 5 blocks/s the 1
				// block/s floor applies.
				float ratio = Math.max(GLIDE_SINK_LEAST, GLIDE_SINK * Math.abs(speed));
				// A faster fall is eased back up toward the rate. A slower one accelerates at 35%
				// gravity but never past the rate.
				vy = vy < -ratio ? vy + (-ratio - vy) * Math.min(1f, 4f * dt)
						: Math.max(-ratio, vy - GRAVITY * GLIDE_FALL * dt);
			} else {
				vy -= GRAVITY * dt;
			}
			y += vy * dt;
			if (!Double.isNaN(floor) && y <= floor) {
				// Hitting slime hard enough bounces the kart back up; soft drops just land.
				if (under(track) == Surface.SLIME && vy < -2.5f) {
					y = floor;
					vy = -vy * 0.65f;
					airTime = 0;
					fromY = floor; // this bounce is the new take-off
					gliding = false;
				} else {
					y = floor;
					vy = 0;
					air = false;
					touchDown();
				}
				// landed resets on a slime bounce as well as on a real landing.
				landed = 0f;
			}
		} else if (Double.isNaN(floor)) {
			takeOff(0); // drove off an edge
		} else if (floor < y - 0.6) {
			takeOff(speed > 5f * tempo ? 2.2f : 0f); // a small hop when fast
		} else if (floor < y) {
			y = floor; // step down: settle
		} else {
			// Rises are eased at 30/s, so a step up takes a few ticks rather than one jump.
			y += (floor - y) * Math.min(1f, 30f * dt); // small steps up: ease
		}

		// ── Loop ─────────────────────────────────────────────────────────────────
		if (under(track) != Surface.LOOP) {
			// loopDone stays set until the kart is off every LOOP tile, which stops an immediate
			// re-entry right at the exit.
			loopDone = false; // left the loop tiles: a fresh entry may start one again
		} else if (!air && !loopDone && speed >= LOOP_SPEED && !spin) {
			Track.Loop hit = track.loopAt(x, z);
			// Only enter when heading roughly along the loop's direction.
			double hx = -Math.sin(Math.toRadians(yaw));
			double hz = Math.cos(Math.toRadians(yaw));
			// A dot product above 0.5 means the heading is within about 60° of the loop direction.
			if (hit != null && hx * hit.dx() + hz * hit.dz() > 0.5) {
				enterLoop(hit);
				// The return skips the jump pad and glider checks on the tick the loop begins.
				return;
			}
		}

		// ── Jump pad ─────────────────────────────────────────────────────────────
		if (!air && under(track) == Surface.JUMP && speed >= JUMP_SPEED) {
			takeOff(JUMP_UP);
			launched = true;
			leaps++;
			openGlider();
		}

		// ── Glider + trick ───────────────────────────────────────────────────────
		if (air) {
			if (press && !tricked && airTime <= TRICK_WINDOW && !spin && speed >= TRICK_SPEED) {
				trick();
			}
			// The glider opens after enough airtime with no floor or a floor far below.
			if (!gliding && airTime >= GLIDE_AFTER && (Double.isNaN(floor) || floor < y - 2.5)) {
				openGlider();
			}
		}
	}

	/** Lock the kart onto a loop at its entry. */
	private void enterLoop(Track.Loop hit) {
		loop = hit;
		loopTurn = 0;
		// Clamp the entry position to the loop's width.
		double edge = Math.max(0, hit.half() - 0.35);
		double across = Math.max(-edge, Math.min(edge, hit.across(x, z)));
		loopFrom = across - hit.laneAt(0);
		if (hit.built()) {
			loopAcross = 0;
		} else {
			// Otherwise the exit keeps the entry line, clamped to the band.
			double band = Math.max(0, hit.band() - 0.45);
			loopAcross = Math.max(-band, Math.min(band, loopFrom));
		}
		// Inverts the heading formula: atan2(-dx, dz) yields the yaw whose vector is (dx, dz).
		yaw = (float) Math.toDegrees(Math.atan2(-hit.dx(), hit.dz())); // face along the loop
		drifting = false;
		charge = 0;
		air = true;
		gliding = false;
		vy = 0;
		double[] hub = hit.at(loopFrom, 0);
		x = hub[0];
		y = hub[1];
		z = hub[2];
	}

	/** Cross-track position at the current progress, eased from entry to exit line. */
	private double loopSide() {
		// Smoothstep over the first 18% of the loop. After that the kart holds the exit line.
		// Example: at loopTurn 0.09, d is 0.5 and the weight is 0.5.
		double d = Math.min(1, loopTurn / 0.18);
		return loopFrom + (loopAcross - loopFrom) * (d * d * (3 - 2 * d));
	}

	/**
	 * Carry the kart round the loop it is locked on. The pace never drops below a
	 * circumference per 7 seconds.
	 */
	private void goRound(Track track, float dt) {
		Track.Loop hit = loop;
		double circ = 2 * Math.PI * hit.radius();
		// Slightly slower over the top.
		double shape = 1 - 0.1 * Math.sin(Math.PI * loopTurn);
		// Example: radius 5 gives a circumference of about 31.4, and 31.4 / 7 is about 4.49
		// blocks/s. At speed 4 the pace is max(5, 4.49) = 5.
		float pace = (float) Math.max(Math.max(LOOP_SPEED, speed) * 1.25f, circ / 7.0);
		loopTurn += pace * shape * dt / circ;
		roll += (float) (pace * shape * dt / 0.08f);

		bumped += dt;
		touched += dt;
		landed += dt;
		boost = Math.max(0, boost - dt);

		if (loopTurn < 1) {
			double[] p = hit.at(loopSide(), loopTurn);
			x = p[0];
			y = p[1];
			z = p[2];
			return;
		}
		// Released at the exit, moving along the loop's direction.
		double[] p = hit.at(loopAcross, 1);
		loop = null;
		loopDone = true; // the landing tile can't relaunch it
		x = p[0];
		z = p[2];
		double floor = track.topAt(x, z);
		// With no floor at the exit, the kart keeps the path height and leaves airborne.
		y = Double.isNaN(floor) ? p[1] : floor;
		air = Double.isNaN(floor);
		// speed is not changed by the loop, so the exit velocity equals the entry speed along the
		// loop direction.
		vx = hit.dx() * speed;
		vz = hit.dz() * speed;
		vy = 0;
		landed = 0;
		boost = Math.max(boost, LOOP_BOOST);
	}

	/** Whether the kart is riding a loop. */
	public boolean looping() {
		return loop != null;
	}

	/** The loop being ridden, or null. */
	public Track.Loop loop() {
		return loop;
	}

	/** Angle through the current loop, degrees: 0 at entry → 360 at exit. */
	public float loopAngle() {
		return loop == null ? 0f : (float) (loopTurn * 360);
	}

	/** Leave the ground with the given upward speed. */
	private void takeOff(float leapUp) {
		air = true;
		vy = leapUp;
		airTime = 0;
		// fromY is the reference height for airborne wall checks in cannot().
		fromY = y;
		tricked = false;
		// A drift press just before take-off counts as a trick too.
		if (sincePress <= TRICK_WINDOW && speed >= TRICK_SPEED && spinLeft <= 0) {
			trick();
		}
	}

	/** Land: a trick pays out a boost. */
	private void touchDown() {
		if (tricked) {
			boost = Math.max(boost, TRICK_BOOST);
		}
		tricked = false;
		gliding = false;
		launched = false;
	}

	/** Open the glider: costs some speed and ends any drift. */
	private void openGlider() {
		// The early return keeps the GLIDE_KEEP speed cut from applying twice in one run.
		if (gliding) {
			return;
		}
		gliding = true;
		speed *= GLIDE_KEEP;
		drifting = false;
		charge = 0;
	}

	/** Start a trick; landing boosts for it. */
	private void trick() {
		tricked = true;
		trickTime = 0f;
	}

	/**
	 * React to the walls hit this tick: a head-on hit throws the kart back, a glancing one
	 * turns the nose along the wall.
	 */
	private void bounce(boolean bx, boolean bz) {
		double nx = bx ? -Math.signum(vx) : 0;
		double nz = bz ? -Math.signum(vz) : 0;
		// len is never zero here, because bx or bz is set only when that axis velocity was
		// non-zero. The result is 1 or √2.
		double len = Math.hypot(nx, nz);
		nx /= len;
		nz /= len;

		double impact = Math.abs(vx * nx + vz * nz);

		touched = 0f;
		// The heading is signed by speed, so in reverse the travel direction is the tail.
		double inx = -Math.sin(Math.toRadians(yaw)) * Math.signum(speed);
		double inz = Math.cos(Math.toRadians(yaw)) * Math.signum(speed);

		// Hitting both axes at once, as into a corner, always counts as head-on.
		boolean dead = -(inx * nx + inz * nz) > HEAD_ON || (bx && bz);
		if (bx) {
			vx = -vx * BOUNCE;
		}
		if (bz) {
			vz = -vz * BOUNCE;
		}
		if (dead) {
			speed = -speed * BOUNCE;
		} else {
			double intoWall = -(inx * nx + inz * nz);
			if (intoWall > 0) {
				// Swing the nose along the wall.
				double rx = inx + nx * intoWall;
				double rz = inz + nz * intoWall;
				if (speed < 0) {
					// In reverse the yaw is flipped back, so the kart keeps reversing along the
					// wall.
					rx = -rx;
					rz = -rz;
				}
				yaw = (float) Math.toDegrees(Math.atan2(-rx, rz));
				speed *= (float) (1 - 0.5 * intoWall);
			}
		}

		if (impact > 1.5) {
			bumped = 0f; // a real knock; a graze doesn't count
		}
	}

	/** Whether the spot, or a probe just ahead of it, is blocked. */
	private boolean hits(Track track, double x, double z, double frontX, double frontZ) {
		return cannot(track, x, z) || cannot(track, x + frontX * NOSE, z + frontZ * NOSE);
	}

	/*
	 * Whether the kart may not move onto the given spot. Grounded, undrivable ground is a
	 * wall; airborne, it blocks unless it is open void or lies low enough below.
	 */
	private boolean cannot(Track track, double futureX, double futureZ) {
		Surface surface = track.surfaceAt(futureX, futureZ);
		double topY = track.topAt(futureX, futureZ);
		if (!surface.drivable()) {
			if (!air) {
				return true;
			}
			// Void with no floor never blocks an airborne kart, so it can fly over gaps.
			if (surface == Surface.NONE && Double.isNaN(topY)) {
				return false;
			}
			// Airborne, a non-drivable spot blocks unless its top is both at least 0.3 below
			// take-off height and below the kart.
			return Double.isNaN(topY) || topY > fromY - 0.3 || topY > this.y;
		}
		// Drivable ground only blocks when it rises more than it can be climbed.
		// Grounded, height is measured off the higher of the kart and the floor under it.
		double height = air ? y : track.topAt(this.x, this.z);
		if (Double.isNaN(height)) {
			height = y;
		} else {
			height = Math.max(y, height);
		}
		// Grounded, the 0.05 allowance adds tolerance to climbAt. An unknown height at the target
		// never blocks.
		return !Double.isNaN(topY) && topY - height > track.climbAt(futureX, futureZ) + (air ? 0 : 0.05);
	}

	// ── HUD ─────────────────────────────────────────────────────────────────────

	/** Whether the glider is open. */
	public boolean gliding() {
		return gliding;
	}

	public boolean launched() {
		return launched;
	}

	/** Seconds in the air, 0 on the ground. */
	public float airTime() {
		return air ? airTime : 0f;
	}

	/** Whether the trick rotation is playing. */
	public boolean tricking() {
		return trickTime < TRICK_TIME;
	}

	/** Trick rotation in degrees, eased out. */
	public float trickAngle() {
		return tricking() ? 360f * ease(trickTime / TRICK_TIME) : 0f;
	}

	/** Jump-pad launches and teleports so far. */
	public int leaps() {
		return leaps;
	}

	public int driftTier() {
		return drifting ? tier(charge) : 0;
	}

	private static int tier(float charge) {
		int level = 0;
		// The comparison is strict, so a charge exactly at a tier boundary does not reach that
		// tier yet.
		while (level < DRIFT_TIERS.length && charge > DRIFT_TIERS[level]) {
			level++;
		}
		return level;
	}

	// ── Status effects ──────────────────────────────────────────────────────────

	/**
	 * Spin the kart out a while: it loses most of its speed and cannot steer.
	 * Spins never stack; a new one only extends to the longer remainder.
	 */
	public void spin(float secs) {
		if (secs <= 0) {
			return;
		}
		// Only a fresh spin cuts speed. Extending one adds its extra time to spinTotal, keeping
		// spinAngle continuous.
		if (spinLeft <= 0) {
			speed *= SPIN_KEEP;
			vx *= 0.5;
			vz *= 0.5;
			drifting = false;
			charge = 0;
			spinTotal = secs;
			spinLeft = secs;
		} else if (secs > spinLeft) {
			spinTotal += secs - spinLeft;
			spinLeft = secs;
		}
	}

	public boolean spinning() {
		return spinLeft > 0;
	}

	public float spinAngle() {
		if (spinLeft <= 0 || spinTotal <= 0) {
			return 0f;
		}
		// At least one full turn. Example: a 2 s spin gives 3 revolutions.
		int revolutions = Math.max(1, Math.round(spinTotal * 1.5f));
		return 360f * revolutions * ease(1f - spinLeft / spinTotal);
	}

	/**
	 * Slow the kart. Strongest slow wins and the longest time wins: no running sum.
	 */
	public void slow(float secs, float factor) {
		// The factor is clamped to 0.05..1, so a slow can never stop the kart outright or speed it
		// up.
		float f = Math.max(0.05f, Math.min(1f, factor));
		// While a slow is active the stronger factor wins. Once it has expired, the new factor
		// replaces it.
		slowFactor = slowLeft > 0 ? Math.min(slowFactor, f) : f;
		slowLeft = Math.max(slowLeft, secs);
	}

	public boolean slowed() {
		return slowLeft > 0;
	}

	/** Make the kart handle as on ice for a while. */
	public void ice(float secs) {
		iceLeft = Math.max(iceLeft, secs);
	}

	public boolean iced() {
		return iceLeft > 0;
	}

	/** Longest boost wins. */
	public void boost(float secs) {
		boost = Math.max(boost, secs);
	}

	/** Hold a shield for the next hit. Idempotent. */
	public void protect() {
		shield = true;
	}

	public boolean shielded() {
		return shield;
	}

	/**
	 * Something hit the kart. Returns whether the hit stands: false while protected, or
	 * when a shield soaks it. Either way the kart gets a short protection.
	 */
	public boolean hit() {
		// Any protection, whether safe or ghost, ignores the hit without spending the shield.
		if (protectedFor() > 0) {
			return false;
		}
		if (shield) {
			shield = false;
			safe = SHIELD_SAFE;
			return false;
		}
		safe = SAFE;
		gems = Math.max(0, gems - GEMS_LOST);
		return true;
	}

	public float protectedFor() {
		return Math.max(safe, ghost);
	}

	/** Ghost immunity for a while; the longer time wins. */
	public void ghost(float secs) {
		ghost = Math.max(ghost, secs);
	}

	public float ghostFor() {
		return ghost;
	}

	/**
	 * Move the kart to a new spot and heading, keeping its speed. It settles onto the
	 * floor there on the next tick.
	 */
	public void teleport(double x, double z, float yaw) {
		loop = null;
		this.x = x;
		this.z = z;
		this.yaw = (float) wrap(yaw);
		vx = -Math.sin(Math.toRadians(this.yaw)) * speed;
		vz = Math.cos(Math.toRadians(this.yaw)) * speed;
		vy = 0;
		gliding = false;
		launched = false;
		tricked = false;
		landNext = true;
		leaps++;
	}

	public void teleport(Track track, double x, double z, float yaw) {
		teleport(x, z, yaw);
		double floor = track.topAt(x, z);
		if (!Double.isNaN(floor)) {
			// With ground at the target the kart lands at once. Otherwise landNext defers the
			// settle to the next step.
			landNext = false; // land right away
			y = floor;
			air = false;
		}
	}

	/** Stop all motion and clear drift, spin, glider and trick. */
	public void stop() {
		loop = null;
		speed = 0;
		vx = vz = 0;
		vy = 0;
		drifting = false;
		charge = 0;
		wheel = 0;
		spinLeft = 0;
		gliding = false;
		launched = false;
		tricked = false;
		trickTime = 9f;
	}

	public KartItem item() {
		return item;
	}

	public int uses() {
		return item == null ? 0 : uses;
	}

	public float heldFor() {
		return item == null ? 0f : heldFor;
	}

	/** Hand the kart an item with some uses, only if it holds none. */
	public boolean give(KartItem item, int uses) {
		if (this.item != null || item == null || uses <= 0) {
			return false;
		}
		this.item = item;
		this.uses = uses;
		heldFor = 0f;
		return true;
	}

	/** Spend one use of the held item, returning its kind, or null if empty-handed. */
	public KartItem takeItem() {
		KartItem taken = item;
		if (taken == null) {
			return null;
		}
		if (--uses <= 0) {
			item = null;
			uses = 0;
		}
		heldFor = 0f;
		return taken;
	}

	public int gems() {
		return gems;
	}

	public boolean addGem() {
		if (gems >= MOST_GEMS) {
			return false;
		}
		gems++;
		return true;
	}

	private float bonus() {
		return 1f + GEM_SPEED * gems;
	}

	private static float ease(float t) {
		t = Math.max(0f, Math.min(1f, t));
		return 1f - (1f - t) * (1f - t);
	}

	/** Normalise an angle to -180..180 degrees. */
	public static double wrap(double angle) {
		// Java's % keeps the sign of the dividend, hence the two corrections. Examples: 370
		// becomes 10, and -190 becomes 170.
		double a = angle % 360;
		if (a > 180) {
			a -= 360;
		}
		if (a < -180) {
			a += 360;
		}
		return a;
	}
}
