package de.alvera.preiswaechter.kart;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A track: a grid of cells above a corner, one surface per cell plus how high the
 * surface is and which way it pushes a kart that rolls onto it.
 *
 * <p>A track whose cells do not close into a round is a sandplatz.
 */
public final class Track {

  /** The most laps a round runs over. */
  public static final int LAPS = 3;

  /** The top of a cell nobody has laid. */
  static final short NO_TOP = Short.MIN_VALUE;

  /** The largest side a kart1 code can carry. */
  static final int OLD_SIDE = 200;

  /** The largest side a track code can carry, in blocks. */
  public static final int MOST_SIDE = 1100;

  /** The speeds a track can run at. */
  public static final float[] TEMPI = {1, 1.5f, 2};

  /** How far a kart climbs on flat ground, and the most a start row may rise per cell. */
  public static final float STEP = 0.55f;

  /** The push value of a ramp cell. */
  public static final int RAMP = 4;

  /** The most karts a starting grid holds. */
  public static final int GRID = 16;

  /** The most cells a jump carries over. */
  public static final int LEAP = 12;

  private final String name;
  private final int x0;
  private final int y0;
  private final int z0;
  private final int w;
  private final int d;
  private final Surface[] surface;
  /** Each cell's top above {@link #y0}, in eighths of a block, {@value #NO_TOP} where unset. */
  private final short[] top;
  /** How each cell pushes a kart; {@link #RAMP} marks a ramp. */
  private final byte[] push;
  /** One entry into the block palette, or -1 for none. */
  private final short[] block;
  private final List<String> palette;
  private final int forward;

  /** The speed this track runs at, and an exact number from {@link #TEMPI}. */
  private final float tempo;

  /** Where this cell stands in the order of the circuit, or -1 off the track. */
  private final int[] progress;

  /** How many numbers one lap covers, or 0 on a sandplatz. */
  private final int length;

  /** The highest number the spread reached. */
  private final int furthest;

  /** Links between cells that are not neighbours: from, to, and how many cells apart. */
  private final List<int[]> leaps = new ArrayList<>();

  Track(String name, int x0, int y0, int z0, int w, int d,
      Surface[] surface, short[] top, byte[] push,
      short[] block, List<String> palette, int forward, float tempo) {
    this(name, x0, y0, z0, w, d, surface, top, push, block, palette, forward, tempo, List.of());
  }

  Track(String name, int x0, int y0, int z0, int w, int d,
      Surface[] surface, short[] top, byte[] push,
      short[] block, List<String> palette, int forward, float tempo,
      List<Loop> measured) {
    this.name = name;
    // Measured loops must be in place before the first numbering, because the spread reads them to
    // number the cells where each loop comes back down. This field is not final, so it can be set
    // again below.
    this.measured = List.copyOf(measured);
    this.x0 = x0;
    this.y0 = y0;
    this.z0 = z0;
    this.w = w;
    this.d = d;
    this.surface = surface;
    this.top = top;
    this.push = push;
    this.block = block;
    this.palette = List.copyOf(palette);
    this.forward = forward;
    // The speed is snapped to one of TEMPI here, so tempo() and encode() only ever see 1, 1.5 or
    // 2.
    this.tempo = tempo(tempo);
    this.progress = new int[w * d];
    // The first numbering is needed before the loops are turned: facingTheRace reads the progress
    // of the cells beside each loop field.
    int[] numbers = number();
    // Measured loops that face against the race are turned, and the cells numbered again.
    List<Loop> aligned = facingTheRace();
    if (aligned != null) {
      this.measured = aligned;
      // number() appends to leaps as it spreads, so the list is cleared before numbering again.
      // Otherwise the flow would count every jump and loop link twice.
      leaps.clear();
      numbers = number();
    }
    this.length = numbers[0];
    this.furthest = numbers[1];
  }

  public String name() {
    return name;
  }

  public int x0() {
    return x0;
  }

  public int y0() {
    return y0;
  }

  public int z0() {
    return z0;
  }

  /** Blocks along an x. */
  public int width() {
    return w;
  }

  /** Blocks along a z. */
  public int depth() {
    return d;
  }

  /** Whether the track closes into a round. */
  public boolean round() {
    return length > 0;
  }

  /**
   * The laps a race runs over: three on a short round, two on a middle one, one on a
   * long one or a sandplatz.
   */
  public int laps() {
    if (!round()) {
      return 1;
    }
    // The limits are inclusive. A lap of 600 runs three laps, 601 to 1200 runs two, and anything
    // longer runs one.
    return length <= 600 ? 3 : length <= 1200 ? 2 : 1;
  }

  /** This track's speed, and an exact number from {@link #TEMPI}. */
  public float tempo() {
    return tempo;
  }

  /** The speed a track of this length runs at. */
  public static float tempoFor(int length) {
    // The limits are inclusive. A length of 400 gives 1, 401 to 900 gives 1.5, and anything longer
    // gives 2.
    return length <= 400 ? 1 : length <= 900 ? 1.5f : 2;
  }

  /** The number from {@link #TEMPI} nearest to this one; NaN gives 1. */
  public static float tempo(float limit) {
    float tempo = TEMPI[0];
    for (float t : TEMPI) {
      // The comparison is strict, so a tie keeps the earlier entry. For example, 1.25 gives 1 and
      // 1.75 gives 1.5.
      if (Math.abs(t - limit) < Math.abs(tempo - limit)) {
        tempo = t;
      }
    }
    // Every comparison with NaN is false, so the loop leaves TEMPI[0]. The check makes the NaN
    // result explicit rather than tied to the order of TEMPI.
    return Float.isNaN(limit) ? 1 : tempo;
  }

  public Track withTempo(float tempo) {
    return new Track(name, x0, y0, z0, w, d, surface, top, push, block, palette, forward, tempo,
        measured);
  }

  /** The length of one lap, or how far the spread reached on a sandplatz. */
  public int length() {
    return round() ? length : furthest;
  }

  /** The direction karts go in. */
  public int forward() {
    return forward;
  }

  /** The yaw a kart faces at the start. */
  public float startYaw() {
    return switch (forward) {
      case 0 -> -90f;
      case 1 -> 0f;
      case 2 -> 90f;
      default -> 180f;
    };
  }

  private int index(int x, int z) {
    if (x < 0 || z < 0 || x >= w || z >= d) {
      return -1;
    }
    return z * w + x;
  }

  private int indexAt(double x, double z) {
    return index((int) Math.floor(x) - x0, (int) Math.floor(z) - z0);
  }

  public Surface surfaceAt(double x, double z) {
    int i = indexAt(x, z);
    return i < 0 ? Surface.NONE : surface[i];
  }

  /** The world y of a point, taken from the cell it stands in. */
  public double topAt(double x, double z) {
    int i = indexAt(x, z);
    if (i < 0 || top[i] == NO_TOP) {
      return Double.NaN;
    }
    // Tops are stored in eighths. A stored 12 is 1.5 blocks above y0.
    double top = this.top[i] / 8.0;
    if (this.push[i] == 4) {
      byte dir = ramps()[i];
      if (dir >= 0) {
        int[] s = STEPS[dir];
        // This index is never -1: ramps() only picks a direction whose lower neighbour lies on the
        // grid and has a top.
        double into = this.top[index(i % w + s[0], i / w + s[1])] / 8.0;
        double fx = x - Math.floor(x);
        double fz = z - Math.floor(z);
        double along = switch (dir) {
          case 0 -> 1 - fx;
          case 1 -> 1 - fz;
          case 2 -> fx;
          default -> fz;
        };
        // The ramp starts halfway up at its low edge and is at full height from the middle on.
        top = into + (top - into) * Math.min(1, .5 + along);
      }
    }
    return y0 + top;
  }

