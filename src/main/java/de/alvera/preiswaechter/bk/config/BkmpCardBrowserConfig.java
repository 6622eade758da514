package de.alvera.preiswaechter.bk.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.alvera.preiswaechter.DataFolder;
import de.alvera.preiswaechter.bk.Bk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Die Einstellungen des BK-Anteils: Adresse der Kartendatenbank, Account-Verknüpfung,
 * Vorlagen für Einreichungen und die Partner-Shop-Favoriten. Liegen als {@code bk-karten.json}
 * im Datenordner.
 */
public final class BkmpCardBrowserConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** How many recently opened partner shops are kept. */
    private static final int RECENT = 10;
    private static Settings settings;

    private BkmpCardBrowserConfig() {
    }

    public static final class Settings {
        /** Comes from the setting on every start, never from the file. */
        public transient String apiBaseUrl = System.getProperty("chronokit.cards", Bk.WEBSITE_URL + "/api");
        public String authToken;
        public String bkDisplayName;
        public String mcNameAtLink;
        public String submissionTemplateCb;
        public String submissionTemplateWarp;
        public String submissionTemplateSeller;
        public List<String> favoritePartnerShops = new ArrayList<>();
        public List<String> recentPartnerShops = new ArrayList<>();

        /** Linked while a token is stored. */
        public boolean isLinked() {
            return authToken != null && !authToken.isBlank();
        }

        public boolean isFavoritePartnerShop(String id) {
            return favoritePartnerShops.contains(id);
        }

        public void toggleFavoritePartnerShop(String id) {
            // remove returns false when the id was absent, so one call either adds or removes.
            if (!favoritePartnerShops.remove(id)) favoritePartnerShops.add(id);
        }

        /** Newest first, without repeats. */
        public void recordRecentPartnerShop(String id) {
            // Removing first keeps one entry per id and moves a re-recorded id to the front. With
            // 10 entries, a new id makes 11 and the loop drops index 10, the oldest.
            recentPartnerShops.remove(id);
            recentPartnerShops.add(0, id);
            while (recentPartnerShops.size() > RECENT) recentPartnerShops.remove(RECENT);
        }
    }

    /** The settings, read from the file on first use; never null. */
    public static synchronized Settings get() {
        // get and save share the class lock, so a first read cannot overwrite a concurrent save.
        if (settings == null) {
            try {
                // Gson returns null for an empty file, which the check below catches.
                settings = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Settings.class);
            } catch (IOException | JsonParseException e) {
                // No file yet, or an unreadable one: start with the defaults.
                settings = null;
            }
            if (settings == null) settings = new Settings();
            // A file that sets a list to null would otherwise leave it null for the list methods.
            if (settings.favoritePartnerShops == null) settings.favoritePartnerShops = new ArrayList<>();
            if (settings.recentPartnerShops == null) settings.recentPartnerShops = new ArrayList<>();
        }
        return settings;
    }

    public static synchronized void save(Settings changed) {
        // The given settings become the cached ones even when writing fails, so the change still
        // holds until restart.
        settings = changed;
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(changed), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Bk.LOGGER.warn("BK-Einstellungen nicht gespeichert: {}", e.toString());
        }
    }

    private static Path file() {
        return DataFolder.locate(FabricLoader.getInstance().getGameDir()).resolve("bk-karten.json");
    }
}
