package de.alvera.preiswaechter.v1_21_11.build;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.StreamMode;

import java.nio.file.Path;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Verbindung zwischen den Bau-Klassen und dem Addon: Konfiguration, Datenverzeichnis, Log und Chat.
 *
 * <p>Litematica und die alten Einzel-Addons werden nur daran erkannt, ob ihre Hauptklasse vorhanden ist
 * (siehe {@link #litematica()}).
 */
public final class Building
{

	/** Klassen, an denen Litematica und die alten Einzel-Addons erkannt werden. */
	private static final String LITEMATICA = "fi.dy.masa.litematica.data.DataManager";
	private static final String OLD_PLATZWART = "de.alvera.platzwart.PlatzwartClient";
	private static final String OLD_SPRAYFLOW = "de.alvera.sprayflow.SprayFlowClient";

	/**
	 * null means the check has not run yet. Once set, the result stays for the life of the
	 * process.
	 */
	private static Boolean litematica;
	private static Boolean oldPlatzwart;
	private static Boolean oldSprayFlow;

	private Building()
	{
	}

	/** Die Konfiguration des Addons – {@code null}, wenn es fehlt oder ausgeschaltet ist. */
	public static PreiswaechterConfig config()
	{
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		// A disabled addon is treated exactly like a missing one.
		if (addon == null || !addon.configuration().enabled().get().booleanValue())
		{
			return null;
		}
		return addon.configuration();
	}

	/** Das Datenverzeichnis des Addons. */
	public static Path dataDirectory()
	{
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		return addon == null ? null : addon.dataDirectory();
	}

	/** Loggt eine Warnung samt Stacktrace. */
	public static void warn(String message, Throwable error)
	{
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		if (addon != null)
		{
			addon.logger().warn(message, error);
		}
	}

	public static boolean litematica()
	{
		if (litematica == null)
		{
			litematica = present(LITEMATICA);
		}
		return litematica.booleanValue();
	}

	public static boolean oldPlatzwart()
	{
		if (oldPlatzwart == null)
		{
			oldPlatzwart = present(OLD_PLATZWART);
		}
		return oldPlatzwart.booleanValue();
	}

	public static boolean oldSprayFlow()
	{
		if (oldSprayFlow == null)
		{
			oldSprayFlow = present(OLD_SPRAYFLOW);
		}
		return oldSprayFlow.booleanValue();
	}

	private static boolean present(String className)
	{
		try
		{
			// initialize = false only checks that the class can be found; its static initialisers
			// are not run.
			Class.forName(className, false, Building.class.getClassLoader());
			return true;
		}
		catch (ClassNotFoundException | LinkageError missing)
		{
			// Classes that are present but fail to link also count as absent.
			return false;
		}
	}

	/**
	 * Das Konfigurationsverzeichnis von Fabric, per Reflexion über den {@code FabricLoader} geholt;
	 * {@code null}, wenn er nicht erreichbar ist.
	 */
	public static Path fabricConfig()
	{
		try
		{
			// Any failure along the reflective chain, including a wrong return type, ends in null.
			Class<?> fabricLoader = Class.forName("net.fabricmc.loader.api.FabricLoader", true, Building.class.getClassLoader());
			Object instance = fabricLoader.getMethod("getInstance").invoke(null);
			return (Path) fabricLoader.getMethod("getConfigDir").invoke(instance);
		}
		catch (ReflectiveOperationException | RuntimeException | LinkageError missing)
		{
			return null;
		}
	}

	/** Chat-Präfix des Platzwarts. */
	public static class_5250 platzwart()
	{
		return class_2561.method_43470("Platzwart \u00bb ").method_27692(class_124.field_1065);
	}

	public static class_5250 sprayFlow()
	{
		return class_2561.method_43470("ChronoKit \u00bb ").method_27692(class_124.field_1062);
	}

	/** Schreibt in den Chat, außer der Stream-Modus blendet alles aus. */
	public static void say(class_2561 message)
	{
		if (StreamMode.hidesAll())
		{
			return;
		}
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null)
		{
			// false sends the message to the chat.
			client.field_1724.method_7353(message, false);
		}
	}

	/** Zeigt die Nachricht in der Aktionsleiste, außer der Stream-Modus blendet alles aus. */
	public static void note(class_2561 message)
	{
		if (StreamMode.hidesAll())
		{
			return;
		}
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null)
		{
			// true sends the message to the action bar instead of the chat.
			client.field_1724.method_7353(message, true);
		}
	}
}
