/*
 * Runs queued Runnables one at a time in FIFO order on a single background thread and forwards
 * their results to a DownloadListener. A DownloadTask produces onDownloadResult and a
 * BatchEndMarker produces onBatchDone, so a marker is handled only after every task queued before
 * it. The thread starts itself during construction. An unexpected Throwable sets cancelled and
 * stopped for good, and nothing queued afterwards runs. Listener callbacks run on this thread.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.ExceptionDescriber;
import mobi.evnevik.android.fw.resource.ExceptionTracker;
import mobi.evnevik.android.fw.resource.HitUtils;

/**
 * 下载线程，按顺序执行队列中的任务
 * 
 * 
 */
public class DownloadThread extends Thread implements DownloadQueue
{

	private final Context context;

	/**
	 * Unbounded; take blocks the loop while the queue is empty.
	 */
	private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();

	/**
	 * Volatile because they are read on this thread; they are set only together in the Throwable
	 * handler and never reset.
	 */
	private volatile boolean cancelled = false, stopped = false;

	private static DownloadThread instance;

	private DownloadListener listener;

	private ExceptionDescriber exceptionDescriber;

	private DownloadThread(Context ctx)
	{
		super("TCDNThreadV2");
		context = ctx;

		initialize();// 初始化一些信息
	}

	/**
	 * 获取单例对象
	 * 
	 */
	static DownloadThread getInstance(Context ctx)
	{
		if (null == instance)
		{
			instance = new DownloadThread(ctx);
		}
		return instance;
	}

	/**
	 * 给队列装备Runnable
	 * 
	 * @param task
	 */
	private void enqueue(Runnable task)
	{
		taskQueue.add(task);
	}

	/**
	 * 初始化化一些信息
	 * 
	 */
	private void initialize()
	{
		ArrayList extraExceptions = new ArrayList();// 额外异常
		// 异常跟踪类
		exceptionDescriber = new ExceptionTracker(context,
				extraExceptions);
		// The thread is already running when getInstance returns the singleton.
		start();// 启动Thread
	}

	/**
	 * 加入批次结束标记
	 * 
	 */
	@Override
	public void onAllDone()
	{
		enqueue(new EmptyTask(this));
	}

	/**
	 * 入列
	 * 
	 */
	@Override
	public void enqueueDownload(Map parms)
	{
		// Copies the caller's map and reads only dn_url and dn_filename; other keys are ignored.
		parms = new HashMap(parms);
		String dn_url = (String) parms.get("dn_url"); // 图片连接
		String dn_file = (String) parms.get("dn_filename");// 图片名字
		enqueue(new DownloadTask(context, dn_url, dn_file));
	}

	void setListener(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{

		try
		{
			// Waits 100 ms before the first take; an interruption here is only logged.
			Thread.sleep(100L);
		}
		catch (InterruptedException e)
		{
			DebugLog.warning("sleep interrupted in TCNThread initialize");
		}

		// stopped is checked only between tasks, so a thread blocked in take keeps waiting.
		while (!stopped)
		{
			try
			{
				Runnable task = (Runnable) taskQueue.take();// 取出任务
				if (!cancelled)// 没有取消
				{
					task.run();// 启动任务
					if (task instanceof DownloadTask)// 下载任务
					{
						DownloadTask t = ((DownloadTask) task);
						if (null != listener)// 存在监听
						{
							String msg = null;
							// msg stays null on success; on failure ExceptionDescriber turns the
							// wrapped exception into text, using this thread's name
							// "TCDNThreadV2".
							Exception e = t.getError();
							if (null != e)
							{
								msg = exceptionDescriber.describeException(
										Thread.currentThread().getName(), e);
							}
							// 结果
							listener.onDownloadResult(t.getFileName(), // 文件名
									t.isSuccess(), // 是否成功
									msg); // 失败的信息
						}
					}
					else if (task instanceof BatchEndMarker)// 批次结束标记
					{
						if (null != listener)// 存在监听
						{
							listener.onBatchDone();// 回调所有下载都完成了
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interruption while waiting is logged and the loop continues; it does not stop
				// the thread.
				DebugLog.info(e.toString());
			}
			catch (Throwable t)// 未知异常
			{
				DebugLog.error("Error on TCDNThreadV2: "
						+ HitUtils.stackTraceToString(t));
				DebugLog.error("TCDN is shutting down.");
				cancelled = stopped = true;// 停止线程
			}
		}

	}

}
