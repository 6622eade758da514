package de.alvera.preiswaechter.games;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Mimi-Fußball auf einer Bahn im Raum. Wer zuerst drei Tore hat, gewinnt.
 *
 * <p>Der Ball wird angestoßen, wenn ein Spieler nah genug an ihn herankommt,
 * rollt mit Reibung weiter und prallt an den Seiten und neben den Toren ab.
 *
 * <p>Neben der maßgeblichen Simulation ({@link #step}) gibt es eine lokale
 * Vorhersage ({@link #predict}), die eigene Stöße sofort zeigt, und
 * {@link #adopt}, das gemeldete Zustände übernimmt und kleine Abweichungen
 * weich einlaufen lässt.
 */
public final class SoccerField {

    /** Abstand von der Mitte bis zur Torlinie. */
    public static final double HALF = 6.5;
    /** Halbe Breite der Bahn. */
    public static final double WIDTH = 4.0;
    /** So nah muss ein Spieler am Ball sein, um ihn zu treten. */
    public static final double KICK = 0.75;
    /** Halbe Torbreite. */
    public static final double GOAL = 1.4;
    /** Drei Tore siegen. */
    public static final int GOALS = 3;

    /**
     * Friction is exponential, so speed falls by e^(-1.1·t). After one second about a third of the
     * speed remains.
     */
    private static final double FRICTION = 1.1;
    private static final double MAX_SPEED = 9.0;
    /**
     * Seconds between a goal and the restart from the centre.
     */
    private static final double PAUSE = 2.5;
    /** Zeitkonstante, mit der eine erkannte Abweichung in die Lage einläuft. */
    private static final double CATCH_UP = 0.2;
    /** Abweichungen darüber laufen nicht ein, der Ball springt. */
    private static final double SNAP = 2.5;
    /**
     * So lange nach einem eigenen Stoß werden Meldungen ignoriert, die
     * diesen Stoß noch nicht enthalten.
     */
    private static final double WAIT = 0.9;

    // Bahn im Raum: Mittelpunkt und Richtung der Längsachse.
    final double cx;
    final double cy;
    final double cz;
    final double axis;

    // Ball und Tempo auf der Bahn: u längs, v quer.
    double u;
    double v;
    double vu;
    double vv;
    int scoreA;
    int scoreB;
    int goals;
    int kicks;

    /** Restzeit bis zum Anpfiff nach einem Tor. */
    double pause;

    // Sperrzeit bis zum nächsten Stoß, je Seite.
    private final double[] cooldown = new double[2];

    // Rest der Abweichung zum gemeldeten Zustand, der nach und nach in die
    // Lage des Balls einläuft.
    private double fixU;
    private double fixV;

    // Eigene Stöße, die noch keine Meldung bestätigt hat, und wie lange noch
    // auf die Bestätigung gewartet wird.
    private int unconfirmed;
    private double waitLeft;

    /** Stoßzahl der zuletzt übernommenen Meldung, -1 vor der ersten. */
    private int confirmed = -1;

    /**
     * The axis is in radians and measured in the x/z plane, as atan2 in between() produces it.
     * Positive u points along it.
     */
    public SoccerField(double cx, double cy, double cz, double axis) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.axis = axis;
    }

    /** Bahn zwischen zwei Punkten, die Längsachse läuft vom ersten zum zweiten. */
    public static SoccerField between(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Here atan2 takes z before x, which matches field() and world(). Example: points (0,0,0)
        // and (0,0,10) give axis π/2, so u runs along +z.
        double axis = Math.atan2(z2 - z1, x2 - x1);
        // The lower of the two y values is the floor height of the pitch.
        return new SoccerField((x1 + x2) / 2, Math.min(y1, y2), (z1 + z2) / 2, axis);
    }

    /**
     * Ein Takt der Simulation. Die Positionen beider Spieler sind {x, z} im
     * Raum oder null, dazu je ein Faktor für die Stoßkraft.
     */
    public void step(double dt, double[] mimiAt, double mimiFactor, double[] foeAt, double foeFactor) {
        // Once there is a winner, step() only clears the speed and changes nothing else. The score
        // is final from then on.
        if (winner() != 0) {
            // Spiel vorbei: der Ball steht.
            vu = 0;
            vv = 0;
            return;
        }
        // During the pause the rest of dt is dropped. The ball reappears only on the next call
        // after the countdown runs out.
        if (pause > 0) {
            pause -= dt;
            if (pause <= 0) {
                // Anpfiff: Ball zurück in die Mitte.
                u = 0;
                v = 0;
                vu = 0;
                vv = 0;
            }
            return;
        }
        // Side 0 kicks first. If both sides are in range in the same tick, the later kick sets the
        // final direction.
        kick(0, mimiAt, mimiFactor, dt);
        kick(1, foeAt, foeFactor, dt);
        if (roll(dt)) {
            // A goal past +HALF counts for A, one past -HALF for B.
            if (u > 0) {
                scoreA++;
            } else {
                scoreB++;
            }
            goals++;
            pause = PAUSE;
        }
    }

    /**
     * Lokale Vorhersage eines Takts: Stöße wirken sofort, Tore werden aber
     * nicht gezählt; den Stand liefert erst {@link #adopt}.
     *
     * @return ob in diesem Takt gestoßen wurde
     */
    public boolean predict(double dt, double[] mimiAt, double mimiFactor, double[] foeAt, double foeFactor) {
        // predict() must treat a won game and the restart pause the same way as step(), or the
        // prediction drifts from the server.
        if (winner() != 0) {
            vu = 0;
            vv = 0;
            return false;
        }
        if (pause > 0) {
            pause -= dt;
            if (pause <= 0) {
                // Anpfiff: Ball und offene Abweichung zurücksetzen.
                u = 0;
                v = 0;
                vu = 0;
                vv = 0;
                fixU = 0;
                fixV = 0;
            }
            return false;
        }
        // The kick counter is compared before and after, so only kicks from this tick count as
        // unconfirmed.
        int before = kicks;
        kick(0, mimiAt, mimiFactor, dt);
        kick(1, foeAt, foeFactor, dt);
        // The wait time runs down on every tick. adopt() only honours unconfirmed kicks while it
        // is still above zero.
        waitLeft -= dt;
        if (kicks > before) {
            // Neue eigene Stöße warten auf Bestätigung.
            unconfirmed += kicks - before;
            waitLeft = WAIT;
        }
        // The share of the remaining deviation applied this tick depends on dt. Example: dt 0.05
        // with CATCH_UP 0.2 gives 1-e^(-0.25) ≈ 0.22, so about 22% is applied.
        double glide = 1 - Math.exp(-dt / CATCH_UP);
        u += fixU * glide;
        v += fixV * glide;
        fixU -= fixU * glide;
        fixV -= fixV * glide;
        // After a local goal, any remaining correction would pull the ball away from behind the
        // goal line, so it is dropped.
        if (roll(dt)) {
            fixU = 0;
            fixV = 0;
        }
        return kicks > before;
    }

    /**
     * Den gemeldeten Zustand über die lokale Vorhersage legen. Tore,
     * Anpfiffpausen und große Abweichungen werden sofort übernommen,
     * kleine Abweichungen laufen weich ein.
     */
    public void adopt(SoccerField target, double dt) {
        // The score fields are overwritten every time, even if the position below is kept local.
        boolean anyGoal = target.goals != goals;
        // Stöße, die diese Meldung seit der letzten übernommenen neu enthält.
        int fresh = confirmed < 0 ? 0 : target.kicks - confirmed;
        scoreA = target.scoreA;
        scoreB = target.scoreB;
        goals = target.goals;
        // The kick counter never goes backwards. A report that is behind must not cancel local
        // kicks.
        kicks = Math.max(kicks, target.kicks);
        // The report is only skipped while it is missing local kicks and the wait time has not run
        // out. A goal always gets through.
        if (!anyGoal && unconfirmed > fresh && waitLeft > 0) {
            // Die Meldung kennt eigene Stöße noch nicht: Lage vorerst lokal lassen.
            return;
        }
        confirmed = target.kicks;
        unconfirmed = 0;
        pause = Math.max(0, target.pause - dt);
        // Die Meldung ist dt alt: Lage und Tempo auf jetzt vorrechnen.
        double[] ahead = target.ahead(dt);
        // Speed is damped over the same time as ahead() projects, capped at 1.5 s, so position and
        // speed fit together. During the pause it becomes 0.
        double settle = target.pause > 0 ? 0 : Math.exp(-FRICTION * Math.min(dt, 1.5));
        vu = target.vu * settle;
        vv = target.vv * settle;
        double du = ahead[0] - u;
        double dv = ahead[1] - v;
        // A jump of more than 2.5 blocks, a goal or a pause puts the ball in place directly.
        // Smoothing it in would show it sliding through the field.
        if (anyGoal || target.pause > 0 || Math.hypot(du, dv) > SNAP) {
            u = ahead[0];
            v = ahead[1];
            fixU = 0;
            fixV = 0;
            return;
        }
        fixU = du;
        fixV = dv;
    }

    /** Der Ball rollt ein Stück; true, wenn er dabei ins Tor geht. */
    private boolean roll(double dt) {
        // Damping comes before the move, so the speed used for this step is already reduced.
        double damp = Math.exp(-FRICTION * dt);
        vu *= damp;
        vv *= damp;
        u += vu * dt;
        v += vv * dt;
        // At the side line the ball bounces back at 70% of its speed.
        if (Math.abs(v) > WIDTH) {
            v = Math.signum(v) * WIDTH;
            vv = -vv * 0.7;
        }
        if (Math.abs(u) > HALF) {
            // The goal counts only if |v| is below half the goal width when the ball crosses the
            // goal line. Otherwise it bounces off the wall beside the goal.
            if (Math.abs(v) < GOAL) {
                // Tor: der Ball bleibt hinter der Torlinie liegen.
                u = Math.signum(u) * (HALF + 0.4);
                vu = 0;
                vv = 0;
                return true;
            }
            u = Math.signum(u) * HALF;
            vu = -vu * 0.7;
        }
        return false;
    }

    /** Stößt den Ball, wenn die Seite nah genug steht und ihre Sperre abgelaufen ist. */
    private void kick(int side, double[] at, double factor, double dt) {
        // The lock time keeps running down even without a player position, so it can go well below
        // zero.
        cooldown[side] -= dt;
        if (at == null || cooldown[side] > 0) {
            return;
        }
        double[] field = field(at[0], at[1]);
        double du = u - field[0];
        double dv = v - field[1];
        double distance = Math.sqrt(du * du + dv * dv);
        // A distance near 0 would be a division by nearly zero when working out the direction.
        // There is then no usable kick direction.
        if (distance > KICK || distance < 1.0E-4) {
            return;
        }
        // The direction points from the player to the ball. Example: factor 1 gives 3.2+1.4 = 4.6,
        // and the cap of 9 applies from factor 4.
        double speed = Math.min(MAX_SPEED, 3.2 + factor * 1.4);
        vu = du / distance * speed;
        vv = dv / distance * speed;
        // Without this lock, a player standing next to the ball would kick it again every tick.
        cooldown[side] = 0.3;
        kicks++;
    }

    /** Von Weltkoordinaten auf die Bahn: {längs, quer}. */
    public double[] field(double x, double z) {
        double dx = x - cx;
        double dz = z - cz;
        double cos = Math.cos(axis);
        double sin = Math.sin(axis);
        // Rotation by -axis, the inverse of world(). field(world(u,v)) gives back (u,v).
        return new double[] {dx * cos + dz * sin, -dx * sin + dz * cos};
    }

    /** Von der Bahn auf Weltkoordinaten. */
    public double[] world(double u, double v) {
        double cos = Math.cos(axis);
        double sin = Math.sin(axis);
        return new double[] {cx + u * cos - v * sin, cz + u * sin + v * cos};
    }

    /** 1, wenn A gewonnen hat, 2 für B, sonst 0. */
    public int winner() {
        // A is checked first. If both had three goals, A would be the winner.
        return scoreA >= GOALS ? 1 : scoreB >= GOALS ? 2 : 0;
    }

    public double centerX() {
        return cx;
    }

    public double centerY() {
        return cy;
    }

    public double centerZ() {
        return cz;
    }

    public double axis() {
        return axis;
    }

    public double ballAlong() {
        return u;
    }

    public double ballAcross() {
        return v;
    }

    public double speedAlong() {
        return vu;
    }

    public double speedAcross() {
        return vv;
    }

    public int scoreA() {
        return scoreA;
    }

    public int scoreB() {
        return scoreB;
    }

    public int goals() {
        return goals;
    }

    public int kicks() {
        return kicks;
    }

    /** Läuft nach einem Tor noch der Anpfiff-Countdown. */
    public boolean resting() {
        return pause > 0;
    }

    /** Bahn, Ball, Stand und Pause als JSON, Zahlen auf drei Nachkommastellen gerundet. */
    public JsonObject save() {
        JsonObject json = new JsonObject();
        json.add("f", numbers(cx, cy, cz, axis));
        json.add("b", numbers(u, v, vu, vv));
        json.add("s", numbers(scoreA, scoreB));
        json.addProperty("g", goals);
        json.addProperty("k", kicks);
        // Negative remaining pause from running down is reported as 0.
        json.addProperty("p", Math.max(0, pause));
        return json;
    }

    /** Aus einer Meldung, oder null, wenn sie unlesbar ist. */
    public static SoccerField load(JsonObject json) {
        try {
            JsonArray field = json.getAsJsonArray("f");
            SoccerField result = new SoccerField(
                    field.get(0).getAsDouble(), field.get(1).getAsDouble(),
                    field.get(2).getAsDouble(), field.get(3).getAsDouble());
            JsonArray ball = json.getAsJsonArray("b");
            result.u = ball.get(0).getAsDouble();
            result.v = ball.get(1).getAsDouble();
            result.vu = ball.get(2).getAsDouble();
            result.vv = ball.get(3).getAsDouble();
            JsonArray score = json.getAsJsonArray("s");
            result.scoreA = score.get(0).getAsInt();
            result.scoreB = score.get(1).getAsInt();
            result.goals = json.get("g").getAsInt();
            result.kicks = json.get("k").getAsInt();
            result.pause = json.get("p").getAsDouble();
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Wo der Ball in dt Sekunden stehen wird, nur mit Reibung gerechnet,
     * höchstens 1,5 Sekunden voraus und auf die Bahn begrenzt.
     */
    public double[] ahead(double dt) {
        if (pause > 0 || dt <= 0) {
            return new double[] {u, v};
        }
        // Zurückgelegter Weg bei exponentieller Reibung, geschlossen integriert.
        double drift = (1 - Math.exp(-FRICTION * Math.min(dt, 1.5))) / FRICTION;
        double ahead = u + vu * drift;
        double side = Math.max(-WIDTH, Math.min(WIDTH, v + vv * drift));
        // Lengthwise the limit allows the spot behind the goal line used after a goal. Bounces are
        // not included in the projection.
        return new double[] {Math.max(-HALF - 0.4, Math.min(HALF + 0.4, ahead)), side};
    }

    private static JsonArray numbers(double... values) {
        JsonArray array = new JsonArray();
        for (double value : values) {
            // Auf drei Nachkommastellen runden.
            array.add(Math.round(value * 1000) / 1000.0);
        }
        return array;
    }
}
