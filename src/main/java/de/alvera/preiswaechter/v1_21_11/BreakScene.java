/*
 * Builds a scripted world-breaking scene driven by the WorldBreak timeline functions at time t.
 * setUp samples terrain heights, builds one lava pit per plate, seeds the crack layout and
 * computes the distance scale far. events and draw read all of that, so setUp must run first.
 * events spawns one-shot bursts and dt-scaled particle streams, and draw renders the sky, ground
 * effects, structures, background objects and the player's tool in a fixed order. Background
 * objects (towers, ring, portals, sun, hole, titan) are placed through far, while plates, pillars
 * and cracks stay on sampled ground; tool gives the tool's flight path, which both events and
 * yours use.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.WorldBreak;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5602;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Vector3f;

final class BreakScene implements Summoning {
    /**
     * Colours are packed ARGB with a full alpha byte. alpha() rescales them, and events strips the
     * alpha byte with c & 0xffffff for a spark's second colour.
     */
    private static final int LILA = 0xffb060ff;
    private static final int CYAN = 0xff50f0ff;
    private static final int ORANGE = 0xffff8a30;
    private static final int WEISS = 0xffffffff;
    private static final int TUERKIS = 0xff60ffe0;

    /**
     * Block textures are looked up once by block name. Stone and deepslate form the rock layers
     * under each plate, obsidian, crying obsidian and amethyst build the towers, and purpur marks
     * every fourth ring piece.
     */
    private static final class_2960 STEIN = Blocks3D.tex("stone");
    private static final class_2960 DEEPSLATE = Blocks3D.tex("deepslate");
    private static final class_2960 ERDE = Blocks3D.tex("dirt");
    private static final class_2960 OBSI = Blocks3D.tex("obsidian");
    private static final class_2960 WEINT = Blocks3D.tex("crying_obsidian");
    private static final class_2960 AMET = Blocks3D.tex("amethyst_block");
    private static final class_2960 BASALT_S = Blocks3D.tex("basalt_side");
    private static final class_2960 BASALT_T = Blocks3D.tex("basalt_top");
    private static final class_2960 PURPUR = Blocks3D.tex("purpur_block");

    /**
     * Three parallel lists with one entry per crack path: the points as x,z pairs, each point's
     * distance from the centre, and whether the path is a side branch. addCrack is the only
     * writer, so index i names the same path in all three.
     */
    private final List<float[]> cracks = new ArrayList<>();
    private final List<float[]> reaches = new ArrayList<>();
    private final List<Boolean> branch = new ArrayList<>();

    /**
     * Ground height minus stage.midY under each plate and pillar, indexed like WorldBreak's lists.
     * The arrays stay empty until setUp runs.
     */
    private float[] plateGround = new float[0];
    private float[] pillarGround = new float[0];
    /**
     * The same relative ground height for the four towers, sampled at the far-scaled tower spot.
     */
    private final float[] towerGround = new float[4];

    /**
     * Ground appearance taken from stage.ground, giving the top and side textures and the tint
     * used for plates and pieces.
     */
    private Blocks3D.Ground look;
    /**
     * One lava pit per plate, drawn beneath the plate every frame.
     */
    private LavaCells[] pits = new LavaCells[0];

    /**
     * Built on the first setUp and kept for later calls.
     */
    private TitanModel titan;
    /**
     * Arm render types are created on the first titan draw and cached in these fields.
     */
    private class_1921 armSkin;
    private class_1921 armGlow;
    /**
     * Scale for background objects, clamped to 0.5..1. dome is the sky radius, clamped to 60..170.
     * setUp recomputes both from the view distance.
     */
    private float far = 1f;
    private float dome = 170f;

    @Override
    public float ahead() {
        return 1f;
    }

    @Override
    public float headroom() {
        return 8f;
    }

    @Override
    public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        // Runs before every cellAt lookup below.
        stage.scanCells(58);
        // The option value is multiplied by 16. With 8 this gives 128, so far = 128·0.8/112 ≈
        // 0.914 and dome = 128·0.82 ≈ 105. With 12 it gives 192, so far clamps to 1 and dome is
        // about 157.
        float renderDistance = class_310.method_1551().field_1690.method_38521() * 16;
        far = Math.max(0.5f, Math.min(1f, renderDistance * 0.80f / 112f));
        dome = Math.max(60f, Math.min(170f, renderDistance * 0.82f));
        look = Blocks3D.ground(stage.ground);

        plateGround = new float[WorldBreak.PLATES_LIST.size()];
        for (int i = 0; i < plateGround.length; i++) {
            WorldBreak.Plate p = WorldBreak.PLATES_LIST.get(i);
            // Stored as an offset from midY. Later code adds midY back for particles, or passes
            // the offset as a height to stage.view.
            plateGround[i] = (float) (stage.cellAt(stage.x(p.s(), p.f()), stage.z(p.s(), p.f())) - stage.midY);
        }
        pits = new LavaCells[WorldBreak.PLATES_LIST.size()];
        for (int i = 0; i < pits.length; i++) {
            WorldBreak.Plate p = WorldBreak.PLATES_LIST.get(i);
            // Yaw-only frame. Entries 0, 2 and 6, 8 are the horizontal components of its x and z
            // axes, which turn the pit with the plate. The half sizes match the plate's half width
            // and depth.
            float[] up = stage.axes(p.yaw(), 0, 0);
            pits[i] = LavaCells.pit(stage, stage.x(p.s(), p.f()), stage.z(p.s(), p.f()),
                    up[0], up[2], up[6], up[8], p.width() / 2f, p.depth() / 2f);
        }
        pillarGround = new float[WorldBreak.PILLARS_LIST.size()];
        for (int i = 0; i < pillarGround.length; i++) {
            WorldBreak.Pillar p = WorldBreak.PILLARS_LIST.get(i);
            pillarGround[i] = (float) (stage.cellAt(stage.x(p.s(), p.f()), stage.z(p.s(), p.f())) - stage.midY);
        }
        for (int k = 0; k < 4; k++) {
            float[] spot = WorldBreak.tower(k);
            // Sampled with groundAt at the far-scaled spot, the same spot where towers() and
            // arcs() draw.
            towerGround[k] = (float) (stage.groundAt(spot[0] * far, spot[1] * far) - stage.midY);
        }
        cracks.clear();
        reaches.clear();
        branch.clear();
        // The fixed seed makes the nine cracks and their branches come out identical on every
        // setUp.
        Random r = new Random(99);
        for (int c = 0; c < 9; c++) {
            // Nine main cracks spaced 40° apart, each with up to 0.4 rad of extra angle, each
            // starting 1.6 units from the centre.
            double a = c * 2 * Math.PI / 9 + r.nextDouble() * 0.4;
            List<Float> pts = new ArrayList<>();
            float x = (float) Math.sin(a) * 1.6f, z = (float) Math.cos(a) * 1.6f;
            pts.add(x);
            pts.add(z);
            // Random walk in 2.6-unit steps that turns by up to ±0.35 rad per step and stops once
            // the path is 46 units out. A straight crack needs about 18 steps.
            while (Math.hypot(x, z) < 46) {
                a += (r.nextDouble() - 0.5) * 0.7;
                x += (float) Math.sin(a) * 2.6f;
                z += (float) Math.cos(a) * 2.6f;
                pts.add(x);
                pts.add(z);
            }
            addCrack(pts, false);
            // Zweige: zufällige Äste vom Riss ab
            for (int b = 0; b < 2; b++) {
                // pts.size()/2 is the point count. For 19 points the branch starts at 2 +
                // nextInt(15), so at point 2 to 16. Math.max(1, ...) keeps the bound of nextInt
                // positive for short paths.
                int from = 2 + r.nextInt(Math.max(1, pts.size() / 2 - 4));
                float px = pts.get(from * 2), pz = pts.get(from * 2 + 1);
                // Branches leave at 0.6 to 1.1 rad to one side or the other of a. At this point a
                // holds the heading of the crack's final step.
                double ba = a + (r.nextBoolean() ? 1 : -1) * (0.6 + r.nextDouble() * 0.5);
                List<Float> side = new ArrayList<>();
                side.add(px);
                side.add(pz);
                // Each branch is a shorter walk with 2-unit steps and a slightly wider turn per
                // step.
                for (int i = 0; i < 5 + r.nextInt(4); i++) {
                    ba += (r.nextDouble() - 0.5) * 0.8;
                    px += (float) Math.sin(ba) * 2.0f;
                    pz += (float) Math.cos(ba) * 2.0f;
                    side.add(px);
                    side.add(pz);
                }
                addCrack(side, true);
            }
        }

        // Only the first setUp creates the model; later calls keep the existing one.
        if (titan == null) {
            titan = new TitanModel(class_310.method_1551().method_31974()
                    .method_32072(class_5602.field_27638));
        }
    }

    /**
     * Copies the x,z pairs into an array and precomputes each point's distance from the centre.
     * cracks() compares these distances against the growing front, so paths appear outward from
     * the middle. A branch's first distance is that of its start point, so the branch shows only
     * once the front reaches it.
     */
    private void addCrack(List<Float> pts, boolean branchPath) {
        float[] arr = new float[pts.size()];
        float[] reach = new float[pts.size() / 2];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = pts.get(i);
        }
        for (int i = 0; i < reach.length; i++) {
            reach[i] = (float) Math.hypot(arr[i * 2], arr[i * 2 + 1]);
        }
        cracks.add(arr);
        reaches.add(reach);
        branch.add(branchPath);
    }

    /**
     * Keeps the colour and passes a to WorldQuads.mix as the fade. Callers supply products of time
     * envelopes and fixed opacities.
     */
    private static int alpha(int rgb, float a) {
        return WorldQuads.mix(rgb, rgb, 0, a);
    }

    /** Punkt im Hintergrund, mit der Sichtweite skaliert. */
    private float[] farView(ArsenalStage stage, float x, float y, float z) {
        return stage.view(x * far, y * far, z * far);
    }

    /**
     * The sun's background spot (0, 30, 78), scaled by far. The sky gradient, streams, sun and
     * hole events, the sun and hole drawing and the titan's target all use this point. ringPiece
     * pulls toward the same coordinates before scaling.
     */
    private float[] sunView(ArsenalStage stage) {
        return farView(stage, 0, 30, 78);
    }

    @Override
    public float[] tool(ArsenalStage stage, float t) {
        float[] eye = stage.view(0, 7, 20);
        Vector3f fw = stage.orientation.transform(new Vector3f(0, 0, -1));
        float[] rest = {fw.x * 3.2f - stage.up.x * 0.35f, fw.y * 3.2f - stage.up.y * 0.35f, fw.z * 3.2f - stage.up.z * 0.35f};
        float p = WorldBreak.flight(t);
        float arc = 4f * Ease.sin(p * (float) Math.PI);
        return new float[] {
                Ease.mix(eye[0], rest[0], p),
                Ease.mix(eye[1], rest[1], p) + arc,
                Ease.mix(eye[2], rest[2], p),
                Ease.mix(2.6f, 1.1f, p)
        };
    }

    /**
     * Receives the frame's dt. Bursts hang off Summoning.passed time marks, and continuous effects
     * use dt-scaled spawn chances.
     */
    @Override
    public void events(ArsenalStage stage, float t, float dt) {
        // A spawn chance of dt·rate·quality adds at most one bit per call. With dt = 0.02 and q =
        // 1 the spark chance is 1.4, so one spawns every frame. With dt = 0.01 and q = 0.5 it is
        // 0.35.
        float q = ArsenalStage.quality();
        class_2680 stone = class_2246.field_10340.method_9564();
        // Funken steigen über dem Talkessel auf
        if (t < 46.6f && stage.random.nextFloat() < dt * 70f * q) {
            // Sparks start 3 to 25 units from the centre and up to 6 above midY, and rise faster
            // after 20 s. Half are lilac; the rest are cyan until 22 s and orange after.
            double a = stage.random.nextDouble() * Math.PI * 2;
            float rr = 3f + stage.random.nextFloat() * 22f;
            ArsenalStage.Bit b = stage.add(9,
                    stage.x((float) Math.sin(a) * rr, (float) Math.cos(a) * rr),
                    stage.midY + stage.random.nextFloat() * 6f,
                    stage.z((float) Math.sin(a) * rr, (float) Math.cos(a) * rr));
            b.vy = 0.6f + stage.random.nextFloat() * (t > 20f ? 3f : 0.8f);
            b.vx = stage.spread(0.5f);
            b.vz = stage.spread(0.5f);
            int c = stage.random.nextBoolean() ? LILA : t > 22f ? ORANGE : CYAN;
            b.look(2.5f + stage.random.nextFloat() * 2f, 0.22f, 0.08f, c, c & 0xffffff);
        }
        // Platten öffnen sich
        for (int i = 0; i < WorldBreak.PLATES_LIST.size(); i++) {
            // Each plate has two bursts, all at its stored ground height. When it rises it throws
            // debris, dust and sparks. When it falls back it throws more dust, a shockwave 1.4
            // times its width and less debris.
            WorldBreak.Plate p = WorldBreak.PLATES_LIST.get(i);
            if (Summoning.passed(stage, t, p.rise())) {
                double gx = stage.x(p.s(), p.f());
                double gz = stage.z(p.s(), p.f());
                double gy = stage.midY + plateGround[i];
                stage.debris(gx, gy, gz, 5, stage.ground, 7, 0.8f, p.width() / 2f);
                stage.dust(gx, gy, gz, 6, p.width() / 2f, 0xc0806850, 0x40504030);
                stage.sparks(gx, gy + 0.3, gz, 25, 6f, WEISS, ORANGE, 0.3f, 0.6f);
            }
            if (Summoning.passed(stage, t, p.back())) {
                double gx = stage.x(p.s(), p.f());
                double gz = stage.z(p.s(), p.f());
                double gy = stage.midY + plateGround[i];
                // klappt zurück: Staub und eine Druckwelle
                stage.dust(gx, gy, gz, 8, p.width() / 2f, 0xc0806850, 0x40504030);
                stage.shockwave(gx, gy, gz, p.width() * 1.4f, 0.5f, 0xffc0a080);
                stage.debris(gx, gy, gz, 4, stage.ground, 5, 0.6f, p.width() / 2f);
            }
        }
        // Basaltsäulen brechen aus dem Boden
        for (int i = 0; i < WorldBreak.PILLARS_LIST.size(); i++) {
            WorldBreak.Pillar p = WorldBreak.PILLARS_LIST.get(i);
            if (Summoning.passed(stage, t, p.rise())) {
                double gx = stage.x(p.s(), p.f());
                double gz = stage.z(p.s(), p.f());
                double gy = stage.midY + pillarGround[i];
                // Pillar debris uses one fixed block state rather than stage.ground.
                stage.debris(gx, gy, gz, 7, class_2246.field_22091.method_9564(), 9f, 1f, p.width());
                stage.dust(gx, gy, gz, 6, p.width(), 0xc0605058, 0x40403840);
            }
        }
        // Staub und Obsidian am Fuß der aufsteigenden Türme
        for (int i = 0; i < 4; i++) {
            // Dust puffs only while a tower is mid-rise, with progress strictly between 0.01 and
            // 0.99. They land on a ring 6.3·far around its base, and 30% of them also throw one
            // obsidian chunk.
            float p = WorldBreak.towerUp(i, t);
            if (p > 0.01f && p < 0.99f && stage.random.nextFloat() < dt * 30f * q) {
                float[] spot = WorldBreak.tower(i);
                double a = stage.random.nextDouble() * Math.PI * 2;
                float rr = 6.3f * far;
                float sx = spot[0] * far + (float) Math.sin(a) * rr;
                float sz = spot[1] * far + (float) Math.cos(a) * rr;
                stage.dust(stage.x(sx, sz), stage.midY + towerGround[i],
                        stage.z(sx, sz), 2, 2f, 0xd0705860, 0x50403840);
                if (stage.random.nextFloat() < 0.3f) {
                    stage.debris(stage.x(sx, sz), stage.midY + towerGround[i],
                            stage.z(sx, sz), 1, class_2246.field_10540.method_9564(), 8, 1.4f, 1f);
                }
            }
        }
        // Funken, wo die Blitzbögen einschlagen
        for (WorldBreak.Arc a : WorldBreak.ARCS_LIST) {
            if (Summoning.passed(stage, t, a.at())) {
                // Sparks hit the top of the target tower at its full arc height. Adding camX, camY
                // and camZ turns the view-space point from stage.view into the absolute position
                // the particle calls take, as for the sun and eye below.
                float[] spot = WorldBreak.tower(a.to());
                float[] top = stage.view(spot[0] * far,
                        towerGround[a.to()] + a.height() * far, spot[1] * far);
                stage.sparks(top[0] + stage.camX, top[1] + stage.camY, top[2] + stage.camZ, 40,
                        9f, WEISS, CYAN, 0.5f, 0.1f);
            }
        }
        // Blitzeinschläge im Boden
        for (WorldBreak.Bolt b : WorldBreak.BOLTS) {
            if (Summoning.passed(stage, t, b.at())) {
                double gx = stage.x(b.s(), b.f());
                double gz = stage.z(b.s(), b.f());
                // Bolts strike at the surface height from cellAt, not at midY.
                double gy = stage.cellAt(gx, gz);
                stage.blast(gx, gy + 0.5, gz, 0.6f, WEISS, LILA);
                stage.shockwave(gx, gy, gz, 9f, 0.7f, LILA);
                stage.debris(gx, gy, gz, 8, stone, 10f, 1f, 1.5f);
            }
        }
        // Ereignisse an der Sonne
        float[] sunPos = sunView(stage);
        double sx = sunPos[0] + stage.camX;
        double sy = sunPos[1] + stage.camY;
        double sz = sunPos[2] + stage.camZ;
        if (Summoning.passed(stage, t, 22f)) {
            stage.sparks(sx, sy, sz, 160, 14f, WEISS, ORANGE, 0.5f, 0f);
        }
        // Funken, solange die Sonne gequetscht wird
        if (WorldBreak.crush(t) > 0.3f && stage.random.nextFloat() < dt * 40f) {
            stage.sparks(sx, sy, sz, 14, 18f, WEISS, ORANGE, 0.7f, 0f);
        }
        // die Sprengung der Sonne
        if (Summoning.passed(stage, t, 38.5f)) {
            stage.blast(sx, sy, sz, 1.2f, WEISS, LILA);
            stage.sparks(sx, sy, sz, 200, 20f, WEISS, LILA, 0.6f, 0f);
        }
        // glühende Funken werden ins Loch gesogen
        if (WorldBreak.hole(t) > 0f && stage.random.nextFloat() < dt * 90f * q) {
            float[] dir = stage.direction();
            float rr = 18f + stage.random.nextFloat() * 22f;
            ArsenalStage.Bit b = stage.add(9, sx + dir[0] * rr, sy + dir[1] * rr * 0.5f,
                    sz + dir[2] * rr);
            b.towards(sx, sy, sz, 60f);
            b.drag = 1.2f;
            b.look(1.6f, 0.9f, 0.2f, stage.random.nextBoolean() ? ORANGE : LILA, WEISS);
        }
        // das Loch bricht auf
        if (Summoning.passed(stage, t, 43f)) {
            stage.blast(sx, sy, sz, 3f, WEISS, LILA);
            stage.sparks(sx, sy, sz, 400, 40f, WEISS, CYAN, 1.2f, 0f);
            // Ringwellen vom Boden aus, gestaffelt
            for (int i = 0; i < 4; i++) {
                ArsenalStage.Bit w = stage.add(6, stage.midX, stage.midY + 0.1, stage.midZ);
                // Negative start ages hold each wave back by 0.35 s. The four rings therefore
                // leave the ground at 0, 0.35, 0.7 and 1.05 s, alternating white and lilac.
                w.age = -0.35f * i;
                w.look(3.2f, 2f, 150f, i % 2 == 0 ? WEISS : LILA, 0xb060ff);
            }
            stage.add(5, sx, sy, sz).look(1.6f, 4f, 140f, WEISS, 0xb060ff);
        }
        // Funken sammeln sich vor dem Auge
        float[] eye = stage.view(0, 7, 20);
        double ex = eye[0] + stage.camX, ey = eye[1] + stage.camY, ez = eye[2] + stage.camZ;
        // Cyan bits gather at the eye between 43.8 and 45.2 s. At 45.2 s they burst, the same
        // moment yours() starts its landing pop.
        if (t > 43.8f && t < 45.2f && stage.random.nextFloat() < dt * 120f) {
            float[] dir = stage.direction();
            ArsenalStage.Bit b = stage.add(9, ex + dir[0] * 14f, ey + dir[1] * 10f, ez + dir[2] * 14f);
            b.towards(ex, ey, ez, 50f);
            b.drag = 1.5f;
            b.look(1.2f, 0.6f, 0.2f, CYAN, WEISS);
        }
        if (Summoning.passed(stage, t, 45.2f)) {
            stage.blast(ex, ey, ez, 0.7f, WEISS, CYAN);
            stage.sparks(ex, ey, ez, 160, 12f, WEISS, LILA, 0.3f, 0.1f);
            stage.shockwave(ex, stage.midY, ez, 14f, 0.8f, CYAN);
        }
        // From 46 s a cyan trail spawns at the tool's current position taken from tool().
        if (WorldBreak.tool(t) && t >= 46f && stage.random.nextFloat() < dt * 90f) {
            float[] tl = tool(stage, t);
            stage.add(4, tl[0] + stage.camX, tl[1] + stage.camY, tl[2] + stage.camZ)
                    .look(0.6f, 1f, 0.2f, CYAN, 0xb060ff);
        }

    }

    @Override
    public void draw(ArsenalStage stage, float t) {
        // The sky dome comes first as the backdrop, then ground effects, structures and background
        // objects. The hole comes after the sun so its black disc and rim are queued on top of the
        // sun's glow, and the tool comes last.
        sky(stage, t);
        runes(stage, t);
        cracks(stage, t);
        plates(stage, t);
        pillars(stage, t);
        towers(stage, t);
        arcs(stage, t);
        ring(stage, t);
        portals(stage, t);
        pieces(stage, t);
        titan(stage, t);
        sun(stage, t);
        hole(stage, t);
        yours(stage, t);
    }

    /**
     * Opacity envelope for the sky, with marks at 0.3, 4.5, 43.9 and 49 s. sky() draws nothing
     * while it is at or below 0.01.
     */
    private static float doom(float t) {
        return Ease.window(t, 0.3f, 4.5f, 43.9f, 49.0f);
    }

    /** Der Himmel als Kuppel, zur Sonne hin glühend, mit Nebeln und Sternen. */
    private void sky(ArsenalStage stage, float t) {
        float d = doom(t);
        if (d <= 0.01f) {
            return;
        }
        ViewQuads flat = stage.backdrop(ShowEffects.FLAT);
        float dome = this.dome;
        // Kernpunkt der Verlaufsfarben
        float[] center = sunView(stage);
        // Normalises the sun direction so the dot product below gives the cosine of a vertex's
        // angle to the sun.
        float clen = (float) Math.sqrt(center[0] * center[0] + center[1] * center[1] + center[2] * center[2]);
        float cx = center[0] / clen, cy = center[1] / clen, cz = center[2] / clen;
        float glow = WorldBreak.sunlight(t);
        // zwischen Sprengung und Loch wird der Himmel dunkler
        float sky = (t >= 38.5f && t < 43f) ? 0.45f : 1f;
        final int rows = 10, cols = 24;
        // Gitter über die Kuppel, bis unter den Horizont
        float[][] grid = new float[(rows + 1) * (cols + 1)][];
        for (int r = 0; r <= rows; r++) {
            float pitch = -0.25f + 1.85f * r / rows; // -14.3° bis 91.7°
            for (int c = 0; c <= cols; c++) {
                // Each row has cols + 1 columns, so the last column at 2π repeats the first and
                // closes the seam.
                double yaw = c * 2 * Math.PI / cols;
                float cp = (float) Math.cos(pitch);
                float vx = cp * (float) Math.sin(yaw);
                float vy = (float) Math.sin(pitch);
                float vz = cp * (float) Math.cos(yaw);
                // Farbe: zum Zenit dunkler, zur Sonne glutrot
                float m = Math.max(0f, Math.min(1f, vy));
                float dot = Math.max(0f, vx * cx + vy * cy + vz * cz);
                // Worked colour: a vertex facing the sun at the horizon (m = 0, dot = 1) with glow
                // 1 gets heat 1 and colour (0.85, 0.33, 0.22). A vertex with m = 1 and dot = 0
                // gets (0.06, 0.03, 0.12). The sky factor then scales every channel, using 0.45
                // between 38.5 and 43 s.
                float heat = glow * dot * dot * (1f - 0.6f * m);
                float r0 = (0.30f - 0.24f * m + 0.55f * heat) * sky;
                float g0 = (0.08f - 0.05f * m + 0.25f * heat) * sky;
                float b0 = (0.20f - 0.08f * m + 0.02f * heat) * sky;
                grid[r * (cols + 1) + c] = new float[] {vx, vy, vz, r0, g0, b0};
            }
        }
        // Opacity for the whole dome, at most 0.94.
        float a = 0.94f * d;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                float[] p00 = grid[r * (cols + 1) + c];
                float[] p01 = grid[r * (cols + 1) + c + 1];
                float[] p11 = grid[(r + 1) * (cols + 1) + c + 1];
                float[] p10 = grid[(r + 1) * (cols + 1) + c];
                // Each cell becomes one quad pushed out to the dome radius. Its four corner
                // colours come from color(), which clamps them.
                flat.corners(
                        p00[0] * dome, p00[1] * dome, p00[2] * dome, p01[0] * dome, p01[1] * dome, p01[2] * dome,
                        p11[0] * dome, p11[1] * dome, p11[2] * dome, p10[0] * dome, p10[1] * dome, p10[2] * dome,
                        color(p00, a), color(p01, a), color(p11, a), color(p10, a),
                        15728880);
            }
        }
        // Nebel am Himmel
        ViewQuads neb = stage.backdrop(BigTextures.NEBULA);
        // A new generator with the same seed every frame keeps nebulae and stars in place. The
        // star loop reads from the same generator after the 12 nebulae, so changing the nebula
        // loop also moves the stars.
        Random sr = new Random(7);
        for (int i = 0; i < 12; i++) {
            // Nebulae drift around the vertical at 0.004 rad per second and sit 0.12 to 0.72 rad
            // above the horizon at 0.88 of the dome radius. Their size scales with dome/170, so
            // they cover the same angle on a smaller dome.
            double a0 = sr.nextDouble() * Math.PI * 2 + t * 0.004;
            float h = 0.12f + sr.nextFloat() * 0.6f;
            float d2 = dome * 0.88f;
            float nx = (float) (Math.sin(a0) * Math.cos(h)) * d2;
            float ny = (float) Math.sin(h) * d2;
            float nz = (float) (Math.cos(a0) * Math.cos(h)) * d2;
            int c = i % 3 == 0 ? 0xffff6040 : i % 3 == 1 ? 0xffc040ff : 0xff6040ff;
            WorldQuads.billboard(neb, nx, ny, nz, (32 + sr.nextFloat() * 30) * dome / 170f,
                    sr.nextFloat() * 6 + t * 0.01f, stage.right, stage.up, alpha(c, 0.42f * d * sky));
        }
        // die Sterne funkeln
        for (int i = 0; i < 70; i++) {
            double a0 = sr.nextDouble() * Math.PI * 2;
            float h = 0.2f + sr.nextFloat() * 1.2f;
            float d2 = dome * 0.94f;
            float nx = (float) (Math.sin(a0) * Math.cos(h)) * d2;
            float ny = (float) Math.sin(h) * d2;
            float nz = (float) (Math.cos(a0) * Math.cos(h)) * d2;
            // Each star twinkles at one of five rates, 2 to 6, with its index as the phase offset.
            float flick = 0.5f + 0.5f * Ease.sin(t * (2 + i % 5) + i);
            WorldQuads.billboard(stage.backdropGlow(
                            ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                    nx, ny, nz, 0.9f, 0f, stage.right, stage.up,
                    alpha(WEISS, 0.8f * d * flick));
        }
    }

    /**
     * Turns a grid vertex's r, g, b (entries 3 to 5) into a colour at brightness bright. Each
     * channel is capped at 1.
     */
    private static int color(float[] p, float bright) {
        return ShowEffects.color(bright,
                Math.min(1f, p[3]), Math.min(1f, p[4]), Math.min(1f, p[5]));
    }

    /**
     * Summoning circle on the ground at view (0, 0.06, -1). Two rings, plus six beams that each
     * join points 120° apart on a 3.1 radius, forming two interlaced triangles that turn at 0.25
     * rad/s. Fourteen glyphs on radius 3 turn the other way at 0.4 rad/s. Everything fades with
     * runes(t) times dim(t).
     */
    private void runes(ArsenalStage stage, float t) {
        float a = WorldBreak.runes(t) * WorldBreak.dim(t);
        if (a <= 0.01f) {
            return;
        }
        float[] c = stage.view(0, 0.06f, -1f);
        stage.groundRing(c[0], c[1], c[2], 3.6f, alpha(LILA, 0.85f * a));
        stage.groundRing(c[0], c[1] + 0.01f, c[2], 2.4f, alpha(CYAN, 0.6f * a));
        for (int i = 0; i < 6; i++) {
            double a0 = i * Math.PI / 3 + t * 0.25;
            double a1 = a0 + 2 * Math.PI / 3;
            stage.groundBeam(
                    new float[] {c[0] + (float) Math.cos(a0) * 3.1f, c[1] + 0.02f, c[2] + (float) Math.sin(a0) * 3.1f},
                    new float[] {c[0] + (float) Math.cos(a1) * 3.1f, c[1] + 0.02f, c[2] + (float) Math.sin(a1) * 3.1f},
                    0.12f, alpha(LILA, 0.8f * a));
        }
        for (int i = 0; i < 14; i++) {
            double ang = i * 2 * Math.PI / 14 - t * 0.4;
            // The index (i·7) % length spreads neighbouring slots across the rune textures.
            WorldQuads.ground(stage.glowing(ShowEffects.RUNES[(i * 7) % ShowEffects.RUNES.length]),
                    c[0] + (float) Math.cos(ang) * 3f, c[1] + 0.03f, c[2] + (float) Math.sin(ang) * 3f, 0.28f,
                    alpha(CYAN, a));
        }
    }

    private void cracks(ArsenalStage stage, float t) {
        float vis = WorldBreak.crackGlow(t);
        float prog = WorldBreak.cracks(t);
        // Nothing is drawn until the front passes 0.1. Every main crack starts 1.6 units out, so
        // no segment could show earlier anyway.
        if (vis <= 0.01f || prog <= 0.1f) {
            return;
        }
        float flick = 0.85f + 0.15f * Ease.sin(t * 13);
        for (int i = 0; i < cracks.size(); i++) {
            float[] pts = cracks.get(i);
            float[] reach = reaches.get(i);
            boolean branchy = branch.get(i);
            // A segment shows once its start distance is within prog, and the last visible one is
            // cut at fraction f. Example: distances 10 and 12.5 with prog 11 give f = 0.4, so the
            // segment ends 40% of the way along. The loop stops at the first point beyond the
            // front.
            for (int j = 0; j < reach.length - 1; j++) {
                if (reach[j] > prog) break;
                float f = reach[j + 1] <= prog ? 1f
                        : (prog - reach[j]) / Math.max(0.01f, reach[j + 1] - reach[j]);
                float sx = pts[j * 2], sz = pts[j * 2 + 1];
                float ex = sx + (pts[j * 2 + 2] - sx) * f, ez = sz + (pts[j * 2 + 3] - sz) * f;
                float[] g0 = onGround(stage, sx, sz, 0.12f);
                float[] g1 = onGround(stage, ex, ez, 0.12f);
                // Main cracks are 0.26 wide and branches 0.16. The lilac glow beam is three times
                // that width.
                float w = branchy ? 0.16f : 0.26f;
                // Glut: breiter lila Schein, orangener Kern
                stage.beam(g0, g1, w * 3f, alpha(LILA, 0.5f * vis));
                stage.beam(g0, g1, w, alpha(ORANGE, 0.95f * vis * flick));
                // Only the growing end of a main crack gets the glowing tip light.
                if (f < 1f && !branchy) {
                    // Rissspitze glimmt
                    stage.light(g1[0], g1[1] + 0.3f, g1[2], 1.6f, alpha(ORANGE, 0.8f * vis));
                }
            }
        }
    }

    /**
     * Drops a scene point (s, f) onto the surface. It converts to absolute x and z, reads cellAt
     * there, adds lift and passes the result to stage.view.
     */
    private float[] onGround(ArsenalStage stage, float s, float f, float lift) {
        double gx = stage.x(s, f), gz = stage.z(s, f);
        return stage.view(gx, stage.cellAt(gx, gz) + lift, gz);
    }

    private void plates(ArsenalStage stage, float t) {
        // WorldBreak.plate fills this buffer. Entries 0 and 2 are the plate position, 1 its lift
        // above the ground, 3 to 5 the angles for stage.axes, and 6 its visibility; plates at 0 or
        // below are skipped.
        float[] info = new float[7];
        ViewQuads block = stage.solid(look.top());
        ViewQuads side = stage.solid(look.side());
        ViewQuads stone = stage.solid(STEIN);
        ViewQuads deep = stage.solid(DEEPSLATE);
        ViewQuads lava = stage.solid(ArsenalTextures.LAVA);
        // The lava texture steps through 20 frames at 10 per second. At t = 3.27 the frame is 32 %
        // 20 = 12, sampling v from 0.60 to 0.65.
        int f = ((int) (t * 10)) % 20;
        float v0 = f / 20f, v1 = (f + 1) / 20f;
        int igelbein = look.tint() == -1 ? -1 : look.tint();
        float dim = WorldBreak.dim(t);
        for (int i = 0; i < WorldBreak.PLATES_LIST.size(); i++) {
            WorldBreak.plate(i, t, info);
            if (info[6] <= 0) continue;
            WorldBreak.Plate p = WorldBreak.PLATES_LIST.get(i);
            float gy = plateGround[i];
            // die Bodenkontur unter der Platte glimmt
            float[] ground = stage.view(p.s(), gy + 0.03f, p.f());
            pits[i].draw(stage, 1f, t, 0.85f * dim);
            stage.light(ground[0], ground[1] + 0.6f, ground[2], p.width() * 0.9f,
                    alpha(ORANGE, (0.26f + 0.08f * Ease.sin(t * 1.9f + i)) * dim));
            // pf holds the plate's three axes in entries 0–2, 3–5 and 6–8. Entries 3–5 act as its
            // up axis, so subtracting multiples of them hangs the rock layers below the tilted
            // plate.
            float[] pf = stage.axes(info[3], info[4], info[5]);
            // Plate centre is ground plus lift minus half the thickness, so at lift 0 the plate's
            // top is level with the ground.
            float[] pp = stage.view(info[0], gy + info[1] - p.thick() / 2f, info[2]);
            // die Platte aus dem echten Boden, darunter Stein und Tiefenschiefer
            Blocks3D.box(block, side, stone, pp[0], pp[1], pp[2], pf, p.width() / 2f, p.thick() / 2f,
                    p.depth() / 2f, igelbein, -1, 1f);
            // The stone chunk's centre sits 0.8 below the underside, which is its half height. The
            // deepslate chunk sits 1.6 lower still. Their footprints are about two thirds and one
            // third of the plate's.
            float below = p.thick() / 2f + 0.8f;
            float[] pf0 = {pp[0] - pf[3] * below, pp[1] - pf[4] * below, pp[2] - pf[5] * below};
            Blocks3D.box(stone, stone, stone, pf0[0], pf0[1], pf0[2], pf, p.width() * 0.33f, 0.8f, p.depth() * 0.33f,
                    -1, 1f);
            float deeper = below + 1.6f;
            float[] pf1 = {pp[0] - pf[3] * deeper, pp[1] - pf[4] * deeper, pp[2] - pf[5] * deeper};
            Blocks3D.box(deep, deep, deep, pf1[0], pf1[1], pf1[2], pf, p.width() * 0.16f, 0.8f, p.depth() * 0.16f,
                    -1, 1f);
            // Amethyst darauf
            if (p.crystal()) {
                for (int k = 0; k < 3; k++) {
                    // Three crystals sit along the width at −0.22, 0 and +0.22 of it, shifted in
                    // depth by the seed. Their half heights are 1.2, 1.7 and 2.2, and the offset
                    // of half the thickness plus h along the up axis stands each one on the top
                    // face.
                    float ox = (k - 1) * p.width() * 0.22f, oz = ((k * 7 + p.seed()) % 3 - 1) * p.depth() * 0.2f;
                    float[] pa = stage.axes(info[3] + k * 40, info[4] + (k - 1) * 18, info[5] + 10);
                    float h = 1.2f + 0.5f * k;
                    float[] ap = {pp[0] + pf[3] * (p.thick() / 2f + h) + pf[0] * ox + pf[6] * oz,
                            pp[1] + pf[4] * (p.thick() / 2f + h) + pf[1] * ox + pf[7] * oz,
                            pp[2] + pf[5] * (p.thick() / 2f + h) + pf[2] * ox + pf[8] * oz};
                    ViewQuads amet2 = stage.solid(AMET);
                    Blocks3D.box(amet2, amet2, amet2,
                            ap[0], ap[1], ap[2], pa, 0.32f, h, 0.32f, TUERKIS, 1f);
                    stage.light(ap[0], ap[1], ap[2], 2.2f, alpha(TUERKIS, 0.45f * dim));
                }
            }
            // Lava stürzt
            if (p.lava() && info[1] > 2f) {
                float fall = Math.min(9f, info[1] * 0.7f);
                float[] top = pf1;
                float[] bot = {pf1[0], pf1[1] - fall, pf1[2]};
                lavaFall(stage, lava, top, bot, 0.35f, v0, v1);
                stage.light(bot[0], bot[1], bot[2], 1.5f, alpha(ORANGE, 0.4f * dim));
            }
        }
    }

    /**
     * Draws one textured quad along the fall. The width axis is the cross product of the fall
     * vector and the midpoint, which is also the direction from the view origin, so the band faces
     * the camera. When the fall points straight at the camera the product vanishes and nothing is
     * drawn. The width is scaled to radius, and the length half axis is half the fall; u runs 0 to
     * 1 across and v spans the current animation frame.
     */
    private void lavaFall(ArsenalStage stage, ViewQuads lava, float[] top, float[] bot, float radius,
            float v0, float v1) {
        // ein Band entlang des Falls, quer zur Blickrichtung
        float mx = (top[0] + bot[0]) / 2, my = (top[1] + bot[1]) / 2, mz = (top[2] + bot[2]) / 2;
        float ax = bot[0] - top[0], ay = bot[1] - top[1], az = bot[2] - top[2];
        float rx = ay * mz - az * my, ry = az * mx - ax * mz, rz = ax * my - ay * mx;
        float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (len < 1.0e-5f) {
            return;
        }
        float scale = radius / len;
        rx = rx * scale;
        ry = ry * scale;
        rz = rz * scale;
        lava.plane(mx, my, mz, rx, ry, rz, ax / 2, ay / 2, az / 2, 0, v0, 1, v1, -1, 15728880);
    }

    private void pillars(ArsenalStage stage, float t) {
        ViewQuads s = stage.solid(BASALT_S);
        ViewQuads e = stage.solid(BASALT_T);
        for (int i = 0; i < WorldBreak.PILLARS_LIST.size(); i++) {
            float up = WorldBreak.pillar(i, t);
            if (up <= 0.01f) continue;
            WorldBreak.Pillar p = WorldBreak.PILLARS_LIST.get(i);
            float h = p.height() * up;
            // The centre is ground + h − height/2, so the full-size column slides up through the
            // ground. Its top is at ground level when up is 0 and at ground + height when up is 1.
            float[] pp = stage.view(p.s(), pillarGround[i] + h - p.height() / 2f, p.f());
            // Each pillar gets a fixed yaw of i·23°.
            float[] pf = stage.axes(i * 23, 0, 0);
            Blocks3D.box(e, s, e, pp[0], pp[1], pp[2], pf, p.width() / 2f, p.height() / 2f, p.width() / 2f, 0xffb8b0c0, 1f);
        }
    }

    private void towers(ArsenalStage stage, float t) {
        ViewQuads obsi = stage.solid(OBSI);
        ViewQuads weint = stage.solid(WEINT);
        ViewQuads amet = stage.solid(AMET);
        float lit = WorldBreak.towerLights(t);
        for (int i = 0; i < 4; i++) {
            float up = WorldBreak.towerUp(i, t);
            if (up <= 0.005f) continue;
            float[] sp = WorldBreak.tower(i);
            // The tower spot is scaled in place by far before anything is drawn.
            sp[0] *= far;
            sp[1] *= far;
            float s = far;
            // The base starts 60·far below the ground and rises linearly with up. At up = 0.5 and
            // far = 1 it is 30 under.
            float base = towerGround[i] - (1f - up) * 60f * s;
            float[] tf = stage.axes(WorldBreak.TOWER_ANGLES[i], 0, 0);
            // Dreistufig, verjüngend
            float w = 9f * s;
            // Each tier is (half width, bottom, top). At far = 1 the half widths are 4.5, 3.42 and
            // 2.52, spanning 0–20, 20–38 and 38–52. The middle tier uses crying obsidian.
            float[][] stage3 = {
                    {w / 2f, 0, 20f * s}, {w * 0.38f, 20f * s, 38f * s}, {w * 0.28f, 38f * s, 52f * s}};
            for (int l = 0; l < 3; l++) {
                float[] st = stage3[l];
                float[] cp = stage.view(sp[0], base + (st[1] + st[2]) / 2f, sp[1]);
                ViewQuads box = l == 1 ? weint : obsi;
                Blocks3D.box(box, box, box, cp[0], cp[1], cp[2], tf, st[0], (st[2] - st[1]) / 2f, st[0], -1, 2f);
                // Lichtpfosten an den Kanten
                if (lit > 0.01f && l < 2) {
                    for (int c = 0; c < 4; c++) {
                        float ox = (c % 2 == 0 ? 1 : -1) * st[0] * 1.02f;
                        float oz = (c < 2 ? 1 : -1) * st[0] * 1.02f;
                        float[] a = {cp[0] + tf[0] * ox + tf[6] * oz, stage.view(0, base + st[1], 0)[1],
                                cp[2] + tf[2] * ox + tf[8] * oz};
                        float[] b2 = {a[0], stage.view(0, base + st[2], 0)[1], a[2]};
                        stage.beam(a, b2, 0.35f * s, alpha(l == 0 ? LILA : CYAN, 0.8f * lit));
                    }
                }
                // ein Leuchtreif um jede Stufe
                if (lit > 0.01f) {
                    float[] ring = stage.view(sp[0], base + st[2] - 0.6f, sp[1]);
                    WorldQuads.ground(stage.glowing(ShowEffects.CIRCLE), ring[0], ring[1], ring[2],
                            st[0] * 2.1f, alpha(l == 1 ? CYAN : LILA, 0.9f * lit));
                }
            }
            // zwei breite Energieringe, die schweben und pulsieren
            for (int l = 0; l < 2; l++) {
                // Two hovering rings sit at 14 and 32 (times far) above the base and bob by 1.5.
                // Until the tower lights come on, their opacity follows 0.3 of the rise progress.
                float y = base + (14 + 18 * l) * s + 1.5f * Ease.sin(t * 1.3f + i + l);
                float[] re = stage.view(sp[0], y, sp[1]);
                WorldQuads.ground(stage.glowing(ShowEffects.CIRCLE), re[0], re[1], re[2],
                        w * (1.3f + 0.15f * Ease.sin(t * 2f + l)), alpha(l == 0 ? LILA : CYAN, 0.7f * Math.max(lit, 0.3f * up)));
            }
            // der Kristallkopf
            float[] head = stage.view(sp[0], base + 56f * s, sp[1]);
            float[] cf = stage.axes(t * 30 + i * 20, 45, 35);
            Blocks3D.box(amet, amet, amet, head[0], head[1], head[2], cf, 2.2f * s, 2.2f * s, 2.2f * s, CYAN, 1f);
            stage.light(head[0], head[1], head[2], (9f + 4f * lit) * s, alpha(CYAN, 0.25f + lit * 0.5f));
            // Lichtströme hinauf zur Sonne
            float str = WorldBreak.streams(t);
            if (str > 0.01f) {
                stream(stage, head, sunView(stage), CYAN, str, t + i);
            }
        }
    }

    /**
     * Quadratic Bézier from 'from' to 'to'. The control point lies midway and 14 above the higher
     * end, so the stream arches. It is drawn as 14 segments, each a wide coloured beam with a thin
     * white core.
     */
    private void stream(ArsenalStage stage, float[] from, float[] to, int color, float str, float phase) {
        float[] ctrl = {(from[0] + to[0]) / 2, Math.max(from[1], to[1]) + 14f, (from[2] + to[2]) / 2};
        float[] prev = from;
        int n = 14;
        for (int i = 1; i <= n; i++) {
            float u = (float) i / n, v = 1f - u;
            float[] p = {
                    v * v * from[0] + 2 * v * u * ctrl[0] + u * u * to[0],
                    v * v * from[1] + 2 * v * u * ctrl[1] + u * u * to[1],
                    v * v * from[2] + 2 * v * u * ctrl[2] + u * u * to[2]};
            stage.beam(prev, p, 1.1f, alpha(color, 0.45f * str));
            stage.beam(prev, p, 0.3f, alpha(WEISS, 0.7f * str));
            prev = p;
        }
        // wandernde Perlen entlang des Stroms
        for (int i = 0; i < 3; i++) {
            // Three beads a third apart travel the curve at 0.45 of its length per unit of phase.
            // With phase 2 they sit at u = 0.9, 0.233 and 0.567.
            float u = (phase * 0.45f + i / 3f) % 1f, v = 1f - u;
            float[] p = {
                    v * v * from[0] + 2 * v * u * ctrl[0] + u * u * to[0],
                    v * v * from[1] + 2 * v * u * ctrl[1] + u * u * to[1],
                    v * v * from[2] + 2 * v * u * ctrl[2] + u * u * to[2]};
            stage.light(p[0], p[1], p[2], 3.5f, alpha(color, 0.9f * str));
        }
    }

    private void arcs(ArsenalStage stage, float t) {
        for (int i = 0; i < WorldBreak.ARCS_LIST.size(); i++) {
            float up = WorldBreak.arc(i, t);
            if (up <= 0.01f) continue;
            WorldBreak.Arc arc = WorldBreak.ARCS_LIST.get(i);
            float[] a = WorldBreak.tower(arc.from());
            float[] b = WorldBreak.tower(arc.to());
            // Each arc runs between two tower tops at its height, ending at 0.9 of that height on
            // the target tower.
            float[] s0 = stage.view(a[0] * far, towerGround[arc.from()] + arc.height() * far, a[1] * far);
            float[] s1 = stage.view(b[0] * far, towerGround[arc.to()] + arc.height() * 0.9f * far, b[1] * far);
            // The t·20 term changes the seed 20 times per second, so the bolt's shape jumps. The
            // i·7919 term keeps simultaneous arcs distinct.
            stage.lightning(s0, s1, i * 7919L + (long) (t * 20), 0.35f, alpha(WEISS, up), alpha(CYAN, 0.55f * up));
            stage.light(s1[0], s1[1], s1[2], 10f, alpha(CYAN, 0.6f * up));
        }
        for (int i = 0; i < WorldBreak.BOLTS.size(); i++) {
            float up = WorldBreak.bolt(i, t);
            if (up <= 0.01f) continue;
            WorldBreak.Bolt b = WorldBreak.BOLTS.get(i);
            // Ground bolts start 52·far up above 0.85 of their ground spot. Their seed is fixed,
            // so the shape stays the same while they fade.
            stage.lightning(stage.view(b.s() * 0.85f, 52f * far, b.f() * 0.85f),
                    onGround(stage, b.s(), b.f(), 0), i * 104729L, 0.3f, alpha(WEISS, up), alpha(LILA, 0.6f * up));
        }
    }

    /**
     * Position of ring piece i of 56 in unscaled background coordinates, or null while the piece
     * is absent. It returns x, y, z, the piece's angle in degrees, and 1 − ringBurst as a size
     * factor. The circle has radius 62, grows to 111.6 at full burst, is tilted 22° about the x
     * axis and is centred 58 up. With no turn or burst, piece 0 sits at (62, 58, 0).
     */
    private static float[] ringPiece(int i, float t) {
        float a = WorldBreak.ringPiece(i, t);
        if (a <= 0) {
            return null;
        }
        double ang = i * 2 * Math.PI / 56 + Math.toRadians(WorldBreak.ringTurn(t));
        float over = WorldBreak.ringBurst(t);
        float radius = 62f * (1f + 0.8f * over);
        double tilt = Math.toRadians(22);
        // Kreis um 22° gekippt
        float x = (float) Math.cos(ang) * radius;
        float zc = (float) Math.sin(ang) * radius;
        float y = 58f - zc * (float) Math.sin(tilt);
        float z = zc * (float) Math.cos(tilt);
        float fade = 1f - a;
        // der Abgang: die Trümmer fliegen nach außen und oben
        float ox = x * (1f + 1.4f * fade), oz = z * (1f + 1.4f * fade);
        float oy = y + 50f * fade;
        // zum Schluss zieht es alles zur Sonne hin
        float toward = 0.22f * WorldBreak.pull(t);
        // Blends at most 22% of the way toward (0, 30, 78), the sun's spot before farView applies
        // far.
        float ex = ox + (0f - ox) * toward, ey = oy + (30f - oy) * toward, ez = oz + (78f - oz) * toward;
        return new float[] {ex, ey, ez, (float) Math.toDegrees(ang), 1f - over};
    }

    /** Ein gekippter Ring aus Obsidian- und Purpurblöcken, mit Ketten verbunden. */
    private void ring(ArsenalStage stage, float t) {
        if (t < 14.5f) {
            return;
        }
        ViewQuads obsi = stage.solid(OBSI);
        ViewQuads purpur = stage.solid(PURPUR);
        float k = WorldBreak.dim(t);
        float[] first = null, prev = null, pp = null;
        // The loop runs to 56 inclusive. The extra step revisits piece 0 only to draw the closing
        // chain link, never a second block. A missing or shrunken piece resets prev, so the chain
        // breaks at that gap.
        for (int i = 0; i <= 56; i++) {
            float[] p = ringPiece(i % 56, t);
            if (p == null || p[4] <= 0.02f) {
                prev = null;
                continue;
            }
            float[] pos = farView(stage, p[0], p[1], p[2]);
            if (i < 56) {
                // Even and odd pieces spin in opposite directions at 20° per second.
                float[] pf = stage.axes(-p[3] + t * 20 * (i % 2 == 0 ? 1 : -1), 30 + i * 13, i * 29);
                // (i·5) % 3 cycles through 0, 2, 1, giving size factors 0.8, 1.2 and 1.0, scaled
                // by the burst factor p[4] and by far.
                float s = 2.4f * p[4] * (0.8f + 0.4f * ((i * 5) % 3) / 2f) * far;
                ViewQuads stein = i % 4 == 0 ? purpur : obsi;
                Blocks3D.box(stein, stein, stein, pos[0], pos[1], pos[2], pf, s, s * 0.8f, s, -1, 2f);
                if (i % 4 == 0) {
                    stage.light(pos[0], pos[1], pos[2], 5f, alpha(LILA, 0.55f * k * p[4]));
                }
            }
            // Kettenglieder verbinden die Trümmer, solange sie zusammenhalten
            if (prev != null && WorldBreak.ringBurst(t) < 0.3f) {
                stage.beam(pp, pos, 0.9f, alpha(LILA, 0.5f * k * p[4]));
                stage.beam(pp, pos, 0.25f, alpha(CYAN, 0.8f * k * p[4]));
            }
            prev = p;
            pp = pos;
            if (first == null) {
                first = p;
            }
        }
    }

    /** Die Portale: ein Sternenfeld mit Wirbel, umkreist von Tiefenschieferbrocken. */
    private void portals(ArsenalStage stage, float t) {
        ViewQuads deep = stage.solid(DEEPSLATE);
        for (int i = 0; i < WorldBreak.PORTAL_ANGLES.length; i++) {
            float open = WorldBreak.portalOpen(i, t);
            if (open <= 0.01f) {
                continue;
            }
            float[] spot = WorldBreak.portal(i);
            float[] c = farView(stage, spot[0], spot[1], spot[2]);
            float[] pf = stage.axes(WorldBreak.PORTAL_ANGLES[i], 0, 0);
            // ax and az are the horizontal components of the yaw frame's x axis. Together with
            // world up they span a vertical disc facing along the yaw.
            float ax = pf[0], az = pf[2];
            float rr = 10f * open * far;
            // die Portalfläche ist ein Sternenfeld
            ViewQuads st = ShowEffects.starfield(stage.batches);
            int n = 28;
            for (int k = 0; k < n; k++) {
                double a0 = k * 2 * Math.PI / n, a1 = (k + 1) * 2 * Math.PI / n;
                // The rim wobbles by 6% in five lobes that travel with t.
                float s0 = 1f + 0.06f * Ease.sin((float) a0 * 5 + t * 3);
                float s1 = 1f + 0.06f * Ease.sin((float) a1 * 5 + t * 3);
                st.fan(c[0], c[1], c[2],
                        c[0] + ax * (float) Math.cos(a0) * rr * s0, c[1] + (float) Math.sin(a0) * rr * s0,
                        c[2] + az * (float) Math.cos(a0) * rr * s0,
                        c[0] + ax * (float) Math.cos(a1) * rr * s1, c[1] + (float) Math.sin(a1) * rr * s1,
                        c[2] + az * (float) Math.cos(a1) * rr * s1);
            }
            // ein kosmischer Wirbel kreist im Portal
            float r0 = t * 1.6f + i;
            // The vortex's two half axes are perpendicular and rotate with r0 = 1.6t + i, spinning
            // the texture at 1.35 of the disc radius.
            float px = (float) Math.cos(r0) * rr * 1.35f, py = (float) Math.sin(r0) * rr * 1.35f;
            stage.glowing(ShowEffects.VORTEX).plane(
                    c[0], c[1], c[2], ax * px, py, az * px, -ax * py, px, -az * py,
                    alpha(LILA, 0.8f), 15728880);
            stage.glowing(ShowEffects.CIRCLE).plane(
                    c[0], c[1], c[2], ax * rr * 1.12f, 0, az * rr * 1.12f,
                    0, rr * 1.12f, 0, alpha(0xffe0a0ff, 0.9f), 15728880);
            stage.light(c[0], c[1], c[2], rr * 3f, alpha(LILA, 0.35f));
            // Tiefenschieferbrocken kreisen ums Portal
            for (int j = 0; j < 16; j++) {
                double ang = j * 2 * Math.PI / 16 + t * 0.5 * (i % 2 == 0 ? 1 : -1);
                // Chunks orbit at 1.55, 1.67, 1.79 or 1.91 times the disc radius, in the opposite
                // direction on alternating portals. Their sizes are 0.7, 1.2 or 1.7 times far.
                float d2 = rr * (1.55f + 0.12f * ((j * 3) % 4));
                float[] p = {c[0] + ax * (float) Math.cos(ang) * d2,
                        c[1] + (float) Math.sin(ang) * d2, c[2] + az * (float) Math.cos(ang) * d2};
                float[] blitz = stage.axes(j * 40 + t * 25, j * 17 + t * 30, j * 11);
                float s = (0.7f + 0.5f * ((j * 7) % 3)) * far;
                Blocks3D.box(deep, deep, deep, p[0], p[1], p[2], blitz, s, s, s, -1, 2f);
            }
            // seine Lichtströme hinauf zur Sonne
            float str = WorldBreak.streams(t);
            if (str > 0.01f) {
                // Portal streams also fade with the portal's own opening.
                stream(stage, c, sunView(stage), LILA, str * open, t * 1.3f + i);
            }
        }
    }

    /** Die gesprengten Blöcke und ihr Abgang. */
    private void pieces(ArsenalStage stage, float t) {
        if (t < 20f) {
            return;
        }
        // WorldBreak.piece fills this buffer: entries 0–2 are the position, 3 the edge length and
        // 4 the glow. Pieces at or below size 0.02 are skipped.
        float[] pc = new float[5];
        ViewQuads[] v = {
                stage.solid(look.top()), stage.solid(ERDE), stage.solid(STEIN)};
        int ig = look.tint() == -1 ? -1 : look.tint();
        for (int i = 0; i < WorldBreak.PIECES.size(); i++) {
            WorldBreak.piece(i, t, pc);
            if (pc[3] <= 0.02f) continue;
            WorldBreak.Piece p = WorldBreak.PIECES.get(i);
            float[] pos = stage.view(pc[0], pc[1], pc[2]);
            float[] pf = stage.axes(p.seed() % 360 + t * (20 + p.seed() % 40), t * (15 + p.seed() % 30),
                    p.seed() % 90);
            // seed % 3 picks the tinted ground top, dirt or stone. The seed also sets the starting
            // angle and tumble rates.
            ViewQuads typ = v[p.seed() % 3];
            Blocks3D.box(typ, typ, typ, pos[0], pos[1], pos[2], pf, pc[3] / 2f, pc[3] / 2f, pc[3] / 2f,
                    p.seed() % 3 == 0 ? ig : -1, 4f);
            // Trümmer glühen kurz nach
            if (pc[4] > 0.3f) {
                stage.light(pos[0], pos[1], pos[2], 1.4f, alpha(ORANGE, 0.5f * pc[4]));
            }
        }
    }

    /** Die Sonne mit ihrem Schein und ihren Strahlen. */
    private void sun(ArsenalStage stage, float t) {
        float grow = WorldBreak.sun(t) * far;
        if (grow <= 0.01f) {
            return;
        }
        float[] c = sunView(stage);
        // While the sun is being crushed, the flicker dips its lights and rays by up to 30%,
        // pulsing with |sin(31t)|.
        float flick = 1f - 0.3f * WorldBreak.crush(t) * Math.abs(Ease.sin(t * 31));
        stage.light(c[0], c[1], c[2], grow * 9f, alpha(ORANGE, 0.22f * flick));
        stage.light(c[0], c[1], c[2], grow * 3.4f, alpha(0xffffb050, 0.7f * flick));
        // Twelve rays lie in the screen plane spanned by stage.right and stage.up, 30° apart, with
        // alternate ones turning opposite ways. Their length swings around 2.2 times grow, by
        // ±0.8.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6 + t * 0.2 * (i % 2 == 0 ? 1 : -1);
            float len = grow * (2.2f + 0.8f * Ease.sin(t * 2.3f + i * 1.7f));
            stage.beam(c, new float[] {
                            c[0] + (stage.right.x * (float) Math.cos(a) + stage.up.x * (float) Math.sin(a)) * len,
                            c[1] + (stage.right.y * (float) Math.cos(a) + stage.up.y * (float) Math.sin(a)) * len,
                            c[2] + (stage.right.z * (float) Math.cos(a) + stage.up.z * (float) Math.sin(a)) * len},
                    grow * 0.22f,
                    alpha(0xffffc060, 0.45f * flick));
        }
        stage.glow(BigTextures.SUN, c[0], c[1], c[2], grow, t * 0.08f, alpha(WEISS, 1f));
        stage.light(c[0], c[1], c[2], grow * 1.25f, alpha(WEISS, 0.55f * flick));
    }

    /** Das Loch, das sich an der Stelle der Sonne öffnet. */
    private void hole(ArsenalStage stage, float t) {
        float open = WorldBreak.hole(t) * far;
        if (open <= 0.01f) {
            return;
        }
        float[] c = sunView(stage);
        // der Schwarzkörper frisst das Licht vor sich
        WorldQuads.billboard(stage.shaded(ShowEffects.SOFT), c[0], c[1], c[2], open * 3.2f,
                0, stage.right, stage.up, 0xd0000000);
        stage.light(c[0], c[1], c[2], open * 7f, alpha(0xff6030c0, 0.35f));
        // The swirl frame comes from axes(0, 72, 12) and turns in its own plane by r = −2.5t. u
        // and v are that frame's first and third axes rotated by r and scaled to 4.4·open.
        float r = -t * 2.5f;
        float sc = open * 4.4f;
        float[] lf = stage.axes(0, 72f, 12f);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        float ux = (lf[0] * cs + lf[6] * sn) * sc, uy = (lf[1] * cs + lf[7] * sn) * sc,
                uz = (lf[2] * cs + lf[8] * sn) * sc;
        float vx = (-lf[0] * sn + lf[6] * cs) * sc, vy = (-lf[1] * sn + lf[7] * cs) * sc,
                vz = (-lf[2] * sn + lf[8] * cs) * sc;
        // zwei Strudel: glühende Glut außen, helles Herz innen
        stage.glowing(ShowEffects.VORTEX).plane(c[0], c[1], c[2], ux, uy, uz, vx, vy, vz,
                alpha(0xffffa040, 1f), 15728880);
        stage.glowing(ShowEffects.VORTEX).plane(c[0], c[1], c[2], ux * 0.7f, uy * 0.7f, uz * 0.7f,
                vx * 0.7f, vy * 0.7f, vz * 0.7f, alpha(0xfffff0c0, 0.9f), 15728880);
        stage.glowing(ShowEffects.CIRCLE).plane(c[0], c[1], c[2], lf[0] * sc * 0.8f, lf[1] * sc * 0.8f,
                lf[2] * sc * 0.8f, lf[6] * sc * 0.8f, lf[7] * sc * 0.8f, lf[8] * sc * 0.8f,
                alpha(WEISS, 0.8f), 15728880);
        // das Innere: schwarz, reine Nacht
        WorldQuads.billboard(stage.solid(BigTextures.DISC), c[0], c[1], c[2], open, 0, stage.right,
                stage.up, 0xff000000);
        // glühender Rand, knapp vor der Scheibe
        float[] rand = {c[0] * 0.995f, c[1] * 0.995f, c[2] * 0.995f};
        stage.glow(ShowEffects.CIRCLE, rand[0], rand[1], rand[2], open * 1.12f, 0, alpha(0xffffe0b0, 0.95f));
        stage.glow(ShowEffects.CIRCLE, rand[0], rand[1], rand[2], open * 1.6f, 0, alpha(0xffffa040, 0.7f));
        stage.light(rand[0], rand[1], rand[2], open * 2.6f, alpha(0xffff8030, 0.35f));
    }

    /**
     * Der Titan erscheint, greift mit dem Arm nach der Sonne und wird
     * schließlich ins Loch gezogen.
     */
    private void titan(ArsenalStage stage, float t) {
        if (!WorldBreak.titan(t)) {
            return;
        }
        // devour s drives the swallow. Position slides from the arrival point to just below the
        // sun, height shrinks to 3% of 65·far, and yaw adds a full turn through 360·s², so most of
        // the spin comes late.
        float s = WorldBreak.devour(t);
        // Ankunft vor dem Kessel, dann der Sog zur Sonne
        float[] arrive = farView(stage, 0, WorldBreak.titanFeet(t), 88);
        float[] tgt = sunView(stage);
        float height = 65f * far * (1f - 0.97f * s);
        float[] pos = {Ease.mix(arrive[0], tgt[0], s),
                Ease.mix(arrive[1], tgt[1] - 2f * height, s),
                Ease.mix(arrive[2], tgt[2], s)};
        // beim Verschlingen dreht er sich
        float yaw = stage.facing() + 180f + 360f * s * s;
        // ein Sternenschlund öffnet sich unter ihm
        float collapse = Ease.window(t, 28.4f, 29.6f, 34f, 36f);
        if (collapse > 0.01f) {
            float er = 88f * far;
            // Abyss centre: ground height at scene (0, 88·far) plus 0.3, below the titan's arrival
            // point.
            float[] ep = stage.view(0, (float) (stage.groundAt(0, er) - stage.midY) + 0.3f, er);
            ViewQuads abgrund = ShowEffects.starfield(stage.batches);
            float rr = 34f * collapse * far;
            int n = 32;
            for (int i = 0; i < n; i++) {
                double a0 = i * 2 * Math.PI / n, a1 = (i + 1) * 2 * Math.PI / n;
                abgrund.fan(ep[0], ep[1], ep[2],
                        ep[0] + (float) Math.cos(a0) * rr, ep[1], ep[2] + (float) Math.sin(a0) * rr,
                        ep[0] + (float) Math.cos(a1) * rr, ep[1], ep[2] + (float) Math.sin(a1) * rr);
            }
            // und der Rand glüht auf
            WorldQuads.ground(stage.glowing(ShowEffects.CIRCLE), ep[0], ep[1] + 0.2f, ep[2],
                    rr * 1.12f, alpha(LILA, 0.9f * collapse));
        }
        class_4587 pose = stage.pose;
        // The push here is matched by the pop after the head lights. Everything between works in
        // the titan's scaled, mirrored model space.
        pose.method_22903();
        pose.method_46416(pos[0], pos[1], pos[2]);
        pose.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        pose.method_22905(height, height, height);
        // Modellraum wie bei Entity-Modellen: gespiegelt und um 1.501 versetzt
        pose.method_22905(-1f, -1f, 1f);
        pose.method_46416(0, -1.501f, 0);
        // Richtung von der Schulter zur Sonne im Modellraum
        Matrix3f rot = new Matrix3f(pose.method_23760().method_23761());
        Matrix3f inv = new Matrix3f(rot).invert();
        // The shoulder in model units is moved into view space by the full pose matrix, including
        // translation.
        Vector3f shoulder = new Vector3f(-0.3125f, 0.125f, 0);
        pose.method_23760().method_23761().transformPosition(shoulder);
        Vector3f toSun = new Vector3f(tgt[0] - shoulder.x, tgt[1] - shoulder.y, tgt[2] - shoulder.z);
        Vector3f dir = inv.transform(new Vector3f(toSun)).normalize();
        float reach = WorldBreak.reach(t);
        // Lerps the arm from straight up (0, 1, 0) toward the sun direction by reach. The result
        // is not renormalised.
        Vector3f arm = new Vector3f(0, 1, 0).lerp(dir, reach, new Vector3f());
        // Ratio of the shoulder-to-sun distance to an arm of 0.59375·height. With height 65 and
        // distance 30 it is about 0.78, so at full reach armLength is 0.78. Ratios above 1 are
        // capped at 1 and those below 0.6 raised to 0.6.
        float stretch = toSun.length() / (0.59375f * height);
        TitanModel.State st = new TitanModel.State();
        st.armLength = Ease.mix(1f, Math.max(0.6f, Math.min(1f, stretch)), reach);
        st.field_53328 = t * 20f;
        st.field_61820 = 15728880;
        st.field_61821 = 0;
        st.armX = arm.x;
        st.armY = arm.y;
        st.armZ = arm.z;
        st.tremble = 0.05f * WorldBreak.crush(t) * Ease.sin(t * 37);
        st.lift = Ease.window(t, 33f, 34.5f, 38.5f, 42.6f);
        st.headPitch = 0.25f * reach;
        titan.method_17087(st);
        TitanModel model = titan;
        // The body is submitted twice, texture layer then glow layer, without the arm. The arm
        // follows in its own pair of layers.
        stage.collector.method_73483(pose, class_12249.method_75994(BigTextures.TITAN),
                (entry, buffer) -> model.renderWithoutArm(entry, buffer));
        stage.collector.method_73483(pose, class_12249.method_76014(BigTextures.TITAN_GLOW),
                (entry, buffer) -> model.renderWithoutArm(entry, buffer));
        // Both arm render types are wrapped by DragonFireEffects.late once and then reused every
        // frame.
        if (armSkin == null) {
            armSkin = DragonFireEffects.late(class_12249.method_75994(BigTextures.TITAN_ARM));
            armGlow = DragonFireEffects.late(class_12249.method_76014(BigTextures.TITAN_ARM_GLOW));
        }
        stage.collector.method_73483(pose, armSkin, (entry, buffer) -> model.renderArm(entry, buffer));
        stage.collector.method_73483(pose, armGlow, (entry, buffer) -> model.renderArm(entry, buffer));
        // zwei Lichtpunkte am Kopf
        for (int side = -1; side <= 1; side += 2) {
            // Two light points at x = ±0.125 on the head are moved into view space. Their radii
            // scale with height/65, so they shrink as the titan is devoured.
            Vector3f spout = new Vector3f(side * 2 / 16f, -0.28125f, -0.26875f);
            pose.method_23760().method_23761().transformPosition(spout);
            stage.light(spout.x, spout.y, spout.z, 4.5f * height / 65f, alpha(0xffe0f0ff, 0.95f));
            stage.light(spout.x, spout.y, spout.z, 12f * height / 65f, alpha(CYAN, 0.4f));
        }
        pose.method_22909();
        // After the pop, the aura uses plain view coordinates, 1.8·height above the titan's
        // position, and fades out as s goes to 1.
        float[] aura = {pos[0], pos[1] + 1.8f * height, pos[2]};
        stage.glow(ShowEffects.CIRCLE, aura[0], aura[1], aura[2], 0.9f * height, t * 0.3f,
                alpha(0xffc0a0ff, 0.5f * (1f - s)));
    }

    /** Dein Werkzeug: fliegt ein, landet mit einem Aufploppen und dreht sich. */
    private void yours(ArsenalStage stage, float t) {
        if (!WorldBreak.tool(t)) {
            return;
        }
        float[] tp = tool(stage, t);
        // Aufploppen bei der Ankunft
        float land = Ease.outBack(Ease.seg(t, 45.2f, 45.8f), 1.6f);
        // The tool spins at 260° per second on top of the camera's facing.
        float yaw = stage.facing() + t * 260f;
        stage.item(9, stage.tool, tp[0], tp[1], tp[2], tp[3] * land, yaw, 0, -45f,
                ArsenalGlow.overlay(stage.material, 0.7f));
        stage.light(tp[0], tp[1], tp[2], 3.2f * land, alpha(CYAN, 0.6f));
        stage.light(tp[0], tp[1], tp[2], 1.4f * land, alpha(WEISS, 0.7f));
        // Verzauberungsaura: kreisende Runen
        if (stage.enchanted) {
            // Eight rune glyphs circle at 1.4 times the tool scale and bob by 0.3, each with its
            // own phase.
            for (int i = 0; i < 8; i++) {
                double a0 = i * Math.PI / 4 + t * 2f;
                stage.glow(ShowEffects.RUNES[(i * 3 + 1) % ShowEffects.RUNES.length],
                        tp[0] + (float) Math.cos(a0) * 1.4f * tp[3], tp[1] + 0.3f * Ease.sin(t * 3 + i),
                        tp[2] + (float) Math.sin(a0) * 1.4f * tp[3], 0.22f, 0, alpha(0xffd0a0ff, 0.9f));
            }
        }
    }

}
