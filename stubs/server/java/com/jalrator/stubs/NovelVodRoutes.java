// Stands in for the novel API https://novel-api.example/sdxs/api.php (SdxsApi) and the film/series API https://vod-api.example/app/vod_api.php (VodApi), with their covers and a real small MP4 for playback.
package com.jalrator.stubs;

import com.jalrator.stubs.StubServer.Reply;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything is generated from the ids, pages and keywords asked for, over small tables in
 * stubs/sdxs and stubs/vod. Novel book_id = category * 100 + n (n 1..30, ten a page); chapter_id =
 * book_id * 1000 + k. Video vod_id = type * 1000 + n (n 1..30, ten a page).
 */
final class NovelVodRoutes {
    private static final String NOVEL = "novel-api.example";
    private static final String VOD = "vod-api.example";
    private static final int PER_PAGE = 10;
    private static final int PER_LIST = 30;

    private static final Map<String, String> CATEGORIES = table("sdxs/categories.tsv");
    private static final Map<String, String[]> NOVEL_WORDS = words("sdxs/words.tsv");
    private static final Map<String, String> VOD_TYPES = table("vod/types.tsv");
    private static final Map<String, String[]> VOD_WORDS = words("vod/words.tsv");
    private static final Pattern PLAY_URL = Pattern.compile("https://vod-api\\.example/play/(\\d+)/(\\d+)\\.html");

    private NovelVodRoutes() {}

    static void register() {
        StubServer.route(NOVEL, "/sdxs/api.php", r -> novel(r.params()));
        StubServer.routePrefix(NOVEL, "/sdxs/cover/", r -> cover(r.path()));
        StubServer.route(VOD, "/app/vod_api.php", r -> vod(r.params()));
        StubServer.routePrefix(VOD, "/pic/", r -> cover(r.path()));
        StubServer.routePrefix(VOD, "/media/", r -> r.path().endsWith(".mp4")
                ? Reply.bytes("video/mp4", StubServer.resourceBytes("vod/episode.mp4"))
                : Reply.json(404, "{\"msg\":\"not found\"}"));
    }

    // ==================== novels ====================

