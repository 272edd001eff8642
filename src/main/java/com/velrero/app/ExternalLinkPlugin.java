/*
 * Routes a URL handed in from the web layer to the app best suited to play it, and reports which
 * route succeeded. Video-channel links are copied to the clipboard and shared to the package in
 * WECHAT_PKG. Other links not matched by isDouyin go to whatever app handles a view intent, and
 * Douyin links go to the first installed package in DOUYIN_PKGS. A numeric id found in the text
 * opens the native detail page at once; otherwise the link is fetched on a worker thread to find
 * the id in redirects or the page body, and the launch is then posted to the UI thread. Every
 * start goes through startQuietly, so a missing handler just moves on to the next fallback.
 */
package com.velrero.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.f2;
import unnamed.gi;
import unnamed.he;
import unnamed.hi;
import unnamed.wa;
import unnamed.xa;

/**
 * 抖音一键打开：
 *  1. 优先命中已安装的抖音包（极速版、直播版等）
 *  2. 短链/分享文本无解的情况下，用 HttpURLConnection 跟随重定向拿到真实链接与视频 id
 *  3. 用抖音 scheme / 标准 https 链接打开 App 内播放页
 *
 * 不夹带 cookie、不解析视频直链、不落盘缓存——用完即走。
 */
@CapacitorPlugin(name = "ExternalLink")
public class ExternalLinkPlugin extends gi {

    private static final String TAG = "ExternalLink";

    /**
     * Order sets priority: firstInstalledDouyin returns the first of these that the package
     * manager knows, so the earlier entry wins when several are installed.
     */
    private static final String[] DOUYIN_PKGS = new String[]{
            "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.aweme.lite",
            "com.ss.android.ugc.live",
    };

    private static final String WECHAT_PKG = "com.tencent.mm";

    /**
     * Static forwarder to the private launchDouyin; the arguments pass through in the same order.
     */
    public static void c(ExternalLinkPlugin plugin, String awemeId, hi call, String pkg, Context ctx, String url) {
        plugin.launchDouyin(awemeId, call, pkg, ctx, url);
    }

    /**
     * Static forwarder to the private resolveAndLaunch, with the arguments passed through
     * unchanged.
     */
    public static void d(ExternalLinkPlugin plugin, String url, Activity activity, hi call, String pkg, Context ctx) {
        plugin.resolveAndLaunch(url, activity, call, pkg, ctx);
    }

    /**
     * Static forwarder to the private makeToast.
     */
    public static void e(f2 activity, String text) {
        makeToast(activity, text);
    }

    @PluginMethod
    public void open(final hi call) {
        // An absent url comes back as null, and a whitespace-only one counts as empty, so both end
        // with "empty_url" before any intent is built.
        String url = call.e("url", null);
        if (url == null || url.trim().isEmpty()) {
            call.f("empty_url", null, null);
            return;
        }
        url = url.trim();

        final Context ctx = getContext();

        // This is checked before isDouyin, so a video-channel link never reaches the generic or
        // Douyin paths; the test is a case-insensitive substring match.
        if (isVideoChannel(url)) {
            openInWechat(call, url);
            return;
        }

        if (!isDouyin(url)) {
            // A null package leaves the choice of app to the system.
            if (startQuietly(ctx, viewIntent(url, null))) {
                resolveOpened(call, "external");
            } else {
                toast("未找到可打开该链接的应用");
                call.f("no_handler", null, null);
            }
            return;
        }

        // Null means none of DOUYIN_PKGS is installed, so the link falls back to any app that can
        // view it.
        final String douyinPkg = firstInstalledDouyin(ctx);
        if (douyinPkg == null) {
            Log.w(TAG, "未检测到已安装的抖音包，交给系统处理");
            if (startQuietly(ctx, viewIntent(url, null))) {
                resolveOpened(call, "external");
            } else {
                toast("未找到可打开的应用，请确认已安装抖音");
                call.f("no_handler", null, null);
            }
            return;
        }

        // 1) 同步尝试：已经是标准链接或文本里含 aweme_id
        String awemeId = extractAwemeId(url);
        // If an id is found but every detail scheme fails, control goes on to the network path.
        // That path extracts the same id locally again, without a request, and then tries the
        // canonical and raw-link fallbacks in launchDouyin.
        if (awemeId != null && openDouyinDetail(call, douyinPkg, awemeId)) {
            return;
        }

        // 2) 异步：跟随重定向拿 id
        call.f = true;
        // The activity is captured here, on the calling thread, and handed to the worker, which
        // later needs it to get back onto the UI thread.
        final f2 activity = getActivity();
        // Network I/O cannot run on the main thread, so the redirect lookup runs on a named worker
        // thread, and open returns here without passing any result to the call.
        new Thread(new wa(this, url, activity, call, douyinPkg, ctx), "external-link-resolve").start();
    }

