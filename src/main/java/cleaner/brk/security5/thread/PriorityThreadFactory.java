/*
 * Creates non-daemon threads that all use one priority. Names follow
 * "optimize-master-pool-N-thread-M": N counts factories across the process and M counts threads
 * within this factory. For example, the second factory's third thread is
 * "optimize-master-pool-2-thread-3".
 */
package cleaner.brk.security5.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	private final ThreadGroup m_group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	private int priority = Thread.NORM_PRIORITY;
	
	public PriorityThreadFactory(int priority) {
		this.priority = priority;
		
		SecurityManager s = System.getSecurityManager();
		// Uses the security manager's thread group when one is installed, otherwise the group of
		// the constructing thread.
		m_group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		namePrefix = "optimize-master-pool-" + poolNumber.getAndIncrement() + "-thread-";
	}
	
	@Override
	public Thread newThread(Runnable runnable) {
		// A stack size of 0 lets the runtime choose its default.
		Thread thread = new Thread(m_group, runnable,
				namePrefix + threadNumber.getAndIncrement(), 0);
		// New threads inherit daemon status from their creator, so this forces non-daemon threads.
		if (thread.isDaemon())
			thread.setDaemon(false);
		thread.setPriority(priority);
		return thread;
	}
}