    private static Reply novel(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "getCategory": {
                List<String> out = new ArrayList<>();
                CATEGORIES.forEach((id, name) -> out.add("{\"id\":" + StubServer.q(id) + ",\"name\":" + StubServer.q(name) + "}"));
                return ok(array(out));
            }
            case "getNovelList": {
                String cate = p.getOrDefault("catename", "");
                if (!CATEGORIES.containsKey(cate)) return fail("分类不存在: " + cate);
                int page = toInt(p.get("page"), 1);
                List<String> out = new ArrayList<>();
                for (int n = (page - 1) * PER_PAGE + 1; page >= 1 && n <= Math.min(page * PER_PAGE, PER_LIST); n++) {
                    int id = Integer.parseInt(cate) * 100 + n;
                    out.add("{\"book_id\":" + q(id) + ",\"title\":" + StubServer.q(bookTitle(id)) + ",\"cover\":" + StubServer.q(bookCover(id))
                            + ",\"status\":" + StubServer.q(bookStatus(id)) + ",\"category\":" + StubServer.q(CATEGORIES.get(cate))
                            + ",\"author\":" + StubServer.q(bookAuthor(id)) + ",\"update_time\":" + StubServer.q(updated(id)) + "}");
                }
                return ok(array(out));
            }
            case "getIndexRank": {
                List<String> updates = new ArrayList<>(), rank = new ArrayList<>();
                for (String cate : CATEGORIES.keySet()) {
                    int id = Integer.parseInt(cate) * 100 + 1;
                    int last = chapterCount(id);
                    updates.add(bookJson(id, "book_name") + ",\"status\":" + StubServer.q(bookStatus(id))
                            + ",\"latest_chapters\":[{\"time\":" + StubServer.q(updated(id)) + ",\"chapter_id\":" + q(chapterId(id, last))
                            + ",\"chapter_name\":" + StubServer.q(chapterTitle(id, last)) + "}]}");
                    rank.add(bookJson(id + 1, "book_name") + "}");
                }
                return ok("{\"new_update\":" + array(updates) + ",\"read_rank\":" + array(rank) + "}");
            }
            case "getSearch": {
                String kw = p.getOrDefault("keyword", "").trim();
                if (kw.codePoints().noneMatch(Character::isLetterOrDigit)) {
                    // Nothing searchable in the keyword: a successful search with no results.
                    return ok("{\"total\":0,\"results\":[]}");
                }
                List<String> out = new ArrayList<>();
                for (String cate : CATEGORIES.keySet()) {
                    for (int n = 1; n <= PER_LIST; n++) {
                        int id = Integer.parseInt(cate) * 100 + n;
                        if (!bookTitle(id).contains(kw) && !bookAuthor(id).contains(kw)) continue;
                        int last = chapterCount(id);
                        out.add(bookJson(id, "book_name") + ",\"status\":" + StubServer.q(bookStatus(id))
                                + ",\"latest_chapters\":[{\"update_time\":" + StubServer.q(updated(id)) + ",\"chapter_id\":" + q(chapterId(id, last))
                                + ",\"chapter_title\":" + StubServer.q(chapterTitle(id, last)) + "}]}");
                    }
                }
                if (out.isEmpty()) return fail("没有找到与“" + kw + "”相关的小说");
                return ok("{\"total\":" + out.size() + ",\"results\":" + array(out.subList(0, Math.min(20, out.size()))) + "}");
            }
            case "getNovelInfo": {
                int id = bookId(p.get("book_id"));
                if (id < 0) return fail("小说不存在");
                int last = chapterCount(id);
                return ok("{\"book_id\":" + q(id) + ",\"title\":" + StubServer.q(bookTitle(id)) + ",\"cover\":" + StubServer.q(bookCover(id))
                        + ",\"author\":" + StubServer.q(bookAuthor(id)) + ",\"status\":" + StubServer.q(bookStatus(id))
                        + ",\"category\":" + StubServer.q(CATEGORIES.get(String.valueOf(id / 100)))
                        + ",\"intro\":" + StubServer.q("《" + bookTitle(id) + "》共" + last + "章，" + bookAuthor(id) + "著。")
                        + ",\"new_chapter_id\":" + q(chapterId(id, last)) + ",\"new_chapter_title\":" + StubServer.q(chapterTitle(id, last)) + "}");
            }
            case "getChapterList": {
                int id = bookId(p.get("book_id"));
                if (id < 0) return fail("小说不存在");
                List<String> out = new ArrayList<>();
                for (int k = 1; k <= chapterCount(id); k++) {
                    out.add("{\"chapter_id\":" + q(chapterId(id, k)) + ",\"title\":" + StubServer.q(chapterTitle(id, k)) + "}");
                }
                return ok(array(out));
            }
            case "getChapterContent": {
                int id = bookId(p.get("book_id"));
                long chapter = toLong(p.get("chapter_id"), -1);
                int k = (int) (chapter - id * 1000L);
                if (id < 0 || chapter / 1000 != id || k < 1 || k > chapterCount(id)) return fail("章节不存在");
                StringBuilder text = new StringBuilder();
                for (int i = 1; i <= 4; i++) {
                    text.append(i > 1 ? "\n" : "").append("　　《").append(bookTitle(id)).append("》第").append(k)
                            .append("章，第").append(i).append("段。").append(word(NOVEL_WORDS, "title", k + i)).append("之上，夜色渐深。");
                }
                return ok("{\"title\":" + StubServer.q(chapterTitle(id, k)) + ",\"content\":" + StubServer.q(text.toString()) + "}");
            }
            default:
                return fail("未知操作: " + action);
        }
    }

    private static String bookJson(int id, String nameKey) {
        return "{\"book_id\":" + q(id) + ",\"" + nameKey + "\":" + StubServer.q(bookTitle(id)) + ",\"cover\":" + StubServer.q(bookCover(id))
                + ",\"category\":" + StubServer.q(CATEGORIES.get(String.valueOf(id / 100))) + ",\"author\":" + StubServer.q(bookAuthor(id));
    }

    /** A known book id, or -1. */
    private static int bookId(String raw) {
        int id = toInt(raw, -1);
        return id > 0 && CATEGORIES.containsKey(String.valueOf(id / 100)) && id % 100 >= 1 && id % 100 <= PER_LIST ? id : -1;
    }

    private static String bookTitle(int id) {
        int n = id % 100;
        int c = id / 100;
        return word(NOVEL_WORDS, "title", c + n) + word(NOVEL_WORDS, "title", n * 5 + c * 7 + 3) + word(NOVEL_WORDS, "suffix", n + c);
    }

    private static String bookAuthor(int id) {
        return word(NOVEL_WORDS, "author", id / 100 * 3 + id % 100) + word(NOVEL_WORDS, "title", id % 7).substring(0, 1);
    }

    private static String bookStatus(int id) { return word(NOVEL_WORDS, "status", id % 3 == 0 ? 1 : 0); }

    private static String bookCover(int id) { return "https://novel-api.example/sdxs/cover/" + id + ".jpg"; }

    private static int chapterCount(int id) { return 5 + id * 7 % 20; }

    private static long chapterId(int id, int k) { return id * 1000L + k; }

    private static String chapterTitle(int id, int k) {
        return "第" + k + "章 " + word(NOVEL_WORDS, "title", id + k);
    }

    private static String updated(int id) { return LocalDate.now().minusDays((id / 100 + id) % 5).toString(); }

    private static Reply ok(String data) { return Reply.json("{\"code\":1,\"msg\":\"success\",\"data\":" + data + "}"); }

    private static Reply fail(String msg) { return Reply.json("{\"code\":0,\"msg\":" + StubServer.q(msg) + ",\"data\":null}"); }

    // ==================== films and series ====================

    private static Reply vod(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "list": {
                String type = p.getOrDefault("type_id", "");
                if (!VOD_TYPES.containsKey(type)) return Reply.json("{\"code\":0,\"msg\":" + StubServer.q("分类不存在: " + type) + ",\"data\":null}");
                int page = toInt(p.get("page"), 1);
                List<String> out = new ArrayList<>();
                for (int n = (page - 1) * PER_PAGE + 1; page >= 1 && n <= Math.min(page * PER_PAGE, PER_LIST); n++) {
                    out.add(vodJson(Integer.parseInt(type) * 1000 + n) + "}");
                }
                return vodList(page, out);
            }
            case "search": {
                String wd = p.getOrDefault("wd", "").trim();
                int page = toInt(p.get("page"), 1);
                List<String> hits = new ArrayList<>();
                for (String type : VOD_TYPES.keySet()) {
                    for (int n = 1; n <= PER_LIST; n++) {
                        int id = Integer.parseInt(type) * 1000 + n;
                        if (!wd.isEmpty() && vodName(id).contains(wd)) hits.add(vodJson(id) + "}");
                    }
                }
                int from = Math.max(0, (page - 1) * PER_PAGE);
                return vodList(page, from >= hits.size() ? List.of() : hits.subList(from, Math.min(hits.size(), from + PER_PAGE)));
            }
            case "detail": {
                int id = vodId(p.get("vod_id"));
                if (id < 0) return Reply.json("{\"code\":0,\"msg\":\"影片不存在\",\"data\":null}");
                List<String> eps = new ArrayList<>();
                int count = episodeCount(id);
                for (int k = 1; k <= count; k++) {
                    // Titles ending in 7 carry a trailer slot with no address yet.
                    boolean trailer = k == count && id % 10 == 7;
                    eps.add("{\"title\":" + StubServer.q(trailer ? "预告" : "第" + k + "集") + ",\"url\":"
                            + StubServer.q(trailer ? "" : "https://vod-api.example/play/" + id + "/" + k + ".html") + "}");
                }
                return Reply.json("{\"code\":1,\"msg\":\"success\",\"data\":" + vodJson(id)
                        + ",\"vod_year\":" + StubServer.q(String.valueOf(2000 + id % 25))
                        + ",\"vod_area\":" + StubServer.q(word(VOD_WORDS, "area", id))
                        + ",\"vod_actor\":" + StubServer.q(word(VOD_WORDS, "actor", id) + "," + word(VOD_WORDS, "actor", id + 1))
                        + ",\"vod_director\":" + StubServer.q(word(VOD_WORDS, "actor", id + 3))
                        + ",\"vod_content\":" + StubServer.q(id % 10 == 5 ? "" : "《" + vodName(id) + "》，" + VOD_TYPES.get(String.valueOf(id / 1000)) + "，共" + count + "集。")
                        + ",\"play_sources\":[{\"name\":\"默认\",\"list\":" + array(eps) + "}]}}");
            }
            case "parse": {
                // Only the play pages this stand-in hands out resolve; anything else gives an empty url.
                Matcher m = PLAY_URL.matcher(p.getOrDefault("url", ""));
                if (m.matches() && vodId(m.group(1)) > 0) {
                    int id = Integer.parseInt(m.group(1)), k = Integer.parseInt(m.group(2));
                    if (k >= 1 && k <= episodeCount(id)) {
                        return Reply.json("{\"code\":1,\"url\":" + StubServer.q("https://vod-api.example/media/" + id + "/" + k + ".mp4") + "}");
                    }
                }
                return Reply.json("{\"code\":0,\"msg\":\"解析失败\",\"url\":\"\"}");
            }
            default:
                return Reply.json("{\"code\":0,\"msg\":" + StubServer.q("未知操作: " + action) + "}");
        }
    }

    private static Reply vodList(int page, List<String> items) {
        return Reply.json("{\"code\":1,\"msg\":\"success\",\"data\":{\"page\":" + page + ",\"list\":" + array(items) + "}}");
    }

    /** The list fields of one title, without the closing brace. */
    private static String vodJson(int id) {
        int count = episodeCount(id);
        String remarks = count == 1 ? "HD" : id % 2 == 0 ? "全" + count + "集" : "更新至第" + count + "集";
        // Every ninth title has no score yet ("0.0" hides the badge).
        String score = id % 9 == 0 ? "0.0" : String.valueOf(5 + (id * 37 % 50) / 10.0);
        return "{\"vod_id\":" + q(id) + ",\"vod_name\":" + StubServer.q(vodName(id))
                + ",\"vod_pic\":" + StubServer.q("https://vod-api.example/pic/" + id + ".jpg")
                + ",\"vod_remarks\":" + StubServer.q(remarks) + ",\"vod_score\":" + StubServer.q(score)
                + ",\"vod_serial\":" + StubServer.q(String.valueOf(count)) + ",\"vod_total\":" + StubServer.q(String.valueOf(count));
    }

    private static int vodId(String raw) {
        int id = toInt(raw, -1);
        return id > 0 && VOD_TYPES.containsKey(String.valueOf(id / 1000)) && id % 1000 >= 1 && id % 1000 <= PER_LIST ? id : -1;
    }

    private static String vodName(int id) {
        int n = id % 1000;
        return word(VOD_WORDS, "name", n + id / 1000) + word(VOD_WORDS, "suffix", n);
    }

    /** Films (type 20) have one part; others 2..12 episodes. */
    private static int episodeCount(int id) { return id / 1000 == 20 ? 1 : 2 + id % 11; }

    // ==================== shared ====================

    /** A cover picture whose colour follows the number in the path. */
    private static Reply cover(String path) {
        return Reply.bytes("image/jpeg", StubServer.jpeg(90, 120, path.hashCode() & 0xFFFFFF));
    }

    private static String q(long n) { return StubServer.q(String.valueOf(n)); }

    private static String array(List<String> items) { return "[" + String.join(",", items) + "]"; }

    private static String word(Map<String, String[]> words, String key, int i) {
        String[] list = words.get(key);
        return list[Math.floorMod(i, list.length)];
    }

    private static int toInt(String s, int dflt) { return (int) toLong(s, dflt); }

    private static long toLong(String s, long dflt) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static Map<String, String> table(String name) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : StubServer.resource(name).split("\n")) {
            String[] cols = line.split("\t");
            if (cols.length >= 2) out.put(cols[0].trim(), cols[1].trim());
        }
        return out;
    }

    private static Map<String, String[]> words(String name) {
        Map<String, String[]> out = new LinkedHashMap<>();
        for (String line : StubServer.resource(name).split("\n")) {
            String[] cols = line.trim().split("\t");
            if (cols.length >= 2) out.put(cols[0], java.util.Arrays.copyOfRange(cols, 1, cols.length));
        }
        return out;
    }
}
