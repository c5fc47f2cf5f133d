/*
 * Acts as the server-facing plugin class: it refuses to start on a Core older than MIN_CORE,
 * otherwise builds a RailsPlugin, keeps it as the delegate and forwards enable and disable to it.
 * It also serves setup.yml altered when the delegate reports no economy, marking the fares
 * question as recommended off with a note in each language.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.CoreApi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point; checks the Core version and hands over to RailsPlugin. */
public final class RailsBootstrap extends JavaPlugin {
    static final String MIN_CORE = "0.84.0";
    /**
     * Null before a successful enable and again after disable, which is what fullPlugin then
     * returns.
     */
    private Object delegate;
    private Runnable shutdown;
    private BooleanSupplier economyReady;

    @Override
    public InputStream getResource(String path) {
        InputStream resource = super.getResource(path);
        // Without a connected economy the setup recommends leaving fares off.
        if ("setup.yml".equals(path) && resource != null && economyReady != null && !economyReady.getAsBoolean())
            return setupWithoutEconomy(resource);
        return resource;
    }

    static InputStream setupWithoutEconomy(InputStream source) {
        // The original stream is closed by try-with-resources; the rewritten document is returned
        // as a new in-memory UTF-8 stream, and an IOException is rethrown unchecked.
        try (source) {
            JsonObject document = JsonParser.parseReader(new InputStreamReader(source, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (JsonElement element : document.getAsJsonArray("questions")) {
                JsonObject question = element.getAsJsonObject();
                // Only questions whose id is "fares" are changed, so each question needs an id.
                if (!question.get("id").getAsString().equals("fares")) continue;
                question.addProperty("recommended", "off");
                JsonObject text = question.getAsJsonObject("text");
                // For each of the seven languages the note is put before the existing text with a
                // space; each language must already have a text entry, since its current value is
                // read, and map order does not matter because every language is handled on its
                // own.
                for (String lang : Map.of("en", "No economy is connected.", "de", "Keine Wirtschaft angebunden.",
                        "fr", "Aucune économie connectée.", "it", "Nessuna economia collegata.",
                        "pt_br", "Nenhuma economia conectada.", "ru", "Экономика не подключена.",
                        "zh_cn", "未连接经济插件。").keySet())
                    text.addProperty(lang, Map.of("en", "No economy is connected.", "de", "Keine Wirtschaft angebunden.",
                            "fr", "Aucune économie connectée.", "it", "Nessuna economia collegata.",
                            "pt_br", "Nenhuma economia conectada.", "ru", "Экономика не подключена.",
                            "zh_cn", "未连接经济插件。").get(lang) + " " + text.get(lang).getAsString());
            }
            return new ByteArrayInputStream(document.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    public Object fullPlugin() { return delegate; }

    @Override
    public void onEnable() {
        // Without Vystorm Core (its classes missing or not enabled) only the Lite mode listener runs.
        try {
            CoreApi.api().orElseThrow();
        } catch (NoSuchElementException | LinkageError noCore) {
            getServer().getPluginManager().registerEvents(new LiteMode(), this);
            return;
        }
        // On an older Core the plugin disables itself and returns before delegate and shutdown are
        // set, so onDisable then has nothing to run.
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        RailsPlugin full = new RailsPlugin(this);
        delegate = full;
        // These hooks are set before full.onEnable, so resources requested during enable already
        // see the economy state.
        economyReady = full::economyReady;
        shutdown = full::onDisable;
        full.onEnable();
    }

    @Override
    public void onDisable() {
        // References are dropped first so getResource stops asking the delegate; shutdown is
        // nulled after running so a repeated disable does not run it twice.
        economyReady = null;
        delegate = null;
        if (shutdown != null) {
            shutdown.run();
            shutdown = null;
        }
    }
}
