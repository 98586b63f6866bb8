// Stand-in for the servers of the ywg comic app (comics.example/api.php), the cdjs link directory
// (app.sortlist.example) and the xrxz photo galleries (photos.example, AES-encrypted image lists).
package com.jalrator.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.jalrator.stubs.StubServer.Reply;
import com.jalrator.stubs.StubServer.Req;

final class ComicAppsRoutes {
    /** The key the gallery app decrypts with (xrxz.main.AESKEY): the protocol of its image lists. */
    private static final String GALLERY_KEY = "xrxz-gallery-key";

    private ComicAppsRoutes() {}

    static void register() {
        StubServer.route("comics.example", "/api.php", ComicAppsRoutes::comicApi);
        StubServer.routePrefix("comics.example", "/img/", r -> image(r.path(), 360, 520));
        StubServer.route("app.sortlist.example", "/syjs/app.json", r -> sites());
        StubServer.routePrefix("app.sortlist.example", "/img/", r -> image(r.path(), 320, 100));
        StubServer.routePrefix("app.sortlist.example", "/site/", r -> Reply.html(
                "<html><body><h1>" + r.path().substring("/site/".length()) + "</h1></body></html>"));
        StubServer.route("photos.example", "/api/index.php", ComicAppsRoutes::galleryApi);
        StubServer.routePrefix("photos.example", "/img/", r -> image(r.path(), 300, 420));
    }

    // ---- ywg: {msg, data}; success iff msg contains 成功 ----

    private static Reply comicApi(Req r) {
        String action = r.params().getOrDefault("action", "");
        switch (action) {
            case "searchComic": {
                String kw = r.params().getOrDefault("keyword", "").trim();
                if (kw.isEmpty() || kw.length() > 20) {
                    return ywg("关键词长度应为1到20个字", "\"\"");
                }
                List<String> hits = new ArrayList<>();
                for (String[] c : table("ywg/comics.tsv")) {
                    if (c[1].contains(kw)) {
                        hits.add("{\"name\":" + StubServer.q(c[1]) + ",\"serialize\":" + StubServer.q(c[2])
                                + ",\"pic\":" + StubServer.q(cover(c[0])) + ",\"id\":" + StubServer.q(c[0])
                                + ",\"content\":" + StubServer.q(c[3]) + "}");
                    }
                }
                return ywg("搜索成功", "{\"list\":[" + String.join(",", hits) + "]}");
            }
            case "getComicInfo": {
                String[] c = comic(r.params().get("id"));
                if (c == null) {
                    return ywg("漫画不存在", "\"\"");
                }
                List<String> chapters = new ArrayList<>();
                for (int n = 1; n <= Integer.parseInt(c[4]); n++) {
                    chapters.add("{\"name\":" + StubServer.q("第" + n + "话") + ",\"time\":"
                            + StubServer.q(String.format("2024-%02d-%02d", 1 + n / 28, 1 + n % 28))
                            + ",\"id\":" + StubServer.q(c[0] + "-" + n) + "}");
                }
                return ywg("获取成功", "{\"id\":" + StubServer.q(c[0]) + ",\"name\":" + StubServer.q(c[1])
                        + ",\"serialize\":" + StubServer.q(c[2]) + ",\"content\":" + StubServer.q(c[3])
                        + ",\"pic\":" + StubServer.q(cover(c[0])) + ",\"list\":[" + String.join(",", chapters) + "]}");
            }
            case "getChapterImages": {
                String id = r.params().getOrDefault("id", "");
                int dash = id.lastIndexOf('-');
                String[] c = dash > 0 ? comic(id.substring(0, dash)) : null;
                int n = c == null ? 0 : parse(id.substring(dash + 1));
                if (c == null || n < 1 || n > Integer.parseInt(c[4])) {
                    return ywg("章节不存在", "\"\"");
                }
                List<String> pages = new ArrayList<>();
                for (int p = 1; p <= Integer.parseInt(c[5]); p++) {
                    pages.add("{\"url\":" + StubServer.q("https://comics.example/img/" + c[0] + "/" + n + "/" + p + ".png") + "}");
                }
                return ywg("获取成功", "{\"list\":[" + String.join(",", pages) + "]}");
            }
            default:
                return ywg("未知操作: " + action, "\"\"");
        }
    }

