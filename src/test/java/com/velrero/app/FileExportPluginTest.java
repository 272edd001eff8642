/*
 * Calls FileExport.save through the bridge and checks both storage paths. On the default SDK the
 * file goes through MediaStore Downloads: a pending insert, the write, then an update that
 * publishes it. Below Android 10 it becomes a file in the app's external Downloads folder. The
 * tests also check the rejection codes for absent, undecodable and unwritable data.
 */
package com.velrero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExportPluginTest {

    private static final byte[] CSV = "a,b\n1,2\n".getBytes();

    /**
     * JUnit creates a new test instance per test method, so each test gets its own started
     * activity.
     */
    private final MainActivity app = WebLayerExample.start();

    private String save(String filename, String mime, String base64) throws Exception {
        JSONObject options = new JSONObject().put("filename", filename).put("base64", base64);
        // With mime left out, the test expects the type to come from the extension: a.csv gives
        // text/csv.
        if (mime != null) options.put("mime", mime);
        return WebLayerExample.await(app.callPluginMethod("FileExport", "save", options));
    }

    @Test
    public void savePublishesIntoDownloadsThroughMediaStore() throws Exception {
        // Trace: " q1/sales\june.csv " is trimmed and each slash or backslash becomes '_', giving
        // q1_sales_june.csv. The path answered is a display label, not a file path.
        JSONObject answer = new JSONObject(save(" q1/sales\\june.csv ", null, Base64.getEncoder().encodeToString(CSV)));
        String path = "手机「下载」目录/q1_sales_june.csv";
        assertEquals(path, answer.getString("path"));
        assertEquals(CSV.length, answer.getInt("bytes"));
        Uri uri = Uri.parse(answer.getString("uri"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(CSV, in.readAllBytes());
        }

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("q1_sales_june.csv", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/csv", inserted.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1, and the single update below sets only IS_PENDING
        // to 0 on the same uri.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
        ContentValues published = resolver.getUpdateStatements().get(0).getContentValues();
        assertEquals(uri, resolver.getUpdateStatements().get(0).getUri());
        assertEquals(1, published.size());
        assertEquals(0, (int) published.getAsInteger(MediaStore.Downloads.IS_PENDING));

        assertEquals("已保存：" + path, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void aFailedWriteDeletesThePendingDownload() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // This relies on the first insert getting id 1 under Downloads, so the registered stream
        // receives the write and throws.
        Uri pending = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        resolver.registerOutputStream(pending, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        assertEquals("rejected: save_failed", save("a.csv", null, Base64.getEncoder().encodeToString(CSV)));
        // The failed write must delete exactly the pending row and nothing else.
        assertEquals(List.of(pending), resolver.getDeletedUris());
    }

    @Test
    public void belowAndroid10SavesIntoTheAppDownloadsFolder() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to P by reflection and restored in finally, because the field is
        // static and would otherwise leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
            JSONObject answer = new JSONObject(save("notes.txt", "text/plain", Base64.getEncoder().encodeToString(CSV)));
            assertEquals(file.getAbsolutePath(), answer.getString("path"));
            assertEquals(Uri.fromFile(file).toString(), answer.getString("uri"));
            assertArrayEquals(CSV, Files.readAllBytes(file.toPath()));
            // The filename "." with empty data gives save_failed, not missing_params, so empty
            // base64 alone does not count as missing when the filename is not blank.
            assertEquals("rejected: save_failed", save(".", null, ""));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void missingOrUndecodableDataIsRejected() throws Exception {
        // org.json's put with a null value leaves the key out, which gives missing_params. The '*'
        // in "not*base64" is outside the base64 alphabet, which gives bad_base64.
        assertEquals("rejected: missing_params", save("a.csv", null, null));
        assertEquals("rejected: bad_base64", save("a.csv", null, "not*base64"));
    }
}
