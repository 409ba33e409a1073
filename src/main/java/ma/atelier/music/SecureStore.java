/*
 * Reads and writes one JSON object as a UTF-8 file in the app's private files. When the file is
 * missing, the read gives an empty object, and each write replaces the whole file.
 */
package ma.atelier.music;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps the accounts JSON (accounts, tokens, host id, chosen models) in a file of the app's private
 * storage, so it outlasts a restart.
 */
final class SecureStore {
    private static final String FILE = "accounts.json";
    private final Context context;

    SecureStore(Context context) {
        // Keeping the application context means the store does not hold on to whichever activity
        // created it.
        this.context = context.getApplicationContext();
    }

    JSONObject read() throws Exception {
        try (InputStream input = context.openFileInput(FILE)) {
            return new JSONObject(readAll(input));
        } catch (FileNotFoundException missing) {
            // Only a missing file, as on a first run, becomes an empty object; other I/O errors
            // and JSON parse errors reach the caller.
            return new JSONObject();
        }
    }

    void write(JSONObject value) throws Exception {
        // MODE_PRIVATE without MODE_APPEND truncates the file, so it holds only the latest object.
        try (OutputStream output = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in chunks of up to 8192 bytes until read returns -1; for example, a 20000-byte
        // file arrives as 8192 + 8192 + 3616.
        for (int count; (count = input.read(buffer)) != -1;) result.write(buffer, 0, count);
        // Decoding once at the end, rather than per chunk, keeps a multi-byte UTF-8 character that
        // is split across two chunks intact.
        return result.toString("UTF-8");
    }
}
