/*
 * Holds one media link found on a web page, its kind (image, video or audio) and an optional MIME
 * type. From the link it derives a file name, a display label and a lowercase extension. Equality
 * and hashing use only the link and the kind, so changing the MIME type later does not change
 * identity.
 */
package com.jalrator.list;

import java.util.Locale;
import java.util.Objects;

/**
 * 网页嗅探到的媒体资源对象
 */
public class SnifferResource {

    /**
     * These are the kind codes that getTypeName labels; any other value is labelled 未知.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    /** 资源 URL */
    private final String url;
    /** 资源类型：TYPE_IMAGE / TYPE_VIDEO / TYPE_AUDIO */
    private final int type;
    /** MIME 类型（可能为空） */
    private String mimeType;

    public SnifferResource(String url, int type, String mimeType) {
        this.url = url;
        this.type = type;
        this.mimeType = mimeType;
    }

    public String getUrl() { return url; }
    public int getType() { return type; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    /**
     * 从 URL 提取文件名
     */
    public String getFileName() {
        // This keeps the text after the last slash. A URL without a slash is kept whole, because
        // lastIndexOf gives -1 and substring(0) returns everything.
        String urlLower = url.substring(url.lastIndexOf('/') + 1);
        // 去掉查询参数
        int q = urlLower.indexOf('?');
        if (q > 0) urlLower = urlLower.substring(0, q);
        if (urlLower.isEmpty()) {
            // When nothing is left, for example for a URL ending in '/', the name is built from
            // the current time, so two calls can return different names.
            return "resource_" + System.currentTimeMillis();
        }
        return urlLower;
    }

    /**
     * 获取类型描述
     */
    public String getTypeName() {
        switch (type) {
            case TYPE_IMAGE: return "图片";
            case TYPE_VIDEO: return "视频";
            case TYPE_AUDIO: return "音频";
            default: return "未知";
        }
    }

    /**
     * 获取推荐文件扩展名
     */
    public String getExtension() {
        String fileName = getFileName();
        // A dot must sit after the first character: 'clip.MP4' gives 'mp4', while '.hidden' and a
        // time-based fallback name both give ''.
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        }
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SnifferResource)) return false;
        SnifferResource that = (SnifferResource) o;
        return type == that.type && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, type);
    }
}