  /** Which way each ramp cell falls, or -1 where the cell stays flat. */
  private byte[] ramps() {
    if (ramps != null) {
      return ramps;
    }
    byte[] r = new byte[w * d];
    Arrays.fill(r, (byte) -1);
    for (int i = 0; i < r.length; i++) {
      if (push[i] != RAMP || top[i] == NO_TOP) {
        continue;
      }
      int x = i % w;
      int z = i / w;
      // A ramp falls toward a track neighbour half a block to a bit over a block lower,
      // unless the cell behind it is half a block lower too.
      for (int f = 0; f < 4; f++) {
        int lower = index(x + STEPS[f][0], z + STEPS[f][1]);
        int upper = index(x - STEPS[f][0], z - STEPS[f][1]);
        if (lower < 0 || top[lower] == NO_TOP || !surface[lower].track()) {
          continue;
        }
        int drop = top[i] - top[lower];
        // A cell half a block above the one behind makes this a ledge, so the cell stays flat.
        boolean ledge = upper >= 0 && top[upper] != NO_TOP && top[i] - top[upper] >= 4;
        // Drops are in eighths: 4 to 9 means half a block up to 9/8 of a block.
        if (drop >= 4 && drop <= 9 && !ledge) {
          r[i] = (byte) f;
          break;
        }
      }
    }
    // Two threads may each build the table at the same time. Both build the same contents from the
    // same final arrays, and the volatile write publishes a finished array.
    return ramps = r;
  }

  private volatile byte[] ramps;

  /** The push of the cell under a point, or -1 off the grid. */
  public int pushAt(double x, double z) {
    int i = indexAt(x, z);
    return i < 0 ? -1 : push[i];
  }

  /** How high a kart can climb here: more on a ramp. */
  public double climbAt(double x, double z) {
    int face = pushAt(x, z);
    return face == RAMP ? 1.05 : STEP;
  }

  /** Where a cell is in the order of the circuit, or -1 off the track. */
  public int progressAt(double x, double z) {
    int i = indexAt(x, z);
    return i < 0 ? -1 : progress[i];
  }

  /** The block a cell is laid from, or null. */
  public String blockOf(int x, int z) {
    int i = index(x, z);
    return i < 0 || block[i] < 0 ? null : palette.get(block[i]);
  }

  public Surface surfaceOf(int x, int z) {
    int i = index(x, z);
    return i < 0 ? Surface.NONE : surface[i];
  }

  /** The top a cell was laid to, in blocks above {@link #y0}, or {@code NaN} on an unset one. */
  public double topOf(int x, int z) {
    int i = index(x, z);
    return i < 0 || top[i] == NO_TOP ? Double.NaN : top[i] / 8.0;
  }

  /** Cells whose surface can be driven. */
  public int drivableCells() {
    int n = 0;
    for (Surface s : surface) {
      if (s.drivable()) {
        n++;
      }
    }
    return n;
  }

  /** The four directions, indexed like {@link #forward}. */
  private static final int[][] STEPS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

  /** How far around a cell {@link #middleOf} looks for cells of the same number. */
  private static final int SPAN = 6;
  /** How far a search along the line or down a start row goes. */
  private static final int LINE_SEARCH = 32;

  /** The middle of the road at each number, built on first ask. */
  private volatile double[][] line;
  /** The flowed number of every cell, so a point can be placed back on the line. */
  private volatile double[] lineOfCell;

  /** The most passes the flow runs. */
  private static final int FLOW_ROUNDS = 2500;
  /** How far from the nearest cell a band's middle is taken over. */
  private static final int BAND_SPAN = 10;

  private volatile int[][] byNumber;

  /** How many radii and how many lane offsets a measured loop carries. */
  public static final int LOOP_SAMPLES = 72;

  /** Start places for this many karts: x, z and yaw. */
  public List<double[]> starts(int karts) {
    List<int[]> states = new ArrayList<>();
    for (int z = 0; z < d; z++) {
      for (int x = 0; x < w; x++) {
        if (surface[z * w + x] == Surface.START) {
          states.add(new int[] {x, z});
        }
      }
    }
    // This is the step backward, against the direction of travel, so places are laid behind the
    // line.
    int[] into = STEPS[(forward + 2) % 4];
    List<double[]> places = new ArrayList<>();
    if (states.isEmpty()) {
      return places;
    }
    // Sorted across the road, so the middle of the list is the middle of the line.
    int[] across = STEPS[(forward + 1) % 4];
    // The sort key is the position along the across axis, so the start cells line up from one side
    // of the road to the other.
    states.sort((a, b) -> Integer.compare(
        a[0] * across[0] + a[1] * across[1], b[0] * across[0] + b[1] * across[1]));
    int middle = states.size() / 2;
    if (karts <= 2) {
      // One or two karts stand just behind the line, from the middle outward.
      for (int k = 0; k < states.size() && places.size() < karts; k++) {
        // This visits the middle first, then one to the left, then one to the right. With k = 0,
        // 1, 2 the order is middle, middle - 1, middle + 1.
        int n = middle + (k % 2 == 0 ? k / 2 : -(k / 2 + 1));
        if (n < 0 || n >= states.size()) {
          continue;
        }
        int[] f = states.get(n);
        int x = f[0] + into[0];
        int z = f[1] + into[1];
        if (surfaceOf(x, z).drivable()) {
          places.add(new double[] {x0 + x + .5, z0 + z + .5, startYaw()});
        }
      }
      return places;
    }
    // How far straight, level track runs behind each start cell.
    int[] reach = new int[states.size()];
    int longest = 0;
    for (int i = 0; i < states.size(); i++) {
      int[] f = states.get(i);
      double top = topOf(f[0], f[1]);
      int step = 0;
      while (step < LINE_SEARCH) {
        int x = f[0] + into[0] * (step + 1);
        int z = f[1] + into[1] * (step + 1);
        Surface surface = surfaceOf(x, z);
        double y = topOf(x, z);
        // The run ends at the first cell that is not track, is another start cell, has no top, or
        // differs in height from the last by more than STEP.
        if (!surface.track() || surface == Surface.START || Double.isNaN(y)
            || Math.abs(y - top) > STEP) {
          break;
        }
        top = y;
        step++;
      }
      reach[i] = step;
      longest = Math.max(longest, step);
    }
    // Rows two cells apart, each row offset by one lane from the last, up to a full grid.
    int rows = Math.min(karts, GRID);
    // The depths are 1, 3, 5 and so on. A row is only tried while the longest straight run behind
    // the line reaches that depth.
    for (int row = 0; places.size() < rows && 1 + 2 * row <= longest; row++) {
      int depth = 1 + 2 * row;
      for (int offset : alternating(row % 2, middle, states.size())) {
        if (places.size() >= rows) {
          break;
        }
        // alternating only returns offsets that keep middle + offset inside the list, so this
        // index is in range.
        if (reach[middle + offset] < depth) {
          continue;
        }
        int[] f = states.get(middle + offset);
        int x = f[0] + into[0] * depth;
        int z = f[1] + into[1] * depth;
        places.add(new double[] {x0 + x + .5, z0 + z + .5, startYaw()});
      }
    }
    return places;
  }

  /**
   * Offsets around the middle, nearest first, of the given parity, or of even parity
   * if none of those fit.
   */
  private static List<Integer> alternating(int parity, int middle, int count) {
    List<Integer> offsets = new ArrayList<>();
    // The rows alternate parity, so the karts stagger. If no offset has the wanted parity, even
    // offsets are used instead.
    for (int want : new int[] {parity, 0}) {
      for (int d = 0; d < count; d++) {
        for (int sign : d == 0 ? new int[] {0} : new int[] {-d, d}) {
          // floorMod keeps the parity test correct for negative offsets. For example, -1 counts as
          // odd.
          if (Math.floorMod(sign - want, 2) == 0 && middle + sign >= 0 && middle + sign < count) {
            offsets.add(sign);
          }
        }
      }
      if (!offsets.isEmpty()) {
        break;
      }
    }
    return offsets;
  }

