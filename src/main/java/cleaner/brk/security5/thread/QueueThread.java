/*
 * A single worker thread that runs submitted Runnables one at a time, in submission order, from an
 * unbounded blocking queue.
 */
package cleaner.brk.security5.thread;

import cleaner.brk.security5.stats.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueThread extends Thread {
	private BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	
	public QueueThread() {
		
	}
	
	public QueueThread(String name) {
		this();
		setName(name);
	}
	
	public void scheduleTask(Runnable runnable) {
		queue.add(runnable);
	}
	
	@Override
	public void run() {
		// 被中断或任务抛出异常后继续取任务，遇到非Runnable对象时结束
		while(true) {
			try {
				while(true) {
					// take blocks while the queue is empty, so the thread idles rather than
					// spinning.
					Object task = queue.take();
					
					if(task instanceof Runnable) {
						((Runnable)task).run();	
					} else {
						return;
					}
				}
			}catch(InterruptedException | RuntimeException e) {
				// The failing task is dropped and not retried. Errors that are not
				// RuntimeExceptions are not caught and end the thread.
				Logger.d("error", e.getStackTrace().toString());
			}
		}
	}
}
