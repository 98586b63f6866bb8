// Stands in for the uapis.cn and api.zxki.cn endpoints of the network tools B: motou GIF,
// bilibili video info, box office, daily word, Epic free games, Minecraft mods, daily news,
// history today, Zepp steps, the three quote texts, hot lists, device ranking and the short-video
// parser, plus the images and the clip those answers point at. Data: resources/stubs/nettools-b/.
package com.jalrator.stubs;

import static com.jalrator.stubs.StubServer.q;

import com.jalrator.stubs.StubServer.Reply;
import com.jalrator.stubs.StubServer.Req;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Answers every route that register() binds from local tables under nettools-b/, the clock and
 * hashes of the inputs rather than from the real services, so the figures, words, news and parsed
 * works it returns are invented and repeat by date, key or turn; every image is a flat colour made
 * from its file name and every .mp4 is the same sample clip.
 */
final class NetToolsBRoutes {

    private static final String U = "uapis.cn";
    private static final String Z = "api.zxki.cn";
    private static final String DIR = "nettools-b/";
    /** Images and the clip named in the answers are served from here, on both hosts. */
    private static final String MEDIA = "/stub/nettools-b/";
    private static final ZoneId CN = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Rotation per quote kind, so each refresh gets the next text. */
    private static final Map<String, AtomicInteger> QUOTE_TURN = new ConcurrentHashMap<>();

    private NetToolsBRoutes() {
    }

    static void register() {
        StubServer.route(U, "/api/v1/image/motou", NetToolsBRoutes::motou);
        StubServer.route(U, "/api/v1/social/bilibili/videoinfo", NetToolsBRoutes::bilibili);
        StubServer.route(U, "/api/v1/misc/movie-box-office", r -> boxOffice());
        StubServer.route(U, "/api/v1/daily/word", NetToolsBRoutes::dailyWord);
        StubServer.route(U, "/api/v1/game/epic-free", r -> epicFree());
        StubServer.route(U, "/api/v1/game/minecraft/mods", NetToolsBRoutes::mcMods);
        StubServer.route(Z, "/api/mrzb", r -> dailyNews());
        StubServer.route(Z, "/api/lssjt", r -> Reply.json(historyArray()));
        StubServer.route(Z, "/api/zepp", NetToolsBRoutes::zepp);
        for (String kind : new String[]{"twqh", "djt", "sjyy"}) {
            StubServer.route(Z, "/api/" + kind, r -> quote(kind));
        }
        StubServer.route(Z, "/api/jhrs", NetToolsBRoutes::hotList);
        StubServer.route(Z, "/api/ranking", NetToolsBRoutes::ranking);
        StubServer.route(Z, "/api/dsp", NetToolsBRoutes::dsp);
        for (String host : new String[]{U, Z}) {
            StubServer.routePrefix(host, MEDIA, NetToolsBRoutes::media);
        }
    }

    // ---------------------------------------------------------------- uapis.cn

    /** A pat-pat GIF: an avatar drawn from the QQ number, a hand patting it, on the asked background. */
    private static Reply motou(Req r) {
        String qq = r.params().getOrDefault("qq", "");
        if (!qq.matches("[1-9]\\d{4,10}")) {
            return Reply.status(400, "text/plain; charset=utf-8", bytes("参数错误: qq 必须是5到11位数字"));
        }
        String bg = r.params().get("bg_color");
        Integer bgRgb = 0xFFFFFF;
        if ("transparent".equals(bg)) {
            bgRgb = null;
        } else if (bg != null) {
            if (!bg.matches("#[0-9A-Fa-f]{6}")) {
                return Reply.status(400, "text/plain; charset=utf-8", bytes("参数错误: bg_color 应为 #RRGGBB 或 transparent"));
            }
            bgRgb = Integer.parseInt(bg.substring(1), 16);
        }
        try {
            return Reply.bytes("image/gif", patGif(qq, bgRgb));
        } catch (IOException e) {
            return Reply.status(500, "text/plain; charset=utf-8", bytes("GIF 生成失败: " + e.getMessage()));
        }
    }

