/*
 * Receives Scribe log batches over Thrift, buffers their entries in one shared in-memory queue,
 * and hands each entry to the subclass's process method from a pool of worker threads. Log appends
 * whole batches and counts entries per category, while workers poll the queue under its monitor
 * and sleep 10 ms when it is empty. initialize starts the workers and marks the handler ALIVE;
 * shutdown raises the stopping flag so Log answers TRY_LATER, then waits for the workers to
 * finish. Status, counters and queue size are exposed through the fb303 methods and through a
 * monitor registered at construction.
 */
package com.quadeno.csm;

import com.facebook.fb303.fb_status;
import com.quadeno.csm.monitor.MonitorFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;

import scribe.thrift.LogEntry;
import scribe.thrift.ResultCode;
import scribe.thrift.TScribeService;

public abstract class AbstractScribeHandler implements TScribeService.Iface {

	private static final Logger logger = Logger.getLogger(AbstractScribeHandler.class);
	private final Queue<LogEntry> queue;
	private final int maxQueueSize;
	private final int noWorkers;
	private final String name;
	private final Map<String, AtomicLong> counters;
	private final HitRate receiveRate;
	private Worker[] workers = null;
	private fb_status currentStatus;
	private long aliveSince;
	private boolean stopping;
	/**
	 * Registered with MonitorFactory; each getter reads the handler's live state, and the queue
	 * size is read under the same lock the workers use.
	 */
	private class ScribeStatusMonitor {
		public int getQueueSize() {
			synchronized (queue) {
				return queue.size();
			}
		}

		public int getAliveWorkers() {
			if (workers == null) {
				return 0;
			}
			int count = 0;
			for (Worker worker : workers) {
				if (worker != null && worker.isAlive()) {
					count++;
				}
			}
			return count;
		}

		public int getReceiveRate() {
			return (int) receiveRate.getRate();
		}
	};

	/**
	 * Starts as STOPPED with stopping set, so Log returns TRY_LATER until initialize runs; the
	 * shutdown hook joins the workers when the JVM exits.
	 */
	protected AbstractScribeHandler(String name, int maxQueueSize, int noWorkers) {
		this.queue = new LinkedList();
		this.maxQueueSize = maxQueueSize;
		this.noWorkers = noWorkers;
		this.receiveRate = new HitRate();
		this.name = name;
		this.currentStatus = fb_status.STOPPED;
		this.aliveSince = 0;
		this.workers = new Worker[noWorkers];
		this.counters = new HashMap<String, AtomicLong>();
		this.stopping = true;
		MonitorFactory.getInstance().addMonitor("Scribe", name, new ScribeStatusMonitor());
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				try {
					shutdown();
				} catch (TException ex) {
				}
			}
		});
	}

	@Override
	public final ResultCode Log(List<LogEntry> list) throws TException {
		if (stopping) {
			return ResultCode.TRY_LATER;
		}
		int queued;
		synchronized (queue) {
			queued = queue.size();
		}
		// The limit is checked against the queue before the batch is added, so a batch is accepted
		// whole whenever the queue is below maxQueueSize, e.g. with a max of 1000 and 999 queued,
		// a 50-entry batch is accepted and leaves 1049.
		if (queued >= maxQueueSize) {
			return ResultCode.TRY_LATER;
		}
		synchronized (queue) {
			queue.addAll(list);
		}
		receiveRate.hit(list.size());
		for (LogEntry le : list) {
			// counters is a plain HashMap, so lookup and insertion share its monitor; the first
			// entry seen for a category stores a count of 1.
			synchronized (counters) {
				AtomicLong c = counters.get(le.getCategory());
				if (c == null) {
					counters.put(le.getCategory(), new AtomicLong(1));
				} else {
					c.incrementAndGet();
				}
			}
		}
		return ResultCode.OK;
	}

	/**
	 * Each call builds noWorkers new threads, named with an id that keeps increasing across the
	 * process.
	 */
	public void initialize() throws IOException {
		this.currentStatus = fb_status.ALIVE;
		this.aliveSince = System.currentTimeMillis();
		this.workers = new Worker[noWorkers];
		this.stopping = false;
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new Worker();
			workers[i].start();
		}
	}

	@Override
	public void reinitialize() throws TException {
		// Shutting down first lets the old workers drain the queue and exit before the new ones
		// start.
		shutdown();
		try {
			initialize();
		} catch (IOException ex) {
			throw new TApplicationException("Error initialize: " + ex.getMessage());
		}
	}

	@Override
	public void shutdown() throws TException {
		// Raising stopping first makes Log refuse new batches while workers finish what is queued;
		// join does not interrupt, and an InterruptedException simply moves on to the next worker.
		stopping = true;
		currentStatus = fb_status.STOPPING;
		if (workers != null) {
			for (Worker worker : workers) {
				try {
					if (worker != null) {
						worker.join();
					}
				} catch (InterruptedException ex) {
				}
			}
		}
		currentStatus = fb_status.STOPPED;
	}

	@Override
	public String getName() throws TException {
		return this.name;
	}

	@Override
	public fb_status getStatus() throws TException {
		return currentStatus;
	}

	@Override
	public String getStatusDetails() throws TException {
		return currentStatus.toString();
	}

	@Override
	public String getVersion() throws TException {
		return "1.0";
	}

	@Override
	public Map<String, Long> getCounters() throws TException {
		Map<String, Long> rs = new HashMap();
		synchronized (counters) {
			for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
				rs.put(e.getKey(), e.getValue().get());
			}
		}
		return rs;
	}

	@Override
	public long getCounter(String key) throws TException {
		synchronized (counters) {
			AtomicLong l = counters.get(key);
			if (l == null) {
				return 0;
			}
			return l.get();
		}
	}

	@Override
	public void setOption(String key, String value) throws TException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getOption(String key) throws TException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Map<String, String> getOptions() throws TException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getCpuProfile(int duration) throws TException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public long aliveSince() throws TException {
		return aliveSince;
	}

	protected abstract void process(LogEntry entry);
	/**
	 * Static, so worker numbers keep counting across every handler instance.
	 */
	private static final AtomicInteger workerId = new AtomicInteger(0);

	private class Worker extends Thread {

		public Worker() {
			super("Scribe-" + name + "-Worker-" + workerId.incrementAndGet());
		}

		@Override
		public void run() {
			while (true) {
				LogEntry le;
				synchronized (queue) {
					le = queue.poll();
				}
				// A worker returns only when poll found nothing and stopping is set or the thread
				// is interrupted, so entries queued before shutdown are processed first.
				if (le == null) {
					if (isInterrupted() || stopping) {
						return;
					}
					try {
						sleep(10);
					} catch (InterruptedException ex) {
						// Do nothing
					}
				} else {
					try {
						process(le);
					} catch (Exception ex) {
						logger.error("Uncatched exception from processing Log entry.", ex);
						ex.printStackTrace(System.out);
					}
				}
			}
		}
	};
}
