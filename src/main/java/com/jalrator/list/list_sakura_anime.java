/*
 * Holds one anime entry as four strings fixed in the constructor; with no setters they cannot
 * change afterwards.
 */
package com.jalrator.list;

/**
 * 樱花动漫列表条目
 */
public class list_sakura_anime
{
	private String title; //标题
	private String cover; //封面URL
	private String detailUrl; //详情页URL
	private String episodeInfo; //更新状态

	/**
	 * Stores the values as given, without null or format checks.
	 */
	public list_sakura_anime(String title, String cover, String detailUrl, String episodeInfo)
	{
		this.title = title;
		this.cover = cover;
		this.detailUrl = detailUrl;
		this.episodeInfo = episodeInfo;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCover()
	{
		return cover;
	}

	public String getDetailUrl()
	{
		return detailUrl;
	}

	public String getEpisodeInfo()
	{
		return episodeInfo;
	}
}
