// Stands in for the video-parse API named by the config's "jx" (https://app.example/jx?url=), the web
// pages the sniffer reads (sniff.example) and the files the browser, sniffer and download manager fetch
// (files.example: real bytes, HTTP Range answered with 206).
package com.jalrator.stubs;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class BrowserRoutes {
    private BrowserRoutes() {
    }

    /** Hosts of the platforms video_parser opens: only their video pages parse. */
    private static final List<String> PLATFORMS = Arrays.asList(
            "v.qq.com", "iqiyi.com", "youku.com", "zmz2019.com", "mgtv.com", "bilibili.com");

    static void register() {
        StubServer.route("app.example", "/jx", BrowserRoutes::parse);
        StubServer.routePrefix("sniff.example", "/", BrowserRoutes::page);
        StubServer.routePrefix("files.example", "/", BrowserRoutes::file);
    }

    /** GET /jx?url=<page url, unencoded>: code 200 + playable url, or code/msg. */
    private static StubServer.Reply parse(StubServer.Req r) {
        String raw = r.query() == null ? "" : r.query();
        int i = raw.indexOf("url=");
        String page = i < 0 ? "" : URLDecoder.decode(raw.substring(i + 4), StandardCharsets.UTF_8);
        if (page.isEmpty()) {
            return StubServer.Reply.json("{\"code\":400,\"msg\":\"缺少url参数\"}");
        }
        String host = "", path = "";
        try {
            URI uri = URI.create(page);
            host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            path = uri.getPath() == null ? "" : uri.getPath();
        } catch (IllegalArgumentException ignored) {
        }
        String platform = null;
        for (String p : PLATFORMS) {
            if (host.equals(p) || host.endsWith("." + p)) platform = p;
        }
        if (platform == null) {
            return StubServer.Reply.json("{\"code\":403,\"msg\":" + StubServer.q("不支持的平台: " + host) + "}");
        }
        if (path.length() <= 1) {
            return StubServer.Reply.json("{\"code\":404,\"msg\":\"未找到视频，请打开具体的视频页面\"}");
        }
        String id = Integer.toHexString(page.hashCode());
        return StubServer.Reply.json("{\"code\":200,\"msg\":\"解析成功\",\"platform\":" + StubServer.q(platform)
                + ",\"url\":" + StubServer.q("https://files.example/media/jx-" + id + ".mp4") + "}");
    }

    /** Any path: an HTML page named after the path, with two images, a video, an audio and a file link. */
    private static StubServer.Reply page(StubServer.Req r) {
        String slug = r.path().replaceAll("[^A-Za-z0-9_-]", "");
        if (slug.isEmpty()) slug = "index";
        String base = "https://files.example/media/" + slug;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + slug + "</title></head><body>"
                + "<h1>" + slug + "</h1>"
                + "<img src=\"" + base + "-cover.jpg\"><img src=\"" + base + "-thumb.png\">"
                + "<video controls src=\"" + base + ".mp4\"></video>"
                + "<audio controls><source src=\"" + base + ".mp3\"></audio>"
                + "<p><a href=\"https://files.example/dl/" + slug + ".zip\">下载 " + slug + ".zip</a></p>"
                + "</body></html>";
        return StubServer.Reply.html(html);
    }

    /** /media/<name>.<ext> and /dl/<name>.<ext>; names starting with "missing" answer 404. */
    private static StubServer.Reply file(StubServer.Req r) {
        String path = r.path();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.startsWith("missing")) {
            return StubServer.Reply.status(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        int rgb = name.hashCode() & 0xFFFFFF;
        byte[] body;
        String type;
        switch (ext) {
            case "jpg": case "jpeg": body = StubServer.jpeg(64, 48, rgb); type = "image/jpeg"; break;
            case "png": body = StubServer.png(64, 48, rgb); type = "image/png"; break;
            case "mp4": body = StubServer.resourceBytes("browser/sample.mp4"); type = "video/mp4"; break;
            case "mp3": body = StubServer.resourceBytes("browser/sample.mp3"); type = "audio/mpeg"; break;
            default:
                // Bytes seeded by the name; 20-40 KB so a download takes several reads.
                Random rnd = new Random(name.hashCode());
                body = new byte[20_000 + Math.floorMod(name.hashCode(), 20_000)];
                rnd.nextBytes(body);
                type = ext.equals("zip") ? "application/zip" : "application/octet-stream";
        }
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            // A suffix range such as bytes=-500 is served here as bytes 0 to 499, whereas HTTP
            // reads it as the last 500 bytes of the body.
            long start = se[0].isEmpty() ? 0 : Long.parseLong(se[0].trim());
            long end = se.length > 1 && !se[1].isEmpty() ? Math.min(Long.parseLong(se[1].trim()), body.length - 1)
                    : body.length - 1;
            if (start >= body.length || start > end) {
                return StubServer.Reply.status(416, type, new byte[0])
                        .header("Content-Range", "bytes */" + body.length);
            }
            byte[] part = Arrays.copyOfRange(body, (int) start, (int) end + 1);
            return StubServer.Reply.status(206, type, part)
                    .header("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                    .header("Accept-Ranges", "bytes");
        }
        return StubServer.Reply.bytes(type, body).header("Accept-Ranges", "bytes");
    }
}
