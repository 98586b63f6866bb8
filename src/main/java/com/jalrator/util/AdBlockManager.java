/*
 * Keeps per-site lists of element-hiding rules in memory and persists them as one JSON file. It
 * also turns a site's rules into either a CSS string or a self-contained JavaScript snippet for a
 * web page. One shared instance loads the file once, when it is first created; every addRule or
 * removeRule that reaches a save rewrites the whole file from the in-memory map. Rules are
 * identified by their selector alone, so duplicate checks and removal ignore tag, classes and id.
 * Getters hand out new lists, but the BlockRule objects inside those lists are the same ones held
 * in the map.
 */
package com.jalrator.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 去广告管理器
 * 管理屏蔽规则的存储、查询和CSS/JS生成
 */
public class AdBlockManager {
    private static final String TAG = "AdBlockManager";
    private static final String DIR_NAME = "js/pb";
    private static final String FILE_NAME = "blocked_rules.json";
    private static AdBlockManager instance;
    /**
     * Maps each site key to its rules in insertion order. removeRule drops a site once its list is
     * empty, but loadRules keeps any empty arrays it finds in the file.
     */
    private final Map<String, List<BlockRule>> rulesBySite = new HashMap<>();
    private final FileStorageUtils fileStorage;

    public static class BlockRule {
        public String selector;
        public String tag;
        public String classes;
        public String id;
        public long createdAt;

        /**
         * Nulls become empty strings so that the selector.equals calls in addRule and removeRule
         * cannot hit null. createdAt counts seconds, not milliseconds, since the epoch.
         */
        public BlockRule(String selector, String tag, String classes, String id) {
            this.selector = selector != null ? selector : "";
            this.tag = tag != null ? tag : "";
            this.classes = classes != null ? classes : "";
            this.id = id != null ? id : "";
            this.createdAt = System.currentTimeMillis() / 1000;
        }

        /**
         * The object is returned even if a put throws, in which case the later fields are missing
         * from it.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("selector", selector);
                obj.put("tag", tag);
                obj.put("classes", classes);
                obj.put("id", id);
                obj.put("createdAt", createdAt);
            } catch (Exception e) { }
            return obj;
        }

        public static BlockRule fromJson(JSONObject obj) {
            BlockRule rule = new BlockRule(
                obj.optString("selector", ""),
                obj.optString("tag", ""),
                obj.optString("classes", ""),
                obj.optString("id", "")
            );
            // This overwrites the timestamp the constructor just set; entries without createdAt
            // get the load time instead.
            rule.createdAt = obj.optLong("createdAt", System.currentTimeMillis() / 1000);
            return rule;
        }

        /**
         * Returns the first non-empty of id (written as #id) or selector. Otherwise it joins tag
         * and each whitespace-separated class with dots: tag div with classes " ad  banner" gives
         * div.ad.banner, because the empty split tokens are skipped.
         */
        public String displayText() {
            if (id != null && !id.isEmpty()) return "#" + id;
            if (selector != null && !selector.isEmpty()) return selector;
            StringBuilder sb = new StringBuilder(tag);
            if (classes != null && !classes.isEmpty()) {
                for (String c : classes.split("\\s+")) {
                    if (!c.isEmpty()) sb.append(".").append(c);
                }
            }
            return sb.toString();
        }
    }

    private AdBlockManager(Context context) {
        fileStorage = new FileStorageUtils(context);
        fileStorage.createDirs(DIR_NAME);
        loadRules();
    }

    /**
     * Stores the application context rather than the caller's, so an Activity passed in is not
     * retained. The lock guards only creation of the instance, not later rule changes.
     */
    public static synchronized AdBlockManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdBlockManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addRule(String site, BlockRule rule) {
        List<BlockRule> rules = rulesBySite.get(site);
        if (rules == null) {
            rules = new ArrayList<>();
            rulesBySite.put(site, rules);
        }
        // A duplicate means equal selector text only. A duplicate returns before saveRules, so the
        // file is left untouched.
        for (BlockRule existing : rules) {
            if (existing.selector.equals(rule.selector)) {
                // 已存在相同选择器，跳过
                return;
            }
        }
        rules.add(rule);
        saveRules();
    }

    public void removeRule(String site, BlockRule rule) {
        List<BlockRule> rules = rulesBySite.get(site);
        if (rules != null) {
            // Removes every rule with the same selector and then saves, even when nothing matched.
            // An unknown site does nothing and skips the save.
            rules.removeIf(r -> r.selector.equals(rule.selector));
            if (rules.isEmpty()) {
                rulesBySite.remove(site);
            }
            saveRules();
        }
    }

    public List<BlockRule> getRulesForSite(String site) {
        List<BlockRule> rules = rulesBySite.get(site);
        return rules != null ? new ArrayList<>(rules) : new ArrayList<>();
    }

