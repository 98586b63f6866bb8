/*
 * Holds one hot-search entry: its position, title, heat text, a desktop link and a mobile link.
 * getBestUrl chooses which link to open.
 */
package com.jalrator.list;

public class list_jhrs
{
	private int index; //索引
	private String title; //标题
	private String hot; //热度
	private String url; //链接
	private String mobilUrl; //手机端链接
	
	//热搜榜数据构造
	public list_jhrs(int index, String title, String hot, String url, String mobilUrl)
	{
		this.index = index;
		this.title = title;
		this.hot = hot;
		this.url = url;
		this.mobilUrl = mobilUrl;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getHot()
	{
		return hot;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public String getMobilUrl()
	{
		return mobilUrl;
	}
	
	public String getBestUrl()
	{
		// Prefers the mobile link, then the desktop one. It returns '' rather than null when both
		// are null or empty.
		return mobilUrl != null && !mobilUrl.isEmpty() ? mobilUrl : (url != null && !url.isEmpty() ? url : "");
	}
}