  /**
   * One cell ahead of the middle of the start, facing the way the track runs, or the
   * middle itself when that cell can't be driven.
   */
  public double[] startPlace() {
    double[] middle = startMiddle();
    int[] step = STEPS[forward];
    double x = middle[0] + step[0];
    double z = middle[1] + step[1];
    if (!surfaceAt(x, z).drivable()) {
      x = middle[0];
      z = middle[1];
    }
    return new double[] {x, z, startYaw()};
  }

  /**
   * Where a kart is put when it has fallen off the road: the middle of the road at
   * the number, looking along it.
   */
  public double[] roadPlace(int number, double near, double far) {
    // On a round the number folds into the lap; on a sandplatz it clamps to 0 through furthest.
    number = wrapProgress(number);
    double[] middle = middleOf(number, near, far);
    if (middle == null) {
      return null;
    }
    // Looks three numbers ahead to see how the road runs.
    double yaw = Double.NaN;
    // On a sandplatz the look ahead is only taken while it stays within the numbered cells.
    // Otherwise wrapProgress would clamp it onto the same end.
    double[] next = round() || number + 3 <= furthest ? middleOf(wrapProgress(number + 3), middle[0], middle[1]) : null;
    // Middles closer than half a block give no usable direction.
    if (next != null && Math.hypot(next[0] - middle[0], next[1] - middle[1]) > .5) {
      // The yaw is measured the way startYaw measures it: travel toward +z gives 0 and travel
      // toward +x gives -90.
      yaw = Math.toDegrees(Math.atan2(-(next[0] - middle[0]), next[1] - middle[1]));
    } else {
      // Nothing usable ahead, so look back three numbers instead.
      double[] before = middleOf(wrapProgress(number - 3), middle[0], middle[1]);
      if (before != null && Math.hypot(middle[0] - before[0], middle[1] - before[1]) > .5) {
        yaw = Math.toDegrees(Math.atan2(-(middle[0] - before[0]), middle[1] - before[1]));
      } else {
        yaw = startYaw();
      }
    }
    return new double[] {middle[0], middle[1], (float) Kart.wrap(yaw)};
  }

  public double[][] line() {
    // The line is read once into a local, so the volatile field is read a single time on the fast
    // path.
    double[][] given = line;
    return given != null ? given : lineNow();
  }

  /**
   * This method is synchronized so the line is built only once, even when prepareLine's worker and
   * a caller ask for it at the same time.
   */
  private synchronized double[][] lineNow() {
    if (line == null) {
      line = buildLine();
    }
    return line;
  }

  /** Builds the line on a background thread, if it isn't built yet. */
  public void prepareLine() {
    // The thread is a daemon so a pending build never keeps the JVM alive.
    if (line != null) {
      return;
    }
    Thread worker = new Thread(this::lineNow, "ChronoKit-Gokart-Linie");
    worker.setDaemon(true);
    worker.start();
  }

  private double[][] buildLine() {
    // On a sandplatz the numbers run 0 through furthest, which is furthest + 1 entries. The max
    // keeps at least one entry.
    int length = Math.max(1, round() ? this.length : furthest + 1);
    double[][] line = new double[length][];
    double[] number = flow(length);
    // This is set before the line is published, so lineNumberAt can use it as soon as the line
    // exists.
    this.lineOfCell = number;
    List<List<Integer>> buckets = new ArrayList<>();
    for (int n = 0; n < length; n++) {
      buckets.add(new ArrayList<>());
    }
    for (int i = 0; i < number.length; i++) {
      if (!Double.isNaN(number[i])) {
        int n = (int) Math.round(number[i]);
        if (round()) {
          // Flowed numbers near the end of a lap can round to the lap length itself, because start
          // neighbours pull toward it. floorMod folds that back to 0.
          n = Math.floorMod(n, length);
        }
        if (n >= 0 && n < length) {
          buckets.get(n).add(i);
        }
      }
    }
    // Point 0 is always the middle of the start. The search for each later band starts from the
    // last point found, so bands keep to the part of the track that the line has already reached.
    line[0] = startMiddle();
    double[] last = line[0];
    // Each band's middle is sought near the last one found.
    for (int n = 1; n < length; n++) {
      double[] middle = middleOfBand(buckets.get(n), last);
      if (middle != null) {
        line[n] = middle;
        last = middle;
      }
    }
    // Numbers no cell carries are filled in between their neighbours, or copied from the
    // one neighbour there is; with none at all, the middle of the start is used.
    for (int n = 0; n < length; n++) {
      if (line[n] != null) {
        continue;
      }
      int before = n - 1;
      while (before >= 0 && line[before] == null) {
        before--;
      }
      int after = n + 1;
      while (after < length && line[after] == null) {
        after++;
      }
      double[] a = before >= 0 ? line[before] : null;
      double[] b = after < length ? line[after] : null;
      if (a == null && b == null) {
        line[n] = startMiddle();
      } else if (a == null || b == null) {
        line[n] = (a != null ? a : b).clone();
      } else {
        // For example, with points at 4 and 8, number 5 takes t = .25 of the way between them.
        double t = (double) (n - before) / (after - before);
        line[n] = new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
      }
    }
    // Each point is averaged with two on either side.
    double[][] smooth = new double[length][];
    for (int n = 0; n < length; n++) {
      double x = 0;
      double z = 0;
      int counted = 0;
      for (int k = -2; k <= 2; k++) {
        int m = n + k;
        if (round()) {
          m = Math.floorMod(m, length);
        } else if (m < 0 || m >= length) {
          continue;
        }
        x += line[m][0];
        z += line[m][1];
        counted++;
      }
      // Point n itself is always counted, so counted is at least 1. On a sandplatz the ends
      // average fewer points.
      smooth[n] = new double[] {x / counted, z / counted};
    }
    // The first point stays on the middle of the start.
    smooth[0] = line[0];
    return smooth;
  }

  /** Smooths the numbers over the track cells, so each comes to hold the mean of its neighbours. */
  private double[] flow(int count) {
    int cells = w * d;
    double[] number = new double[cells];
    Arrays.fill(number, Double.NaN);
    boolean[] seed = new boolean[cells];
    for (int i = 0; i < cells; i++) {
      // Start cells are left out of the flow. Their neighbours see them as the fixed values
      // gathered in bridges.
      if (progress[i] < 0 || !surface[i].track() || surface[i] == Surface.START) {
        continue;
      }
      number[i] = progress[i];
      // On a sandplatz the cells at furthest are not seeds. They keep their number and hold the
      // far end of the flow in place.
      seed[i] = round() || progress[i] < furthest;
    }
    int[][] near = new int[cells][];
    double[][] bridges = new double[cells][];
    double[][] reach = new double[cells][];
    // Neighbours are gathered once, before the passes.
    for (int i = 0; i < cells; i++) {
      if (!seed[i]) {
        continue;
      }
      List<Integer> flat = new ArrayList<>();
      List<Double> holes = new ArrayList<>();
      int x = i % w;
      int z = i / w;
      for (int[] s : STEPS) {
        int j = index(x + s[0], z + s[1]);
        if (j < 0) {
          continue;
        }
        if (surface[j] == Surface.START) {
          // A start neighbour counts as 0, or as the lap length near the lap's end.
          holes.add(round() && progress[i] > count / 2 ? (double) count : 0);
        } else if (!Double.isNaN(number[j]) && Math.abs(top[j] - top[i]) <= 13) {
          flat.add(j);
        }
      }
      List<Double> jumps = new ArrayList<>();
      for (int[] jump : leaps) {
        int other = jump[0] == i ? jump[1] : jump[1] == i ? jump[0] : -1;
        if (other >= 0 && !Double.isNaN(number[other])) {
          jumps.add((double) other);
          // A linked cell pulls with a weight of one over the jump's length.
          jumps.add(1 / (double) jump[2]);
        }
      }
      near[i] = flat.stream().mapToInt(Integer::intValue).toArray();
      bridges[i] = holes.stream().mapToDouble(Double::doubleValue).toArray();
      reach[i] = jumps.stream().mapToDouble(Double::doubleValue).toArray();
    }
    int[] todo = IntStream.range(0, cells).filter(i -> seed[i]).toArray();
    for (int pass = 0; pass < FLOW_ROUNDS; pass++) {
      double change = 0;
      for (int i : todo) {
        double sum = 0;
        double weight = 0;
        for (int j : near[i]) {
          sum += number[j];
          weight++;
        }
        for (double j : bridges[i]) {
          sum += j;
          weight++;
        }
        for (int k = 0; k < reach[i].length; k += 2) {
          // reach holds pairs of values: the linked cell's index, then its weight.
          sum += number[(int) reach[i][k]] * reach[i][k + 1];
          weight += reach[i][k + 1];
        }
        // A seed with no neighbours at all keeps its integer number.
        if (weight == 0) {
          continue;
        }
        // Over-relaxed: each pass moves a cell 1.8 times the way to its neighbours' mean.
        double step = 1.8 * (sum / weight - number[i]);
        number[i] += step;
        change = Math.max(change, Math.abs(step));
      }
      if (change < .001) {
        break;
      }
    }
    return number;
  }