    public Map<String, List<BlockRule>> getAllRules() {
        // 返回各站点规则列表的副本
        Map<String, List<BlockRule>> copy = new HashMap<>();
        for (Map.Entry<String, List<BlockRule>> entry : rulesBySite.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * For example, selectors .ad and #pop give
     * .ad{display:none!important;}#pop{display:none!important;}. Empty selectors are skipped, and
     * a site with no rules gives an empty string.
     */
    public String getBlockCss(String site) {
        List<BlockRule> rules = rulesBySite.get(site);
        if (rules == null || rules.isEmpty()) return "";
        StringBuilder css = new StringBuilder();
        for (BlockRule rule : rules) {
            if (rule.selector != null && !rule.selector.isEmpty()) {
                css.append(rule.selector).append("{display:none!important;}");
            }
        }
        return css.toString();
    }

    /**
     * 生成JS脚本，用于在网页中实时隐藏广告元素
     * 1. 使用 <style> 标签注入 CSS 隐藏规则
     * 2. 在 documentElement 上使用 MutationObserver 处理动态加载的广告
     */
    public String getBlockJs(String site) {
        List<BlockRule> rules = rulesBySite.get(site);
        if (rules == null || rules.isEmpty()) return "";

        // 构建选择器数组字符串
        StringBuilder selectors = new StringBuilder("[");
        // Builds a JS array literal such as [".ad","#pop"]. Unlike getBlockCss, this does not skip
        // empty selectors; the try/catch in hideAll absorbs any selector that querySelectorAll
        // rejects.
        for (int i = 0; i < rules.size(); i++) {
            if (i > 0) selectors.append(",");
            selectors.append("\"").append(escapeJs(rules.get(i).selector)).append("\"");
        }
        selectors.append("]");

        // IIFE JS：
        // 1. 注入 <style> 标签用 CSS 隐藏元素
        // 2. MutationObserver 作用于 documentElement，捕获整个文档的 DOM 变化
        // 3. hideAll 设置内联样式，与注入的样式表共同生效
        String js = "(function(){"
            + "var sels=" + selectors + ";"
            + "var sid='__adBlockStyle';"
            + "var old=document.getElementById(sid);"
            + "if(old)old.remove();"
            + "var css='';"
            + "for(var i=0;i<sels.length;i++)css+=sels[i]+'{display:none!important;}';"
            + "var st=document.createElement('style');"
            + "st.id=sid;"
            + "st.textContent=css;"
            + "(document.head||document.documentElement).appendChild(st);"
            + "function hideAll(){"
            + "for(var i=0;i<sels.length;i++){try{var els=document.querySelectorAll(sels[i]);for(var j=0;j<els.length;j++)els[j].style.setProperty('display','none','important');}catch(e){}}"
            + "}"
            + "hideAll();"
            + "var oid='__adBlockObs';"
            + "if(window[oid])window[oid].disconnect();"
            + "var pend=false;"
            + "window[oid]=new MutationObserver(function(){"
            + "if(!pend){pend=true;requestAnimationFrame(function(){pend=false;hideAll();});}"
            + "});"
            + "var root=document.documentElement||document.body;"
            + "if(root)window[oid].observe(root,{childList:true,subtree:true});"
            + "})();";
        return js;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escape characters are not
     * doubled themselves: the input a"b\c becomes a\"b\\c. Newlines are dropped, not escaped.
     */
    private String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "");
    }

    private void loadRules() {
        String json = fileStorage.readFile(DIR_NAME + "/" + FILE_NAME);
        // A missing or empty file leaves the map empty and logs no error.
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String site = keys.next();
                JSONArray arr = root.getJSONArray(site);
                List<BlockRule> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(BlockRule.fromJson(arr.getJSONObject(i)));
                }
                rulesBySite.put(site, list);
            }
            Log.d(TAG, "加载屏蔽规则成功，共 " + rulesBySite.size() + " 个站点");
        } catch (Exception e) {
            Log.e(TAG, "加载屏蔽规则失败: " + e.getMessage());
        }
    }

    /**
     * Rewrites the entire file from the map with two-space indentation. A failure is only logged,
     * and the in-memory rules stay as they are.
     */
    private void saveRules() {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, List<BlockRule>> entry : rulesBySite.entrySet()) {
                JSONArray arr = new JSONArray();
                for (BlockRule rule : entry.getValue()) {
                    arr.put(rule.toJson());
                }
                root.put(entry.getKey(), arr);
            }
            fileStorage.writeFile(DIR_NAME + "/" + FILE_NAME, root.toString(2));
        } catch (Exception e) {
            Log.e(TAG, "保存屏蔽规则失败: " + e.getMessage());
        }
    }
}