    // 后台线程：解析出视频 id 后回到 UI 线程打开抖音
    private void resolveAndLaunch(String url, Activity activity, hi call, String pkg, Context ctx) {
        // This blocks for up to the connect and read timeouts and returns null when no id is
        // found. Null is still passed on, so launchDouyin can fall back to the raw link.
        String awemeId = resolveAwemeId(url);
        // With no activity there is no UI thread to post to, so nothing opens and nothing further
        // is passed to the call.
        if (activity == null) {
            Log.w(TAG, "Activity 已销毁，放弃跳转");
            return;
        }
        activity.runOnUiThread(new wa(this, awemeId, call, pkg, ctx, url));
    }

    // 依次尝试：原生详情页、canonical 链接、抖音包内打开原链接、系统处理
    private void launchDouyin(String awemeId, hi call, String pkg, Context ctx, String url) {
        // Each step runs only when every earlier start threw; the two id-based steps are skipped
        // entirely when no id was resolved.
        if (awemeId != null) {
            if (openDouyinDetail(call, pkg, awemeId)) {
                return;
            }
            if (startQuietly(ctx, viewIntent("https://www.douyin.com/video/" + awemeId, pkg))) {
                resolveOpened(call, "douyin-canonical");
                return;
            }
        }
        if (startQuietly(ctx, viewIntent(url, pkg))) {
            resolveOpened(call, "douyin-https");
            return;
        }
        if (startQuietly(ctx, viewIntent(url, null))) {
            resolveOpened(call, "external");
            return;
        }
        toast("打开抖音失败，请确认已安装最新版抖音");
        call.f("no_handler", null, null);
    }

