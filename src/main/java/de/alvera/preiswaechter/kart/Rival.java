package de.alvera.preiswaechter.kart;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/// A rival's recorded drive, played back a little behind real time so that late samples can still be
/// fitted in. Position, facing, pitch and drift are interpolated between the samples heard so far.
public final class Rival {

    /**
     * The worst lateness plus this margin gives the wanted delay, clamped to LEAST..MOST; e.g. 300
     * ms late asks for 450 ms, 1900 ms late is capped at 2000.
     */
    private static final long MARGIN = 150L;       // added to the worst lateness when not live
    static final long LEAST = 450L;                // smallest delay when not live
    static final long MOST = 2000L;                // largest delay ever used
    private static final long REMEMBER = 8000L;    // how long lateness measurements are kept
    /**
     * Trimming keeps at least two samples, so the extrapolation in sample always has a stride to
     * carry on.
     */
    private static final long KEEP = 6000L;        // how much of the past samples is kept
    private static final float SPRING = 9f;        // spring rate at which display corrections settle
    /**
     * Longer gaps are drawn straight, because a curve through far-apart samples can swing wide of
     * the real path.
     */
    private static final long DENSE = 150L;        // gaps up to this long are interpolated on a curve
    /**
     * Past the newest sample the path is carried on for at most this long and then holds still
     * until newer samples arrive.
     */
    private static final long ROLL = 250L;         // how far past the newest sample the path is carried on

    public final String name;
    /// When the race started, on the same clock as the samples.
    private final long start;

    public record Sample(long time, double x, double y, double z, float yaw, boolean drift, double distance, float pitch) {

        public Sample(long time, double x, double y, double z, float yaw, boolean drift, double distance) {
            this(time, x, y, z, yaw, drift, distance, 0f);
        }
    }

    /// The samples heard so far, ordered by time.
    private final List<Sample> way = new ArrayList<>();
    /// How late each arrival was, `{heard, missed ms}`.
    private final ArrayDeque<long[]> stale = new ArrayDeque<>();

    /// How far behind we show the rival; eases towards [#wanted].
    private long delay = 900L;
    /// Whether the rival is followed live, which allows a shorter delay.
    private boolean live;
    /// The sample time currently shown.
    private long shownAt = Long.MIN_VALUE;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    /// Measured speed in blocks per second.
    public float speed;
    public boolean drifting;
    /// How far along the track.
    public double distance;
    public int lap = 1;
    /// When she finished, in ms since the start, or negative while she still drives.
    public long finish = -1L;
    /// Whether a position has been shown yet.
    public boolean seen;
    public boolean gliding;
    public boolean tricking;

    public Rival(final String name, final long start) {
        this.name = name;
        this.start = start;
    }

    /// Takes in a batch of heard samples, in any order. Does nothing for an empty batch.
    public void news(final List<Sample> batch, final long heard) {

        if (batch.isEmpty())
            return;

        // Taken before inserting, so the lateness below is measured against the previous newest
        // sample.
        final Sample old = this.way.isEmpty() ? null : this.way.get(this.way.size() - 1);
        // The shown position is read before the batch changes the samples; it is compared with the
        // new position further down.
        final Sample view = this.shownAt == Long.MIN_VALUE ? null : this.sample(this.shownAt);

        for (final Sample sample : batch)
            this.insert(sample);

        final Sample now = this.way.get(this.way.size() - 1);

        this.newest = now;
        this.heardAt = heard;

        // Only the oldest samples are dropped, and at least two always stay.
        while (this.way.size() > 2 && now.time - this.way.get(0).time > KEEP)
            this.way.remove(0);

        /// When the batch brought newer samples, record how long after the previous newest one it arrived.
        if (old != null && now.time > old.time)
            this.stale.add(new long[] { heard, Math.max(0L, heard - old.time) });

        /// On the first batch, record how late its newest sample arrived.
        else if (old == null)
            this.stale.add(new long[] { heard, Math.max(0L, heard - now.time) });

        // Measurements older than REMEMBER are dropped, so one very late batch raises the delay
        // only for a while.
        while (!this.stale.isEmpty() && heard - this.stale.peekFirst()[0] > REMEMBER)
            this.stale.pollFirst();

        /// Whatever this batch changed at the shown time is not to jump in the picture: the difference
        /// becomes an offset that settles back to zero.
        if (view != null) {
            // The same time is read again after the insert; any difference comes from the new
            // samples alone.
            final Sample then = this.sample(this.shownAt);
            this.offset[0] += view.x - then.x;
            this.offset[1] += view.y - then.y;
            this.offset[2] += view.z - then.z;
            // The yaw difference is wrapped so a change across the seam between angles adds a
            // small offset, not nearly a full turn.
            this.offset[3] += Kart.wrap(view.yaw - then.yaw);
        }
    }

