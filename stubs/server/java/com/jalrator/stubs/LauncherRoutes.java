// Stand-in for the launcher's servers: the app list and config on app.example, the start-up ping, and
// uapis.cn's weather and aggregate web search, each answered from the request.
package com.jalrator.stubs;

import static com.jalrator.stubs.StubServer.q;

import com.jalrator.stubs.StubServer.Reply;
import com.jalrator.stubs.StubServer.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class LauncherRoutes {
    private static final String[] WEATHER = {"晴", "多云", "阴", "小雨", "中雨", "雷阵雨", "小雪"};
    private static final String[] WEATHER_ICON = {"100", "101", "104", "305", "306", "302", "400"};
    private static final String[] WIND = {"东风", "南风", "西风", "北风", "东北风", "西南风"};
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final AtomicInteger LAUNCHES = new AtomicInteger();

    private LauncherRoutes() {
    }

    static void register() {
        StubServer.route("app.example", "/yingmantool/applist.json", r -> Reply.json(StubServer.resource("applist.json")));
        StubServer.route("app.example", "/tool/app.json", r -> Reply.json("{\"ver\":1.03,\"text\":\"\",\"downlink\":\"\","
                + "\"switch\":true,\"adcs\":2,\"adtext\":\"观看激励广告即可解锁今日使用\",\"adbtn\":\"观看广告\","
                + "\"rw_text\":\"完成任务获取解锁密码\",\"rw_pass\":\"\",\"rw_btn\":\"去做任务\","
                + "\"rw_link\":\"https://app.example/task.html\",\"APPID\":\"stub-app\",\"JLID\":\"stub-reward\","
                + "\"qqun\":\"https://app.example/qqun.html\",\"jx\":\"https://app.example/jx?url=\","
                + "\"fxtxt\":\"工具箱下载：https://app.example/download\"}"));
        StubServer.route("app.example", "/tool/qd.php",
                r -> Reply.json("{\"code\":200,\"count\":" + LAUNCHES.incrementAndGet() + "}"));
        StubServer.route("uapis.cn", "/api/v1/misc/weather", LauncherRoutes::weather);
        StubServer.route("uapis.cn", "/api/v1/search/aggregate", LauncherRoutes::search);
    }

    /** Weather for a known city (values derived from its name); the optional blocks only when asked. */
    private static Reply weather(Req r) {
        String city = r.param("city", "").trim();
        List<String> known = Arrays.asList(StubServer.resource("launcher/cities.txt").split("\\s+"));
        if (!known.contains(city)) {
            return Reply.json(404, "{\"code\":404,\"message\":" + q("未找到城市: " + city) + "}");
        }
        int h = Math.abs(city.hashCode());
        int kind = h % WEATHER.length;
        int temp = 5 + h % 25;
        StringBuilder b = new StringBuilder("{\"city\":" + q(city) + ",\"district\":\"\",\"weather\":" + q(WEATHER[kind])
                + ",\"weather_icon\":" + q(WEATHER_ICON[kind]) + ",\"temperature\":" + temp
                + ",\"temp_max\":" + (temp + 4) + ",\"temp_min\":" + (temp - 5)
                + ",\"wind_direction\":" + q(WIND[h % WIND.length]) + ",\"wind_power\":" + q((1 + h % 5) + "级")
                + ",\"humidity\":" + (30 + h % 60));
        if ("true".equals(r.param("extended", ""))) {
            int aqi = 20 + h % 200;
            b.append(",\"aqi\":").append(aqi).append(",\"aqi_category\":").append(q(aqi <= 50 ? "优" : aqi <= 100 ? "良" : "轻度污染"))
                    .append(",\"feels_like\":").append(temp - 2).append(",\"visibility\":").append(5 + h % 20)
                    .append(",\"uv\":").append(h % 11);
        }
        if ("true".equals(r.param("forecast", ""))) {
            b.append(",\"forecast\":[");
            for (int i = 0; i < 3; i++) {
                b.append(i > 0 ? "," : "").append("{\"week\":").append(q(WEEK[(h + i) % 7]))
                        .append(",\"weather_day\":").append(q(WEATHER[(kind + i) % WEATHER.length]))
                        .append(",\"temp_max\":").append(temp + 4 - i).append('}');
            }
            b.append(']');
        }
        if ("true".equals(r.param("hourly", ""))) {
            b.append(",\"hourly\":[{\"time\":\"01:00\",\"temperature\":").append(temp - 3).append("}]");
        }
        if ("true".equals(r.param("minutely", ""))) {
            b.append(",\"minutely_precip\":{\"summary\":").append(q(kind >= 3 ? city + "未来两小时有降水" : city + "未来两小时无降水")).append('}');
        }
        if ("true".equals(r.param("indices", ""))) {
            b.append(",\"life_indices\":{\"clothing\":{\"brief\":").append(q(temp < 12 ? "较冷" : "舒适"))
                    .append("},\"umbrella\":{\"brief\":").append(q(kind >= 3 ? "带伞" : "不带伞")).append("}}");
        }
        return Reply.json(b.append('}').toString());
    }

    /** Aggregate search: results made from the query's words; a query of only spaces or "无结果" finds none. */
    private static Reply search(Req r) {
        String query = r.param("query", "").trim();
        if (query.isEmpty()) return Reply.json(400, "{\"code\":400,\"message\":\"query 不能为空\"}");
        if (query.contains("无结果")) return Reply.json("{\"query\":" + q(query) + ",\"total_results\":0,\"results\":[]}");
        String enc = URLEncoder.encode(query, StandardCharsets.UTF_8);
        String[] domains = {"baike.example", "news.example", "zhidao.example"};
        StringBuilder b = new StringBuilder("{\"query\":" + q(query) + ",\"total_results\":" + (domains.length * 1000 + query.length())
                + ",\"results\":[");
        for (int i = 0; i < domains.length; i++) {
            b.append(i > 0 ? "," : "").append("{\"title\":").append(q(query + " - " + domains[i]))
                    .append(",\"url\":").append(q("https://" + domains[i] + "/s?wd=" + enc))
                    .append(",\"snippet\":").append(q("关于“" + query + "”的第 " + (i + 1) + " 条结果"))
                    .append(",\"domain\":").append(q(domains[i])).append('}');
        }
        return Reply.json(b.append("]}").toString());
    }
}
