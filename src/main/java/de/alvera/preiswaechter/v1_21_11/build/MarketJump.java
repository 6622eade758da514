package de.alvera.preiswaechter.v1_21_11.build;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.MarketSearch;
import de.alvera.preiswaechter.logic.MarketSnapshot;

import fi.dy.masa.litematica.materials.MaterialCache;
import fi.dy.masa.litematica.util.RayTraceUtils;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

import java.util.Optional;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/** Öffnet den Markt für das Material, das am anvisierten Block des Litematica-Plans fehlt. */
public final class MarketJump
{

	/** Übersetzungsschlüssel der Litematica-Meldung, wenn Easy Place eine Aktion verhindert. */
	private static final String EASY_PLACE_FAIL = "litematica.message.easy_place_fail";
	/** Englischer Text derselben Meldung. */
	private static final String EASY_PLACE_FAIL_EN = "Action prevented by the Easy Place mode";

	private static final MarketSearch search = new MarketSearch();

	private MarketJump()
	{
	}

	/**
	 * Reagiert auf die Easy-Place-Meldung in der Aktionsleiste: fehlt das Material des anvisierten Planblocks
	 * im Inventar, wird der Markt dafür geöffnet.
	 */
	public static void onActionBar(class_310 client, PreiswaechterConfig config, String text)
	{
		class_746 player = client.field_1724;
		// Only acts while no screen is open.
		if (!config.marketJump().get().booleanValue() || player == null || client.field_1755 != null)
		{
			return;
		}
		// Matches both the translated text and the English text, so the check works in either
		// client language.
		if (!MarketSearch.easyPlaceFailed(text, class_1074.method_4662(EASY_PLACE_FAIL))
			&& !MarketSearch.easyPlaceFailed(text, EASY_PLACE_FAIL_EN))
		{
			return;
		}
		class_1799 needed = aimedNeed(client, player);
		// Any amount in the inventory, even a single item, counts as having the material.
		if (needed == null || count(player.method_31548(), needed.method_7909()) > 0)
		{
			// Kein fehlender Planblock im Blick, oder das Material ist schon im Inventar.
			return;
		}

		String material = materialOf(needed);
		if (material == null)
		{
			// Kein Marktname für dieses Item.
			return;
		}
		long now = System.currentTimeMillis();
		// Ist das Material laut Marktdaten nicht kaufbar, gibt es nur einen Hinweis.
		if (Boolean.FALSE.equals(onMarket(material)))
		{
			// search decides whether a hint is due at this time.
			if (search.hint(material, now))
			{
				Building.say(Building.platzwart()
					.method_10852(needed.method_7964().method_27661().method_27692(class_124.field_1068))
					.method_10852(class_2561.method_43470(" gibt es nicht im Markt").method_27692(class_124.field_1080)));
			}
			return;
		}
		// false from search means no command is sent this time.
		if (!search.open(material, now))
		{
			return;
		}
		send(client, material);
	}

	/**
	 * Tastendruck: öffnet den Markt für den anvisierten fehlenden Planblock oder, ohne ihn, für das zuletzt
	 * gesuchte Material.
	 */
	public static void key(class_310 client)
	{
		class_746 player = client.field_1724;
		if (player == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		class_1799 needed = Building.litematica() ? aimedNeed(client, player) : null;
		// Without Litematica, the most recent material from search is used.
		String material = needed != null ? materialOf(needed) : search.recent(now);
		if (material == null)
		{
			Building.note(Building.platzwart()
				.method_10852(class_2561.method_43470("Schau auf einen Block deines Plans, der fehlt")
					.method_27692(class_124.field_1080)));
			return;
		}
		// The result is ignored, so a key press always sends the command.
		search.open(material, now);
		send(client, material);
	}

	/**
	 * {@code /platzwart markt <Marktname>}: öffnet den Markt für den angegebenen Namen; ohne gültigen Namen
	 * steht die Verwendung im Chat.
	 */
	public static void command(String[] arguments)
	{
		// arguments[0] is the subcommand. A missing name becomes an empty string and is rejected
		// as invalid.
		String material = arguments.length > 1 ? arguments[1].trim() : "";
		if (!MarketSearch.valid(material))
		{
			Building.say(Building.platzwart()
				.method_10852(class_2561.method_43470("/platzwart markt <Marktname, z. B. PURPLE_CONCRETE>")
					.method_27692(class_124.field_1080)));
			return;
		}
		send(class_310.method_1551(), material);
	}

	/** Vergisst die bisherigen Suchen. */
	public static void leave()
	{
		search.reset();
	}

	/** Schickt den Markt-Befehl an den Server. */
	private static void send(class_310 client, String material)
	{
		// Without a connection, nothing is sent.
		if (client.method_1562() != null)
		{
			client.method_1562().method_45730(MarketSearch.command(material));
		}
	}

	/** Der Marktname zum Item, oder {@code null}. */
	private static String materialOf(class_1799 need)
	{
		// The registry id of the item is mapped to a market name. null means there is no match.
		return MarketSearch.material(class_7923.field_41178.method_10221(need.method_7909()).toString());
	}

	/**
	 * {@code true}/{@code false}, ob das Material im Markt kaufbar ist; {@code null}, wenn keine Marktdaten vorliegen.
	 */
	private static Boolean onMarket(String material)
	{
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		if (addon == null || addon.marketData() == null)
		{
			return null;
		}
		MarketSnapshot snapshot = addon.marketData().market().snapshot();
		if (snapshot.isEmpty())
		{
			return null;
		}
		Optional<MarketSnapshot.Price> price = snapshot.price(material);
		// Listed but without a buy side counts as not buyable.
		return Boolean.valueOf(price.isPresent() && price.get().hasBuy());
	}

	/** Das Item, das am anvisierten Planblock fehlt, oder {@code null}. */
	private static class_1799 aimedNeed(class_310 client, class_746 player)
	{
		if (client.field_1687 == null)
		{
			return null;
		}
		return PlanAim.need(client, player);
	}

	/** Wie viele Stück dieses Items im Inventar sind. */
	private static int count(class_1661 inventory, class_1792 item)
	{
		int total = 0;
		// Adds up all slots holding this item, including stacks of any size.
		for (int slot = 0; slot < inventory.method_5439(); slot++)
		{
			class_1799 stack = inventory.method_5438(slot);
			if (stack.method_31574(item))
			{
				total += stack.method_7947();
			}
		}
		return total;
	}

	/** Ermittelt über Litematica den fehlenden Planblock im Blick. */
	private static final class PlanAim
	{

		static class_1799 need(class_310 client, class_746 player)
		{
			RayTraceUtils.RayTraceWrapper trace = RayTraceUtils.getGenericTrace(client.field_1687, player, player.method_55754());
			if (trace == null || trace.getHitType() != RayTraceUtils.RayTraceWrapper.HitType.SCHEMATIC_BLOCK
				|| trace.getBlockHitResult() == null)
			{
				return null;
			}
			WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
			if (schematic == null)
			{
				return null;
			}
			class_2338 pos = trace.getBlockHitResult().method_17777();
			// Reads the planned and the actual state at the same position.
			class_2680 planned = schematic.method_8320(pos);
			class_2680 present = client.field_1687.method_8320(pos);
			// Im Plan ist dort Luft, oder in der Welt steht schon ein fester Block.
			if (planned.method_26215() || (!present.method_26215() && !present.method_45474()))
			{
				return null;
			}
			// An empty stack is treated the same as no item.
			class_1799 needed = MaterialCache.getInstance().getRequiredBuildItemForState(planned, schematic, pos);
			return needed == null || needed.method_7960() ? null : needed;
		}
	}
}