    /// How far behind we show the rival, in ms.
    public long delay() {

        return this.delay;
    }

    /// When the last batch was heard.
    public long heardAt() {

        return this.heardAt;
    }

    /// Where she is now by the own clock, carried on from the newest sample by the measured speed for
    /// at most a second. Never behind what is already shown.
    public double distanceNow(final long now) {

        if (this.newest == null)
            return this.distance;

        // The carry is clamped to 0..1 s, so a long silence cannot move her far ahead; e.g. 8
        // blocks/s for 2.5 s adds only 8.
        final double seconds = Math.max(0, Math.min(1000L, now - this.newest.time)) / 1000d;

        // Never below the shown distance, so the figure does not fall back when the estimate is
        // short.
        return Math.max(this.distance, this.newest.distance + this.speed * seconds);
    }

    private Sample newest;
    private long heardAt = Long.MIN_VALUE;

    /// The delay asked for: the worst recent lateness plus a margin, within the bounds for live or not.
    public long wanted() {

        long least = 0L;

        for (final long[] stale : this.stale)
            least = Math.max(least, stale[1]);

        /// No measurements at all: assume a default lateness.
        if (this.stale.isEmpty())
            least = 750L;

        // Live: 100..2000 with a 60 ms margin; not live: 450..2000 with 150. Without measurements
        // 750 ms gives 810 or 900.
        return live
            ? Math.max(LIVE_LEAST, Math.min(MOST, least + LIVE_MARGIN))
            : Math.max(LEAST, Math.min(MOST, least + MARGIN));
    }

    /// Smallest delay and margin when followed live.
    static final long LIVE_LEAST = 100L;
    private static final long LIVE_MARGIN = 60L;

    private static final float STRIDE = 350f;      // how fast the delay grows, ms per second
    private static final float ROLL_BACK = 90f;    // how fast the delay shrinks when not live, ms per second

    /// Whether the rival is followed live, which allows a shorter delay.
    public void live(final boolean live) {

        this.live = live;
    }

    private long lastNow = Long.MIN_VALUE;

    /// Moves the shown rival to the given time. The delay follows [#wanted] gradually rather than
    /// jumping.
    public void at(final long now) {

        if (this.way.isEmpty())
            return;

        // The first call has no previous time, so its step is zero: the delay stays put and the
        // spring does not move.
        final float time = this.lastNow == Long.MIN_VALUE
            ? 0f
            : Math.max(0f, (now - this.lastNow) / 1000f);

        this.lastNow = now;

        final long wanted = this.wanted();

        // Growth is at least 1 ms per call, so a zero step still makes progress; 0.1 s at 350 ms/s
        // adds 35 ms.
        if (wanted > this.delay)
            this.delay = Math.min(wanted, this.delay + Math.max(1, Math.round(time * STRIDE)));

        else if (wanted < this.delay)
            this.delay = Math.max(wanted, this.delay - Math.round(time * (this.live ? 150f : ROLL_BACK)));

        long shown = now - this.delay;

        /// And never walk back into the past: when merely the delay has shortened, the last time
        /// shown is held on until the echo has caught up and drives in step again.
        if (this.shownAt != Long.MIN_VALUE && shown < this.shownAt)
            shown = this.shownAt;

        // The previous position without its offset, so the measured speed follows the samples and
        // not the spring.
        final double prevX = this.x - this.offset[0];
        final double prevZ = this.z - this.offset[2];
        final boolean seen = this.seen;

        this.shownAt = shown;

        final Sample sample = this.sample(shown);

        // The spring runs after sampling and before the offset is added, so this frame already
        // shows the settled correction.
        this.settle(time);

        this.x = sample.x + this.offset[0];
        this.y = sample.y + this.offset[1];
        this.z = sample.z + this.offset[2];
        this.yaw = (float) Kart.wrap(sample.yaw + this.offset[3]);
        this.pitch = sample.pitch;
        this.drifting = sample.drift;
        this.distance = sample.distance;

        // Speed is only measured from the second shown frame on and with a positive step; the 8/s
        // rate is capped at 1 so a long step takes the measurement fully.
        if (seen && time > 0f) {

            final float measured = (float) (Math.hypot(sample.x - prevX, sample.z - prevZ) / time);
            this.speed += (measured - this.speed) * Math.min(1f, 8f * time);
        }

        this.seen = true;
    }

