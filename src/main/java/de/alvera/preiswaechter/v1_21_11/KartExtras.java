package de.alvera.preiswaechter.v1_21_11;

import com.google.gson.JsonObject;

import de.alvera.preiswaechter.games.MimiGames;
import de.alvera.preiswaechter.kart.KartItem;
import de.alvera.preiswaechter.kart.KartSession;
import de.alvera.preiswaechter.kart.Shot;

/**
 * The item events of a Mimi Kart round: turns a session's events into JSON for sending, and hands
 * events heard from other players back to the session.
 *
 * <ol>
 *   <li>{@code box} or {@code gem} carry a number.</li>
 *   <li>{@code use} carries a {@link Shot}: its kind, id, position, yaw, time and target.</li>
 *   <li>{@code hit} carries the id of the shot that connected.</li>
 * </ol>
 */
final class KartExtras {

    private KartExtras() { }

    /* ------------------------------------------------------------ events */

    /**
     * Encode one event for sending.
     *
     * <p>A shot's position goes out in the session's local frame, rounded to hundredths; its yaw is
     * rounded to tenths.
     */
    static JsonObject event(KartSession session, KartSession.Event event) {
        JsonObject object = new JsonObject();
        object.addProperty("e", event.kind());
        switch (event.kind()) {
            case "box", "gem" -> object.addProperty("n", event.n());
            case "hit" -> object.addProperty("id", event.id());
            case "use" -> {
                Shot shot = event.shot();
                // The shot goes out relative to the session's local frame; the receiver maps it
                // back with session.world, so both sides must use the same frame.
                double[] position = session.local(shot.x(), shot.y(), shot.z());
                object.addProperty("k", shot.kind().id());
                object.addProperty("id", shot.id());
                // Rounding to hundredths keeps messages short, e.g. 12.3456 becomes 1234.56,
                // rounds to 1235 and gives 12.35.
                object.addProperty("x", Math.round(position[0] * 100.0) / 100.0);
                object.addProperty("y", Math.round(position[1] * 100.0) / 100.0);
                object.addProperty("z", Math.round(position[2] * 100.0) / 100.0);
                // The yaw is a float, so it rounds in float math, e.g. 93.27 becomes 932.7, rounds
                // to 933 and gives 93.3.
                object.addProperty("r", Math.round(shot.yaw() * 10.0F) / 10.0F);
                object.addProperty("t", shot.time());
                object.addProperty("to", shot.target());
            }
            default -> { }
        }
        return object;
    }

    /** Hear one event a player sent. A malformed shot is dropped. */
    static void heard(KartSession session, int from, JsonObject object) {
        // The time is read once, so the age check and every handler use the same moment.
        long now = KartDriving.now();
        // A missing or non-primitive "e" becomes the empty string, which falls to the default case
        // and is ignored.
        switch (object.has("e") && object.get("e").isJsonPrimitive()
                ? object.get("e").getAsString() : "") {
            // A missing or non-numeric count reaches the session as -1.
            case "box" -> session.heardBox((int) MimiGames.whole(object.get("n"), -1), now);
            case "gem" -> session.heardGem((int) MimiGames.whole(object.get("n"), -1), now);
            case "hit" -> {
                String id = text(object, "id");
                if (!id.isEmpty()) session.heardHit(id);
            }
            case "use" -> {
                KartItem kind = KartItem.byId(text(object, "k"));
                String id = text(object, "id");
                double x = MimiGames.real(object.get("x"), Double.NaN);
                double y = MimiGames.real(object.get("y"), Double.NaN);
                double z = MimiGames.real(object.get("z"), Double.NaN);
                // Long.MIN_VALUE marks a missing time, so the check below can reject the shot.
                long time = MimiGames.whole(object.get("t"), Long.MIN_VALUE);
                // Drop a shot without a known kind, a usable id or a position, or whose time is
                // more than ten seconds away from now.
                if (kind == null || id.isEmpty() || id.length() > 40
                        || Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)
                        || time == Long.MIN_VALUE || Math.abs(time - now) > 10_000) {
                    return;
                }
                double[] position = session.world(x, y, z);
                // The owner comes from the sender's number, not from the message. A missing yaw
                // becomes 0, and a missing target becomes -1.
                session.heardShot(new Shot(kind, id, position[0], position[1], position[2],
                        (float) MimiGames.real(object.get("r"), 0), time, from,
                        (int) MimiGames.whole(object.get("to"), -1)));
            }
            default -> { }
        }
    }

    /** A string field of an event, or empty if it is missing or not a primitive. */
    private static String text(JsonObject object, String name) {
        // A number primitive also passes here and comes back as its text.
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

}