  /** The middle of a number's cells near the given point, or null if it has none. */
  private double[] middleOfBand(List<Integer> numbered, double[] near) {
    int best = -1;
    double closer = Double.MAX_VALUE;
    for (int i : numbered) {
      double d = Math.hypot(x0 + i % w + .5 - near[0], z0 + i / w + .5 - near[1]);
      if (d < closer) {
        closer = d;
        best = i;
      }
    }
    if (best < 0) {
      return null;
    }
    // Averaged over the cells within BAND_SPAN of the nearest one; off the track, the
    // cell nearest that average is taken instead.
    int bx = best % w;
    int bz = best / w;
    double x = 0;
    double z = 0;
    List<int[]> standable = new ArrayList<>();
    for (int j : numbered) {
      int jx = j % w;
      int jz = j / w;
      if (Math.abs(jx - bx) <= BAND_SPAN && Math.abs(jz - bz) <= BAND_SPAN) {
        x += jx + .5;
        z += jz + .5;
        standable.add(new int[] {jx, jz});
      }
    }
    // standable always holds at least the nearest cell, so this never divides by zero.
    x /= standable.size();
    z /= standable.size();
    // The average of a curved band can fall off the road, for example inside a bend.
    if (!surfaceOf((int) Math.floor(x), (int) Math.floor(z)).track()) {
      double far = Double.MAX_VALUE;
      double cx = x;
      double cz = z;
      for (int[] s : standable) {
        double d = Math.hypot(s[0] + .5 - cx, s[1] + .5 - cz);
        if (d < far) {
          far = d;
          x = s[0] + .5;
          z = s[1] + .5;
        }
      }
    }
    return new double[] {x0 + x, z0 + z};
  }

  /** How far along the line a point stands, in numbers, or -1 off the track. */
  public double along(double x, double z) {
    int progress = progressAt(x, z);
    if (progress < 0) {
      return -1;
    }
    double[][] line = line();
    int n = line.length;
    // The line is searched around the number the cell carries.
    int hinted = lineNumberAt(x, z, progress);
    int best = -1;
    double closer = Double.MAX_VALUE;
    for (int k = -LINE_SEARCH; k <= LINE_SEARCH; k++) {
      int i = hinted + k;
      if (round()) {
        i = Math.floorMod(i, n);
      } else if (i < 0 || i >= n) {
        continue;
      }
      double d = Math.hypot(line[i][0] - x, line[i][1] - z);
      // Points far from the hint count a little farther, so nearer numbers win ties.
      d += Math.abs(k) * .01;
      if (d < closer) {
        closer = d;
        best = i;
      }
    }
    if (best < 0) {
      return progress;
    }
    double t = onPiece(line, best, best + 1, x, z);
    // Before the start of the nearest piece, the point is measured on the piece before it.
    double number;
    if (t > 0) {
      number = best + t;
    } else {
      // A point that projects before the start of piece best is placed on the piece that ends at
      // best instead.
      number = best - 1 + Math.max(0, onPiece(line, best - 1, best, x, z));
    }
    if (round()) {
      // Java's % keeps the sign of the left operand, so n is added and the result taken mod n
      // again. For example, -3 on a lap of 100 gives 97.
      number = ((number % n) + n) % n;
      // Near the start line the number stays on the same side of the wrap as the cell's.
      if (progress > n * 3 / 4 && number < n / 4.0) {
        number += n;
      } else if (progress < n / 4 && number > n * 3 / 4.0) {
        number -= n;
      }
    } else {
      // On a sandplatz the number is clamped to the ends of the line.
      number = Math.max(0, Math.min(n - 1, number));
    }
    return number;
  }

  /** The flowed number of the cell under a point or of a neighbour, else the fallback. */
  private int lineNumberAt(double x, double z, int fallback) {
    double[] direct = lineOfCell;
    if (direct == null) {
      return fallback;
    }
    int rx = (int) Math.floor(x) - x0;
    int rz = (int) Math.floor(z) - z0;
    int i = index(rx, rz);
    if (i >= 0 && !Double.isNaN(direct[i])) {
      // A point on a cell without a flowed number, such as a start cell, borrows the number of the
      // first neighbour that has one.
      return (int) Math.round(direct[i]);
    }
    for (int[] s : STEPS) {
      int j = index(rx + s[0], rz + s[1]);
      if (j >= 0 && !Double.isNaN(direct[j])) {
        return (int) Math.round(direct[j]);
      }
    }
    return fallback;
  }

  /** How far along the piece from a to b the point projects, from 0 to 1. */
  private double onPiece(double[][] line, int a, int b, double x, double z) {
    int n = line.length;
    if (round()) {
      a = Math.floorMod(a, n);
      b = Math.floorMod(b, n);
    } else if (a < 0 || b >= n) {
      return 0;
    }
    double dx = line[b][0] - line[a][0];
    double dz = line[b][1] - line[a][1];
    double length = dx * dx + dz * dz;
    // Two points at the same place give no direction, so the projection is taken as 0.
    if (length < 1E-9) {
      return 0;
    }
    double t = ((x - line[a][0]) * dx + (z - line[a][1]) * dz) / length;
    return Math.max(0, Math.min(1, t));
  }

  /** The point on the line at a number, between its two nearest points. */
  public double[] linePoint(double number) {
    double[][] line = line();
    int n = line.length;
    // The number wraps on a round and clamps on a sandplatz. On a sandplatz, at n - 1, a and b are
    // the same point.
    number = round() ? ((number % n) + n) % n : Math.max(0, Math.min(n - 1, number));
    int a = (int) Math.floor(number);
    double t = number - a;
    int b = round() ? (a + 1) % n : Math.min(n - 1, a + 1);
    return new double[] {
        line[a][0] + (line[b][0] - line[a][0]) * t,
        line[a][1] + (line[b][1] - line[a][1]) * t};
  }

  /** Where a kart is put when taken this far up the road, or {@code null} off the track. */
  public double[] ahead(double x, double z, int by) {
    int progress = progressAt(x, z);
    return progress < 0 ? null : roadPlace(progress + by, x, z);
  }

  /** Every cell of this surface. */
  public List<int[]> cells(Surface surface) {
    List<int[]> cells = new ArrayList<>();
    for (int z = 0; z < d; z++) {
      for (int x = 0; x < w; x++) {
        if (this.surface[z * w + x] == surface) {
          cells.add(new int[] {x, z});
        }
      }
    }
    return cells;
  }

  /** Folds a number into the lap, or clamps it on a sandplatz. */
  private int wrapProgress(int number) {
    return round() ? Math.floorMod(number, length) : Math.max(0, Math.min(number, furthest));
  }

