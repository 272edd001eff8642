/*
 * Saves base64-encoded bytes sent from the web layer as a file and reports where it went. The name
 * is stripped of path separators and the data is decoded first. On Android 10 and later the bytes
 * go through MediaStore into the shared Downloads collection; on older versions they go into the
 * app's external Downloads folder, or its internal files folder. On success the uri, a display
 * path and the byte count go into the result and a long toast shows the path; any decode or write
 * failure ends with a short error code.
 */
package com.velrero.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import unnamed.f2;
import unnamed.gi;
import unnamed.he;
import unnamed.hi;
import unnamed.xa;

/**
 * 文件导出 Capacitor 插件：
 *
 *  把字节写入 MediaStore 下载目录（API 29+），更低版本写入应用专属外部 Downloads 目录。
 *
 * JS 侧签名：
 *   FileExport.save({ filename, mime, base64 }) -> { uri, path, bytes }
 */
@CapacitorPlugin(name = "FileExport")
public class FileExportPlugin extends gi {

    private static final String TAG = "FileExport";

    /**
     * Static forwarder to the private makeToast.
     */
    public static void c(f2 activity, String text) {
        makeToast(activity, text);
    }

    @PluginMethod
    public void save(hi call) {
        String filename = call.e("filename", null);
        // When no mime is given, the file is labelled as CSV.
        String mime = call.e("mime", "text/csv");
        String b64 = call.e("base64", null);
        // An empty base64 string passes this check and decodes to zero bytes, producing an empty
        // file.
        if (filename == null || filename.trim().isEmpty() || b64 == null) {
            call.f("missing_params", null, null);
            return;
        }
        // 替换路径分隔符
        String safeName = filename.trim().replace("/", "_").replace("\\", "_");
        byte[] bytes;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is reported
            // as "bad_base64".
            bytes = Base64.decode(b64, Base64.DEFAULT);
        } catch (Exception decodeErr) {
            Log.w(TAG, "base64 解码失败");
            call.f("bad_base64", null, null);
            return;
        }

        Context ctx = getContext();
        he ret = new he();
        try {
            String path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = ctx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 hides the entry from other apps while the bytes are written; the
                // update below clears it to publish the file.
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new IllegalStateException("insert_failed");
                try {
                    OutputStream os = resolver.openOutputStream(uri);
                    if (os == null) throw new IllegalStateException("open_stream_failed");
                    try {
                        os.write(bytes);
                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception writeErr) {
                    // Drop the pending entry so a failed write leaves no hidden partial download.
                    resolver.delete(uri, null, null);
                    throw writeErr;
                }
                // clear() drops the name, type and path, so the update changes only the pending
                // flag.
                cv.clear();
                cv.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, cv, null, null);
                ret.e("uri", uri.toString());
                // This is a label for the user, not a filesystem path; the real location is the
                // content uri.
                path = "手机「下载」目录/" + safeName;
            } else {
                // 老版本写到应用专属外部目录，取不到时退回内部 files 目录
                File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is unavailable, hence the
                // fallback to internal storage.
                if (dir == null) dir = ctx.getFilesDir();
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("mkdir_failed");
                }
                File f = new File(dir, safeName);
                // FileOutputStream replaces any existing file with the same name.
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(bytes);
                    fos.flush();
                } finally {
                    fos.close();
                }
                ret.e("uri", Uri.fromFile(f).toString());
                path = f.getAbsolutePath();
            }
            ret.e("path", path);
            ret.c("bytes", bytes.length);
            toast("已保存：" + path);
            call.h(ret);
        } catch (Exception e) {
            Log.w(TAG, "保存文件失败: " + e);
            call.f("save_failed", null, null);
        }
    }

    private static void makeToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private void toast(String text) {
        f2 activity = getActivity();
        // Without an activity the message is skipped, but call.h has already run with the result.
        if (activity == null) return;
        activity.runOnUiThread(new xa(activity, text, (byte)1));
    }
}
