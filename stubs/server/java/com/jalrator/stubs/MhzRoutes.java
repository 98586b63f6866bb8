// Stands in for the comic API of mhz (and later kmd): https://api.comic.example/bqgmh/bqgmh.php
// and https://api.comicsource.example/bqgmh/bqgmh.php (type=tags|phb|updatecomic|comiclist|
// search|chapterlist|comicimage) plus the cover and page images the answers point at.
package com.jalrator.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything is generated from the ids asked for. A comic id is tagid*100 + n (n = 1..30 inside a
 * tag), but any positive id has a title, chapters and pages. Chapter ids are comicid*100 + k
 * (k = 1..3+comicid%5), a chapter has 3+chapterid%3 pages. Lists that the app shows reversed
 * (chapterlist, comicimage, tags) are served newest/last first. Error inputs: an id that is not a
 * number answers 404; id 0 (and chapter k = 0) answers an empty list; an unknown tag, a page past
 * the end or a search without match answers an empty list; an unknown type answers 400.
 */
final class MhzRoutes {
    static final String[] HOSTS = {"api.comic.example", "api.comicsource.example"};
    static final int PER_TAG = 30, PAGE_SIZE = 12;
    static final Map<String, List<String>> TABLES = new ConcurrentHashMap<>();

    private MhzRoutes() {
    }

    static void register() {
        for (String host : HOSTS) {
            StubServer.route(host, "/bqgmh/bqgmh.php", MhzRoutes::api);
            StubServer.routePrefix(host, "/bqgmh/cover/", r -> image(r, "/bqgmh/cover/", 90, 120));
            StubServer.routePrefix(host, "/bqgmh/img/", r -> image(r, "/bqgmh/img/", 180, 260));
        }
    }

    static StubServer.Reply api(StubServer.Req r) {
        Map<String, String> p = r.params();
        String type = p.getOrDefault("type", "");
        switch (type) {
            case "tags": {
                List<String> out = new ArrayList<>();
                for (String[] t : tags()) {
                    out.add("{\"tagid\":" + StubServer.q(t[0]) + ",\"tagtitle\":" + StubServer.q(t[1]) + "}");
                }
                return list(out);
            }
            case "phb": {
                int page = num(p.getOrDefault("page", "1"), 1);
                List<String> out = new ArrayList<>();
                for (int rank = (page - 1) * 10 + 1; page >= 1 && rank <= Math.min(page * 10, 30); rank++) {
                    long id = comicAt(rank * 7);
                    out.add("{\"rank\":" + StubServer.q(String.valueOf(rank)) + ",\"name\":" + StubServer.q(title(id))
                            + ",\"comicid\":" + StubServer.q(String.valueOf(id)) + "}");
                }
                return list(out);
            }
            case "updatecomic": {
                int page = num(p.getOrDefault("page", "1"), 1);
                List<String> out = new ArrayList<>();
                for (int i = (page - 1) * PAGE_SIZE; page >= 1 && i < Math.min(page * PAGE_SIZE, 36); i++) {
                    long id = comicAt(i);
                    out.add("{\"name\":" + StubServer.q(title(id)) + ",\"image\":" + StubServer.q(cover(id))
                            + ",\"comicid\":" + StubServer.q(String.valueOf(id)) + "}");
                }
                return list(out);
            }
            case "comiclist": {
                String tagid = p.getOrDefault("tagid", "");
                int page = num(p.getOrDefault("page", "1"), 0);
                List<String> out = new ArrayList<>();
                if (tagTitle(tagid) != null && page >= 1) {
                    for (int n = (page - 1) * PAGE_SIZE + 1; n <= Math.min(page * PAGE_SIZE, PER_TAG); n++) {
                        out.add(comicJson(r, Long.parseLong(tagid) * 100 + n));
                    }
                }
                return list(out);
            }
            case "search": {
                String text = p.getOrDefault("text", "").trim();
                List<String> out = new ArrayList<>();
                for (String[] t : tags()) {
                    for (int n = 1; !text.isEmpty() && n <= PER_TAG; n++) {
                        long id = Long.parseLong(t[0]) * 100 + n;
                        if (title(id).contains(text)) {
                            out.add(comicJson(r, id));
                        }
                    }
                }
                return list(out);
            }
            case "chapterlist": {
                long comic = num(p.getOrDefault("comicid", ""), -1);
                if (comic < 0) {
                    return notFound("comic");
                }
                List<String> out = new ArrayList<>();
                for (long k = comic == 0 ? 0 : 3 + comic % 5; k >= 1; k--) {
                    out.add("{\"title\":" + StubServer.q("第" + k + "话") + ",\"chapterid\":"
                            + StubServer.q(String.valueOf(comic * 100 + k)) + "}");
                }
                return list(out);
            }
            case "comicimage": {
                long chapter = num(p.getOrDefault("chapterid", ""), -1);
                if (chapter < 0) {
                    return notFound("chapter");
                }
                List<String> out = new ArrayList<>();
                for (long page = chapter % 100 == 0 ? 0 : 3 + chapter % 3; page >= 1; page--) {
                    out.add("{\"imgurl\":" + StubServer.q("https://api.comicsource.example/bqgmh/img/" + chapter + "/" + page + ".png") + "}");
                }
                return list(out);
            }
            default:
                return StubServer.Reply.json(400, "{\"code\":400,\"msg\":" + StubServer.q("unknown type " + type) + "}");
        }
    }

