package com.jalrator.list;

/**
 * A novel category: the id goes to getNovelList as "catename", the name is shown on the card.
 */
public class list_sdxs_category
{
	private String id; //分类ID
	private String name; //分类名
	
	public list_sdxs_category(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
}