    private void openInWechat(hi call, String url) {
        final Context ctx = getContext();
        // 无论走不走微信，都先把链接放进剪贴板
        copyToClipboard(ctx, url);

        // The clipboard copy has already happened, so the user has the link even when this branch
        // is skipped.
        if (isInstalled(ctx, WECHAT_PKG)) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, url);
            i.setPackage(WECHAT_PKG);          // 强制指定走微信，跳过系统分享面板
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the share activity cannot start, control falls through to the plain view intent
            // below.
            if (startQuietly(ctx, i)) {
                toast("链接已复制：发给「文件传输助手」，点开就能播放");
                resolveOpened(call, "wechat-send");
                return;
            }
        } else {
            Log.w(TAG, "未检测到微信，视频号链接交给系统处理");
        }

        if (startQuietly(ctx, viewIntent(url, null))) {
            resolveOpened(call, "external");
        } else {
            toast("未找到可打开该链接的应用");
            call.f("no_handler", null, null);
        }
    }

    /**
     * Failures are logged and swallowed, so a clipboard problem never stops the launch that
     * follows.
     */
    private void copyToClipboard(Context ctx, String text) {
        try {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("videoLink", text));
            }
        } catch (Exception e) {
            Log.w(TAG, "复制链接失败: " + e.getClass().getSimpleName());
        }
    }

    /**
     * This only checks that the package exists: flags 0 asks for no extra details, and
     * NameNotFoundException is the not-installed answer.
     */
    private boolean isInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * These are substring tests on the lowercased URL, so a host fragment anywhere in the text
     * counts, including inside query parameters.
     */
    private boolean isVideoChannel(String url) {
        String low = url.toLowerCase();
        return low.contains("weixin.qq.com/sph")
                || low.contains("channels.weixin.qq.com")
                || low.contains("finder.video.qq.com")
                || low.contains("wxvideo.qq.com");
    }

    private boolean isDouyin(String url) {
        String low = url.toLowerCase();
        // Either the web domain anywhere in the text or the app scheme at the start counts;
        // lowercasing makes both tests case-insensitive.
        return low.contains("douyin.com") || low.startsWith("snssdk1128://");
    }

    private String firstInstalledDouyin(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : DOUYIN_PKGS) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * 依次用抖音 scheme 模板打开原生详情页，任一成功都视为 opened。
     */
    private boolean openDouyinDetail(hi call, String pkg, String awemeId) {
        // Each template's %s takes the id; for example, id 1234567 fills the second template's id
        // query parameter. The intent is pinned to pkg, so a start succeeds only if that package
        // handles the scheme.
        for (String tmpl : DOUYIN_DETAIL_URI) {
            String uri = String.format(tmpl, awemeId);
            if (startQuietly(getContext(), viewIntent(uri, pkg))) {
                Log.i(TAG, "抖音原生详情页: " + uri);
                resolveOpened(call, "douyin-detail");
                return true;
            }
        }
        return false;
    }

    // 抖音原生详情页 scheme 模板
    private static final String[] DOUYIN_DETAIL_URI = new String[]{
            "snssdk1128://aweme/detail/%s?refer=web",
            "snssdk1128://detail?id=%s",
    };

    /**
     * These are tried in order and the first match wins. Each needs at least six digits, so
     * "/video/12345" fails while "/video/1234567" yields "1234567". The last three allow quotes,
     * whitespace, colons or equals signs between key and digits, which covers JSON text such as
     * aweme_id":"7012345678 in a page body.
     */
    private static final Pattern[] AWEME_ID_PATTERNS = new Pattern[]{
            Pattern.compile("/video/(\\d{6,})"),
            Pattern.compile("/share/video/(\\d{6,})"),
            Pattern.compile("/note/(\\d{6,})"),
            Pattern.compile("/share/note/(\\d{6,})"),
            Pattern.compile("[?&]modal_id=(\\d{6,})"),
            Pattern.compile("aweme_id[\"'\\s:=]+(\\d{6,})"),
            Pattern.compile("itemId[\"'\\s:=]+(\\d{6,})"),
            Pattern.compile("group_id[\"'\\s:=]+(\\d{6,})"),
    };

    private String extractAwemeId(String text) {
        // Null or empty text yields null without running the patterns.
        if (text == null || text.isEmpty()) return null;
        for (Pattern p : AWEME_ID_PATTERNS) {
            Matcher m = p.matcher(text);
            // group(1) is only the digit run, without the path or key in front of it.
            if (m.find()) return m.group(1);
        }
        return null;
    }

    private String resolveAwemeId(String shortUrl) {
        // 先直接从链接文本里取 id，取到就不用联网
        String local = extractAwemeId(shortUrl);
        if (local != null) return local;

        HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(shortUrl);
            conn = (HttpURLConnection) u.openConnection();
            // Automatic redirects stay within one protocol, so a hop such as http to https stops
            // with a 3xx code and is handled by the Location branch below.
            conn.setInstanceFollowRedirects(true);
            // These bound how long the worker blocks: up to four seconds to connect and four
            // seconds for each read.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");

            // getResponseCode performs the request; a network failure here lands in the catch and
            // yields null.
            int code = conn.getResponseCode();

            // 最终 URL
            String finalUrl = conn.getURL().toString();
            String id = extractAwemeId(finalUrl);
            if (id != null) return id;

            // Location header
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                if (loc != null && !loc.isEmpty()) {
                    // A relative Location is resolved against the request URL, so "/video/1234567"
                    // becomes a full URL on the short link's host before matching.
                    String abs = loc.startsWith("http") ? loc : new java.net.URL(u, loc).toString();
                    id = extractAwemeId(abs);
                    if (id != null) return id;
                }
            }

            // 最后兜底：读前 96KB body 找视频 id
            if (code == HttpURLConnection.HTTP_OK) {
                // 96 * 1024 is 98,304 characters, which caps how much of the page is read and
                // searched.
                String body = readHead(conn.getInputStream(), 96 * 1024);
                id = extractAwemeId(body);
                if (id != null) return id;
            }

            Log.w(TAG, "解析抖音链接未拿到视频 id: code=" + code + " final=" + conn.getURL());
            return null;
        } catch (Exception e) {
            Log.w(TAG, "解析抖音链接失败: " + e.getClass().getSimpleName());
            return null;
        } finally {
            // disconnect runs on every path, including the early returns that carry an id.
            if (conn != null) conn.disconnect();
        }
    }

    private String readHead(java.io.InputStream in, int max) throws java.io.IOException {
        // A null stream gives empty text, which extractAwemeId turns into null.
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (java.io.Reader r = new java.io.InputStreamReader(in, "UTF-8")) {
            char[] buf = new char[4096];
            while (true) {
                int n = r.read(buf);
                // The limit is checked after a read but before appending, so the chunk just read
                // is dropped. With max 98,304 and full 4,096-char reads, 24 chunks fill the
                // builder exactly and the 25th read triggers the stop.
                if (n <= 0 || sb.length() >= max) break;
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    /**
     * Fills a new he with opened set to true and the mode naming the route that worked, such as
     * "external" or "douyin-detail", and hands it to call.h.
     */
    private void resolveOpened(hi call, String mode) {
        he ret = new he();
        ret.f("opened", true);
        ret.e("mode", mode);
        call.h(ret);
    }

    /**
     * Any exception from startActivity, typically ActivityNotFoundException when nothing matches,
     * becomes false so callers can chain fallbacks.
     */
    private boolean startQuietly(Context ctx, Intent intent) {
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startActivity 失败: " + intent + " / " + e.getClass().getSimpleName());
            return false;
        }
    }

    private Intent viewIntent(String url, String pkg) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the start work from a Context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A non-null pkg restricts the match to that package, so the start fails instead of
        // offering other apps.
        if (pkg != null) i.setPackage(pkg);
        return i;
    }

    /**
     * 弹出一条 Toast；由 toast() 经 runOnUiThread 调度到 UI 线程执行。
     */
    private static void makeToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private void toast(String text) {
        f2 activity = getActivity();
        // Without an activity the message is dropped; posting through runOnUiThread lets this be
        // called from any thread.
        if (activity == null) return;
        activity.runOnUiThread(new xa(activity, text, (byte)0));
    }
}