  /** The middle of the road at a number, near a point, or null if no cell has it. */
  private double[] middleOf(int number, double near, double far) {
    int start = -1;
    double closer = Double.MAX_VALUE;
    // A number with no list, such as one above the highest cell number, finds no cells and gives
    // null.
    for (int i : number >= 0 && number < byNumber().length ? byNumber()[number] : new int[0]) {
      double d = Math.hypot(x0 + i % w + .5 - near, z0 + i / w + .5 - far);
      if (d < closer) {
        closer = d;
        start = i;
      }
    }
    if (start < 0) {
      return null;
    }
    // The middle of the cells with this number within SPAN of the nearest one; off the
    // track, the cell nearest that middle.
    int bx = start % w;
    int bz = start / w;
    double x = 0;
    double z = 0;
    List<int[]> standable = new ArrayList<>();
    for (int j = Math.max(0, bz - SPAN); j <= Math.min(d - 1, bz + SPAN); j++) {
      for (int i = Math.max(0, bx - SPAN); i <= Math.min(w - 1, bx + SPAN); i++) {
        int k = j * w + i;
        if (progress[k] == number && surface[k].track()) {
          x += i + .5;
          z += j + .5;
          standable.add(new int[] {i, j});
        }
      }
    }
    // The nearest cell is inside its own window, so standable is never empty here.
    x /= standable.size();
    z /= standable.size();
    if (!surfaceOf((int) Math.floor(x), (int) Math.floor(z)).track()) {
      double least = Double.MAX_VALUE;
      double cx = x;
      double cz = z;
      for (int[] s : standable) {
        double d = Math.hypot(s[0] + .5 - cx, s[1] + .5 - cz);
        if (d < least) {
          least = d;
          x = s[0] + .5;
          z = s[1] + .5;
        }
      }
    }
    return new double[] {x0 + x, z0 + z};
  }

  /** The track cells of each number, built on first ask. */
  private int[][] byNumber() {
    if (byNumber != null) {
      return byNumber;
    }
    int last = 0;
    for (int i = 0; i < progress.length; i++) {
      if (surface[i].track()) {
        // Cells without a number have progress -1. Starting last at 0 keeps that value from sizing
        // the table.
        last = Math.max(last, progress[i]);
      }
    }
    // This counts first so each number's array is allocated at its exact size. The counts are then
    // reset and reused as fill positions.
    int[] sizes = new int[last + 1];
    for (int i = 0; i < progress.length; i++) {
      if (progress[i] >= 0 && surface[i].track()) {
        sizes[progress[i]]++;
      }
    }
    int[][] cells = new int[last + 1][];
    for (int n = 0; n <= last; n++) {
      cells[n] = new int[sizes[n]];
      sizes[n] = 0;
    }
    for (int i = 0; i < progress.length; i++) {
      int p = progress[i];
      if (p >= 0 && surface[i].track()) {
        cells[p][sizes[p]++] = i;
      }
    }
    return byNumber = cells;
  }

  /**
   * A loop: its mouth, the way it runs, its radius and half width, and optionally a
   * measured profile of radii and lane offsets.
   */
  public record Loop(double x, double y, double z, double dx, double dz, double radius,
      double half, double[] radii, double[] lanes, boolean built) {

    /** A loop found on the track, without a measured profile. */
    public Loop(double x, double y, double z, double dx, double dz, double radius, double half) {
      this(x, y, z, dx, dz, radius, half, null, null, false);
    }

    /**
     * The place on the road, {@code across} blocks to the right of travel and {@code t}
     * of the way round from the mouth: {@code 0} at the mouth, {@code .5} at the top and
     * {@code 1} back on the road.
     */
    public double[] at(double across, double t) {
      double angle = t * 2 * Math.PI;
      double radius = radiusAt(t);
      // The lane offset shifts the road sideways along the loop.
      across += laneAt(t);
      double forward = radius * Math.sin(angle);
      double vertical = this.radius - radius * Math.cos(angle);
      return new double[] {x + dx * forward - dz * across, y + vertical,
          z + dz * forward + dx * across};
    }

    /** The radius at a point round the loop, blending into the plain radius near the ends. */
    public double radiusAt(double t) {
      if (radii == null) {
        return radius;
      }
      double shape = sample(radii, t);
      // For example, at t = .04, blend is .5 and the smoothstep gives .5, so the radius is halfway
      // to the measured shape. From t = .08 to .92 the measured shape is used in full.
      double blend = Math.min(1, Math.min(t, 1 - t) / .08);
      // Smoothstep over the first and last 8% of the loop.
      return radius + (shape - radius) * (blend * blend * (3 - 2 * blend));
    }

    /** The sideways offset of the road at a point round the loop. */
    public double laneAt(double t) {
      return lanes == null ? 0 : sample(lanes, t);
    }

    private static double sample(double[] radii, double t) {
      int n = radii.length;
      // t is clamped to 0 through 1. With 72 samples, t = .5 reads sample 36. The last sample
      // covers the end.
      double at = Math.max(0, Math.min(1, t)) * n;
      int i = (int) Math.floor(at);
      return i >= n - 1 ? radii[n - 1] : radii[i] + (radii[i + 1] - radii[i]) * (at - i);
    }

    /** The same circle walked backwards. */
    Loop turned() {
      double[] backwards = null;
      double[] leans = null;
      if (radii != null) {
        int n = radii.length;
        backwards = new double[n];
        leans = new double[n];
        for (int i = 0; i < n; i++) {
          backwards[i] = radii[n - 1 - i];
          // Offsets flip sign because right of travel becomes left when the loop is walked
          // backward. This requires lanes to be present whenever radii is, as loopsOf always
          // provides.
          leans[i] = -lanes[n - 1 - i];
        }
      }
      return new Loop(x, y, z, -dx, -dz, radius, half, backwards, leans, built);
    }

    /** The same circle, moved by this much. */
    Loop movedBy(int x0, int y0, int z0) {
      return new Loop(x + x0, y + y0, z + z0, dx, dz, radius, half, radii, lanes, built);
    }

    /** How far across the road a point is: positive to the right of travel. */
    public double across(double x, double z) {
      // This is the cross product with the unit direction. With direction (1, 0), a point one
      // block toward +z gives +1.
      return -(x - this.x) * dz + (z - this.z) * dx;
    }

    /** How far along the road a point is, in blocks. */
    public double along(double x, double z) {
      return (x - this.x) * dx + (z - this.z) * dz;
    }

    /**
     * How far across the road still counts as on the loop: the half width for a built
     * loop, at most {@link #LOOP_BAND} otherwise.
     */
    public double band() {
      return built ? half : Math.min(half, LOOP_BAND);
    }
  }

  /** The widest band of a loop without a measured profile. */
  public static final double LOOP_BAND = 2;

  /** The smallest radius a found loop gets. */
  public static final double LOOP_SMALLEST = 3;

  /** The largest radius a found loop gets. */
  public static final double LOOP_BIGGEST = 12;

  /** Every loop on the track, found on first ask. */
  private volatile List<Loop> loops;

  /** Loops measured in the world and carried with the track. */
  private volatile List<Loop> measured = List.of();

  public List<Loop> measured() {
    return measured;
  }

  /** The same track with these measured loops. */
  Track withMeasured(List<Loop> measured) {
    return new Track(name, x0, y0, z0, w, d, surface, top, push, block, palette, forward, tempo,
        measured);
  }

  /** How far apart loop cells may lie and still belong to one field. */
  private static final int FIELD_GAP = 3;
  private volatile List<int[]> fields;

