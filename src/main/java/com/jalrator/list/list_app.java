/*
 * Describes one app-list entry: title, description, two link strings, a type code, an optional
 * target class and an icon. The icon is either a mipmap ID or a name to resolve later. Entries are
 * built in code with a ready icon ID, from the remote list with an icon name or URL, or from JSON
 * written by toJson. For named icons, resolveIcon must run with a Context before getAppicon
 * returns a usable ID. Equality and hashing use only the title.
 */
package com.jalrator.list;

import android.content.Context;

import com.jalrator.R;

public class list_app
{
        private String appdesc;
        private int appicon;        // 本地 mipmap drawable ID
        private String iconName;    // 图标标识：仅 http(s):// 开头视为远程 URL，其余视为 mipmap 资源名
        private String apptitle;
        private String appurl;
        private String putExtra;
        private int apptype;
        private Class aClass;

	//构造
	public list_app(String title, String desc, String putExtra, String url, int icon, int type, Class className)
	{
                // The third argument goes into appurl and the fourth into putExtra; the callers
                // shown pass the URL third and the extra fourth.
                this.apptitle = title;
                this.appdesc = desc;
                this.appurl = putExtra;
                this.putExtra = url;
		this.appicon = icon;
                this.apptype = type;
                this.aClass = className;
                this.iconName = "";
    }
	// 远程构造：iconName 为 mipmap 资源名或远程图标 URL，类名通过反射加载
	public list_app(String title, String desc, String putExtra, String url, String iconName, int type, String className)
	{
		this.apptitle = title;
		this.appdesc = desc;
		// Null link, extra and icon-name arguments become empty strings; title and description are
		// kept as given.
		this.appurl = putExtra != null ? putExtra : "";
		this.putExtra = url != null ? url : "";
		this.iconName = iconName != null ? iconName : "";
		this.apptype = type;
		this.appicon = 0;
		// 运行时解析类名
		this.aClass = null;
		if (className != null && !className.isEmpty()) {
			try {
				// An unknown class name is ignored and leaves aClass null, so getaClass can return
				// null.
				this.aClass = Class.forName(className);
			} catch (ClassNotFoundException ignored) {}
		}
	}

	/**
	 * 完成 iconName → mipmap 资源 ID 的解析
	 */
	public void resolveIcon(Context context) {
		// With no icon name, appicon is left unchanged, which keeps any ID passed to the first
		// constructor.
		if (iconName == null || iconName.isEmpty()) {
			// 没有图标名，无法解析
			return;
		}
		if (isRemoteIcon()) {
			// 远程图标由图片加载库处理，不设置本地资源 ID
			appicon = 0;
		} else {
			// 仅当 iconName 不是远程 URL 时，才查询 mipmap 资源 ID
			int resId = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
			// getIdentifier returns 0 for an unknown name, and the default app icon is used
			// instead. For example, 'tool' with no mipmap of that name gives R.mipmap.app.
			appicon = resId != 0 ? resId : R.mipmap.app;
		}

	}
        public boolean isRemoteIcon()
        {
        	return iconName != null && (iconName.startsWith("http://") || iconName.startsWith("https://"));
    	}
	//获取附加
        public String getPutExtra(){return putExtra;}
	//获取跳转页
        public String getAppurl(){return appurl;}
    //获取类型
        public int getApptype()
        {
                return apptype;
    }
	//获取跳转类
        public Class getaClass()
        {
                return aClass;
    }
        public int getAppicon()
        {
                return appicon;
    }
	
    public void setAppicon(int icon){
	appicon=icon;
    }
        //获取描述
        public String getAppdesc()
        {
                return appdesc;
        }
        //获取标题
        public String getApptitle()
        {
                return apptitle;
    }
	//获取图标名称（用于列表项读取显示）
	public String getIconName()
	{
		return iconName;
	}	
    // 序列化到 JSON
     public org.json.JSONObject toJson() {
         org.json.JSONObject o = new org.json.JSONObject();
	try {
            o.put("apptitle", apptitle);
            o.put("appdesc", appdesc == null ? "" : appdesc);
            o.put("appurl", appurl == null ? "" : appurl);
            o.put("putExtra", putExtra == null ? "" : putExtra);
		o.put("appicon", appicon);
		o.put("appicon_name", iconName == null ? "" : iconName);
            o.put("apptype", apptype);
            // The class is saved by name and reloaded with Class.forName in fromJson; no class is
            // written as '', which fromJson reads as none.
            o.put("className", aClass != null ? aClass.getName() : "");
        } catch (org.json.JSONException e) {
            // The exception is only printed, so the returned object may lack the keys after the
            // one that failed.
            e.printStackTrace();
        }
        return o;
    }
    /**
     * appicon_name is read back, so a rebuilt entry keeps its icon name alongside the stored
     * resource ID.
     */
    public static list_app fromJson(org.json.JSONObject o) throws org.json.JSONException {
        String title = o.optString("apptitle", "");
        String desc = o.optString("appdesc", "");
        String url = o.optString("appurl", "");
        String extra = o.optString("putExtra", "");
        int icon = o.optInt("appicon", 0);
        int type = o.optInt("apptype", 0);
        String clsName = o.optString("className", "");
        Class<?> cls = null;
        try {
            if (!clsName.isEmpty()) {
                cls = Class.forName(clsName);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // URL and extra are passed third and fourth, which the first constructor maps back to
        // appurl and putExtra. The icon ID is restored directly, without calling resolveIcon.
        list_app app = new list_app(title, desc, url, extra, icon, type, cls);
        app.iconName = o.optString("appicon_name", "");
        return app;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        list_app other = (list_app) obj;
        // Entries with the same title are equal whatever their links or icons. Two distinct
        // entries with null titles are never equal.
        return apptitle != null && apptitle.equals(other.apptitle);
    }
    @Override
    public int hashCode() {
        // Hashes only the title, with 0 for a null title, to stay consistent with equals.
        return apptitle != null ? apptitle.hashCode() : 0;
    }
}
