/*
 * Holds settings in memory as Properties: load fills them from a file in the app's files directory
 * and save writes them all back. set changes nothing on disk until save is called.
 */
package si.valrinia.next.mobile.common.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key/value settings kept in a file of the app's private storage.
 */
public class CSettings {

    private final String fileName;
    private final Properties values = new Properties();

    public CSettings(String fileName) {
        this.fileName = fileName;
    }

    public void load(Context context) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file leaves the values as they are.
        if (!file.exists()) return;

        try (InputStream in = new FileInputStream(file)) {
            // Adds to the values already held without clearing them; a read error keeps whatever
            // was loaded before it.
            values.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void save(Context context) {
        // Replaces the whole file with every value held.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            values.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public void set(String key, String value) {
        values.setProperty(key, value);
    }
}
