/*
 * Parses report_config.json from the app's assets into a JsonObject on every getAssetsConfig call,
 * and read converts single values from it with Gson. Nothing is cached between calls, so each
 * lookup opens and parses the file again.
 */
package com.ralvalor.report.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * 读取 assets 中的上报配置
 */
public class ConfigurationServer {

    private static final String CONFIG_FILE = "report_config.json";

    private static final Gson GSON = new Gson();

    private final JsonObject config;

    private ConfigurationServer(JsonObject config) {
        this.config = config;
    }

    /**
     * Returns null when the config cannot be loaded.
     */
    public static ConfigurationServer getAssetsConfig(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_FILE), StandardCharsets.UTF_8)) {
            return new ConfigurationServer(GSON.fromJson(reader, JsonObject.class));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The value under key as type, or defaultValue when the key is absent.
     */
    public <T> T read(String key, T defaultValue, Class<T> type) {
        // An empty asset makes Gson return null rather than throw, so a null config also falls
        // back to defaultValue.
        if (config == null || !config.has(key)) {
            return defaultValue;
        }
        // A key that holds JSON null gives null, not defaultValue; a value that can't be read as
        // type throws JsonSyntaxException.
        return GSON.fromJson(config.get(key), type);
    }
}
