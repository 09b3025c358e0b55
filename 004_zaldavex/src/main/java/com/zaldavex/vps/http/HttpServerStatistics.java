/*
 * Plain snapshot holder filled by HttpServer.getHttpServerStatistics: thread and connection counts
 * taken at call time, the session count, and copies of HttpProcessor's cumulative connection and
 * request counters and timing totals. Each setter just stores its value, and nothing here checks
 * or combines them.
 */
package com.zaldavex.vps.http;

public class HttpServerStatistics
{
    /**
	 * 当前连接数
	 */
	private int activeCount;
	/**
	 * Sum of the connections list sizes over all HttpProcessor threads found in the processor
	 * thread group.
	 */
	private int activeConnections;
    private int vpsSessionSize;
	private int totalConnection;
	private long totalConnectionTime;
	private long maxConnectionTime;
	private long minConnectionTime;
	/**
	 * Copied from HttpProcessor.requestCount, a running total rather than a per-interval count.
	 */
	private int totalRequest;
	private long totalProcessingTime;
	private long maxProcessingTime;
	private long minProcessingTime;


	public void setActiveCount(int d)
	{
		activeCount=d;
	}
	public int getActiveCount()
	{
		return activeCount;
	}
	public void setActiveConnections(int d)
	{
		activeConnections=d;
	}
	public int getActiveConnections()
	{
		return activeConnections;
	}
	public void setTotalConnection(int d)
	{
		totalConnection=d;
	}
	public int getTotalConnection()
	{
		return totalConnection;
	}
	public void setTotalConnectionTime(long d)
	{
		totalConnectionTime=d;
	}
	public long getTotalConnectionTime()
	{
		return totalConnectionTime;
	}
  public void setMaxConnectionTime(long d)
	{
		maxConnectionTime=d;
	}
	public long getMaxConnectionTime()
	{
		return maxConnectionTime;
	}
	public void setMinConnectionTime(long d)
	{
		minConnectionTime=d;
	}
	public long getMinConnectionTime()
	{
		return minConnectionTime;
	}
	public void setVpsSessionSize(int d)
	{
		vpsSessionSize=d;
	}
	public int getVpsSessionSize()
	{
		return vpsSessionSize;
	}
	public void setTotalRequest(int d)
	{
		totalRequest=d;
	}
	public int getTotalRequest()
	{
		return totalRequest;
	}
	public void setTotalProcessingTime(long d)
	{
		totalProcessingTime=d;
	}
	public long getTotalProcessingTime()
	{
		return totalProcessingTime;
	}
	public void setMaxProcessingTime(long d)
	{
		maxProcessingTime=d;
	}
	public long getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	public void setMinProcessingTime(long d)
	{
		minProcessingTime=d;
	}
	public long getMinProcessingTime()
	{
		return minProcessingTime;
	}


}
