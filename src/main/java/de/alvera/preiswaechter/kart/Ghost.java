package de.alvera.preiswaechter.kart;

import java.util.ArrayList;
import java.util.List;

/**
 * Der Geist einer Bestrunde: die Rundenzeit und die Proben der Runde, je
 * {@code {ms seit Rundenbeginn, x, y, z, yaw}}. Unveränderlich; gespeichert als
 * {@code <bahn>.geist} in der Textform von {@link #encode}.
 */
public final class Ghost {

    private final String track;
    private final long time;
    private final float[][] samples;

    /** Übernimmt eine Kopie der Proben; die Liste darf danach geleert werden. */
    public Ghost(String track, long lapTimeMs, List<float[]> samples) {
        this.track = track;
        this.time = lapTimeMs;
        this.samples = new float[samples.size()][];
        // Each sample is cloned, so the caller may reuse or change its arrays afterwards.
        for (int i = 0; i < this.samples.length; i++) this.samples[i] = samples.get(i).clone();
    }

    /**
     * This takes the array as it is; the methods below only pass arrays built for the new ghost or
     * shared unchanged rows.
     */
    private Ghost(String track, long time, float[][] samples) {
        this.track = track;
        this.time = time;
        this.samples = samples;
    }

    public String track() { return track; }

    /** Die Rundenzeit in Millisekunden. */
    public long time() { return time; }

    /** Die Zahl der Proben. */
    public int size() { return samples.length; }

    /**
     * Wo der Geist nach so vielen Millisekunden der Runde war, {@code {x, y, z, yaw}}, zwischen
     * den Proben gemittelt, die Drehung auf dem kurzen Weg; {@code null} ohne Proben.
     */
    public float[] at(long lapMs) {
        if (samples.length == 0) return null;
        // Times before the first sample or after the last one hold that end's place.
        if (lapMs <= samples[0][0]) return place(samples[0]);
        int last = samples.length - 1;
        if (lapMs >= samples[last][0]) return place(samples[last]);
        // The last sample at or before the time, found by halving.
        int low = 0, high = last;
        // The loop keeps samples[low][0] <= lapMs < samples[high][0]; this needs the sample times
        // in rising order.
        while (high - low > 1) {
            int middle = (low + high) >>> 1;
            if (samples[middle][0] <= lapMs) low = middle;
            else high = middle;
        }
        float[] a = samples[low], b = samples[high];
        // The floor of 1 ms avoids dividing by zero for equal times. For example, samples at 100
        // and 140 with lapMs 110 give k = 0.25.
        float k = (lapMs - a[0]) / Math.max(1f, b[0] - a[0]);
        return new float[] {
            a[1] + (b[1] - a[1]) * k,
            a[2] + (b[2] - a[2]) * k,
            a[3] + (b[3] - a[3]) * k,
            (float) Kart.wrap(a[4] + Kart.wrap(b[4] - a[4]) * k)};
    }

    private static float[] place(float[] sample) {
        return new float[] {sample[1], sample[2], sample[3], sample[4]};
    }

    /** Nur jede n-te Probe, die letzte immer; für kleinere Uploads. */
    public Ghost thinned(int everyN) {
        if (everyN <= 1 || samples.length <= 2) return this;
        List<float[]> kept = new ArrayList<>();
        for (int i = 0; i < samples.length; i += everyN) kept.add(samples[i]);
        // For example, 11 samples thinned by 3 keep 0, 3, 6, 9 and then 10. With 10 samples, 9 is
        // already the last one.
        if ((samples.length - 1) % everyN != 0) kept.add(samples[samples.length - 1]);
        return new Ghost(track, time, kept.toArray(new float[0][]));
    }

    /** Derselbe Geist, um so viele Blöcke verschoben. */
    public Ghost movedBy(double dx, double dy, double dz) {
        // Unmoved, the same ghost is returned rather than a copy.
        if (dx == 0 && dy == 0 && dz == 0) return this;
        float[][] moved = new float[samples.length][];
        for (int i = 0; i < samples.length; i++) {
            float[] s = samples[i];
            moved[i] = new float[] {s[0], (float) (s[1] + dx), (float) (s[2] + dy), (float) (s[3] + dz), s[4]};
        }
        return new Ghost(track, time, moved);
    }

    /**
     * Textform: die Rundenzeit, dann je Probe der Abstand zur vorigen in ms, x, y und z in
     * Zentimetern und die Drehung in Zehntelgrad – {@code zeit;dt,x,y,z,yaw|dt,x,y,z,yaw…}.
     */
    public String encode() {
        StringBuilder out = new StringBuilder().append(time).append(';');
        long before = 0;
        for (int i = 0; i < samples.length; i++) {
            float[] s = samples[i];
            if (i > 0) out.append('|');
            // Deltas are taken between rounded times, so decoding sums them back without drift.
            long at = Math.round(s[0]);
            // Positions keep centimetres and yaw tenths of a degree, for example x 1.234 is
            // written as 123 and read back as 1.23.
            out.append(at - before).append(',')
                .append(Math.round(s[1] * 100)).append(',')
                .append(Math.round(s[2] * 100)).append(',')
                .append(Math.round(s[3] * 100)).append(',')
                .append(Math.round(s[4] * 10));
            before = at;
        }
        return out.toString();
    }

    /** Liest die Textform; {@code null} für unlesbaren Text. */
    public static Ghost decode(String track, String text) {
        if (text == null) return null;
        int cut = text.indexOf(';');
        // A missing ';' or an empty time in front of it makes the text unreadable.
        if (cut <= 0) return null;
        try {
            long time = Long.parseLong(text.substring(0, cut).trim());
            List<float[]> samples = new ArrayList<>();
            long at = 0;
            String rest = text.substring(cut + 1).trim();
            if (!rest.isEmpty()) {
                for (String piece : rest.split("\\|")) {
                    String[] part = piece.split(",");
                    // A sample with fewer than five numbers rejects the whole text; extra numbers
                    // are ignored.
                    if (part.length < 5) return null;
                    at += Long.parseLong(part[0].trim());
                    samples.add(new float[] {at,
                        Long.parseLong(part[1].trim()) / 100f,
                        Long.parseLong(part[2].trim()) / 100f,
                        Long.parseLong(part[3].trim()) / 100f,
                        Long.parseLong(part[4].trim()) / 10f});
                }
            }
            // A ghost without samples is accepted, but a lap time of zero or below is not.
            return time <= 0 ? null : new Ghost(track, time, samples);
        } catch (NumberFormatException unreadable) {
            return null;
        }
    }
}