    /// Display correction for x, y, z and yaw, carried to zero by a spring.
    private final double[] offset = new double[4];
    private final double[] glide = new double[4];

    private void settle(final float time) {

        // After more than half a second the spring is not stepped at all; the correction is
        // dropped and the position snaps to the samples.
        if (time > 0.5f) {
            Arrays.fill(this.offset, 0d);
            Arrays.fill(this.glide, 0d);
            return;
        }

        /// Integrated in steps of at most 20 ms.
        for (float left = time; left > 0.0001f; left -= 0.02f) {

            final float tick = Math.min(0.02f, left);

            for (int k = 0; k < 4; k++) {

                // Stiffness 81 and damping 18 make the spring critically damped (18 = 2 * sqrt
                // 81), so the offset returns to zero without overshooting.
                this.glide[k] += (-81d * this.offset[k] - 18d * this.glide[k]) * tick;
                this.offset[k] += this.glide[k] * tick;
            }
        }
    }

    /// Whether the shown playback has reached the finish.
    public boolean finishShown() {

        // Finish is counted from the start, so it is compared on the sample clock as start +
        // finish.
        return this.finish >= 0L && this.shownAt != Long.MIN_VALUE && this.shownAt >= this.start + this.finish;
    }

    /// Number of samples kept.
    int known() {

        return this.way.size();
    }

    /// Where the rival was at that moment, between the recorded samples: positions on a curve through
    /// four samples where they are close together, otherwise linear; facing along the short way; drift
    /// from the earlier sample.
    Sample sample(final long time) {

        final int size = this.way.size();
        // Needs at least one sample; callers check for an empty list before this.
        final Sample first = this.way.get(0);
        final Sample last = this.way.get(size - 1);

        if (time <= first.time)
            return first;

        if (time >= last.time) {

            if (size < 2)
                return last;

            /// Carried on a little in the direction of the newest stride, but not after a long gap.
            final Sample before = this.way.get(size - 2);
            final double stretch = Math.max(1L, last.time - before.time);
            final double ahead = Math.min(time - last.time, ROLL);
            final double age = last.time - before.time;
            // Gaps over ROLLABLE are not extrapolated; e.g. samples 100 ms apart and 50 ms ahead
            // carry on by half the last stride.
            final double value = age > ROLLABLE ? 0d : ahead / stretch;

            return new Sample(time, last.x + (last.x - before.x) * value, last.y,
                last.z + (last.z - before.z) * value, last.yaw, last.drift, last.distance, last.pitch);
        }

        // The search covers only up to size - 2 so before + 1 is always a valid later sample.
        int before = 0;
        int after = size - 2;

        while (before < after) {

            // The rounded-up middle ensures the loop advances when before = middle.
            final int middle = (before + after + 1) / 2;

            if (this.way.get(middle).time <= time)
                before = middle;
            else
                after = middle - 1;
        }

        final Sample early = this.way.get(before);
        final Sample late = this.way.get(before + 1);
        // The span is at least 1 ms, which prevents division by zero for samples with the same
        // time.
        final double value = (double) (time - early.time) / Math.max(1L, late.time - early.time);

        double x;
        double z;

        /// Between close samples with neighbours on both sides the path is drawn on a curve, so turns
        /// bend instead of breaking; otherwise it is linear.
        final boolean dense = late.time - early.time <= DENSE && before > 0 && before + 2 < size;

        if (dense) {

            final Sample preEarly = this.way.get(before - 1);
            final Sample postLate = this.way.get(before + 2);

            x = curve(preEarly.x, early.x, late.x, postLate.x, value);
            z = curve(preEarly.z, early.z, late.z, postLate.z, value);
        }
        else {
            x = early.x + (late.x - early.x) * value;
            z = early.z + (late.z - early.z) * value;
        }

        final Sample that = late;

        return new Sample(time,
            x,
            early.y + (that.y - early.y) * value,
            z,
            (float) Kart.wrap(early.yaw + Kart.wrap(that.yaw - early.yaw) * value),
            early.drift,
            early.distance + (that.distance - early.distance) * value,
            /// Pitch stays zero when neither sample has one, otherwise it is wrapped into 0..360.
            early.pitch == 0f && that.pitch == 0f
                ? 0f
                : Math.floorMod(Math.round((early.pitch + Kart.wrap(that.pitch - early.pitch) * value) * 10.0), 3600) / 10f
        );
    }