    private static Reply ywg(String msg, String data) {
        return Reply.json("{\"msg\":" + StubServer.q(msg) + ",\"data\":" + data + "}");
    }

    private static String[] comic(String id) {
        for (String[] c : table("ywg/comics.tsv")) {
            if (c[0].equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static String cover(String id) {
        return "https://comics.example/img/cover/" + id + ".png";
    }

    // ---- cdjs: {list:[{cover,title,tip,link}]} ----

    private static Reply sites() {
        List<String> rows = new ArrayList<>();
        for (String[] s : table("cdjs/sites.tsv")) {
            rows.add("{\"cover\":" + StubServer.q("https://app.sortlist.example/img/" + s[0] + ".png")
                    + ",\"title\":" + StubServer.q(s[1]) + ",\"tip\":" + StubServer.q(s[2])
                    + ",\"link\":" + StubServer.q("https://app.sortlist.example/site/" + s[0]) + "}");
        }
        return Reply.json("{\"list\":[" + String.join(",", rows) + "]}");
    }

    // ---- xrxz: type=sort | list&sort&page (6 a page) | blog&gid (AES) ----

    private static Reply galleryApi(Req r) {
        String type = r.params().getOrDefault("type", "");
        if (type.equals("sort")) {
            List<String> rows = new ArrayList<>();
            for (String[] s : table("xrxz/sorts.tsv")) {
                rows.add("{\"id\":" + StubServer.q(s[0]) + ",\"name\":" + StubServer.q(s[1]) + "}");
            }
            return Reply.json("{\"list\":[" + String.join(",", rows) + "]}");
        }
        if (type.equals("list")) {
            String[] s = sort(r.params().get("sort"));
            int page = parse(r.params().getOrDefault("page", "1"));
            if (s == null || page < 1) {
                return Reply.json(404, "{\"list\":[]}");
            }
            List<String> rows = new ArrayList<>();
            for (int n = (page - 1) * 6 + 1; n <= Math.min(page * 6, Integer.parseInt(s[2])); n++) {
                String gid = s[0] + "-" + n;
                rows.add("{\"imageurl\":" + StubServer.q("https://photos.example/img/" + gid + "/0.jpg")
                        + ",\"gid\":" + StubServer.q(gid) + ",\"title\":" + StubServer.q(s[1] + " 第" + n + "辑")
                        + ",\"views\":" + StubServer.q(String.valueOf(n * 37 + 100)) + "}");
            }
            return Reply.json("{\"list\":[" + String.join(",", rows) + "]}");
        }
        if (type.equals("blog")) {
            String gid = r.params().getOrDefault("gid", "");
            int dash = gid.indexOf('-');
            String[] s = dash > 0 ? sort(gid.substring(0, dash)) : null;
            int n = s == null ? 0 : parse(gid.substring(dash + 1));
            if (s == null || n < 1 || n > Integer.parseInt(s[2])) {
                return Reply.status(404, "text/plain", "gallery not found".getBytes(StandardCharsets.UTF_8));
            }
            List<String> urls = new ArrayList<>();
            for (int i = 1; i <= 3 + n % 3; i++) {
                urls.add("{\"url\":" + StubServer.q("https://photos.example/img/" + gid + "/" + i + ".jpg") + "}");
            }
            return Reply.text(encrypt("{\"list\":[" + String.join(",", urls) + "]}"));
        }
        return Reply.json(400, "{\"list\":[]}");
    }

    private static String[] sort(String id) {
        for (String[] s : table("xrxz/sorts.tsv")) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Base64 of AES/ECB/PKCS5Padding with the UTF-8 key, as util.xrxz.AESUtils decrypts. */
    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GALLERY_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shared ----

    /** An image whose colour follows the path, so each page and cover differs. */
    private static Reply image(String path, int w, int h) {
        int rgb = path.hashCode() & 0xFFFFFF;
        return path.endsWith(".jpg") ? Reply.bytes("image/jpeg", StubServer.jpeg(w, h, rgb))
                : Reply.bytes("image/png", StubServer.png(w, h, rgb));
    }

    private static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.resource(name).split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