  public List<Loop> loops() {
    List<Loop> loops = this.loops;
    if (loops == null) {
      List<Loop> found = findLoops();
      List<Loop> take = new ArrayList<>();
      for (Loop built : found) {
        // A measured loop near a found one takes its place.
        Loop match = null;
        for (Loop m : measured) {
          // If several measured loops are near a found one, the last one in the list wins.
          if (Math.hypot(m.x - built.x, m.z - built.z) < Math.max(built.radius, m.radius) + 2) {
            match = m;
          }
        }
        Loop merged = match != null ? match : built;
        // Record equality compares the profile arrays by reference. This only drops the same
        // measured loop matched by two found loops.
        if (!take.contains(merged)) {
          take.add(merged);
        }
      }
      loops = List.copyOf(take);
      this.loops = loops;
    }
    return loops;
  }

  /** The loop a point is on: the one whose mouth is nearest, if the cell is a loop cell. */
  public Loop loopAt(double x, double z) {
    if (surfaceAt(x, z) != Surface.LOOP) {
      return null;
    }
    Loop best = null;
    double closer = Double.MAX_VALUE;
    for (Loop loop : loops()) {
      double d = Math.hypot(loop.x - x, loop.z - z);
      if (d < closer) {
        closer = d;
        best = loop;
      }
    }
    return best;
  }

  /** Loops found from the fields of loop cells. */
  private List<Loop> findLoops() {
    List<Loop> found = new ArrayList<>();
    for (int[] field : fields()) {
      // The middle of the field and its mean height.
      double x = 0;
      double z = 0;
      double y = 0;
      for (int i : field) {
        x += x0 + i % w + .5;
        z += z0 + i / w + .5;
        // Cells without a top count as height 0 in the mean.
        y += top[i] == NO_TOP ? 0 : y0 + top[i] / 8.0;
      }
      x /= field.length;
      z /= field.length;
      y /= field.length;
      // The way the race runs through the field, else the way of the line there.
      double[] way = wayOver(field);
      if (way == null) {
        // wayAt reads along(), which builds the line on first use.
        way = wayAt(x, z);
      }
      // The field's extent along the way and its half width across it.
      double low = Double.MAX_VALUE;
      double high = -Double.MAX_VALUE;
      double half = 0;
      for (int i : field) {
        double px = x0 + i % w + .5 - x;
        double pz = z0 + i / w + .5 - z;
        double along = px * way[0] + pz * way[1];
        low = Math.min(low, along - .5);
        high = Math.max(high, along + .5);
        half = Math.max(half, Math.abs(-px * way[1] + pz * way[0]) + .5);
      }
      // The mouth is at the field's back edge; the radius grows with the field's length.
      double radius = Math.max(LOOP_SMALLEST, Math.min(LOOP_BIGGEST, 2 + (high - low)));
      // low is the most negative extent along the way, so the mouth sits on the field's back edge.
      found.add(new Loop(x + way[0] * low, y, z + way[1] * low, way[0], way[1], radius, half));
    }
    return List.copyOf(found);
  }

  /** The fields: loop cells that lie within {@link #FIELD_GAP} of each other. */
  private List<int[]> fields() {
    if (fields != null) {
      return fields;
    }
    List<int[]> found = new ArrayList<>();
    boolean[] done = new boolean[w * d];
    for (int i = 0; i < done.length; i++) {
      if (done[i] || surface[i] != Surface.LOOP) {
        continue;
      }
      List<Integer> members = new ArrayList<>();
      ArrayDeque<Integer> pending = new ArrayDeque<>(List.of(i));
      done[i] = true;
      while (!pending.isEmpty()) {
        int j = pending.poll();
        members.add(j);
        int x = j % w;
        int z = j / w;
        // The test is a 7 by 7 window, so cells up to three apart on either axis, diagonals
        // included, join one field.
        for (int dz = -FIELD_GAP; dz <= FIELD_GAP; dz++) {
          for (int dx = -FIELD_GAP; dx <= FIELD_GAP; dx++) {
            int k = index(x + dx, z + dz);
            if (k >= 0 && !done[k] && surface[k] == Surface.LOOP) {
              done[k] = true;
              pending.add(k);
            }
          }
        }
      }
      found.add(members.stream().mapToInt(Integer::intValue).toArray());
    }
    // fields() is called from spread() during construction, so it only reads surface, which is
    // already set.
    return fields = found;
  }

  /**
   * Which way the race runs through a field: from the lower-numbered cells beside it,
   * else from all numbered cells beside it.
   */
  private double[] wayOver(int[] field) {
    double[] way = wayOver(field, true);
    return way != null ? way : wayOver(field, false);
  }

  private double[] wayOver(int[] field, boolean downhill) {
    double dx = 0;
    double dz = 0;
    for (int i : field) {
      for (int[] s : STEPS) {
        int j = index(i % w + s[0], i / w + s[1]);
        if (j < 0 || progress[j] < 0 || progress[i] < 0
            || surface[j] == Surface.LOOP || !surface[j].track()) {
          continue;
        }
        int step = Integer.signum(progress[j] - progress[i]);
        // A neighbour with a lower number lies behind the field. Step is -1 there, so the sum
        // points away from it, along the race.
        if (!downhill || step < 0) {
          dx += s[0] * step;
          dz += s[1] * step;
        }
      }
    }
    double length = Math.hypot(dx, dz);
    if (length < 1E-6) {
      return null;
    }
    dx = dx / length;
    dz = dz / length;
    // Within 35 degrees of an axis, the way snaps to it.
    if (Math.abs(dx) > Math.cos(Math.toRadians(35))) {
      return new double[] {Math.signum(dx), 0};
    }
    if (Math.abs(dz) > Math.cos(Math.toRadians(35))) {
      return new double[] {0, Math.signum(dz)};
    }
    return new double[] {dx, dz};
  }

  /** The measured loops turned to face the way the race runs, or null if none needed turning. */
  private List<Loop> facingTheRace() {
    if (measured.isEmpty()) {
      return null;
    }
    List<Loop> aligned = new ArrayList<>(measured);
    boolean turned = false;
    for (int s = 0; s < aligned.size(); s++) {
      Loop loop = aligned.get(s);
      // The field with a cell nearest the loop's mouth.
      int[] field = null;
      double closer = Double.MAX_VALUE;
      for (int[] f : fields()) {
        for (int i : f) {
          double d = Math.hypot(x0 + i % w + .5 - loop.x, z0 + i / w + .5 - loop.z);
          if (d < closer) {
            closer = d;
            field = f;
          }
        }
      }
      // Loops whose mouth is more than LOOP_SMALLEST from every loop cell are left as they are.
      if (field == null || closer > LOOP_SMALLEST) {
        continue;
      }
      double[] way = wayOver(field, true);
      // A loop pointing against the race is turned round.
      if (way != null && way[0] * loop.dx + way[1] * loop.dz < -.5) {
        aligned.set(s, loop.turned());
        turned = true;
      }
    }
    return turned ? List.copyOf(aligned) : null;
  }

  /** The way the line runs past a point, or the start's way when that can't be told. */
  private double[] wayAt(double x, double z) {
    double number = along(x, z);
    if (number >= 0) {
      double[] back = linePoint(number - 2);
      double[] ahead = linePoint(number + 2);
      double length = Math.hypot(ahead[0] - back[0], ahead[1] - back[1]);
      if (length > .5) {
        return new double[] {(ahead[0] - back[0]) / length, (ahead[1] - back[1]) / length};
      }
    }
    int[] step = STEPS[forward];
    return new double[] {step[0], step[1]};
  }

