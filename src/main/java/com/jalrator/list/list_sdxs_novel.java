/*
 * Holds a novel as eleven String fields, each with its own getter and setter. Setters store the
 * value as given without checks, and a later call replaces an earlier one.
 */
package com.jalrator.list;

/**
 * A novel. Every field stays null until its setter runs; the adapters test for null.
 */
public class list_sdxs_novel
{
	private String bookId; //小说ID
	private String bookName; //书名
	/**
	 * Kept separately from bookName; the class never copies one into the other.
	 */
	private String title; //标题
	private String cover; //封面URL
	private String status; //连载状态
	private String category; //分类
	private String author; //作者
	private String updateTime; //更新时间
	/**
	 * The latest chapter's id and title are set independently, so nothing here keeps them in step.
	 */
	private String newChapterId; //最新章节ID
	private String newChapterTitle; //最新章节标题
	private String intro; //简介
	
	public String getBookId()
	{
		return bookId;
	}
	
	/**
	 * No constructor sets fields, so whoever builds the object decides which setters run.
	 */
	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}
	
	public String getBookName()
	{
		return bookName;
	}
	
	public void setBookName(String bookName)
	{
		this.bookName = bookName;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getCover()
	{
		return cover;
	}
	
	public void setCover(String cover)
	{
		this.cover = cover;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getCategory()
	{
		return category;
	}
	
	public void setCategory(String category)
	{
		this.category = category;
	}
	
	public String getAuthor()
	{
		return author;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public String getUpdateTime()
	{
		return updateTime;
	}
	
	public void setUpdateTime(String updateTime)
	{
		this.updateTime = updateTime;
	}
	
	public String getNewChapterId()
	{
		return newChapterId;
	}
	
	public void setNewChapterId(String newChapterId)
	{
		this.newChapterId = newChapterId;
	}
	
	public String getNewChapterTitle()
	{
		return newChapterTitle;
	}
	
	public void setNewChapterTitle(String newChapterTitle)
	{
		this.newChapterTitle = newChapterTitle;
	}
	
	public String getIntro()
	{
		return intro;
	}
	
	public void setIntro(String intro)
	{
		this.intro = intro;
	}
}