    private static byte[] patGif(String qq, Integer bgRgb) throws IOException {
        // No avatar is fetched here: the face is a drawn oval whose colour comes from multiplying
        // the QQ number by a constant, so the same number always gives the same face, and any
        // valid number is accepted.
        int face = 0x404040 | (int) (Long.parseLong(qq) * 2654435761L & 0xBFBFBF);
        int[] palette = {bgRgb == null ? 0 : bgRgb, face, 0xF5C6A5, 0x202020};
        byte[] rr = new byte[4], gg = new byte[4], bb = new byte[4];
        for (int i = 0; i < 4; i++) {
            rr[i] = (byte) (palette[i] >> 16);
            gg[i] = (byte) (palette[i] >> 8);
            bb[i] = (byte) palette[i];
        }
        IndexColorModel cm = new IndexColorModel(2, 4, rr, gg, bb, bgRgb == null ? 0 : -1);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            int[] squash = {0, 6, 12, 6};
            for (int f = 0; f < squash.length; f++) {
                BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_BYTE_INDEXED, cm);
                Graphics2D g = img.createGraphics();
                g.setColor(new java.awt.Color(palette[1]));
                g.fillOval(18, 30 + squash[f], 60, 60 - squash[f]);
                g.setColor(new java.awt.Color(palette[3]));
                g.fillOval(34, 50 + squash[f] / 2, 6, 6);
                g.fillOval(56, 50 + squash[f] / 2, 6, 6);
                g.setColor(new java.awt.Color(palette[2]));
                g.fillRoundRect(30, 4 + squash[f] * 2, 44, 22, 12, 12);
                g.dispose();
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String fmt = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", bgRgb == null ? "TRUE" : "FALSE");
                gce.setAttribute("delayTime", "6");
                gce.setAttribute("transparentColorIndex", "0");
                if (f == 0) {
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[]{1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(app);
                }
                meta.setFromTree(fmt, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /** Looks the video up by bvid (any case of the "BV" prefix) or aid in bilibili.tsv. */
    private static Reply bilibili(Req r) {
        String bvid = r.params().get("bvid");
        String aid = r.params().get("aid");
        String[] hit = null;
        if (bvid != null && bvid.length() > 2) {
            String key = "BV" + bvid.substring(2);
            hit = find(table("bilibili.tsv"), row -> row[0].equals(key));
        } else if (aid != null) {
            if (!aid.matches("\\d+")) {
                return Reply.json(400, "{\"code\":400,\"message\":\"aid 必须是数字\"}");
            }
            hit = find(table("bilibili.tsv"), row -> row[1].equals(aid.replaceFirst("^0+(?=\\d)", "")));
        } else {
            return Reply.json(400, "{\"code\":400,\"message\":\"需要 bvid 或 aid 参数\"}");
        }
        if (hit == null) {
            return Reply.json(404, "{\"code\":-404,\"message\":\"视频不存在或已被删除\"}");
        }
        String[] v = hit;
        StringBuilder pages = new StringBuilder();
        if (!v[14].isEmpty()) {
            String[] parts = v[14].split("\\|");
            for (int i = 0; i < parts.length; i++) {
                String[] p = parts[i].split(":");
                pages.append(i == 0 ? "" : ",").append("{\"cid\":").append(Long.parseLong(v[1]) * 10 + i)
                        .append(",\"page\":").append(i + 1).append(",\"part\":").append(q(p[0]))
                        .append(",\"duration\":").append(p[1]).append('}');
            }
        }
        String json = "{\"bvid\":" + q(v[0]) + ",\"aid\":" + v[1] + ",\"videos\":" + Math.max(1, v[14].split("\\|").length)
                + ",\"pic\":" + q(mediaUrl(U, "bili-" + v[0] + ".jpg")) + ",\"title\":" + q(v[2])
                + ",\"duration\":" + v[3] + ",\"desc\":" + q(v[4].replace("\\n", "\n"))
                + ",\"owner\":{\"mid\":" + v[6] + ",\"name\":" + q(v[5]) + ",\"face\":" + q(mediaUrl(U, "face-" + v[6] + ".png")) + "}"
                + ",\"stat\":{\"view\":" + v[7] + ",\"danmaku\":" + v[8] + ",\"like\":" + v[9] + ",\"coin\":" + v[10]
                + ",\"favorite\":" + v[11] + ",\"share\":" + v[12] + ",\"reply\":" + v[13] + "}"
                + (pages.length() > 0 ? ",\"pages\":[" + pages + "]" : "") + "}";
        return Reply.json(json);
    }

    /** Today's figures so far: the day's total grows with the hour, split by each film's share. */
    private static Reply boxOffice() {
        ZonedDateTime now = ZonedDateTime.now(CN);
        // These are not real takings: the day's total rises linearly from 800 to 10000 万 over the
        // Beijing day. For example, at 12:00 the factor is (720 + 30) / 1440 ≈ 0.521, giving 800 +
        // 9200 × 0.521 ≈ 5591.7万, and each film gets its per-mille share of that total from the
        // table.
        double dayTotal = 800 + 9200 * Math.min(1.0, (now.getHour() * 60 + now.getMinute() + 30) / 1440.0); // 万
        List<String[]> films = table("box_office.tsv");
        StringBuilder list = new StringBuilder();
        long shows = 0;
        double viewers = 0;
        for (int i = 0; i < films.size(); i++) {
            String[] f = films.get(i);
            double share = Integer.parseInt(f[3]) / 1000.0;
            double box = dayTotal * share;
            int perShow = Integer.parseInt(f[5]);
            long filmShows = Math.round(box * 10000 / 45 / perShow);
            shows += filmShows;
            viewers += box * 10000 / 45;
            list.append(i == 0 ? "" : ",").append("{\"rank\":").append(i + 1)
                    .append(",\"movie_name\":").append(q(f[1])).append(",\"release_info\":").append(q(f[2]))
                    .append(",\"box_office\":").append(q(String.format(Locale.US, "%.1f万", box)))
                    .append(",\"box_office_rate\":").append(q(String.format(Locale.US, "%.1f%%", share * 100)))
                    .append(",\"show_count_rate\":").append(q(String.format(Locale.US, "%.1f%%", share * 90 + 1.5)))
                    .append(",\"avg_seat_view\":").append(q(f[4] + "%"))
                    .append(",\"avg_show_view\":").append(q(f[5]))
                    .append(",\"sum_box_office\":").append(q(f[6] + "亿"))
                    .append(",\"detail_url\":").append(q("https://piaofang.maoyan.com/movie/" + f[0])).append('}');
        }
        String market = "{\"box_office\":" + q(String.format(Locale.US, "%.1f万", dayTotal))
                + ",\"split_box_office\":" + q(String.format(Locale.US, "%.1f万", dayTotal * 0.91))
                + ",\"show_count\":" + q(shows + "场")
                + ",\"view_count\":" + q(String.format(Locale.US, "%.1f万", viewers / 10000)) + "}";
        return Reply.json("{\"update_time\":" + q(now.format(STAMP)) + ",\"market\":" + market
                + ",\"total_items\":" + films.size() + ",\"list\":[" + list + "]}");
    }

    /**
     * Words from words.tsv. The date (or seed, or today) picks where in the category the list
     * starts, so the same input always gives the same words; the flags leave fields out.
     */
    private static Reply dailyWord(Req r) {
        Map<String, String> p = r.params();
        String category = p.getOrDefault("category", "all");
        List<String[]> pool = new ArrayList<>();
        for (String[] w : table("words.tsv")) {
            if ("all".equals(category) || w[0].equals(category)) pool.add(w);
        }
        if (pool.isEmpty()) {
            return Reply.json(400, "{\"code\":400,\"message\":" + q("不支持的词库: " + category) + "}");
        }
        int count;
        try {
            count = Integer.parseInt(p.getOrDefault("count", "1"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > 20) {
            return Reply.json(400, "{\"code\":400,\"message\":\"count 取值范围为 1-20\"}");
        }
        String key = p.get("date");
        if (key != null) {
            try {
                LocalDate.parse(key);
            } catch (DateTimeParseException e) {
                return Reply.json(400, "{\"code\":400,\"message\":" + q("date 格式错误，应为 YYYY-MM-DD: " + key) + "}");
            }
        } else {
            key = p.getOrDefault("seed", LocalDate.now(CN).toString());
        }
        boolean example = !"false".equals(p.get("example"));
        boolean phonetic = !"false".equals(p.get("phonetic"));
        boolean define = !"false".equals(p.get("define"));
        // The words come only from the local table. A given date, seed or day string always maps
        // to the same start offset through its hashCode, so the same request repeats its words
        // exactly.
        int start = Math.floorMod(key.hashCode(), pool.size());
        int n = Math.min(count, pool.size());
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String[] w = pool.get((start + i) % pool.size());
            words.append(i == 0 ? "" : ",").append("{\"word\":").append(q(w[1]));
            if (phonetic) words.append(",\"phonetic\":").append(q(w[2]));
            if (define) words.append(",\"definition\":").append(q(w[3]));
            if (example) {
                words.append(",\"examples\":[{\"text\":").append(q(w[4])).append(",\"translation\":").append(q(w[5])).append("}]");
            }
            words.append('}');
        }
        return Reply.json("{\"lang\":\"en\",\"category\":" + q(category) + ",\"count\":" + n + ",\"words\":[" + words + "]}");
    }

    /**
     * Epic's giveaways change each Thursday 15:00 UTC: two games of epic.tsv are free this week and
     * the next one in the table is announced for the week after.
     */
    private static Reply epicFree() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime start = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.THURSDAY))
                .withHour(15).withMinute(0).withSecond(0).withNano(0);
        if (start.isAfter(now)) start = start.minusWeeks(1);
        List<String[]> games = table("epic.tsv");
        // The free games are not looked up: the table rows are picked by the number of whole weeks
        // since the epoch, so the list changes only when the Thursday 15:00 UTC boundary passes.
        long week = start.toEpochSecond() / (7 * 86400);
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String[] g = games.get((int) ((week * 2 + i) % games.size()));
            boolean freeNow = i < 2;
            ZonedDateTime from = freeNow ? start : start.plusWeeks(1);
            ZonedDateTime to = from.plusWeeks(1);
            data.append(i == 0 ? "" : ",").append("{\"title\":").append(q(g[1]))
                    .append(",\"cover\":").append(q(mediaUrl(U, "epic-" + g[0] + ".jpg")))
                    .append(",\"original_price\":").append(Math.round(Double.parseDouble(g[2].substring(1)) * 100))
                    .append(",\"original_price_desc\":").append(q(g[2]))
                    .append(",\"description\":").append(q(g[4])).append(",\"seller\":").append(q(g[3]))
                    .append(",\"is_free_now\":").append(freeNow)
                    .append(",\"free_start\":").append(q(from.withZoneSameInstant(CN).format(shown)))
                    .append(",\"free_start_at\":").append(from.toInstant().toEpochMilli())
                    .append(",\"free_end\":").append(q(to.withZoneSameInstant(CN).format(shown)))
                    .append(",\"free_end_at\":").append(to.toInstant().toEpochMilli())
                    .append(",\"link\":").append(q("https://store.epicgames.com/zh-CN/p/" + g[0])).append('}');
        }
        return Reply.json("{\"message\":\"获取成功\",\"data\":[" + data + "]}");
    }