  /** Numbers every cell outward from the starting line. Returns {length, furthest}. */
  private int[] number() {
    // Every cell starts unnumbered, so a second call numbers from scratch.
    Arrays.fill(progress, -1);
    ArrayDeque<int[]> open = new ArrayDeque<>();
    // Numbering starts at one on the cells just ahead of the start.
    int[] ahead = STEPS[forward];
    for (int z = 0; z < d; z++) {
      for (int x = 0; x < w; x++) {
        if (surface[z * w + x] != Surface.START) {
          continue;
        }
        int nx = x + ahead[0];
        int nz = z + ahead[1];
        int i = index(nx, nz);
        if (i >= 0 && surface[i].track() && surface[i] != Surface.START && progress[i] < 0) {
          progress[i] = 1;
          open.add(new int[] {nx, nz});
        }
      }
    }
    int furthest = spread(open, 0);
    // Jumps carry the number over their gap to the landing cell, and the spread goes on
    // from there, until no jump lands anywhere new.
    boolean jumped = true;
    while (jumped) {
      jumped = false;
      for (int i = 0; i < progress.length; i++) {
        if (surface[i] != Surface.JUMP || progress[i] < 0) {
          continue;
        }
        for (int[] s : STEPS) {
          int[] across = across(i % w, i / w, s);
          if (across != null && progress[index(across[0], across[1])] < 0) {
            // The landing cell's number includes the length of the gap, so the lap length counts
            // the cells flown over.
            progress[index(across[0], across[1])] = progress[i] + across[2];
            leaps.add(new int[] {i, index(across[0], across[1]), across[2]});
            open.add(new int[] {across[0], across[1]});
            // Each landing is numbered only once, because the test requires it to be unnumbered.
            // The loop therefore ends.
            jumped = true;
          }
        }
      }
      furthest = spread(open, furthest);
    }
    // The highest number just behind the start closes the lap.
    int behind = 0;
    int[] back = STEPS[(forward + 2) % 4];
    for (int z = 0; z < d; z++) {
      for (int x = 0; x < w; x++) {
        if (surface[z * w + x] == Surface.START) {
          int i = index(x + back[0], z + back[1]);
          if (i >= 0 && progress[i] > behind) {
            behind = progress[i];
          }
        }
      }
    }
    for (int z = 0; z < d; z++) {
      for (int x = 0; x < w; x++) {
        int i = z * w + x;
        if (surface[i] == Surface.START) {
          // Start cells are set to 0 only after the spread, so the spread never numbered through
          // them.
          progress[i] = 0;
        }
      }
    }
    // Drivable cells without a number take the lowest of their numbered neighbours,
    // up to three cells deep.
    for (int pass = 0; pass < 3; pass++) {
      int[] smooth = progress.clone();
      for (int z = 0; z < d; z++) {
        for (int x = 0; x < w; x++) {
          int i = z * w + x;
          if (progress[i] >= 0 || !surface[i].drivable()) {
            continue;
          }
          for (int[] s : STEPS) {
            int j = index(x + s[0], z + s[1]);
            // Start cells hold 0, so the test against greater than 0 keeps them from filling their
            // neighbours.
            if (j >= 0 && progress[j] > 0) {
              smooth[i] = smooth[i] < 0 ? progress[j] : Math.min(smooth[i], progress[j]);
            }
          }
        }
      }
      // Each pass reads the previous pass's numbers, so numbers grow outward one cell deep per
      // pass.
      System.arraycopy(smooth, 0, progress, 0, smooth.length);
    }
    // A lap of fewer than nine numbers is not a round.
    boolean round = behind > 8;
    return new int[] {round ? behind + 1 : 0, furthest};
  }

  /**
   * Numbers outward from the open set, touching nothing already numbered. Returns the
   * highest number seen.
   */
  private int spread(ArrayDeque<int[]> open, int furthest) {
    while (!open.isEmpty()) {
      int[] cell = open.poll();
      int next = progress[index(cell[0], cell[1])];
      furthest = Math.max(furthest, next);
      for (int[] s : STEPS) {
        int x = cell[0] + s[0];
        int z = cell[1] + s[1];
        int j = index(x, z);
        if (j < 0 || progress[j] >= 0 || !surface[j].track() || surface[j] == Surface.START) {
          continue;
        }
        // The next cell may be at most half a block higher, a whole block onto a ramp,
        // and at most thirteen eighths lower.
        int cap = push[j] == RAMP ? 8 : 4;
        int step = top[j] - top[index(cell[0], cell[1])];
        if (step > cap || step < -13) {
          continue;
        }
        progress[j] = next + 1;
        open.add(new int[] {x, z});
        if (surface[j] != Surface.LOOP) {
          continue;
        }
        // Reaching a loop numbers its whole field at once.
        for (int[] field : fields()) {
          if (!contains(field, j)) {
            continue;
          }
          for (int i : field) {
            if (progress[i] < 0) {
              progress[i] = next + 1;
              open.add(new int[] {i % w, i / w});
              // The link has length 1, so in the flow the whole field pulls on the entry cell at
              // full weight.
              leaps.add(new int[] {j, i, 1});
            }
          }
        }
        // And the cells across the road where each nearby measured loop comes back down.
        double cx = x0 + x + .5;
        double cz = z0 + z + .5;
        for (Loop loop : measured) {
          // Only measured loops whose mouth is within 20 blocks of the cell are followed.
          if (Math.hypot(loop.x - cx, loop.z - cz) > 20) {
            continue;
          }
          // at(0, 1) is the middle of the road where the loop ends. The loop of side steps then
          // covers its band to the left and right.
          double[] mouth = loop.at(0, 1);
          int reach = (int) Math.ceil(loop.band());
          for (int side = -reach; side <= reach; side++) {
            int sx = (int) Math.floor(mouth[0] - loop.dz * side) - x0;
            int sz = (int) Math.floor(mouth[2] + loop.dx * side) - z0;
            int k = index(sx, sz);
            if (k >= 0 && progress[k] < 0 && surface[k].track()) {
              progress[k] = next + 1;
              open.add(new int[] {sx, sz});
              leaps.add(new int[] {j, k, 1});
            }
          }
        }
      }
    }
    return furthest;
  }

