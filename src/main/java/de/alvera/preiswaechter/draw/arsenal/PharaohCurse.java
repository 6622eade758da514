/*
 * Defines a single desert show and serves it through the ArsenalShow callbacks. Every animated
 * value is a pure static function of the show time t, built from Ease curves keyed to the timeline
 * constants, so frames can be sampled in any order without shared mutable state. The screen-effect
 * methods combine several of these curves. buildCues assembles the sound timeline once into a
 * sorted array that cues() returns. Moving a timeline constant shifts every curve and cue that
 * references it.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * Pharaohs Fluch.
 *
 * <p>Ein Sandsturm zieht auf, ein Sarg steigt aus dem Sand, Waechter erheben sich, Kohlenbecken
 * zuenden nacheinander, und sechs Mumien naehern sich dem Sarg. Skarabaeen fluechten, der Deckel
 * springt auf, die Mumien verbeugen sich und zerfallen, der Sarg versinkt, und der Sturm legt
 * sich.</p>
 */
public final class PharaohCurse implements ArsenalShow {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final PharaohCurse SHOW = new PharaohCurse();

    /**
     * Total length in milliseconds; read as seconds, GONE at 30.0 leaves one second after the last
     * mark.
     */
    public static final int MILLIS = 31_000;
    /**
     * Timeline marks in the units of t. They are not declared in time order (BRAZIERS precedes
     * EYES, TREMBLE precedes STOPPED), so compare neighbours by value when retiming.
     */
    public static final float STORM = 0.0f;
    public static final float SAND = 0.5f;
    public static final float QUICKSAND = 3.0f;
    public static final float RISE = 4.4f;
    public static final float RISEN = 8.0f;
    public static final float GUARDS = 6.2f;
    public static final float GUARDS_UP = 9.2f;
    public static final float EYES = 9.4f;
    public static final float BRAZIERS = 9.0f;
    public static final float MUMMIES = 10.6f;
    public static final float SHAMBLE = 12.6f;
    public static final float STOPPED = 17.4f;
    public static final float TREMBLE = 16.0f;
    public static final float SCARABS = 17.0f;
    public static final float OPEN = 19.6f;
    public static final float OPENED = 20.5f;
    public static final float OFFER = 20.6f;
    public static final float HANDOVER = 22.4f;
    public static final float REFORM = 23.1f;
    public static final float BOW = 23.4f;
    public static final float CRUMBLE = 24.4f;
    public static final float SINK = 25.0f;
    public static final float CALM = 27.0f;
    public static final float GONE = 30.0f;

    /** Sargposition (x, z). */
    public static final float[] COFFIN = { 0f, 6.2f };
    public static final float COFFIN_WIDE = 2.2f;
    public static final float COFFIN_TALL = 4.4f;
    public static final float COFFIN_DEEP = 1.5f;

    /** Position des Waechters (x, z). */
    public static final float[] GUARD = { 4.8f, 9.5f };

    /** Richtungswinkel der Mumie: die ersten drei links, die uebrigen rechts. */
    public static double mummyWay(int index) {
        // Worked angles: indices 0, 1 and 2 give -58°, -90° and -122°; indices 3, 4 and 5 give
        // +58°, +90° and +122°. index % 3 picks the 32-degree step and index < 3 picks the sign,
        // so indices beyond 5 repeat the right-hand fan.
        int lr = 3; // davon so viele links
        double side = index < lr ? -1 : 1;
        double spread = Math.toRadians(58 + (index % lr) * 32);
        return side * spread;
    }

    /**
     * The mummy cue loop in buildCues uses a literal 6 instead of this constant, so both must
     * change together.
     */
    public static final int MUMMY_COUNT = 6;
    /**
     * These are distances from the origin, not from COFFIN, and mummy() interpolates between them
     * while the mummies close in.
     */
    public static final float MUMMY_FROM = 9.0f;
    public static final float MUMMY_TO = 4.6f;

    /** Zwoelf Skarabaeen fluechten aus dem Sarg. */
    public static final int SCARAB_COUNT = 12;