    /// The newest stride is only carried on if its two samples are at most this far apart.
    private static final long ROLLABLE = 600L;

    /// Samples may arrive out of order: each is fitted in by time, duplicates of a time are dropped.
    private void insert(final Sample sample) {

        // Searches from the end, since most samples arrive in order and then the search costs
        // nothing.
        int at = this.way.size();

        while (at > 0 && this.way.get(at - 1).time > sample.time)
            at--;

        // A second sample with an existing time is ignored, the first one heard stays.
        if (at > 0 && this.way.get(at - 1).time == sample.time)
            return;

        this.way.add(at, sample);
    }

    /// Catmull-Rom through `b` and `c`, from `a` and `d`.
    private static double curve(final double a, final double b, final double c, final double d, final double t) {

        final double t2 = t * t;
        final double t3 = t2 * t;

        return 0.5d * (2d * b + (c - a) * t + (2d * a - 5d * b + 4d * c - d) * t2 + (3d * b - a - 3d * c + d) * t3);
    }

    /// Compact text form: the base time, then per sample the time offset, centimetres, yaw tenths,
    /// drift flag and distance tenths, plus pitch tenths only if the sample has a pitch.
    public static String encode(final List<Sample> path) {

        final StringBuilder out = new StringBuilder();
        long base = 0L;

        for (final Sample sample : path) {

            // The first sample sets the base; all times after it are written as offsets from that
            // base.
            if (out.isEmpty()) {
                base = sample.time;
                out.append(base).append(';');
            }
            else
                out.append('|');

            out.append(sample.time - base).append(',')
                .append(Math.round(sample.x * 100)).append(',')
                .append(Math.round(sample.y * 100)).append(',')
                .append(Math.round(sample.z * 100)).append(',')
                .append(Math.round(sample.yaw * 10)).append(',')
                .append(sample.drift ? 1 : 0).append(',')
                .append(Math.round(sample.distance * 10));

            // A pitch of zero is left out; decode reads a missing field as zero, so it comes back
            // the same.
            if (sample.pitch != 0f)
                out.append(',').append(Math.round(sample.pitch * 10));
        }

        return out.toString();
    }

    /// Stops at the first piece that is not a number and returns what was read up to there.
    public static List<Sample> decode(final String line) {

        final List<Sample> path = new ArrayList<>();

        if (line == null)
            return path;

        final int cut = line.indexOf(';');

        // A line without a base before ';', or with an empty base, gives an empty list.
        if (cut <= 0)
            return path;

        try {

            final long base = Long.parseLong(line.substring(0, cut).trim());

            for (final String segment : line.substring(cut + 1).split("\\|")) {

                final String[] part = segment.split(",");

                // Pieces with fewer than seven fields are skipped rather than ending the read.
                if (part.length < 7)
                    continue;

                path.add(new Sample(base + Long.parseLong(part[0]),
                    Long.parseLong(part[1]) / 100d,
                    Long.parseLong(part[2]) / 100d,
                    Long.parseLong(part[3]) / 100d,
                    Long.parseLong(part[4]) / 10f,
                    part[5].equals("1"),
                    Long.parseLong(part[6]) / 10d,
                    part.length > 7 ? Long.parseLong(part[7]) / 10f : 0f));
            }

            return path;
        }
        catch (final NumberFormatException exception) {
            return path;
        }
    }

    @Override
    public String toString() {

        return String.format(Locale.ROOT, "Rival[%s, %d places, %d ms behind]", this.name, this.way.size(), this.delay);
    }

}
