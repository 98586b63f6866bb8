// Stands in for the short-drama API (qimao-api.example: recommend / search / info with play_list, covers,
// episode videos) and for the anime site https://yhhu.cc (home, /h/<c>/ category pages, /u/?wd= search,
// /show/ detail pages with /v/ episode links, /v/ play pages with player_aaaa, covers and videos).
package com.jalrator.stubs;

import com.jalrator.stubs.StubServer.Reply;
import com.jalrator.stubs.StubServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaDramaRoutes {
    static final String DRAMA_HOST = "qimao-api.example";
    static final String ANIME_HOST = "yhhu.cc";
    static final int DRAMA_PAGE_SIZE = 8;
    static final int ANIME_PAGE_SIZE = 6;

    private MediaDramaRoutes() {}

    /** One row of qimao/dramas.tsv or qimao/anime.tsv, split on tabs. */
    private static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.resource("qimao/" + name).split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            rows.add(line.trim().split("\t"));
        }
        return rows;
    }

    private static String[] find(List<String[]> rows, String id) {
        for (String[] r : rows) if (r[0].equals(id)) return r;
        return null;
    }

    private static int page(Map<String, String> p) {
        try {
            return Integer.parseInt(p.getOrDefault("page", "1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static void register() {
        StubServer.route(DRAMA_HOST, "/app/qimao_api.php", MediaDramaRoutes::dramaApi);
        StubServer.routePrefix(DRAMA_HOST, "/cover/", r -> cover(find(table("dramas.tsv"), name(r.path())), false));
        // /media/<playlet id>/<sort>.mp4
        StubServer.routePrefix(DRAMA_HOST, "/media/", r -> video(r, "^/media/(\\d+)/(\\d+)\\.mp4$", "dramas.tsv", 3));

        StubServer.route(ANIME_HOST, "/", r -> Reply.html(animeHome()));
        StubServer.routePrefix(ANIME_HOST, "/h/", MediaDramaRoutes::animeCategory);
        StubServer.routePrefix(ANIME_HOST, "/u/", r -> Reply.html(animeSearch(r.params().getOrDefault("wd", "").trim())));
        StubServer.routePrefix(ANIME_HOST, "/show/", MediaDramaRoutes::animeDetail);
        StubServer.routePrefix(ANIME_HOST, "/v/", MediaDramaRoutes::animePlay);
        StubServer.routePrefix(ANIME_HOST, "/pic/", r -> cover(find(table("anime.tsv"), name(r.path())), true));
        // /media/<anime id>-<episode>.mp4
        StubServer.routePrefix(ANIME_HOST, "/media/", r -> video(r, "^/media/(\\d+)-(\\d+)\\.mp4$", "anime.tsv", 4));
    }

    /** Last path segment without its extension: /cover/1001.png -> 1001. */
    private static String name(String path) {
        String n = path.substring(path.lastIndexOf('/') + 1);
        int dot = n.indexOf('.');
        return dot < 0 ? n : n.substring(0, dot);
    }

    private static Reply cover(String[] row, boolean jpeg) {
        if (row == null) return notFound();
        // A colour derived from the id, so every cover differs.
        int rgb = (Integer.parseInt(row[0]) * 0x9E3779B1) & 0xFFFFFF;
        return jpeg ? Reply.bytes("image/jpeg", StubServer.jpeg(60, 80, rgb)) : Reply.bytes("image/png", StubServer.png(60, 80, rgb));
    }

    /** The clip for episode group(2) of the row group(1) in table, if that row has so many episodes (column count). */
    private static Reply video(Req r, String pathRegex, String table, int count) {
        Matcher m = Pattern.compile(pathRegex).matcher(r.path());
        String[] row = m.matches() ? find(table(table), m.group(1)) : null;
        int ep = row == null ? 0 : Integer.parseInt(m.group(2));
        return row != null && ep >= 1 && ep <= Integer.parseInt(row[count])
                ? Reply.bytes("video/mp4", StubServer.resourceBytes("qimao/clip.mp4")) : notFound();
    }

    private static Reply notFound() {
        return Reply.status(404, "text/html; charset=utf-8", "<html><body>404 页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- short-drama API

    private static Reply dramaApi(Req r) {
        Map<String, String> p = r.params();
        List<String[]> dramas = table("dramas.tsv");
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "recommend": {
                String tag = p.getOrDefault("tag_id", "");
                List<String[]> hits = new ArrayList<>();
                for (String[] d : dramas) if (tag.isEmpty() || d[2].equals(tag)) hits.add(d);
                return dramaPage(hits, page(p), "playlet_list", true);
            }
            case "search": {
                String wd = p.getOrDefault("wd", "").trim();
                if (wd.isEmpty()) return Reply.json("{\"code\":400,\"msg\":\"缺少关键词\",\"data\":null}");
                List<String[]> hits = new ArrayList<>();
                for (String[] d : dramas) if (d[1].contains(wd) || d[2].equals(wd)) hits.add(d);
                return dramaPage(hits, page(p), "list", false);
            }
            case "info": {
                String id = p.getOrDefault("playlet_id", "");
                String[] d = find(dramas, id);
                if (d == null) return Reply.json("{\"code\":404,\"msg\":\"短剧不存在\",\"data\":null}");
                StringBuilder list = new StringBuilder();
                for (int i = 1; i <= Integer.parseInt(d[3]); i++) {
                    if (i > 1) list.append(',');
                    list.append("{\"sort\":").append(i)
                            .append(",\"video_id\":").append(StubServer.q(d[0] + "-" + i))
                            .append(",\"video_url\":").append(StubServer.q("https://" + DRAMA_HOST + "/media/" + d[0] + "/" + i + ".mp4"))
                            .append('}');
                }
                return Reply.json("{\"code\":200,\"msg\":\"ok\",\"data\":{\"playlet_id\":" + StubServer.q(d[0])
                        + ",\"title\":" + StubServer.q(d[1]) + ",\"total_num\":" + d[3]
                        + ",\"play_list\":[" + list + "]}}");
            }
            default:
                return Reply.json(400, "{\"code\":400,\"msg\":" + StubServer.q("unknown action " + action) + "}");
        }
    }

    private static Reply dramaPage(List<String[]> hits, int page, String key, boolean recommend) {
        if (page < 1) return Reply.json("{\"code\":400,\"msg\":\"page 参数错误\",\"data\":null}");
        StringBuilder items = new StringBuilder();
        int from = (page - 1) * DRAMA_PAGE_SIZE;
        for (int i = from; i < Math.min(hits.size(), from + DRAMA_PAGE_SIZE); i++) {
            String[] d = hits.get(i);
            if (items.length() > 0) items.append(',');
            items.append('{').append(recommend ? "\"playlet_id\":" : "\"id\":").append(StubServer.q(d[0]))
                    .append(",\"title\":").append(StubServer.q(d[1]))
                    .append(",\"image_link\":").append(StubServer.q("https://" + DRAMA_HOST + "/cover/" + d[0] + ".png"))
                    .append(",\"sub_title\":").append(StubServer.q(d[6]))
                    .append(",\"intro\":").append(StubServer.q(d[1] + "：" + d[6]))
                    .append(",\"total_num\":").append(d[3])
                    .append(",\"play_num\":").append(StubServer.q(d[5]))
                    .append(",\"hot_value\":").append(StubServer.q(d[4]))
                    .append(",\"label_name\":").append(StubServer.q(d[2]))
                    .append('}');
        }
        return Reply.json("{\"code\":200,\"msg\":\"ok\",\"data\":{\"page\":" + page + ",\"total\":" + hits.size()
                + ",\"" + key + "\":[" + items + "]}}");
    }

    // ---------------------------------------------------------------- yhhu.cc pages

    private static String pageOf(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + " - 樱花动漫</title></head>\n<body>\n"
                + "<header><a href=\"/\">首页</a> <a href=\"/h/2/\">国漫</a> <a href=\"/h/1/\">日漫</a></header>\n"
                + body + "\n</body></html>\n";
    }

    private static String articles(List<String[]> rows) {
        StringBuilder sb = new StringBuilder("<div class=\"u-list\">\n");
        for (String[] a : rows) {
            sb.append("<article class=\"u-movie\"><a title=\"").append(a[1]).append("\" href=\"/show/").append(a[0])
                    .append(".html\"><img class=\"lazy\" data-original=\"/pic/").append(a[0]).append(".jpg\" alt=\"")
                    .append(a[1]).append("\"></a><div class=\"zhuangtai\"><span>").append(a[5])
                    .append("</span></div><h2>").append(a[1]).append("</h2></article>\n");
        }
        return sb.append("</div>").toString();
    }

    private static String animeHome() {
        List<String[]> rows = table("anime.tsv");
        // Newest first: by year, then by id within a year.
        rows.sort(Comparator.<String[], Integer>comparing(a -> -Integer.parseInt(a[3])).thenComparing(a -> a[0]));
        return pageOf("最新更新", "<h1>最新更新</h1>\n" + articles(rows.subList(0, Math.min(12, rows.size()))));
    }

    private static Reply animeCategory(Req r) {
        Matcher m = Pattern.compile("^/h/(\\d+)(?:-(\\d+))?/$").matcher(r.path());
        if (!m.matches()) return notFound();
        String cat = m.group(1);
        int page = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        List<String[]> hits = new ArrayList<>();
        List<String> years = new ArrayList<>();
        String year = r.param("year", "");
        String by = r.param("by", "最新");
        for (String[] a : table("anime.tsv")) {
            if (!a[2].equals(cat)) continue;
            if (!years.contains(a[3])) years.add(a[3]);
            if (year.isEmpty() || a[3].equals(year)) hits.add(a);
        }
        if (years.isEmpty() || page < 1) return notFound();
        years.sort(Comparator.reverseOrder());
        // 最新 (also the site's default) is by year, newest first; 最热 by plays; 好评 by score.
        Comparator<String[]> order = by.equals("最热") || by.equals("人气")
                ? Comparator.comparing(a -> -Integer.parseInt(a[6]))
                : by.equals("好评") || by.equals("评分") ? Comparator.comparing(a -> -Double.parseDouble(a[7]))
                : Comparator.<String[], Integer>comparing(a -> -Integer.parseInt(a[3])).thenComparing(a -> a[0]);
        hits.sort(order);
        StringBuilder filter = new StringBuilder("<div class=\"filter\"><span>年份</span>");
        for (String y : years) filter.append("<a href=\"/h/").append(cat).append("/?year=").append(y).append("\">").append(y).append("</a>");
        filter.append("</div>\n<div class=\"filter\"><span>排序</span><a href=\"/h/").append(cat).append("/?by=最新\">最新</a><a href=\"/h/")
                .append(cat).append("/?by=最热\">最热</a><a href=\"/h/").append(cat).append("/?by=好评\">好评</a></div>\n");
        int from = (page - 1) * ANIME_PAGE_SIZE;
        List<String[]> rows = from >= hits.size() ? List.of() : hits.subList(from, Math.min(hits.size(), from + ANIME_PAGE_SIZE));
        String title = "1".equals(cat) ? "日漫" : "2".equals(cat) ? "国漫" : "分类" + cat;
        return Reply.html(pageOf(title, "<h1>" + title + " 第" + page + "页</h1>\n" + filter + articles(rows)));
    }

    private static String animeSearch(String wd) {
        List<String[]> hits = new ArrayList<>();
        for (String[] a : table("anime.tsv")) if (!wd.isEmpty() && a[1].contains(wd)) hits.add(a);
        return pageOf("搜索 " + wd, "<h1>“" + wd + "”的搜索结果（" + hits.size() + "）</h1>\n" + articles(hits));
    }

    private static String playerScript(String id, int ep, boolean exists) {
        String url = exists ? ("https:\\/\\/" + ANIME_HOST + "\\/media\\/" + id + "-" + ep + ".mp4") : "";
        return "<script type=\"text/javascript\">var player_aaaa={\"flag\":\"play\",\"encrypt\":0,\"trysee\":0,\"points\":0,"
                + "\"link\":\"\\/v\\/" + id + "-" + ep + ".html\",\"url\":\"" + url + "\",\"from\":\"mp4\",\"id\":\"" + id + "\",\"nid\":" + ep + "}</script>";
    }

    private static Reply animeDetail(Req r) {
        Matcher m = Pattern.compile("^/show/(\\d+)\\.html$").matcher(r.path());
        String[] a = m.matches() ? find(table("anime.tsv"), m.group(1)) : null;
        if (a == null) return notFound();
        int episodes = Integer.parseInt(a[4]);
        StringBuilder body = new StringBuilder("<h1>").append(a[1]).append("</h1><p>").append(a[3]).append(" · ").append(a[5]).append("</p>\n");
        if (episodes == 1) {
            // A film: the detail page embeds the player itself and lists no /v/ links.
            body.append("<div class=\"player\">").append(playerScript(a[0], 1, true)).append("</div>");
        } else {
            body.append("<div class=\"playlist\"><ul>\n");
            for (int i = 1; i <= episodes; i++) {
                body.append("<li><a href=\"/v/").append(a[0]).append('-').append(i).append(".html\">第")
                        .append(String.format("%02d", i)).append("集</a></li>\n");
            }
            body.append("</ul></div>");
        }
        return Reply.html(pageOf(a[1], body.toString()));
    }

    private static Reply animePlay(Req r) {
        Matcher m = Pattern.compile("^/v/(\\d+)-(\\d+)\\.html$").matcher(r.path());
        String[] a = m.matches() ? find(table("anime.tsv"), m.group(1)) : null;
        if (a == null) return notFound();
        int ep = Integer.parseInt(m.group(2));
        boolean exists = ep >= 1 && ep <= Integer.parseInt(a[4]);
        return Reply.html(pageOf(a[1] + " 第" + ep + "集", "<h1>" + a[1] + " 第" + ep + "集</h1>\n<div class=\"player\">"
                + playerScript(a[0], ep, exists) + "</div>"));
    }
}
