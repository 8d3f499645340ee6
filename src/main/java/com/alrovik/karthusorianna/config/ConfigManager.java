/*
 * Supplies one shared ConfigData, built on the first getConfig call and cached from then on.
 * Loading tries a file named config in the share directory's configs folder first, then the
 * bundled config asset. Each loader logs and swallows exceptions and returns null on failure. A
 * loaded result is merged into a freshly created ConfigData through copyFrom; if both sources give
 * null, the ConfigData defaults remain.
 */
package com.alrovik.karthusorianna.config;

import android.content.Context;

import com.alrovik.karthusorianna.sharing.AesCipher;
import com.alrovik.karthusorianna.sharing.MediaFileUtils;
import com.lordavia.common.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigManager extends ConfigBase {

	private static ConfigManager instance;
	private static String lastUpdateKey = "_config_last_update_time";

	/**
	 * The Context from the first call is kept for the instance's lifetime; later calls ignore
	 * their argument.
	 */
	public static final ConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigManager(context);
		}

		return instance;
	}

	private Context context;
	private ConfigData config;

	public ConfigManager(Context context) {
		this.context = context;
	}

	private ConfigData createConfig() {
		return new ConfigData();
	}

	private File configFile() {
        File shareDir = MediaFileUtils.getShareDirectory(context, "configs");
        return new File(shareDir, "config");
	}

	public synchronized ConfigData getConfig() {

		// return cached config if it exists
		if (config == null) {

			// create empty config:
			config = createConfig();

			// read from file next
			ConfigData cfgData = loadFromFile();
			// The asset is read only when the file is missing, fails to load, or parses to null.
			if (cfgData == null) {
				cfgData = loadFromAssets();
			}

			// copy into current config
			if (cfgData != null) {
				config.copyFrom(cfgData);
			}
		}

		return config;
	}

	private ConfigData loadFromFile() {
		ConfigData cfgData = null;
		File file = configFile();
		if (file.exists()) {
			try {
				// parseConfig closes the stream itself, including when reading throws.
				cfgData = parseConfig(new FileInputStream(file));
			} catch (Exception ex) {
				Logger.error("NetworkConfig", ex.getMessage());
			}
		}

		return cfgData;
	}

	private ConfigData loadFromAssets() {

		ConfigData cfgData = null;

		// load string from assets file
		try {
			cfgData = parseConfig(context.getResources().getAssets().open("config"));
		} catch (Exception ex) {
			Logger.error("NetworkConfig", ex.getMessage());
		}

		return cfgData;
	}

	/**
	 * Reads the whole stream as UTF-8 text, closing it in finally, then decrypts it. A decryption
	 * failure is rethrown as IOException so the loaders' catch blocks handle it.
	 */
	private ConfigData parseConfig(InputStream stream) throws IOException {
        String jsonData;
        try {
            jsonData = this.readStream(stream);
        } finally {
            stream.close();
        }

        // the decrypted content is discarded, so no config is returned
        try {
            AesCipher.decryptString("YOUR_AES_KEY_16B", jsonData);
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }

        return null;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, and decodes only at the end so
	 * a multibyte character split across two chunks still decodes correctly.
	 */
	private String readStream(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			int len = stream.read(buffer);
			if (-1 == len)
				break;
			bytes.write(buffer, 0, len);
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}

    /**
     * Triggers the lazy load if no config has been built yet.
     */
    public static final String getPolicyUrl(Context context) {
        ConfigData cf = getInstance(context).getConfig();
        return cf.getPolicyUrl();
    }
}
