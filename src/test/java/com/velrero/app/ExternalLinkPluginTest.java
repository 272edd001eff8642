/*
 * Drives the ExternalLink plugin's open method through MainActivity's bridge under Robolectric,
 * with chosen packages marked installed, and checks the JSON answer, the started intent, the
 * latest toast and the clipboard. Short links are served over real HTTP by a local HttpServer.
 * With checkStarts on, only intents registered by handles can start, so each step of the fallback
 * order can be observed.
 */
package com.velrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import unnamed.hi;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkPluginTest {

    private static final String ID = "7301234567890";
    private static final String AWEME = "com.ss.android.ugc.aweme";
    private static final String WECHAT = "com.tencent.mm";
    /**
     * assertStarted compares the whole data string, so the refer=web query is part of what every
     * detail launch must produce.
     */
    private static final String DETAIL_URI = "snssdk1128://aweme/detail/" + ID + "?refer=web";

    private MainActivity app;
    private HttpServer server;

    @After
    public void stopServer() {
        // Only shortLinks creates the server, so tests that never call it leave it null; stop(0)
        // closes without waiting.
        if (server != null) server.stop(0);
    }

    /** Short links on this machine: .../redirect answers 302 to /video/ID, .../page a page naming the id, others 404. */
    private String shortLinks() throws Exception {
        // Port 0 lets the system choose a free port. The tests append redirect, page, a, b or c to
        // the returned base, and only that last path segment decides the handler's reply.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/redirect")) {
                ex.getResponseHeaders().add("Location", "/video/" + ID);
                // A length of -1 sends headers only; the Location header is relative to the
                // server.
                ex.sendResponseHeaders(302, -1);
            } else if (path.endsWith("/page")) {
                // The id sits in an aweme_id field inside a script tag, which is where the page
                // case expects it to be found.
                byte[] body = ("<script>{\"aweme_id\":\"" + ID + "\"}</script>").getBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v.douyin.com/";
    }

    private String open(String url) throws Exception {
        // await runs the main looper until the answer is set, for ten seconds at most.
        return WebLayerExample.await(app.callPluginMethod("ExternalLink", "open", new JSONObject().put("url", url)));
    }

    private static String mode(String mode) {
        // The answer is compared as an exact string, so the key order, opened then mode, matters.
        return "{\"opened\":true,\"mode\":\"" + mode + "\"}";
    }

    /** Lets a view intent for uri, pinned to pkg when it is not null, resolve while starts are checked. */
    private void handles(String uri, String pkg) {
        // The ResolveInfo is registered for exactly this intent, so only a view intent with the
        // same data and package resolves; a null pkg leaves the intent unpinned.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg == null ? "com.example.browser" : pkg;
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void checkStarts() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any start
        // that no registered ResolveInfo answers; without it every start succeeds.
        shadowOf(app.getApplication()).checkActivities(true);
    }

    private void assertStarted(String action, String data, String pkg) {
        // getNextStartedActivity removes intents in start order, so each assertion consumes one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        assertEquals(pkg, intent.getPackage());
    }

    @Test
    public void douyinIdOpensDetailPageInFirstInstalledPackage() throws Exception {
        // The live package is installed first, yet the launch is pinned to the lite package, so
        // installation order alone does not pick the target.
        app = WebLayerExample.start("com.ss.android.ugc.live", "com.ss.android.ugc.aweme.lite");
        // The id is still taken from the /video/ segment despite the surrounding spaces, and the
        // previous_page query does not reach DETAIL_URI.
        assertEquals(mode("douyin-detail"), open("  https://www.douyin.com/video/" + ID + "?previous_page=app  "));
        assertStarted(Intent.ACTION_VIEW, DETAIL_URI, "com.ss.android.ugc.aweme.lite");
    }

    @Test
    public void shortLinkIdIsFoundOnWorkerThenLaunchedOnUiThread() throws Exception {
        app = WebLayerExample.start(AWEME);
        String base = shortLinks();
        hi call = app.callPluginMethod("ExternalLink", "open", new JSONObject().put("url", base + "redirect"));
        // The main looper has not run yet, so after half a second the answer is still null even
        // though the redirect could have been followed off the UI thread.
        Thread.sleep(500);
        assertNull(call.answer());
        assertEquals(mode("douyin-detail"), WebLayerExample.await(call));
        assertStarted(Intent.ACTION_VIEW, DETAIL_URI, AWEME);

        assertEquals(mode("douyin-detail"), open(base + "page"));
        assertStarted(Intent.ACTION_VIEW, DETAIL_URI, AWEME);
    }

    @Test
    public void douyinFallsBackInOrderWhenStartsFail() throws Exception {
        app = WebLayerExample.start(AWEME);
        String base = shortLinks();
        // From here a start fails unless handles registered it. The share link's detail URI fails,
        // so the canonical https link pinned to AWEME is used. Path a answers 404, so no id is
        // found, and the link itself pinned to AWEME succeeds. Path b resolves only unpinned. Path
        // c resolves nothing.
        checkStarts();
        handles("https://www.douyin.com/video/" + ID, AWEME);
        assertEquals(mode("douyin-canonical"), open("https://www.douyin.com/share/video/" + ID));
        handles(base + "a", AWEME);
        assertEquals(mode("douyin-https"), open(base + "a"));
        handles(base + "b", null);
        assertEquals(mode("external"), open(base + "b"));
        assertEquals("rejected: no_handler", open(base + "c"));
        assertEquals("打开抖音失败，请确认已安装最新版抖音", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoChannelLinkIsCopiedAndSentToWechat() throws Exception {
        app = WebLayerExample.start(WECHAT);
        // Mixed case in the host still leads to the wechat-send mode.
        String link = "https://Channels.Weixin.qq.com/web/pages/feed?eid=abc";
        assertEquals(mode("wechat-send"), open(link));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(WECHAT, send.getPackage());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("链接已复制：发给「文件传输助手」，点开就能播放", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Only an unpinned view intent resolves now, so the send pinned to WECHAT fails and the
        // link opens as external.
        checkStarts();
        handles(link, null);
        assertEquals(mode("external"), open(link));
        shadowOf(app.getPackageManager()).removePackage(WECHAT);
        String other = "https://weixin.qq.com/sph/xyz";
        assertEquals("rejected: no_handler", open(other));
        // The clipboard already holds the rejected link, so the copy happens before any launch is
        // tried.
        assertEquals(other, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void otherLinksGoToTheSystemHandler() throws Exception {
        // With no packages installed, even the video link goes to an unpinned system view.
        app = WebLayerExample.start();
        assertEquals(mode("external"), open("https://example.com/a"));
        assertStarted(Intent.ACTION_VIEW, "https://example.com/a", null);
        assertEquals(mode("external"), open("https://www.douyin.com/video/" + ID));
        assertStarted(Intent.ACTION_VIEW, "https://www.douyin.com/video/" + ID, null);

        checkStarts();
        assertEquals("rejected: no_handler", open("https://example.com/b"));
        assertEquals("未找到可打开该链接的应用", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // The snssdk1128 link is rejected with a different toast text than the plain https link.
        assertEquals("rejected: no_handler", open("snssdk1128://detail?id=1"));
        assertEquals("未找到可打开的应用，请确认已安装抖音", ShadowToast.getTextOfLatestToast());
    }
}
