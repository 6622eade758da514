// Stand-in for malilib's fi.dy.masa.malilib.util.LayerMode: plain, called members only.
package fi.dy.masa.malilib.util;

/** Which layers of a schematic are shown. */
public enum LayerMode {
    /** every layer */
    ALL
}
