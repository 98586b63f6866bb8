/*
 * Holds one video entry for display. The constructor sets the ID, name, cover, remarks and score;
 * the episode title, total count and resume episode are set later through setters.
 */
package com.jalrator.list;

public class list_vod
{
	private String vodId; //视频ID
	private String vodName; //视频标题
	private String vodPic; //封面URL
	private String vodRemarks; //更新信息
	private String vodScore; //评分
	
	/**
	 * This stays null until setVodSerial is called; vodTotal likewise stays null until
	 * setVodTotal.
	 */
	private String vodSerial; //集标题
	
	/**
	 * Starts at 0 and changes only through setLastEpisode.
	 */
	private int lastEpisode = 0; //续播集数
	
	private String vodTotal; //总集数
	
	//影视数据构造
	public list_vod(String vodId, String vodName, String vodPic, String vodRemarks, String vodScore)
	{
		this.vodId = vodId;
		this.vodName = vodName;
		this.vodPic = vodPic;
		this.vodRemarks = vodRemarks;
		this.vodScore = vodScore;
	}
	
	public String getVodId()
	{
		return vodId;
	}
	
	public String getVodName()
	{
		return vodName;
	}
	
	public String getVodPic()
	{
		return vodPic;
	}
	
	public String getVodRemarks()
	{
		return vodRemarks;
	}
	
	public String getVodScore()
	{
		return vodScore;
	}
	
	public String getVodSerial()
	{
		return vodSerial;
	}
	
	public String getVodTotal()
	{
		return vodTotal;
	}
	
	public void setVodSerial(String vodSerial)
	{
		this.vodSerial = vodSerial;
	}
	
	public void setVodTotal(String vodTotal)
	{
		this.vodTotal = vodTotal;
	}
	
	public int getLastEpisode()
	{
		return lastEpisode;
	}
	
	public void setLastEpisode(int lastEpisode)
	{
		this.lastEpisode = lastEpisode;
	}
}
