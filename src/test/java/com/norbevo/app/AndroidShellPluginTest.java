/*
 * Tests the AndroidShell bridge plugin by starting MainActivity under Robolectric and sending each
 * call through Launch.callAndroidShell, which posts a bridge message and returns the JSON answer
 * the page would receive. Each test gets a fresh activity from launch. The saveFile tests cover
 * the MediaStore Downloads path, the pre-Android-10 app folder where a clashing name gets
 * numbered, and the rejections for bad names, size and base64 shape.
 */
package com.norbevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowServiceWorkerController.class)
public class AndroidShellPluginTest {

    /**
     * Eleven bytes of UTF-8 text; the save tests send it as base64 and compare what lands in
     * storage byte for byte.
     */
    private static final byte[] CONTENT = "hello, file".getBytes(StandardCharsets.UTF_8);

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Launch.mainActivity();
    }

    @Test
    public void infoResolvesBrandVersionAndNoPushWithoutFirebaseConfig() throws Exception {
        JSONObject answer = Launch.callAndroidShell(activity, "info", new JSONObject());

        assertTrue(answer.getBoolean("success"));
        JSONObject info = answer.getJSONObject("data");
        // Push readiness is asserted false because no Firebase configuration is present in this
        // run.
        assertFalse(info.getBoolean("pushReady"));
        assertEquals("norbevo", info.getString("brand"));
        assertEquals("1.0.0", info.getString("version"));
    }

    @Test
    public void saveFileStoresThroughMediaStoreDownloads() throws Exception {
        JSONObject saved = saveFile("notes.txt", "text/plain", encode(CONTENT)).getJSONObject("data");

        assertEquals("notes.txt", saved.getString("name"));
        assertEquals("Downloads", saved.getString("folder"));
        // Finds the saved row by display name in the Downloads collection, then reads the content
        // back through its ID-based URI, so the bytes and not just the row are checked.
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor row = activity.getContentResolver().query(
            downloads,
            new String[] { MediaStore.MediaColumns._ID },
            MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
            new String[] { "notes.txt" },
            null
        )) {
            assertTrue(row.moveToFirst());
            Uri file = Uri.withAppendedPath(downloads, row.getString(0));
            try (InputStream stream = activity.getContentResolver().openInputStream(file)) {
                assertArrayEquals(CONTENT, stream.readAllBytes());
            }
        }
    }

    @Test
    public void saveFileBelowAndroid10WritesTheAppsDownloadsAndNumbersClashes() throws Exception {
        // Forcing SDK_INT to Pie sends the plugin down the branch for devices without
        // MediaStore.Downloads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        // An empty mime string and a name with two dots; saving the same name twice must not
        // overwrite the first file.
        JSONObject first = saveFile("report.tar.gz", "", encode(CONTENT)).getJSONObject("data");
        JSONObject second = saveFile("report.tar.gz", "", encode(CONTENT)).getJSONObject("data");

        assertEquals("report.tar.gz", first.getString("name"));
        // The counter goes before the last dot only, giving report.tar (1).gz rather than report
        // (1).tar.gz.
        assertEquals("report.tar (1).gz", second.getString("name"));
        // On this path the folder is the absolute path of the app's external Downloads directory,
        // not the word Downloads.
        assertEquals(folder.getAbsolutePath(), second.getString("folder"));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(folder, "report.tar (1).gz").toPath()));
    }

    @Test
    public void saveFileRejectsBadNamesOversizedAndMalformedData() throws Exception {
        // Empty, dot-leading and slash-bearing names of either slash kind are refused; the name
        // doubles as the assertion message so a failure shows which one passed.
        for (String name : new String[] { "", ".profile", "a/b.txt", "a\\b.txt" }) {
            assertEquals(name, "bad file name", rejection(saveFile(name, "text/plain", "QUJD")));
        }
        // An all-A string four characters over MAX_DATA_CHARS must be reported as too large, not
        // as bad data.
        String oversized = "A".repeat(AndroidShellPlugin.MAX_DATA_CHARS + 4);
        assertEquals("file too large", rejection(saveFile("a.txt", "text/plain", oversized)));
        // Length, padding and alphabet: "QQ==" and "QUI=" pass, these do not.
        for (String data : new String[] { "", "QUJ", "QQ=A", "Q===", "QU!D" }) {
            assertEquals(data, "bad file data", rejection(saveFile("a.txt", "text/plain", data)));
        }
        // One and two padding characters are accepted when the total length is a multiple of four.
        assertTrue(saveFile("a.txt", "text/plain", "QQ==").getBoolean("success"));
        assertTrue(saveFile("b.txt", "text/plain", "QUI=").getBoolean("success"));
    }

    /**
     * Builds the options the web app would send and returns the bridge's whole answer, success
     * flag included.
     */
    private JSONObject saveFile(String name, String mime, String data) throws Exception {
        JSONObject options = new JSONObject().put("name", name).put("mime", mime).put("data", data);
        return Launch.callAndroidShell(activity, "saveFile", options);
    }

    /**
     * Asserts the call failed and hands back its error message for comparison.
     */
    private static String rejection(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * NO_WRAP keeps newlines out of the output, so the data is base64 characters only.
     */
    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