  private static boolean contains(int[] values, int value) {
    for (int v : values) {
      if (v == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * The landing cell of a jump from here in this direction and how many cells it spans,
   * as {x, z, cells}, or null.
   */
  private int[] across(int x, int z, int[] face) {
    // The jump passes over empty cells and cells more than a block lower; the first other
    // cell is the landing, if it is track at least two cells out and at most two blocks up.
    int top = this.top[index(x, z)];
    for (int reach = 1; reach <= LEAP; reach++) {
      int lx = x + face[0] * reach;
      int lz = z + face[1] * reach;
      int o = index(lx, lz);
      if (o < 0) {
        return null;
      }
      // A cell counts as open when it is empty, has no top, or lies more than one block (8
      // eighths) below the takeoff.
      boolean open = surface[o] == Surface.NONE || this.top[o] == NO_TOP
          || this.top[o] < top - 8;
      if (!open) {
        if (reach < 2 || !surface[o].track() || surface[o] == Surface.START
            || this.top[o] - top > 16) {
          return null;
        }
        return new int[] {x + face[0] * reach, z + face[1] * reach, reach};
      }
    }
    return null;
  }

  /** This track as one line of text. */
  public String encode() {
    // A kart1 code carries five bytes a cell, the top in one signed byte with -64 for an
    // unset one; it is used when the grid and every top fit.
    boolean old = w <= OLD_SIDE && d <= OLD_SIDE;
    for (int i = 0; old && i < top.length; i++) {
      // -64 is reserved for an unset top, so only -63 through 127 fit a kart1 code.
      old = top[i] == NO_TOP || top[i] >= -63 && top[i] <= 127;
    }
    StringBuilder out = new StringBuilder(old ? "kart1;" : "kart2;");
    out.append(name.replace(';', ',')).append(';')
        .append(x0).append(',').append(y0).append(',').append(z0)
        .append(',').append(w).append(',').append(d).append(',').append(forward);
    // The speed is written only when it isn't 1.
    if (tempo != 1) {
      // 2 is written as "2" rather than "2.0". 1.5 is written as "1.5". decode parses either form.
      out.append(',').append(tempo == 2 ? "2" : String.valueOf(tempo));
    }
    out.append(';').append(String.join("|", palette))
        .append(';');
    int cells = w * d;
    byte[] field;
    if (old) {
      field = new byte[cells * 5];
      for (int i = 0; i < cells; i++) {
        field[i * 5] = (byte) surface[i].letter();
        field[i * 5 + 1] = (byte) (this.top[i] == NO_TOP ? -64 : this.top[i]);
        field[i * 5 + 2] = push[i];
        // An empty block of -1 is written as 0xff 0xff. decode puts the bytes back into a short,
        // which gives -1 again.
        field[i * 5 + 3] = (byte) (block[i] >> 8);
        field[i * 5 + 4] = (byte) block[i];
      }
    } else {
      // Plane by plane: all surfaces, the tops' high and low bytes, the pushes, then the
      // blocks' high and low bytes.
      field = new byte[cells * 6];
      for (int i = 0; i < cells; i++) {
        field[i] = (byte) surface[i].letter();
        field[cells + i] = (byte) (top[i] >> 8);
        field[cells * 2 + i] = (byte) top[i];
        field[cells * 3 + i] = push[i];
        field[cells * 4 + i] = (byte) (block[i] >> 8);
        field[cells * 5 + i] = (byte) block[i];
      }
    }
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    deflater.setInput(field);
    deflater.finish();
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    while (!deflater.finished()) {
      // deflate returns the bytes filled in this round, which may be fewer than a chunk.
      compressed.write(chunk, 0, deflater.deflate(chunk));
    }
    deflater.end();
    out.append(Base64.getEncoder().encodeToString(compressed.toByteArray()));
    out.append(loopText());
    return out.toString();
  }

  /** The measured loops, as a field after the code, or nothing without any. */
  private String loopText() {
    if (measured.isEmpty()) {
      return "";
    }
    StringBuilder out = new StringBuilder(";");
    for (Loop loop : measured) {
      // The builder starts with ";", so a length above 1 means a loop is already written.
      if (out.length() > 1) {
        out.append('/');
      }
      StringBuilder part = new StringBuilder();
      for (double v : new double[] {loop.x, loop.y, loop.z, loop.dx, loop.dz, loop.radius,
          loop.half}) {
        // Values are written with two decimals in Locale.ROOT, so the decimal point is always '.'
        // and never ','. The written values are rounded.
        part.append(number(v)).append(',');
      }
      // This is only reached for loops with a profile, since measured loops come from loopsOf.
      for (double v : loop.radii) {
        part.append(number(v)).append(',');
      }
      for (double v : loop.lanes) {
        part.append(number(v)).append(',');
      }
      out.append(part, 0, part.length() - 1);
    }
    return out.toString();
  }

  private static String number(double v) {
    return String.format(Locale.ROOT, "%.2f", v);
  }

  private static List<Loop> loopsOf(String text) {
    List<Loop> loops = new ArrayList<>();
    for (String record : text.split("/")) {
      String[] fields = record.split(",");
      // A record must have 7 + 2 * 72 = 151 fields. Others are skipped, not refused.
      if (fields.length != 7 + 2 * LOOP_SAMPLES) {
        continue;
      }
      double[] v = new double[fields.length];
      for (int i = 0; i < fields.length; i++) {
        v[i] = Double.parseDouble(fields[i]);
      }
      loops.add(new Loop(v[0], v[1], v[2], v[3], v[4], v[5], v[6],
          Arrays.copyOfRange(v, 7, 7 + LOOP_SAMPLES),
          Arrays.copyOfRange(v, 7 + LOOP_SAMPLES, 7 + 2 * LOOP_SAMPLES), true));
    }
    return loops;
  }

  /** A track from its code, or null if the code isn't one. */
  public static Track decode(String code) {
    try {
      // The limit of 6 keeps any further ';' inside the loop field. encode replaces ';' in the
      // name, so the name never splits.
      String[] parts = code.split(";", 6);
      boolean old = parts.length >= 5 && parts[0].equals("kart1");
      if (parts.length < 5 || !old && !parts[0].equals("kart2")) {
        return null;
      }
      String[] dims = parts[2].split(",");
      int x0 = Integer.parseInt(dims[0]);
      int y0 = Integer.parseInt(dims[1]);
      int z0 = Integer.parseInt(dims[2]);
      int w = Integer.parseInt(dims[3]);
      int d = Integer.parseInt(dims[4]);
      int forward = Integer.parseInt(dims[5]);
      // No speed in the code means 1.
      float tempo = dims.length > 6 ? Float.parseFloat(dims[6]) : 1;
      int limit = old ? OLD_SIDE : MOST_SIDE;
      // The side limits also keep cells * 6 far below the int range. The largest is 1100 * 1100 *
      // 6.
      if (w <= 0 || d <= 0 || w > limit || d > limit || forward < 0 || forward > 3) {
        return null;
      }
      List<String> palette = parts[3].isEmpty() ? List.of() : List.of(parts[3].split("\\|"));
      byte[] field =
          Base64.getDecoder().decode(parts[4].getBytes(StandardCharsets.US_ASCII));
      Inflater inflater = new Inflater();
      inflater.setInput(field);
      int cells = w * d;
      byte[] bytes = new byte[cells * (old ? 5 : 6)];
      int got = 0;
      while (got < bytes.length && !inflater.finished()) {
        int read = inflater.inflate(bytes, got, bytes.length - got);
        // Truncated or damaged input stops the loop. The count check below then gives null.
        if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          break;
        }
        got += read;
      }
      inflater.end();
      if (got != bytes.length) {
        return null;
      }
      Surface[] surface = new Surface[cells];
      short[] top = new short[cells];
      byte[] push = new byte[cells];
      short[] block = new short[cells];
      for (int i = 0; i < cells; i++) {
        if (old) {
          int j = i * 5;
          surface[i] = Surface.of((char) bytes[j]);
          // -64 marks an unset top, matching encode.
          top[i] = bytes[j + 1] == -64 ? NO_TOP : bytes[j + 1];
          push[i] = bytes[j + 2];
          // & 0xff keeps the low byte from sign-extending over the high byte.
          block[i] = (short) (bytes[j + 3] << 8 | bytes[j + 4] & 0xff);
        } else {
          surface[i] = Surface.of((char) bytes[i]);
          top[i] = (short) (bytes[cells + i] << 8 | bytes[cells * 2 + i] & 0xff);
          push[i] = bytes[cells * 3 + i];
          block[i] = (short) (bytes[cells * 4 + i] << 8 | bytes[cells * 5 + i] & 0xff);
        }
        // Indexes past the palette become -1. Negative ones stay as they are and read as no block.
        if (block[i] >= palette.size()) {
          block[i] = -1;
        }
      }
      return new Track(parts[1], x0, y0, z0, w, d, surface, top, push, block, palette, forward,
          tempo, parts.length > 5 ? loopsOf(parts[5]) : List.of());
    } catch (RuntimeException | DataFormatException e) {
      return null;
    }
  }

  public Track renamed(String name) {
    return new Track(name, x0, y0, z0, w, d, surface, top, push, block, palette, forward, tempo,
        measured);
  }

  /** The same track moved by this much, its measured loops with it. */
  public Track movedBy(int dx, int dy, int dz) {
    return new Track(name, x0 + dx, y0 + dy, z0 + dz, w, d, surface, top, push, block, palette,
        forward, tempo, measured.stream().map(loop -> loop.movedBy(dx, dy, dz)).toList());
  }

  /** The middle of the start cells, or of the grid when there are none. */
  public double[] startMiddle() {
    double x = 0;
    double z = 0;
    int n = 0;
    for (int i = 0; i < d; i++) {
      for (int j = 0; j < w; j++) {
        if (surface[i * w + j] == Surface.START) {
          x += x0 + j + .5;
          z += z0 + i + .5;
          n++;
        }
      }
    }
    if (n == 0) {
      // With no start cells, the middle of the grid stands in.
      return new double[] {x0 + w / 2.0, z0 + d / 2.0};
    }
    return new double[] {x / n, z / n};
  }
}
