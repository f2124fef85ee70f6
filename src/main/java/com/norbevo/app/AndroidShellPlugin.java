package com.norbevo.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Native controls the web app cannot reach itself: this build's brand and whether push is wired
 * up in this shell, plus saving files into Downloads.
 */
@CapacitorPlugin(name = "AndroidShell")
public class AndroidShellPlugin extends Plugin {

    /**
     * Answers the web app with the shell's brand, version and push readiness. It never rejects.
     */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        r.put("pushReady", pushReady());
        r.put("brand", BuildConfig.FLAVOR);
        r.put("version", BuildConfig.VERSION_NAME);
        call.resolve(r);
    }

    /**
     * Reports whether the google_app_id string resource exists in this build; it does not set up
     * Firebase by itself.
     */
    private boolean pushReady() {
        // getIdentifier returns 0 when no resource has that name. The package comes from
        // app_name's own resource package, so the lookup searches this app's resources even if the
        // application id differs from it.
        Resources resources = getContext().getResources();
        return resources.getIdentifier(
            "google_app_id",
            "string",
            resources.getResourcePackageName(R.string.app_name)
        ) != 0;
    }

    /** Largest accepted saveFile payload, in base64 characters. */
    static final int MAX_DATA_CHARS = 40 * 1024 * 1024;

    /**
     * Writes {@code name} into the Downloads folder.
     *
     * <p>A name that could reach outside Downloads is rejected before the content is even
     * decoded.</p>
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // Missing keys default to an empty string. A missing name then fails the isEmpty check,
        // and missing data fails isBase64 because its length is zero.
        String name = call.getString("name", "");
        String type = call.getString("mime", "");
        String data = call.getString("data", "");

        // A leading dot rules out hidden files and the names "." and "..". Rejecting both
        // separators keeps the name to a single path segment.
        if (name.isEmpty()
            || name.startsWith(".")
            || name.contains("/")
            || name.contains("\\")) {
            call.reject("bad file name");
            return;
        }
        // Checked before decoding. At most 41,943,040 characters are accepted, which decode to at
        // most 31,457,280 bytes (four characters become three bytes).
        if (data.length() > MAX_DATA_CHARS) {
            call.reject("file too large");
            return;
        }

        byte[] content;
        try {
            // Validate first, then only decode what is known to be base64.
            if (!isBase64(data)) {
                call.reject("bad file data");
                return;
            }
            content = Base64.decode(data, Base64.NO_WRAP);
        } catch (OutOfMemoryError error) {
            // Decoding a payload that passed the size check can still exhaust the heap, so that is
            // reported the same way as an oversized payload.
            call.reject("file too large");
            return;
        }

        // An empty or missing mime falls back to the generic binary type.
        String mime = type.isEmpty() ? "application/octet-stream" : type;
        try {
            // From Android 10 the file goes through MediaStore into the shared Downloads. Below
            // that it goes to the app's own external Downloads folder, which needs no storage
            // permission.
            JSObject saved = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? saveToMediaStore(name, mime, content)
                : saveToAppDownloads(name, content);
            call.resolve(saved);
        } catch (IOException | RuntimeException error) {
            // No fallback location: the failure is reported to the web app.
            call.reject("save failed: " + error.getMessage());
        }
    }

    /** Checks length, padding and alphabet of a standard base64 string. */
    static boolean isBase64(String value) {
        // For example, "QUJD" passes with all four characters checked. "QQ==" passes with only the
        // first two checked. "QQ=A" fails, because an '=' that is not at the end is tested like
        // any other character.
        int length = value.length();
        if (length == 0 || length % 4 != 0) {
            return false;
        }
        // At most two trailing '=' count as padding. A third one stays inside the loop and fails
        // the alphabet test.
        int padding = value.charAt(length - 1) == '=' ? 1 : 0;
        if (padding == 1 && value.charAt(length - 2) == '=') {
            padding = 2;
        }
        for (int i = 0; i < length - padding; i++) {
            char ch = value.charAt(i);
            boolean base64 = (ch >= 'A' && ch <= 'Z')
                || (ch >= 'a' && ch <= 'z')
                || (ch >= '0' && ch <= '9')
                || ch == '+' || ch == '/';
            if (!base64) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@code display_name} goes in as the exact {@code name} that was validated. The reported name
     * is re-read from the row rather than echoed back.
     */
    private JSObject saveToMediaStore(String name, String mime, byte[] content) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // While IS_PENDING is 1, the row is hidden from other apps until the update below
        // publishes it.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // insert may return null instead of throwing.
        Uri row = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (row == null) {
            throw new IOException("MediaStore refused the file");
        }
        try {
            // openOutputStream may return null, so that case is turned into an IOException the
            // cleanup below handles.
            try (OutputStream stream = resolver.openOutputStream(row)) {
                if (stream == null) {
                    throw new IOException("cannot open " + row);
                }
                stream.write(content);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // An update that did not take leaves the file pending, so it counts as a failure.
            if (resolver.update(row, done, null, null) != 1) {
                throw new IOException("MediaStore did not publish the file");
            }
        } catch (IOException | RuntimeException failed) {
            // Never leave a pending or half-written row behind.
            resolver.delete(row, null, null);
            throw failed;
        }

        JSObject saved = new JSObject();
        // The provider may store a different display name than the one requested, for example when
        // the name is already taken.
        saved.put("name", publishedName(resolver, row, name));
        saved.put("folder", "Downloads");
        return saved;
    }

    /**
     * Returns the row's stored display name. If the query fails, finds no row, or the name is
     * null, it returns fallback.
     */
    private static String publishedName(ContentResolver resolver, Uri row, String fallback) {
        try (Cursor cursor = resolver.query(
            row,
            new String[] { MediaStore.MediaColumns.DISPLAY_NAME },
            null,
            null,
            null
        )) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // The name was handed to MediaStore verbatim, so falling back to it is accurate.
        }
        return fallback;
    }

    private JSObject saveToAppDownloads(String name, byte[] content) throws IOException {
        File folder = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable.
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            throw new IOException("no Downloads folder");
        }

        // Requiring dot > 0 means a leading dot is never treated as an extension. For example,
        // "report.tar.gz" gives stem "report.tar" and extension ".gz", so a clash yields
        // "report.tar (1).gz". "README" keeps no extension.
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        // Write to a temporary name in the folder itself, then rename into place, so an incomplete
        // file never carries the real name.
        File staged = File.createTempFile(".save", ".part", folder);

        // Stays null until a name is reserved, so the cleanup knows whether a placeholder may
        // exist.
        File target = null;
        try {
            try (FileOutputStream stream = new FileOutputStream(staged)) {
                stream.write(content);
            }
            // Reserve a free name with an empty placeholder, adding " (n)" while the name is
            // taken; the rename below replaces the placeholder.
            target = new File(folder, name);
            // createNewFile creates the file atomically and returns false when the name exists.
            // The loop therefore tries "a.pdf", "a (1).pdf", "a (2).pdf" and so on, until a name
            // is free or an IOException ends it.
            for (int attempt = 1; !target.createNewFile(); attempt++) {
                target = new File(folder, stem + " (" + attempt + ")" + extension);
            }
            if (!staged.renameTo(target)) {
                throw new IOException("cannot store " + target.getName());
            }
        } catch (IOException | RuntimeException failed) {
            // The temporary is removed on every failure path; the placeholder only while it is
            // still empty.
            staged.delete();
            // length() is also 0 for a file that does not exist; the delete then just returns
            // false.
            if (target != null && target.length() == 0) {
                target.delete();
            }
            throw failed;
        }

        JSObject saved = new JSObject();
        // This can be a " (n)" variant rather than the requested name.
        saved.put("name", target.getName());
        saved.put("folder", folder.getAbsolutePath());
        return saved;
    }
}