    /** Searches mc_mods.tsv: every word of the query must occur in the name, slug or description. */
    private static Reply mcMods(Req r) {
        Map<String, String> p = r.params();
        String query = p.getOrDefault("query", "").trim();
        if (query.isEmpty()) {
            return Reply.json(400, "{\"code\":400,\"message\":\"query 不能为空\"}");
        }
        if (query.length() > 64) {
            return Reply.json(400, "{\"code\":400,\"message\":\"query 过长，最多 64 个字符\"}");
        }
        String source = p.get("source");
        if (source != null && !source.equals("modrinth") && !source.equals("spigotmc")) {
            return Reply.json(400, "{\"code\":400,\"message\":" + q("不支持的来源: " + source) + "}");
        }
        String type = p.get("type");
        int limit;
        try {
            limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        } catch (NumberFormatException e) {
            limit = 20;
        }
        String[] terms = query.toLowerCase(Locale.ROOT).split("\\s+");
        List<String[]> hits = new ArrayList<>();
        for (String[] m : table("mc_mods.tsv")) {
            String text = (m[0] + " " + m[1] + " " + m[6]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String t : terms) all &= text.contains(t);
            if (all && (source == null || m[2].equals(source)) && (type == null || m[3].equals(type))) hits.add(m);
        }
        StringBuilder results = new StringBuilder();
        for (int i = 0; i < hits.size() && i < limit; i++) {
            String[] m = hits.get(i);
            boolean modrinth = m[2].equals("modrinth");
            String page = modrinth ? "https://modrinth.com/" + m[3] + "/" + m[0]
                    : "https://www.spigotmc.org/resources/" + m[0] + "." + m[7] + "/";
            results.append(i == 0 ? "" : ",").append("{\"name\":").append(q(m[1])).append(",\"slug\":").append(q(m[0]))
                    .append(",\"description\":").append(q(m[6])).append(",\"author\":").append(q(m[4]))
                    .append(",\"source\":").append(q(m[2])).append(",\"type\":").append(q(m[3]))
                    .append(",\"downloads\":").append(m[5]).append(",\"url\":").append(q(page))
                    .append(",\"download_url\":").append(q(modrinth ? page + "/versions" : page + "download?version=latest"))
                    .append('}');
        }
        return Reply.json("{\"count\":" + hits.size() + ",\"source\":" + q(source == null ? "all" : source)
                + ",\"results\":[" + results + "]}");
    }

