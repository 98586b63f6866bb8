// Stands in for api.zxki.cn /api/tianqi (weather) and /api/ip (IP location), and for uapis.cn
// /api/v1/network/dns, /network/icp, /misc/phoneinfo, /misc/tracking/query, /misc/tracking/detect,
// /translate/text and /image/ocr (network tools A). Answers come from the request and the small
// tables in stubs/server/resources/stubs/nettools-a/.
package com.jalrator.stubs;

import com.jalrator.stubs.StubServer.Reply;
import com.jalrator.stubs.StubServer.Req;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class NetToolsARoutes {

    private static final ZoneId CN = ZoneId.of("Asia/Shanghai");
    private static final Pattern DOMAIN = Pattern.compile("^(?=.{1,253}$)([A-Za-z0-9-]{1,63}\\.)+[A-Za-z]{2,63}$");
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
    /**
     * The address the no-parameter /api/ip form reports as the caller's public one. Callers here sit on
     * loopback, so the stand-in plays their NAT gateway with this documentation address (RFC 5737).
     */
    private static final String PUBLIC_IP = "203.0.113.1";
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    private NetToolsARoutes() {
    }

    static void register() {
        StubServer.route("api.zxki.cn", "/api/tianqi", NetToolsARoutes::weather);
        StubServer.route("api.zxki.cn", "/api/ip", NetToolsARoutes::ip);
        StubServer.route("uapis.cn", "/api/v1/network/dns", NetToolsARoutes::dns);
        StubServer.route("uapis.cn", "/api/v1/network/icp", NetToolsARoutes::icp);
        StubServer.route("uapis.cn", "/api/v1/misc/phoneinfo", NetToolsARoutes::phone);
        StubServer.route("uapis.cn", "/api/v1/misc/tracking/detect", NetToolsARoutes::detect);
        StubServer.route("uapis.cn", "/api/v1/misc/tracking/query", NetToolsARoutes::track);
        StubServer.route("uapis.cn", "/api/v1/translate/text", NetToolsARoutes::translate);
        StubServer.route("uapis.cn", "/api/v1/image/ocr", NetToolsARoutes::ocr);
    }

    // ---------- tables ----------

    /** Rows of a tab-separated table; '#' lines are comments. */
    private static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.resource("nettools-a/" + name).split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static int hash(String s) {
        return s.hashCode() & 0x7fffffff;
    }

    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(StubServer.q((String) kv[i])).append(':');
            Object v = kv[i + 1];
            sb.append(v instanceof String ? StubServer.q((String) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String param(Req r, String name) {
        String v = r.params().get(name);
        return v == null ? "" : v.trim();
    }

    // ---------- api.zxki.cn /api/tianqi ----------

    private static Reply weather(Req r) {
        String q = param(r, "msg");
        if (q.isEmpty()) return Reply.json(obj("status", "error", "msg", "请输入城市名称"));
        String name = q.length() > 2 && q.endsWith("市") ? q.substring(0, q.length() - 1) : q;
        List<String[]> hits = new ArrayList<>();
        for (String[] row : table("weather_cities.tsv")) {
            if (row[0].equals(name)) hits.add(0, row);
        }
        for (String[] row : table("weather_cities.tsv")) {
            for (String d : row[4].split(",")) {
                if (!row[0].equals(name) && (d.equals(name) || d.equals(name + "区") || d.equals(name + "县"))) {
                    hits.add(row);
                    break;
                }
            }
        }
        if (hits.isEmpty()) return Reply.json(obj("status", "error", "msg", "未找到城市: " + q));
        if (hits.size() > 1) {
            List<String> data = new ArrayList<>();
            for (String[] row : hits) data.add(obj("province", row[1], "city", row[0]));
            return Reply.json("{\"status\":\"select_city\",\"msg\":" + StubServer.q("找到多个匹配的城市")
                    + ",\"data\":" + arr(data) + "}");
        }
        String[] city = hits.get(0);
        // A place on file without climate figures has no forecast to give.
        if (city[2].isEmpty()) {
            return Reply.json("{\"status\":\"success\",\"query\":" + StubServer.q(city[0]) + ",\"weather_forecast\":[]}");
        }
        int jan = Integer.parseInt(city[2]);
        int jul = Integer.parseInt(city[3]);
        String[] kinds = {"晴", "多云", "阴", "晴转多云", "小雨", "阵雨", "多云转晴"};
        String[] aqi = {"优", "良", "良", "优", "轻度污染", "良", "中度污染"};
        String[] dirs = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
        List<String> days = new ArrayList<>();
        LocalDate today = LocalDate.now(CN);
        for (int i = 0; i < 7; i++) {
            LocalDate d = today.plusDays(i);
            int h = hash(city[0] + d);
            // Unlike a real weather service, which reports forecasts from observed data, these
            // figures are made up: the mean follows a yearly cosine between the city's January and
            // July values, lowest around day 15 and highest about half a year later, with daily
            // noise from the hash of city and date. For example, jan 0 and jul 30 on day 15 give a
            // mean of 15 - 15·cos(0) = 0.
            double mean = (jan + jul) / 2.0 - (jul - jan) / 2.0 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.0);
            long high = Math.round(mean + 3 + h % 4);
            long low = Math.round(mean - 3 - (h / 4) % 4);
            String kind = kinds[(h / 16) % kinds.length];
            if (high <= 2 && kind.contains("雨")) kind = "小雪";
            days.add(obj("date", d.getMonthValue() + "月" + d.getDayOfMonth() + "日 " + WEEK[d.getDayOfWeek().getValue() - 1],
                    "temperature", high + "℃" + low + "℃",
                    "weather", kind,
                    "wind", dirs[(h / 128) % dirs.length] + (1 + (h / 1024) % 4) + "级",
                    "air_quality", aqi[(h / 4096) % aqi.length]));
        }
        return Reply.json("{\"status\":\"success\",\"query\":" + StubServer.q(city[0])
                + ",\"weather_forecast\":" + arr(days) + "}");
    }

    // ---------- api.zxki.cn /api/ip ----------

    private static Reply ip(Req r) {
        String type = param(r, "type");
        String ip;
        if (type.isEmpty()) {
            ip = PUBLIC_IP;
        } else if (IPV4.matcher(type).matches() || type.contains(":")) {
            ip = type;
        } else {
            try {
                ip = InetAddress.getByName(type).getHostAddress();
            } catch (Exception e) {
                return Reply.json(obj("code", 400, "msg", "域名解析失败: " + type));
            }
        }
        BigInteger n;
        try {
            n = new BigInteger(1, InetAddress.getByName(ip).getAddress());
        } catch (Exception e) {
            return Reply.json(obj("code", 400, "msg", "IP地址格式不正确: " + ip));
        }
        for (String[] row : table("ip_ranges.tsv")) {
            boolean v6 = row[0].contains(":");
            if (v6 != ip.contains(":")) continue;
            try {
                BigInteger lo = new BigInteger(1, InetAddress.getByName(row[0]).getAddress());
                BigInteger hi = new BigInteger(1, InetAddress.getByName(row[1]).getAddress());
                if (n.compareTo(lo) < 0 || n.compareTo(hi) > 0) continue;
            } catch (Exception e) {
                continue;
            }
            return Reply.json("{\"code\":200,\"msg\":\"查询成功\",\"data\":" + obj("ip", ip, "beginip", row[0],
                    "endip", row[1], "country", row[2], "region", row[3], "city", row[4], "isp", row[5],
                    "org", row[6], "as", row[7]) + "}");
        }
        return Reply.json(obj("code", 404, "msg", "未找到该IP的归属地信息: " + ip));
    }

    // ---------- uapis.cn network/dns ----------

    private static Reply dns(Req r) {
        String domain = param(r, "domain").toLowerCase(Locale.ROOT);
        String type = param(r, "type").toUpperCase(Locale.ROOT);
        if (type.isEmpty()) type = "A";
        if (!DOMAIN.matcher(domain).matches()) {
            return Reply.json(400, obj("code", "INVALID_DOMAIN", "message", "域名格式不正确: " + domain));
        }
        if (!List.of("A", "AAAA", "CNAME", "MX", "NS", "TXT").contains(type)) {
            return Reply.json(400, obj("code", "INVALID_TYPE", "message", "不支持的记录类型: " + type));
        }
        boolean known = false;
        List<String> records = new ArrayList<>();
        for (String[] row : table("dns_zone.txt")) {
            if (!row[0].equals(domain)) continue;
            known = true;
            if (!row[1].equals(type)) continue;
            switch (type) {
                case "MX":
                    records.add(obj("target", row[3], "pri", Integer.parseInt(row[2]), "ttl", 3600));
                    break;
                case "CNAME":
                case "NS":
                    records.add(obj("target", row[2], "ttl", 3600));
                    break;
                default:
                    records.add(obj("content", row[2], "ttl", 600));
            }
        }
        if (!known) return Reply.json(404, obj("code", "NOT_FOUND", "message", "未找到 " + domain + " 的DNS记录"));
        return Reply.json("{\"domain\":" + StubServer.q(domain) + ",\"type\":" + StubServer.q(type)
                + ",\"records\":" + arr(records) + "}");
    }

    // ---------- uapis.cn network/icp ----------

    private static Reply icp(Req r) {
        String domain = param(r, "domain").toLowerCase(Locale.ROOT);
        if (!DOMAIN.matcher(domain).matches()) {
            return Reply.json(400, obj("code", "INVALID_DOMAIN", "message", "域名格式不正确: " + domain));
        }
        // A host is covered by the filing of the registered domain above it.
        for (String d = domain; d.indexOf('.') > 0; d = d.substring(d.indexOf('.') + 1)) {
            for (String[] row : table("icp.tsv")) {
                if (row[0].equals(d)) {
                    return Reply.json(obj("code", "200", "domain", d, "unitName", row[1], "natureName", row[2],
                            "serviceLicence", row[3]));
                }
            }
        }
        return Reply.json(404, obj("code", "NOT_FOUND", "message", "未查询到 " + domain + " 的备案信息"));
    }

    // ---------- uapis.cn misc/phoneinfo ----------

    private static Reply phone(Req r) {
        String phone = param(r, "phone");
        if (!phone.matches("1\\d{10}")) {
            return Reply.json(400, obj("code", "INVALID_PHONE", "message", "手机号码格式不正确"));
        }
        String sp = null;
        String province = "";
        String city = "";
        for (String[] row : table("phone.tsv")) {
            if (row[0].equals("seg") && List.of(row[1].split(",")).contains(phone.substring(0, 3))) sp = row[2];
            if (row[0].equals("pre") && phone.startsWith(row[1])) {
                province = row[2];
                city = row[3];
            }
        }
        if (sp == null) {
            return Reply.json(400, obj("code", "UNKNOWN_SEGMENT", "message", "不支持的号段: " + phone.substring(0, 3)));
        }
        return Reply.json(obj("phone", phone, "sp", sp, "province", province, "city", city));
    }

    // ---------- uapis.cn misc/tracking ----------

    /** Carriers whose number pattern matches, best first, one per code; null for a malformed number. */
    private static List<String[]> carriers(String number) {
        if (!number.matches("[A-Z0-9]{8,20}")) return null;
        Map<String, String[]> found = new LinkedHashMap<>();
        for (String[] row : table("carriers.tsv")) {
            if (number.matches(row[0])) found.putIfAbsent(row[2], row);
        }
        return new ArrayList<>(found.values());
    }

    private static Reply detect(Req r) {
        String number = param(r, "tracking_number").toUpperCase(Locale.ROOT);
        List<String[]> found = carriers(number);
        if (found == null) return Reply.json(400, obj("code", "INVALID_NUMBER", "message", "快递单号格式不正确"));
        if (found.isEmpty()) return Reply.json(404, obj("code", "NOT_DETECTED", "message", "无法识别该快递单号"));
        List<String> alts = new ArrayList<>();
        for (String[] row : found.subList(1, found.size())) alts.add(obj("name", row[1], "code", row[2]));
        return Reply.json("{\"tracking_number\":" + StubServer.q(number) + ",\"carrier_name\":"
                + StubServer.q(found.get(0)[1]) + ",\"carrier_code\":" + StubServer.q(found.get(0)[2])
                + ",\"alternatives\":" + arr(alts) + "}");
    }

    private static Reply track(Req r) {
        String number = param(r, "tracking_number").toUpperCase(Locale.ROOT);
        String phone = param(r, "phone");
        List<String[]> found = carriers(number);
        if (found == null) return Reply.json(400, obj("code", "INVALID_NUMBER", "message", "快递单号格式不正确"));
        if (found.isEmpty()) return Reply.json(404, obj("code", "CARRIER_NOT_DETECTED", "message", "无法识别该快递单号的快递公司"));
        String[] carrier = found.get(0);
        // SF Express answers only when the last four digits of the phone number are given.
        if (carrier[2].equals("SF") && !phone.matches("\\d{4}")) {
            return Reply.json(404, obj("code", "NO_TRACKING_DATA", "message", "暂无物流信息"));
        }
        String[] cities = {"深圳", "广州", "杭州", "上海", "北京", "成都", "武汉", "南京"};
        int h = hash(number);
        String from = cities[h % cities.length];
        String to = cities[(h / 8 + 1 + h % cities.length) % cities.length];
        if (to.equals(from)) to = cities[(h + 3) % cities.length];
        String[][] stages = {
                {"picked_up", "已揽收", "【" + from + "市】快件已由【" + from + "中心营业部】揽收"},
                {"in_transit", "运输中", "快件已到达【" + from + "转运中心】"},
                {"in_transit", "运输中", "快件已从【" + from + "转运中心】发出，下一站【" + to + "转运中心】"},
                {"in_transit", "运输中", "快件已到达【" + to + "转运中心】"},
                {"out_for_delivery", "派送中", "【" + to + "市】快递员正在派件，请保持电话畅通"},
                {"delivered", "已签收", "【" + to + "市】快件已签收，签收人: 本人"}};
        // No carrier is ever asked, unlike a real tracking service, which reports the carrier's
        // own scan history. The route, the number of stages (1 to 6) and the minute offsets all
        // come from the hash of the number, and the times are counted back from the current hour.
        int count = 1 + (h / 64) % stages.length;
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime start = LocalDateTime.now(CN).withMinute(0).withSecond(0).withNano(0).minusHours(5L * count);
        List<String> tracks = new ArrayList<>();
        for (int i = count - 1; i >= 0; i--) {
            tracks.add(obj("time", start.plusHours(5L * i + 1).plusMinutes((h >> i) % 50).format(fmt),
                    "context", stages[i][2]));
        }
        String[] last = stages[count - 1];
        boolean done = last[0].equals("delivered");
        String completedAt = done ? start.plusHours(5L * (count - 1) + 1).plusMinutes((h >> (count - 1)) % 50).format(fmt) : "";
        return Reply.json("{\"tracking_number\":" + StubServer.q(number) + ",\"carrier_name\":" + StubServer.q(carrier[1])
                + ",\"carrier_code\":" + StubServer.q(carrier[2]) + ",\"status\":" + StubServer.q(last[1])
                + ",\"status_code\":" + StubServer.q(last[0]) + ",\"is_completed\":" + done
                + ",\"completed_at\":" + StubServer.q(completedAt) + ",\"tracks\":" + arr(tracks) + "}");
    }

    // ---------- uapis.cn translate/text ----------

    private static Reply translate(Req r) {
        String text = param(r, "text");
        String to = param(r, "to_lang");
        if (text.isEmpty()) return Reply.json(400, obj("code", "INVALID_TEXT", "message", "text 不能为空"));
        List<String[]> rows = table("translate.tsv");
        int col = List.of(rows.get(0)).indexOf(to);
        if (col < 0) return Reply.json(400, obj("code", "UNSUPPORTED_LANG", "message", "暂不支持翻译为: " + to));
        // Reads the text left to right; at each place the longest known phrase (in any language of the
        // table) is replaced by the same phrase in the asked language, other characters stay.
        List<String[]> pairs = new ArrayList<>();
        for (String[] row : rows.subList(1, rows.size())) {
            for (String cell : row) {
                if (!cell.isEmpty() && !row[col].isEmpty()) pairs.add(new String[]{cell.toLowerCase(Locale.ROOT), row[col]});
            }
        }
        pairs.sort((a, b) -> b[0].length() - a[0].length());
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean hit = false;
        for (int i = 0; i < text.length(); ) {
            String[] match = null;
            for (String[] p : pairs) {
                if (lower.startsWith(p[0], i)) {
                    match = p;
                    break;
                }
            }
            if (match == null) {
                out.append(text.charAt(i++));
            } else {
                out.append(match[1]);
                i += match[0].length();
                hit = true;
            }
        }
        if (!hit) return Reply.json(422, obj("code", "NO_TRANSLATION", "message", "暂未收录该文本的翻译"));
        return Reply.json(obj("translate", out.toString(), "to_lang", to));
    }

    // ---------- uapis.cn image/ocr ----------

    private static Reply ocr(Req r) {
        byte[] file = r.files().get("file");
        BufferedImage img = null;
        try {
            if (file != null) img = ImageIO.read(new ByteArrayInputStream(file));
        } catch (Exception ignored) {
        }
        if (img == null) return Reply.json(400, obj("code", "INVALID_IMAGE", "message", "无法解析图片"));
        int w = img.getWidth();
        int h = img.getHeight();
        if (w < 16 || h < 16) return Reply.json(400, obj("code", "IMAGE_TOO_SMALL", "message", "图片尺寸过小"));
        // "Text lines" are bands of rows holding dark pixels; each is reported with its box.
        List<int[]> lines = new ArrayList<>();
        int top = -1;
        int left = w;
        int right = -1;
        for (int y = 0; y <= h; y++) {
            int l = w;
            int rr = -1;
            for (int x = 0; y < h && x < w; x++) {
                int p = img.getRGB(x, y);
                int luma = (((p >> 16) & 0xff) * 3 + ((p >> 8) & 0xff) * 6 + (p & 0xff)) / 10;
                if (luma < 96) {
                    l = Math.min(l, x);
                    rr = x;
                }
            }
            if (rr >= 0) {
                if (top < 0) top = y;
                left = Math.min(left, l);
                right = Math.max(right, rr);
            } else if (top >= 0) {
                lines.add(new int[]{left, top, right, y - 1});
                top = -1;
                left = w;
                right = -1;
            }
        }
        boolean location = "true".equals(param(r, "need_location"));
        boolean markdown = "true".equals(param(r, "return_markdown"));
        boolean cls = "true".equals(param(r, "enable_cls"));
        StringBuilder plain = new StringBuilder();
        StringBuilder md = new StringBuilder("## 识别结果\n\n");
        for (int i = 0; i < lines.size(); i++) {
            int[] b = lines.get(i);
            // Unlike a real OCR service, which returns the characters it reads, no text is
            // recognised here. Each dark band is reported only by its position in the list and its
            // pixel width, plus its box when need_location is true.
            String line = "第" + (i + 1) + "行文字（宽" + (b[2] - b[0] + 1) + "像素）";
            if (location) line += " [" + b[0] + "," + b[1] + "," + b[2] + "," + b[3] + "]";
            plain.append(i > 0 ? "\n" : "").append(line);
            md.append("- ").append(line).append('\n');
        }
        String head = "图片 " + w + "×" + h + "，识别到 " + lines.size() + " 行" + (cls ? "，方向 0°" : "");
        return Reply.json(obj("plain_text", lines.isEmpty() ? "" : head + "\n" + plain,
                "markdown", markdown && !lines.isEmpty() ? md.toString().trim() : "",
                "line_count", lines.size(), "width", w, "height", h));
    }
}
