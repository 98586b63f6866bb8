/*
 * Holds one row of a benchmark ranking: the rank, the device model, the spec text, and the CPU,
 * GPU, memory, UX and total scores. Every field is set once in the constructor and only read
 * afterwards, since there are no setters.
 */
package com.jalrator.list;

public class list_ranking
{
	private int rank; //排名
	private String model; //设备型号
	private String spec; //规格配置
	private int cpu; //CPU跑分
	private int gpu; //GPU跑分
	private int mem; //内存跑分
	private int ux; //UX跑分
	/**
	 * total is stored as given and is not computed from the part scores.
	 */
	private int total; //综合跑分
	
	//跑分排行榜数据构造
	public list_ranking(int rank, String model, String spec, int cpu, int gpu, int mem, int ux, int total)
	{
		this.rank = rank;
		this.model = model;
		this.spec = spec;
		this.cpu = cpu;
		this.gpu = gpu;
		this.mem = mem;
		this.ux = ux;
		this.total = total;
	}
	
	public int getRank()
	{
		return rank;
	}
	
	public String getModel()
	{
		return model;
	}
	
	public String getSpec()
	{
		return spec;
	}
	
	public int getCpu()
	{
		return cpu;
	}
	
	public int getGpu()
	{
		return gpu;
	}
	
	public int getMem()
	{
		return mem;
	}
	
	public int getUx()
	{
		return ux;
	}
	
	public int getTotal()
	{
		return total;
	}
}
