package com.jalrator.list;

/**
 * One chapter of a novel, as listed by getChapterList.
 */
public class list_sdxs_chapter
{
	private String chapterId; //章节ID
	private String title; //章节标题
	
	public list_sdxs_chapter(String chapterId, String title)
	{
		this.chapterId = chapterId;
		this.title = title;
	}
	
	public String getChapterId()
	{
		return chapterId;
	}
	
	public String getTitle()
	{
		return title;
	}
}
