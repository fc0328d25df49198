/*
 * Offers four ways to run work: a pool of minimum-priority threads, an optional scheduled pool for
 * delayed and repeating tasks, the main-thread Handler, and one QueueThread for strictly ordered
 * work. Repeating tasks are tracked by the Runnable's hashCode under a lock, so each is registered
 * once and can later be cancelled.
 */
package cleaner.brk.security5.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	private static final Long keepAliveSeconds = 60L;
	
	private Handler mainHandler;// 主线程handler
	private ExecutorService executor;// 线程池
	private ScheduledThreadPoolExecutor scheduledExecutor;// 定时计划任务线程池
	private QueueThread queueThread;// 按顺序执行的线程
	/**
	 * Keys are hashCode values, so two Runnables with equal hashes share one entry.
	 */
	private Map<Integer, Object> scheduledTasks = new HashMap<Integer, Object>();// 映射任务ID与计划任务
	private Object lock = new Object();
	
	public TaskExecutor(int coreThreadPoolSize, int maximumThreadPoolSize, int scheduledThreadPoolSize) {
		// With an unbounded queue, the pool creates threads only up to coreThreadPoolSize and the
		// rest of the tasks wait. All threads run at minimum priority.
		executor = new ThreadPoolExecutor(coreThreadPoolSize, maximumThreadPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(Thread.MIN_PRIORITY));
		
		// When the size is zero or negative, scheduledExecutor stays null; the delayed, repeating
		// and remove methods all depend on it.
		if (scheduledThreadPoolSize > 0) {
			scheduledExecutor = new ScheduledThreadPoolExecutor(scheduledThreadPoolSize);
		}
		
		mainHandler = new Handler(Looper.getMainLooper());
		
		queueThread = new QueueThread(TaskScheduler.class.getName());
		queueThread.start();
	}
	
	public void executeTask(Runnable runnable) {
		if (runnable != null) {
			executor.execute(runnable);
		}
	}

	/**
	 * A one-shot task that is not tracked, so removeScheduledTask cannot cancel it.
	 */
	public void scheduleTask(long delayMs, Runnable runnable) {
		if (runnable != null) {
			scheduledExecutor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * scheduleAtFixedRate spaces run starts from the first start, and a long run delays the next
	 * rather than overlapping it. For example, with delay 0, period 1000 and a 300 ms task, runs
	 * start at 0, 1000 and 2000.
	 */
	public void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long delayMs, long periodMs, Runnable runnable) {
		if (runnable != null) {
			synchronized(lock) {
				// A runnable already tracked under this hash is ignored and keeps its original
				// timing.
				if (!scheduledTasks.containsKey(runnable.hashCode())) {
					Object scheduledTask = scheduledExecutor.scheduleAtFixedRate(runnable, delayMs, periodMs,
							TimeUnit.MILLISECONDS);
					scheduledTasks.put(runnable.hashCode(), scheduledTask);
				}
			}
		}
	}
	
	/**
	 * scheduleWithFixedDelay measures the period from the end of one run to the next start. For
	 * example, with delay 0, period 1000 and a 300 ms task, runs start at 0, 1300 and 2600.
	 */
	public void scheduleTaskAtFixedRateIncludingTaskRunningTime(long delayMs, long periodMs, Runnable runnable){
		if (runnable != null) {
			synchronized(lock) {
				if (!scheduledTasks.containsKey(runnable.hashCode())) {
					Object scheduledTask = scheduledExecutor.scheduleWithFixedDelay(runnable, delayMs, periodMs,
							TimeUnit.MILLISECONDS);
					scheduledTasks.put(runnable.hashCode(), scheduledTask);
				}
			}
		}
	}
	
	public boolean removeScheduledTask(Runnable runnable) {
		boolean bSuccess = false;
		if (runnable != null) {
			synchronized(lock) {
				if (scheduledTasks.containsKey(runnable.hashCode())) {
					((ScheduledFuture<?>) scheduledTasks.get(runnable.hashCode())).cancel(true);
					scheduledTasks.remove(runnable.hashCode());
					bSuccess = true;
				}
			}
		}
		return bSuccess;
	}

	public void scheduleTaskOnUiThread(long delayMs, Runnable runnable) {
		if (runnable != null) {
			// Runs on the main looper after delayMs; nothing in this class tracks or cancels it.
			mainHandler.postDelayed(runnable, delayMs);
		}
	}
	
	public void runTaskOnUiThread(Runnable runnable) {
		if (runnable != null) {
			mainHandler.post(runnable);
		}
	}
	
	public void scheduleOnQueue(Runnable runnable) {
		if (runnable != null) {
			// All such tasks run one after another on the single queue thread, in submission
			// order.
			queueThread.scheduleTask(runnable);
		}
	}

}