    /**
     * Six mirrored (x, z) spots. lit() and the ignition cue loop index into this array, so lit(5)
     * = 9.0 + 5 × 0.28 = 10.4 is the last ignition.
     */
    public static final float[][] BRAZIER_AT = {
            { -2.6f, 8.6f }, { 2.6f, 8.6f }, { -7f, 7.5f },
            { 7f, 7.5f }, { -9f, 11.5f }, { 9f, 11.5f } };

    /**
     * Built once at class load; cues() hands out this same array on every call.
     */
    private static final Cue[] CUES = buildCues();

    private PharaohCurse() {
    }

    @Override
    public int millis() {
        return MILLIS;
    }

    @Override
    public float handover() {
        return HANDOVER;
    }

    @Override
    public float reform() {
        return REFORM;
    }

    @Override
    public float spin() {
        return 0.5f;
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    // ---------------------------------------------------------------------------------------
    // Intensitaets-Kurven
    // ---------------------------------------------------------------------------------------

    /** Abenddaemmerung-Dunst der Wueste, 0..1. */
    public static float dusk(float t) {
        // Fades in over 0 to 2.5 and out between CALM and 29.6.
        return Ease.window(t, 0f, 2.5f, CALM, GONE - 0.4f);
    }

    /** Gesamtstaerke des Sandsturms, 0..1 – schraeg wehender Sand und Boeen. */
    public static float storm(float t) {
        // gust always keeps 0.6 of base and adds up to 0.4 inside the window from 3.9 to 14.6,
        // around the coffin rise.
        float base = Ease.window(t, STORM, STORM + 1.5f, CALM - 1f, GONE - 1f);
        float gust = 0.6f + 0.4f * Ease.window(t, RISE - 0.5f, RISE, RISEN + 4.6f,
                RISEN + 6.6f);
        return base * gust;
    }

    /** Menge des fallenden Sands, 0..26. */
    public static float sand(float t) {
        // The peak of 26 is a quantity, not a 0..1 factor. The first term builds from SAND to 3.7,
        // and the second removes it between CALM and 29.7.
        return 26f * Ease.outCubic(Ease.seg(t, SAND, QUICKSAND + 0.7f))
                * (1f - Ease.inCubic(Ease.seg(t, CALM, GONE - 0.3f)));
    }

    /** Treibsand, 0..1. */
    public static float quicksand(float t) {
        // The max of two windows, one for the rise (3.0 to 10.0) and one for the sinking (24.6 to
        // 29.0), so each event drives the value on its own.
        return Math.max(Ease.window(t, QUICKSAND, QUICKSAND + 1f, RISEN + 0.4f, RISEN + 2f),
                Ease.window(t, 24.6f, 25.4f, CALM + 0.8f, CALM + 2f));
    }

    /** Hoehenversatz des Sargs in Bloecken: steigt auf und versinkt am Ende. */
    public static float coffin(float t) {
        // The offset is -4.8 while the rise term is 0 and 0 once it completes. The sink term then
        // subtracts up to 5 between 25.8 and 28.8, so the coffin ends deeper than it started.
        return -4.8f
                * (1f - Ease.inOutSine(Ease.seg(t, RISE, RISEN)))
                - 5f * Ease.inCubic(Ease.seg(t, SINK + 0.8f, CALM + 1.8f));
    }

    /** Beben des Sargs vor dem Oeffnen, 0..1. */
    public static float tremble(float t) {
        // The window spans 16.0 to 19.7, and the second factor ramps from 0.5 to 1 across
        // TREMBLE..OPEN, so the shaking strengthens until the lid opens.
        return Ease.window(t, TREMBLE, TREMBLE + 0.6f, OPEN - 0.1f, OPEN + 0.1f)
                * (0.5f + 0.5f * Ease.seg(t, TREMBLE, OPEN));
    }

    /** Leuchten der Glyphen, 0..1. */
    public static float glyphs(float t) {
        // A faint 0.15 glow from 7.0 to 16.5 overlaps the full glow that begins at TREMBLE and
        // fades between 22.4 and 26.0; taking the max keeps the overlap from summing.
        return Math.max(0.15f * Ease.window(t, TREMBLE - 9f, TREMBLE - 8f, TREMBLE, TREMBLE + 0.5f),
                Ease.window(t, TREMBLE, TREMBLE + 2.5f, OPENED + 1.9f, OPENED + 5.5f));
    }

    /** Oeffnungswinkel des Deckels in Grad; schliesst sich am Ende wieder. */
    public static float lid(float t) {
        // outBack with 1.4 overshoots before settling, so between OPEN and OPENED the lid briefly
        // swings past 108 degrees.
        float lift = Ease.outBack(Ease.seg(t, OPEN, OPENED), 1.4f);
        float fly = 108f * lift;
        // fall drops from 1 to 0 between 25.0 and 26.1, closing the lid as the coffin sinks.
        float fall = 1f - Ease.inCubic(Ease.seg(t, CRUMBLE + 0.6f, SINK + 1.1f));
        return fly * fall;
    }

    /** Vortreten beim Anbieten, zurueck bei der Verbeugung, 0..0.55. */
    public static float step(float t) {
        float angle = 0.55f * Ease.outCubic(Ease.seg(t, OFFER, OFFER + 0.7f));
        // The forward step reaches 0.55 by 21.3 and is taken back during the bow, from 23.4 to
        // 24.2.
        return angle * (1f - Ease.inOutSine(Ease.seg(t, BOW, BOW + 0.8f)));
    }

    /** Strahlenbuendel aus der Kammer, 0..1. */
    public static float light(float t) {
        return Ease.window(t, OPEN, OPEN + 0.3f, HANDOVER + 0.5f, SINK + 0.8f);
    }

    /** Aufrichten des Waechters, 0..1, je Index versetzt. */
    public static float guard(int index, float t) {
        // Each index starts 0.5 later and fades 0.3 later. Index 0 rises from 6.2 to 8.7 and fades
        // from 25.3 to 28.0.
        float build = Ease.inOutSine(Ease.seg(t, GUARDS + index * 0.5f, GUARDS + index * 0.5f + 2.5f));
        float gone = 1f - Ease.inCubic(Ease.seg(t, CALM - 1.7f + index * 0.3f, GONE - 2f + index * 0.3f));
        return build * gone;
    }

    /** Leuchten der Augen, 0..1, leicht pulsierend. */
    public static float eyes(float t) {
        // The pulse factor is 0.8 plus 0.2 times a sine of 5t. The window opens at EYES and closes
        // between 25.0 and 25.8.
        return Ease.window(t, EYES, EYES + 0.3f, CALM - 2f, CALM - 1.2f)
                * (0.8f + 0.2f * Ease.sin(t * 5f));
    }

    /** Zuendzeit des Kohlenbeckens. */
    public static float lit(int index) {
        return BRAZIERS + index * 0.28f;
    }

    /** Feuer und Glut des Kohlenbeckens: wachsen beim Zuenden und erloeschen am Ende.
     *  @return {feuer, glut} */
    public static float[] brazier(int index, float t) {
        // Flames grow in the 0.55 before lit(index) with a 1.6 overshoot and die between 25.5 and
        // 27.0. Embers start at lit(index) and fade from SINK over 0.8, before the flames are out.
        float fire = Ease.outBack(Ease.seg(t, lit(index) - 0.7f, lit(index) - 0.15f), 1.6f)
                * (1f - Ease.inCubic(Ease.seg(t, CRUMBLE + 1.1f, CRUMBLE + 2.6f)));
        float embers = Ease.outBack(Ease.seg(t, lit(index), lit(index) + 0.4f), 2f)
                * (1f - Ease.seg(t, SINK, SINK + 0.8f));
        return new float[] { fire, embers };
    }

    /** Mumie: {x, y, z, blickGrad, gangPhase, gangAusschlag, verbeugen, bestand}. */
    public static float[] mummy(int index, float t) {
        double angle = PharaohCurse.mummyWay(index);
        // Gestaffelt: jede Mumie erscheint, naehert sich, verbeugt sich und zerfaellt etwas spaeter als die vorige.
        float born = MUMMIES + index * 0.3f;
        // Index 2 is born at 11.2 and finishes rising by 12.8, and y climbs from 2.1 below to 0 as
        // risen grows.
        float risen = Ease.outCubic(Ease.seg(t, born, born + 1.6f));
        // All mummies arrive together at STOPPED, but later indices start 0.2 later and so walk
        // faster: index 5 covers 9.0 to 4.6 between 13.6 and 17.4.
        float close = Ease.seg(t, SHAMBLE + 0.2f * index, STOPPED);
        float dist = Ease.mix(MUMMY_FROM, MUMMY_TO, close);
        // The position lies along the mummyWay angle around the origin. Index 1, at -90°, gives x
        // = -dist and z = 0.
        float x = (float) Math.sin(angle) * dist;
        float z = (float) Math.cos(angle) * dist;
        // Adding 180 degrees turns the mummy back toward the origin, and the index shifts each
        // ±8-degree sway out of step with the others.
        float facing = (float) Math.toDegrees(angle) + 180f
                + 8f * Ease.sin(t * 2.3f + index);
        float bow = Ease.window(t, BOW + 0.1f * index, BOW + 0.5f + 0.1f * index,
                CRUMBLE + 0.15f * index, CRUMBLE + 0.15f * index + 0.4f);
        // solid falls over 0.5 from CRUMBLE + 0.15·index, the same moment the bow window starts to
        // close, so each mummy straightens as it crumbles.
        float solid = 1f - Ease.seg(t, CRUMBLE + 0.15f * index, CRUMBLE + 0.15f * index + 0.5f);
        // The gait phase is negative before SHAMBLE. The gait swing is 0.55 only while close is
        // strictly between 0 and 1, so a mummy stands still before and after its walk.
        return new float[] { x, -2.1f * (1f - risen), z, facing, (t - SHAMBLE) * 3.2f,
                close > 0f && close < 1f ? 0.55f : 0f, bow, solid };
    }

    // ---------------------------------------------------------------------------------------
    // Zerfall und Skarabaeen
    // ---------------------------------------------------------------------------------------

    public static float crumble(int block) {
        // Uses the same 0.15 stagger as mummy(). buildCues passes 0, 2 and 4, giving 24.4, 24.7
        // and 25.0.
        return CRUMBLE + block * 0.15f;
    }

    /**
     * Skarabaeus {x,z,heading,alpha}, der aus dem Sarg flieht.
     */
    public static float[] scarab(int id, float t) {
        // Scarab id starts at 17.0 + 0.28·id, so id 11 leaves at 20.08.
        float age = t - (SCARABS + id * 0.28f);
        if(age < 0f) {
            // Before its start a scarab sits at the coffin centre with alpha 0.
            return new float[] { COFFIN[0], COFFIN[1], 0f, 0f };
        }
        // Even ids veer one way and odd ids the other, each 0.11 further from PI per id: id 0 runs
        // at PI + 0.25 and id 1 at PI - 0.36.
        double ang = Math.PI + (id % 2 == 0 ? 1 : -1) * (0.25 + 0.11 * id);
        // Travel stops at 1.4 × 3.2 = 4.48 blocks, the age at which the alpha fade begins, so a
        // scarab vanishes in place between ages 3.2 and 3.8.
        float dist = 1.4f * Math.min(age, 3.2f);
        float wobble = 0.25f * Ease.sin(age * 7f + id);
        // The wobble is applied perpendicular to the run direction, and the run starts 0.75 toward
        // negative z from COFFIN.
        float x = COFFIN[0] + (float) Math.sin(ang) * dist + (float) Math.cos(ang) * wobble;
        float z = COFFIN[1] - 0.75f + (float) Math.cos(ang) * dist - (float) Math.sin(ang) * wobble;
        float heading = (float) Math.toDegrees(ang) + 30f * Ease.cos(age * 7f + id);
        float alpha = Ease.seg(age, 0f, 0.2f) * (1f - Ease.seg(age, 3.2f, 3.8f));
        return new float[] { x, z, heading, alpha };
    }

    // ---------------------------------------------------------------------------------------
    // Effekte
    // ---------------------------------------------------------------------------------------

    @Override
    public ScreenFx screenFx(float t) {
        // Ausbruch beim Oeffnen des Deckels.
        float burst = t - OPEN;
        // Active only during the one unit after OPEN. die falls linearly from 1 to 0, so at burst
        // 0.5 the ring's first argument is 0.25.
        if(burst >= 0f && burst < 1f) {
            float die = 1f - burst;
            return ScreenFx.ring(0.5f * die, 0.1f + 1.3f * Ease.outCubic(burst))
                    .with(0.2f * die, 0f);
        }
        return ScreenFx.NONE;
    }

    @Override
    public float shake(float t) {
        // Five sources are summed and clamped to 1: the rise rumble, a fixed 0.2 while the first
        // guard is mid-rise, the tremble, the opening impulse and the sinking rumble.
        return Math.min(1f,
                0.25f * Ease.window(t, RISE, RISE + 0.5f, RISEN - 0.5f, RISEN)
                        + 0.2f * (guard(0, t) > 0f && guard(0, t) < 1f ? 1f : 0f)
                        + 0.35f * tremble(t)
                        + Ease.impulse(t, OPEN, 0.70f, 0.6f)
                        + 0.2f * Ease.window(t, SINK + 0.8f, SINK + 1.2f, CALM + 1.4f, CALM + 1.8f));
    }

    @Override
    public float flash(float t) {
        // Starts at OPEN + 0.05, the same time as the beacon cue.
        return Ease.flash(t, OPEN + 0.05f, 0.55f, 0.8f);
    }

    @Override
    public int flashColor() {
        return 0xFFE8A8;
    }

    @Override
    public float veil(float t) {
        // The veil is dusk scaled to at most 0.22.
        return 0.22f * dusk(t);
    }

    @Override
    public int veilColor() {
        return 0x6A4A18;
    }

    // ---------------------------------------------------------------------------------------
    // Timeline
    // ---------------------------------------------------------------------------------------

    private static Cue[] buildCues() {
        // Cues are added grouped by story beat rather than by time; the sort at the end puts them
        // in order.
        List<Cue> cues = new ArrayList<>();

        // Sandsturm: Wind, Windstoss, rieselnder Sand.
        cues.add(Cue.at(0.1f, "item/elytra/elytra_loop", 0.6f, 0.55f));
        cues.add(Cue.at(0.4f, "entity/wind_charge/wind_burst1", 0.5f, 0.50f));
        for (int i = 0; i < 6; i++) {
            // Picks sand1, sand4 and so on up to sand16, at times 0.5 to 2.75, with the third
            // argument rising by 0.05 each step.
            cues.add(Cue.at(0.5f + i * 0.45f, "block/sand/sand" + (1 + i * 3), 0.7f + 0.05f * i, 0.5f));
        }
        cues.add(Cue.at(RISE + 0.1f, "item/elytra/elytra_loop", 0.55f, 0.50f));
        cues.add(Cue.at(RISE + 4.6f, "item/elytra/elytra_loop", 0.50f, 0.45f));
        cues.add(Cue.at(13.5f, "item/elytra/elytra_loop", 0.55f, 0.40f));

        // Das Erwachen des Grabmals: gedaempfte Hoehle, Buersten im Sand.
        cues.add(Cue.at(RISE - 1.4f, "ambient/cave/cave13", 0.6f, 0.6f));
        cues.add(Cue.at(RISE - 1.2f, "item/brush/brushing_sand1", 0.5f, 0.7f));
        cues.add(Cue.at(RISE, "block/vault/activate", 0.5f, 0.8f));
        for (int i = 0; i < 5; i++) {
            // i % 4 wraps the fifth dig sound back to sand1.
            cues.add(Cue.at(RISE + 0.2f + i * 0.7f, "dig/sand" + (1 + (i % 4)), 0.55f, 0.7f));
        }
        cues.add(Cue.at(RISEN - 0.1f, "block/decorated_pot/insert1", 0.5f, 0.8f));

        // Die Waechter erheben sich.
        for (int i = 0; i < 2; i++) {
            cues.add(Cue.at(GUARDS + 0.5f * i, "dig/stone" + (1 + i), 0.45f, 0.9f));
            cues.add(Cue.at(GUARDS + 0.5f * i + 1.2f, "dig/stone" + (3 + i), 0.50f, 0.8f));
        }

        // Die Augen leuchten auf.
        cues.add(Cue.at(EYES, "block/end_portal/eyeplace1", 0.6f, 0.8f));

        // Die Kohlenbecken zuenden nacheinander, danach Knistern.
        cues.add(Cue.at(EYES + 0.05f, "block/trial_spawner/detect_player1", 0.6f, 0.7f));
        // Adds one ignite cue per BRAZIER_AT entry at lit(i), so a new brazier gets its own cue.
        for(int i = 0; i < BRAZIER_AT.length; i++) {
            cues.add(Cue.at(lit(i), "fire/ignite", 0.7f + 0.05f * i, 0.6f));
        }
        // The crackle follows the last ignition by 0.3, at 10.7.
        cues.add(Cue.at(lit(BRAZIER_AT.length - 1) + 0.3f, "block/campfire/crackle1", 0.8f, 0.6f));

        // Mumien erscheinen, jede mit anderer Tonhoehe, dann ihre Schritte.
        for (int i = 0; i < 6; i++) {
            cues.add(Cue.at(MUMMIES + i * 0.3f, "mob/husk/idle" + (1 + (i % 3)), 0.7f + 0.06f * i, 0.6f));
        }
        for (int s = 0; s < 8; s++) {
            // Eight steps from 12.6 to 16.45 cycle through step1 to step5.
            cues.add(Cue.at(SHAMBLE + s * 0.55f, "mob/husk/step" + (1 + (s % 5)), 0.8f, 0.45f));
        }
        cues.add(Cue.at(STOPPED - 0.2f, "block/vault/ambient1", 0.6f, 0.8f));

        // Beben des Sargs.
        cues.add(Cue.at(TREMBLE, "block/trial_spawner/spawn_item_begin1", 0.6f, 0.7f));
        // Skarabaeen fluechten.
        for (int i = 0; i < 6; i++) {
            // Six sounds cover the twelve scarabs, spaced 0.45 apart against the scarabs' 0.28
            // spacing.
            cues.add(Cue.at(SCARABS + i * 0.45f, "mob/silverfish/step" + (1 + (i % 4)), 1.2f + 0.05f * i, 0.5f));
        }
        cues.add(Cue.at(SCARABS + 0.5f, "mob/silverfish/say1", 1.4f, 0.4f));

        // Der Deckel springt auf.
        cues.add(Cue.at(OPEN - 0.05f, "block/trial_spawner/open_shutter", 0.6f, 0.9f));
        cues.add(Cue.at(OPEN, "block/chest/open", 0.45f, 0.9f));
        cues.add(Cue.at(OPEN + 0.05f, "block/beacon/activate", 0.8f, 0.6f));
        cues.add(Cue.at(OPEN + 0.1f, "block/bell/resonate", 1.2f, 0.6f));

        // Anbieten und Uebergabe.
        cues.add(Cue.at(OFFER, "mob/husk/idle2", 0.6f, 0.7f));
        cues.add(Cue.at(HANDOVER - 0.15f, "block/amethyst/shimmer", 1.1f, 0.7f));

        // Verbeugung der Mumien.
        cues.add(Cue.at(BOW, "mob/husk/convert1", 0.8f, 0.5f));

        // Die Mumien zerfallen, der Deckel schliesst sich.
        for (int i = 0; i < 6; i += 2) {
            // i takes 0, 2 and 4, which picks break1 to break3 at the crumble times of mummies 0,
            // 2 and 4; the last falls exactly on SINK.
            cues.add(Cue.at(crumble(i), "block/suspicious_sand/break" + (1 + i / 2), 0.7f, 0.7f));
        }
        cues.add(Cue.at(SINK, "block/chest/close1", 0.45f, 0.8f));

        // Ausklang: Hoehle, Sand, Wind, ein letzter Schimmer.
        cues.add(Cue.at(SINK + 0.6f, "ambient/cave/cave7", 0.7f, 0.5f));
        cues.add(Cue.at(CALM - 1f, "item/brush/brushing_sand3", 0.5f, 0.7f));
        cues.add(Cue.at(CALM, "entity/wind_charge/wind_burst2", 0.4f, 0.35f));
        cues.add(Cue.at(GONE - 1.5f, "block/amethyst/shimmer", 0.8f, 0.5f));

        // List.sort is stable, so cues with equal times keep their insertion order.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }
}