    /** Cover /bqgmh/cover/<id>.png or page /bqgmh/img/<chapterid>/<n>.png, coloured from the path. */
    static StubServer.Reply image(StubServer.Req r, String prefix, int w, int h) {
        String rest = r.path().substring(prefix.length());
        if (!rest.matches("[0-9]+(/[0-9]+)?\\.png")) {
            return notFound("image");
        }
        int rgb = (rest.hashCode() * 0x9E3779B1) & 0xFFFFFF;
        return StubServer.Reply.bytes("image/png", StubServer.png(w, h, rgb));
    }

    /** Non-comment lines of a data table under stubs/mhz/, read once. */
    static List<String> table(String name) {
        return TABLES.computeIfAbsent(name, n -> {
            List<String> out = new ArrayList<>();
            for (String line : StubServer.resource("mhz/" + n).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    out.add(line.trim());
                }
            }
            return out;
        });
    }

    static List<String[]> tags() {
        List<String[]> out = new ArrayList<>();
        for (String line : table("tags.txt")) {
            out.add(line.split("\\|", 2));
        }
        return out;
    }

    static String tagTitle(String tagid) {
        for (String[] t : tags()) {
            if (t[0].equals(tagid)) {
                return t[1];
            }
        }
        return null;
    }

    /** The i-th comic of a walk over all tags (used for the ranking and the latest list). */
    static long comicAt(int i) {
        List<String[]> tags = tags();
        return Long.parseLong(tags.get(i % tags.size())[0]) * 100 + (PER_TAG - (i / tags.size()) % PER_TAG);
    }

    static String title(long id) {
        List<String> stems = table("names.txt");
        long n = id % 100;
        String tag = tagTitle(String.valueOf(id / 100));
        return stems.get((int) ((n + id / 100) % stems.size())) + "·" + (tag == null ? "漫画" : tag) + n;
    }

    static String comicJson(StubServer.Req r, long id) {
        return "{\"title\":" + StubServer.q(title(id)) + ",\"image\":" + StubServer.q(cover(id))
                + ",\"comicid\":" + StubServer.q(String.valueOf(id)) + "}";
    }

    static String cover(long id) {
        return "https://api.comic.example/bqgmh/cover/" + id + ".png";
    }

    static StubServer.Reply list(List<String> items) {
        return StubServer.Reply.json("{\"code\":200,\"list\":[" + String.join(",", items) + "]}");
    }

    static StubServer.Reply notFound(String what) {
        return StubServer.Reply.json(404, "{\"code\":404,\"msg\":" + StubServer.q(what + " not found") + "}");
    }

    static long num(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int num(String s, int fallback) {
        return (int) num(s, (long) fallback);
    }
}