    // ---------------------------------------------------------------- api.zxki.cn

    /** Today's morning paper: ten items of news.txt and one weiyu, both chosen by the date. */
    private static Reply dailyNews() {
        LocalDate day = LocalDate.now(CN);
        List<String> pool = lines("news.txt");
        List<String> weiyu = lines("weiyu.txt");
        // The news and weiyu lines are fixed table lines picked by the day of the year, and the
        // head image is a generated flat colour named after the date.
        int start = day.getDayOfYear() % pool.size();
        StringBuilder news = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            news.append(i == 0 ? "" : ",").append(q(pool.get((start + i) % pool.size())));
        }
        String date = day.format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", Locale.CHINA));
        return Reply.json("{\"code\":200,\"msg\":\"获取成功\",\"data\":{\"date\":" + q(date)
                + ",\"head_image\":" + q(mediaUrl(Z, "mrzb-" + day + ".jpg")) + ",\"news\":[" + news + "]"
                + ",\"weiyu\":" + q(weiyu.get(day.getDayOfYear() % weiyu.size())) + "}}");
    }

    /**
     * The events of history.tsv on today's month and day (an empty array when the table has none).
     * The system property "stub.nettools-b.today" (MM-dd) pins the day for tests.
     */
    private static String historyArray() {
        StringBuilder out = new StringBuilder("[");
        for (String[] e : historyToday()) {
            out.append(out.length() > 1 ? "," : "").append("{\"year\":").append(q(e[1])).append(",\"event\":").append(q(e[2])).append('}');
        }
        return out.append(']').toString();
    }

    private static List<String[]> historyToday() {
        String today = System.getProperty("stub.nettools-b.today",
                LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd")));
        List<String[]> out = new ArrayList<>();
        for (String[] e : table("history.tsv")) {
            if (e[0].equals(today)) out.add(e);
        }
        return out;
    }

    /** Sets the step count of a Zepp account of zepp_accounts.tsv when the password matches. */
    private static Reply zepp(Req r) {
        String user = r.params().getOrDefault("user", "");
        String pass = r.params().getOrDefault("pass", "");
        String count = r.params().getOrDefault("count", "");
        if (user.isEmpty() || pass.isEmpty() || count.isEmpty()) {
            return Reply.json("{\"code\":400,\"msg\":\"参数不完整: 需要 user、pass 和 count\"}");
        }
        if (!count.matches("\\d{1,5}") || Integer.parseInt(count) < 1) {
            return Reply.json("{\"code\":400,\"msg\":\"步数范围 1-99999\",\"user\":" + q(user) + "}");
        }
        String[] account = find(table("zepp_accounts.tsv"), a -> a[0].equalsIgnoreCase(user));
        if (account == null || !account[1].equals(pass)) {
            return Reply.json("{\"code\":401,\"msg\":\"账号或密码错误\",\"user\":" + q(user) + "}");
        }
        // Nothing is stored or sent: a matching row and a valid count only produce this text, and
        // the account's steps are not changed anywhere.
        return Reply.json("{\"code\":200,\"msg\":" + q("步数已修改为 " + Integer.parseInt(count)) + ",\"user\":" + q(user)
                + ",\"count\":" + Integer.parseInt(count) + "}");
    }

    /** The next text of <kind>.txt, as plain text. */
    private static Reply quote(String kind) {
        List<String> texts = lines(kind + ".txt");
        // Texts follow table order per kind, counting from the first request after start-up, and
        // the counter is shared by all callers.
        int turn = QUOTE_TURN.computeIfAbsent(kind, k -> new AtomicInteger()).getAndIncrement();
        return Reply.text(texts.get(turn % texts.size()));
    }

    private static final Map<String, String[]> HOT_LINKS = new LinkedHashMap<>();

    static {
        // type -> {desktop link, mobile link}; %s is the URL-encoded title.
        HOT_LINKS.put("baidu", new String[]{"https://www.baidu.com/s?wd=%s", "https://m.baidu.com/s?word=%s"});
        HOT_LINKS.put("weibo", new String[]{"https://s.weibo.com/weibo?q=%%23%s%%23", "https://m.weibo.cn/search?containerid=100103type%%3D1%%26q%%3D%s"});
        HOT_LINKS.put("douyin", new String[]{"https://www.douyin.com/search/%s", ""});
        HOT_LINKS.put("bilihot", new String[]{"https://search.bilibili.com/all?keyword=%s", "https://m.bilibili.com/search?keyword=%s"});
        HOT_LINKS.put("tieba", new String[]{"https://tieba.baidu.com/f/search/res?qw=%s", ""});
        HOT_LINKS.put("sspai", new String[]{"https://sspai.com/search/post/%s", ""});
        HOT_LINKS.put("history", new String[]{"https://baike.baidu.com/item/%s", ""});
    }

    /** Hot list of one type from jhrs.tsv ("history" lists today's events); other types: empty data. */
    private static Reply hotList(Req r) {
        String type = r.params().getOrDefault("type", "");
        String[] links = HOT_LINKS.get(type);
        if (links == null) {
            return Reply.json("{\"code\":400,\"msg\":" + q("不支持的类型: " + type) + ",\"data\":[]}");
        }
        List<String[]> rows = new ArrayList<>();
        if (type.equals("history")) {
            for (String[] e : historyToday()) rows.add(new String[]{type, e[1] + " " + e[2], ""});
        } else {
            for (String[] h : table("jhrs.tsv")) if (h[0].equals(type)) rows.add(h);
        }
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            String[] h = rows.get(i);
            String enc = URLEncoder.encode(h[1], StandardCharsets.UTF_8);
            data.append(i == 0 ? "" : ",").append("{\"index\":").append(i + 1).append(",\"title\":").append(q(h[1]))
                    .append(",\"hot\":").append(q(h[2])).append(",\"url\":").append(q(String.format(links[0], enc)))
                    .append(",\"mobilUrl\":").append(q(links[1].isEmpty() ? "" : String.format(links[1], enc))).append('}');
        }
        return Reply.json("{\"code\":200,\"type\":" + q(type) + ",\"update_time\":" + q(ZonedDateTime.now(CN).format(STAMP))
                + ",\"data\":[" + data + "]}");
    }

    /** Devices of one type from ranking.tsv, ranked by total = cpu + gpu + mem + ux. */
    private static Reply ranking(Req r) {
        String type = r.params().getOrDefault("type", "");
        List<long[]> order = new ArrayList<>();
        List<String[]> rows = table("ranking.tsv");
        for (int i = 0; i < rows.size(); i++) {
            String[] d = rows.get(i);
            if (!d[0].equals(type)) continue;
            long total = 0;
            for (int k = 3; k <= 6; k++) total += Long.parseLong(d[k]);
            order.add(new long[]{total, i});
        }
        if (order.isEmpty()) {
            return Reply.json("{\"code\":400,\"msg\":" + q("不支持的设备类型: " + type) + ",\"data\":[]}");
        }
        order.sort((a, b) -> Long.compare(b[0], a[0]));
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < order.size(); i++) {
            String[] d = rows.get((int) order.get(i)[1]);
            data.append(i == 0 ? "" : ",").append("{\"rank\":").append(i + 1).append(",\"model\":").append(q(d[1]))
                    .append(",\"spec\":").append(q(d[2])).append(",\"cpu\":").append(d[3]).append(",\"gpu\":").append(d[4])
                    .append(",\"mem\":").append(d[5]).append(",\"ux\":").append(d[6]).append(",\"total\":").append(order.get(i)[0])
                    .append('}');
        }
        return Reply.json("{\"code\":200,\"type\":" + q(type) + ",\"data\":[" + data + "]}");
    }

    private static final Map<String, String[]> DSP_HOSTS = new LinkedHashMap<>();

    static {
        // platform type -> {host words a share link of it contains..., label}
        DSP_HOSTS.put("douyin", new String[]{"douyin.com", "iesdouyin.com", "抖音"});
        DSP_HOSTS.put("kuaishou", new String[]{"kuaishou.com", "gifshow.com", "快手"});
        DSP_HOSTS.put("bilibili", new String[]{"bilibili.com", "b23.tv", "哔哩哔哩"});
        DSP_HOSTS.put("xhs", new String[]{"xiaohongshu.com", "xhslink.com", "小红书"});
        DSP_HOSTS.put("xhsimg", new String[]{"xiaohongshu.com", "xhslink.com", "小红书"});
        DSP_HOSTS.put("xhsjx", new String[]{"xiaohongshu.com", "xhslink.com", "小红书"});
        DSP_HOSTS.put("ppxia", new String[]{"pipix.com", "pipix.com", "皮皮虾"});
        DSP_HOSTS.put("pipigx", new String[]{"pipigx.com", "ippzone.com", "皮皮搞笑"});
        DSP_HOSTS.put("zuiyou", new String[]{"izuiyou.com", "xiaochuankeji.cn", "最右"});
        DSP_HOSTS.put("dymusic", new String[]{"qishui.douyin.com", "music.douyin.com", "汽水音乐"});
        DSP_HOSTS.put("ksimg", new String[]{"kuaishou.com", "gifshow.com", "快手"});
    }

    /**
     * Parses a share link: code 400 for an unknown type or a link of another platform; otherwise
     * a work whose id is taken from the link, with images for the picture types and a clip else.
     */
    private static Reply dsp(Req r) {
        String type = r.params().getOrDefault("type", "");
        String link = r.params().getOrDefault("url", "");
        if (link.contains("%")) link = URLDecoder.decode(link, StandardCharsets.UTF_8);
        String[] hosts = DSP_HOSTS.get(type);
        if (hosts == null) {
            return Reply.json("{\"code\":400,\"msg\":" + q("不支持的平台类型: " + type) + "}");
        }
        String host = link.replaceFirst("^https?://", "").replaceFirst("[/?#].*$", "").toLowerCase(Locale.ROOT);
        if (!(host.endsWith(hosts[0]) || host.endsWith(hosts[1]))) {
            return Reply.json("{\"code\":400,\"msg\":" + q("链接解析失败: 不是" + hosts[2] + "的分享链接") + "}");
        }
        // The work is never fetched; only the link's host is checked against the platform. Its id
        // is the hex of the link's hash, so the same link always yields the same invented title,
        // user, cover and media names.
        String id = Integer.toHexString(link.hashCode() & 0x7fffffff);
        StringBuilder data = new StringBuilder("{\"title\":" + q(hosts[2] + "作品 " + id)
                + ",\"description\":" + q("来自 " + host + " 的分享，已去除水印")
                + ",\"cover\":" + q(mediaUrl(Z, "dsp-cover-" + id + ".jpg"))
                + ",\"user\":{\"name\":" + q(hosts[2] + "用户" + id.substring(0, Math.min(4, id.length())))
                + ",\"avatar\":" + q(mediaUrl(Z, "dsp-avatar-" + id + ".png")) + "}");
        if (type.equals("xhsimg") || type.equals("ksimg") || type.equals("xhsjx")) {
            data.append(",\"images\":[");
            for (int i = 1; i <= 3; i++) {
                data.append(i == 1 ? "" : ",").append(q(mediaUrl(Z, "dsp-" + id + "-" + i + ".jpg")));
            }
            data.append("],\"url\":\"\"");
        } else {
            data.append(",\"images\":[],\"url\":").append(q(mediaUrl(Z, "dsp-" + id + ".mp4")));
        }
        return Reply.json("{\"code\":200,\"msg\":\"解析成功\",\"data\":" + data.append('}') + "}");
    }

    // ---------------------------------------------------------------- media and tables

    /** Images named by the answers (colour from the name) and the one sample clip for any .mp4. */
    private static Reply media(Req r) {
        String name = r.path().substring(MEDIA.length());
        // Any .jpg or .png name gets an image, whether or not an answer ever named it, and its
        // colour is the low 24 bits of the name's hash.
        int rgb = name.hashCode() & 0xFFFFFF;
        if (name.endsWith(".jpg")) return Reply.bytes("image/jpeg", StubServer.jpeg(320, 180, rgb));
        if (name.endsWith(".png")) return Reply.bytes("image/png", StubServer.png(64, 64, rgb));
        if (name.endsWith(".mp4")) return Reply.bytes("video/mp4", StubServer.resourceBytes(DIR + "clip.mp4"));
        return Reply.json(404, "{\"code\":404,\"message\":\"not found\"}");
    }

    private static String mediaUrl(String host, String name) {
        return "https://" + host + MEDIA + name;
    }

    private static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines(name)) rows.add(line.split("\t", -1));
        return rows;
    }

    private static List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        for (String line : StubServer.resource(DIR + name).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.replace("\r", ""));
        }
        return out;
    }

    private static String[] find(List<String[]> rows, java.util.function.Predicate<String[]> test) {
        for (String[] row : rows) if (test.test(row)) return row;
        return null;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
