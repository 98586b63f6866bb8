/*
 * Holds one short drama for display. The constructor sets six fields; play count, heat and label
 * are set afterwards through setters, and a resume episode number defaults to 0. All of these
 * values except the episode number are kept as strings.
 */
package com.jalrator.list;

public class list_qimao_drama
{
	private String playletId; //剧集ID
	private String title; //标题
	private String cover; //封面URL
	private String subTitle; //副标题
	private String intro; //简介
	private String totalNum; //集数
	/**
	 * This stays null until setPlayNum is called; hotValue and labelName likewise stay null until
	 * their setters run.
	 */
	private String playNum; //播放量
	private String hotValue; //热度值
	private String labelName; //标签名
	
	/**
	 * Starts at 0 and changes only through setStartEpisode.
	 */
	private int startEpisode = 0; //续播集数
	
	//短剧数据构造
	public list_qimao_drama(String playletId, String title, String cover, String subTitle, String intro, String totalNum)
	{
		this.playletId = playletId;
		this.title = title;
		this.cover = cover;
		this.subTitle = subTitle;
		this.intro = intro;
		this.totalNum = totalNum;
	}
	
	public String getPlayletId()
	{
		return playletId;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getCover()
	{
		return cover;
	}
	
	public String getSubTitle()
	{
		return subTitle;
	}
	
	public String getIntro()
	{
		return intro;
	}
	
	public String getTotalNum()
	{
		return totalNum;
	}
	
	public String getPlayNum()
	{
		return playNum;
	}
	
	public String getHotValue()
	{
		return hotValue;
	}
	
	public String getLabelName()
	{
		return labelName;
	}
	
	public int getStartEpisode()
	{
		return startEpisode;
	}
	
	public void setStartEpisode(int startEpisode)
	{
		this.startEpisode = startEpisode;
	}
	
	public void setPlayNum(String playNum)
	{
		this.playNum = playNum;
	}
	
	public void setHotValue(String hotValue)
	{
		this.hotValue = hotValue;
	}
	
	public void setLabelName(String labelName)
	{
		this.labelName = labelName;
	}
}
