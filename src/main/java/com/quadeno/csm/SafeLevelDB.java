/*
 * Wraps a native LevelDB handle so that close() can wait for work in flight, and counts reads and
 * writes for a JMX monitor. Each guarded call first calls checkSafe(), which raises runningActions
 * unless closing is set, and lowers it in a finally block when the call ends. An iterator keeps
 * its raised count until the SafeIterator itself is closed. Write batches made here are unwrapped
 * before they reach the inner handle. close() sets closing, polls until the count drops to zero,
 * and then closes the native handle and unregisters the monitor, so any guarded call made
 * afterwards throws DBException.
 */
package com.quadeno.csm;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.Range;
import org.iq80.leveldb.ReadOptions;
import org.iq80.leveldb.Snapshot;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.WriteOptions;

public class SafeLevelDB implements DB
{
	/**
	 * Named MonitorMBean so that the JMX standard-MBean rules accept Monitor as its
	 * implementation; each getter becomes a read-only attribute.
	 */
	public interface MonitorMBean
	{
		public long getReadRate();
		public long getWriteRate();
		public long getAvgReadRate();
		public long getAvgWriteRate();
	}
	
	/**
	 * Non-static, so every attribute request reads the enclosing database's current readRate and
	 * writeRate.
	 */
	public class Monitor implements MonitorMBean
	{
		@Override
		public long getReadRate()
		{
			return readRate.getRate();
		}

		@Override
		public long getWriteRate()
		{
			return writeRate.getRate();
		}

		@Override
		public long getAvgReadRate()
		{
			return readRate.getAverageRate();
		}

		@Override
		public long getAvgWriteRate()
		{
			return writeRate.getAverageRate();
		}
		
	}
	
	private static final Logger logger = Logger.
												getLogger(SafeLevelDB.class);
	/**
	 * Set only in the constructor; guarded calls use it while they hold a unit of runningActions.
	 */
	private volatile DB innerDB;
	/**
	 * Number of guarded calls still running plus iterators not yet closed; close() waits for it to
	 * reach zero.
	 */
	private volatile AtomicInteger runningActions = new AtomicInteger(0);
	/**
	 * Set once by close() and never cleared, so every later guarded call fails at once.
	 */
	private volatile AtomicBoolean closing = new AtomicBoolean(false);
	private volatile HitRate readRate;
	private volatile HitRate writeRate;
	private final String path;
	/**
	 * Stays null when registration fails, which tells close() there is nothing to unregister.
	 */
	private ObjectName monitorName;
	
	/**
	 * Opens the database at path. If the first open throws IOException, it runs a repair with
	 * default Options and opens once more, and a second failure propagates to the caller.
	 */
	public SafeLevelDB(String path, Options ops) throws IOException
	{	
		File file = new File(path);
		try
		{
			innerDB = JniDBFactory.factory.open(file, ops);
		}
		catch (IOException ex)
		{
			logger.warn("Database " + path + " is corrupted. Error: " 
					+ ex.getMessage() + ". Try to repair...");
			JniDBFactory.factory.repair(file, new Options());
			innerDB = JniDBFactory.factory.open(file, ops);
			logger.info("Repaired database " + path + " !");
		}
		this.path = path;
		
		// Initialize MBean
		MBeanServer ms = ManagementFactory.getPlatformMBeanServer();
		
		try
		{
			// Slashes are replaced because the path becomes a value in a JMX name; for example,
			// path data/users gives application=data_users.
			ObjectName objName = new ObjectName("com.quadeno.pro:type="
					+ "SafeLevelDB,application=" + path.replace('/', '_') 
					+ ",name=Monitor");
			// Registration errors are swallowed; a second instance on the same path opens normally
			// but gets no monitor of its own. close() unregisters the monitor.
			ms.registerMBean(new Monitor(), objName);
			monitorName = objName;
		}
		catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException ex)
		{
			
		}
		readRate = new HitRate();
		writeRate = new HitRate();
		logger.info("Database " + path + " has been opened.");
	}
	
	/**
	 * The count is raised before closing is checked a second time. If close() sets the flag
	 * between the first check and the increment, the recheck backs the increment out; otherwise
	 * close() sees the raised count and waits. A true result means the caller holds one unit and
	 * must lower it.
	 */
	private boolean checkSafe()
	{
		if (closing.get())
		{
			return false;
		}
		else
		{
			runningActions.incrementAndGet();
			if (closing.get())
			{
				runningActions.decrementAndGet();
				return false;
			}
			return true;
		}
	}
	
	@Override
	public byte[] get(byte[] key) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		// The hit is counted before the read, so a read that throws is still counted.
		readRate.hit();
		try
		{
			return innerDB.get(key);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public byte[] get(byte[] key, ReadOptions ro) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		readRate.hit();
		try
		{
			return innerDB.get(key, ro);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public DBIterator iterator()
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		try
		{
			// On success the raised count passes to the SafeIterator and is lowered only when that
			// iterator is closed; it is lowered here only if creating the iterator fails.
			return new SafeIterator(innerDB.iterator());
		}
		catch (Exception ex)
		{
			runningActions.decrementAndGet();
			throw ex;
		}
	}

	@Override
	public DBIterator iterator(ReadOptions ro)
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		try
		{
			return new SafeIterator(innerDB.iterator(ro));
		}
		catch (Exception ex)
		{
			runningActions.decrementAndGet();
			throw ex;
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws DBException
	{
		// A null key or value is ignored without touching the database, the count or the write
		// rate.
		if (key == null || value == null)
		{
			return;
		}
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		writeRate.hit();
		try
		{
			innerDB.put(key, value);
		}
		catch (DBException ex)
		{
			logger.error("Error put key " + Arrays.toString(key) 
					+ " , value " + Arrays.toString(value), ex);
			throw ex;
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public void delete(byte[] key) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		writeRate.hit();
		try
		{
			innerDB.delete(key);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public void write(WriteBatch wb) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		// A SafeWriteBatch adds its number of puts to the write rate, and any other batch counts
		// as one write; for example, three puts and two deletes add 3.
		if (wb instanceof SafeWriteBatch)
		{
			writeRate.hit(((SafeWriteBatch) wb).getCount());
		}
		else
		{
			writeRate.hit();
		}
		try
		{
			if (wb instanceof SafeWriteBatch)
			{
				// The inner handle receives the batch it created itself, not the wrapper.
				innerDB.write(((SafeWriteBatch) wb).getInner());
			}
			else
			{
				innerDB.write(wb);
			}
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}
	
	@Override
	public WriteBatch createWriteBatch()
	{
		// Not guarded by checkSafe(), so it still works while closing.
		return new SafeWriteBatch(innerDB.createWriteBatch());
	}

	@Override
	public Snapshot put(byte[] key, byte[] value, WriteOptions wo) 
															throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		writeRate.hit();
		try
		{
			return innerDB.put(key, value, wo);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public Snapshot delete(byte[] key, WriteOptions wo) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		writeRate.hit();
		try
		{
			return innerDB.delete(key, wo);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public Snapshot write(WriteBatch wb, WriteOptions wo) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		if (wb instanceof SafeWriteBatch)
		{
			writeRate.hit(((SafeWriteBatch) wb).getCount());
		}
		else
		{
			writeRate.hit();
		}
		try
		{
			if (wb instanceof SafeWriteBatch)
			{
				return innerDB.write(((SafeWriteBatch) wb).getInner(), wo);
			}
			else
			{
				return innerDB.write(wb, wo);
			}
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public Snapshot getSnapshot()
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		try
		{
			// Unlike an iterator, the returned snapshot holds no count, so close() does not wait
			// for it.
			return innerDB.getSnapshot();
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public long[] getApproximateSizes(Range... ranges)
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		try
		{
			return innerDB.getApproximateSizes(ranges);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public String getProperty(String property)
	{
		// This call and the two compaction calls below pass straight through, without the closing
		// check or the count.
		return innerDB.getProperty(property);
	}

	@Override
	public void suspendCompactions() throws InterruptedException
	{
		innerDB.suspendCompactions();
	}

	@Override
	public void resumeCompactions()
	{
		innerDB.resumeCompactions();
	}

	@Override
	public void compactRange(byte[] begin, byte[] end) throws DBException
	{
		if (checkSafe() == false)
		{
			throw new DBException("DB is going to be closed.");
		}
		try
		{
			innerDB.compactRange(begin, end);
		}
		finally
		{
			runningActions.decrementAndGet();
		}
	}

	@Override
	public void close() throws IOException
	{
		logger.info("Closing database " + path + "...");
		closing.set(true);
		boolean interrupted = false;
		// Polls every millisecond. An interrupt is recorded rather than ending the wait, so the
		// loop ends only when every call and iterator is done, and an iterator that is never
		// closed keeps it waiting.
		while (runningActions.get() > 0)
		{
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException ex)
			{
				interrupted = true;
			}
		}
		try
		{
			// Compactions are suspended, then resumed, before the native handle is closed: the
			// native close waits for background work, which a suspension would hold forever.
			innerDB.suspendCompactions();
		}
		catch (InterruptedException ex)
		{
			interrupted = true;
		}
		innerDB.resumeCompactions();
		innerDB.close();
		// Unregister errors are ignored because the database is already closed at this point.
		if (monitorName != null)
		{
			try
			{
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(monitorName);
			}
			catch (InstanceNotFoundException | MBeanRegistrationException ex)
			{}
		}
		// An interrupt taken while waiting is passed on to the caller.
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
		logger.info("Database " + path + " closed.");
	}
	
	/**
	 * Counts puts for the write rate around a native batch; write() unwraps it with getInner().
	 */
	private class SafeWriteBatch implements WriteBatch
	{
		private final WriteBatch inner;
		private int count;
		
		public SafeWriteBatch(WriteBatch inner)
		{
			this.inner = inner;
			count = 0;
		}
		
		public int getCount()
		{
			return count;
		}
		
		public WriteBatch getInner()
		{
			return inner;
		}
		
		@Override
		public WriteBatch put(byte[] key, byte[] value)
		{
			// Only puts are counted; delete below leaves count unchanged.
			count++;
			inner.put(key, value);
			return this;
		}

		@Override
		public WriteBatch delete(byte[] key)
		{
			inner.delete(key);
			return this;
		}

		@Override
		public void close() throws IOException
		{
			inner.close();
		}
		
	}
	
	/**
	 * Holds one unit of runningActions from iterator() until its own close(), so the database's
	 * close() waits for it.
	 */
	private class SafeIterator implements DBIterator
	{
		private final DBIterator innerIterator;
		
		public SafeIterator(DBIterator iterator)
		{
			innerIterator = iterator;
		}
		
		@Override
		public void seek(byte[] key)
		{
			innerIterator.seek(key);
		}

		@Override
		public void seekToFirst()
		{
			innerIterator.seekToFirst();
		}

		@Override
		public Map.Entry<byte[], byte[]> peekNext()
		{
			// Each entry fetched or peeked, in either direction, counts as one read; seeks and
			// has-checks do not.
			readRate.hit();
			return innerIterator.peekNext();
		}

		@Override
		public boolean hasPrev()
		{
			return innerIterator.hasPrev();
		}

		@Override
		public Map.Entry<byte[], byte[]> prev()
		{
			readRate.hit();
			return innerIterator.prev();
		}

		@Override
		public Map.Entry<byte[], byte[]> peekPrev()
		{
			readRate.hit();
			return innerIterator.peekPrev();
		}

		@Override
		public void seekToLast()
		{
			innerIterator.seekToLast();
		}

		@Override
		public boolean hasNext()
		{
			return innerIterator.hasNext();
		}

		@Override
		public Map.Entry<byte[], byte[]> next()
		{
			readRate.hit();
			return innerIterator.next();
		}

		@Override
		public void remove()
		{
			innerIterator.remove();
		}

		@Override
		public void close() throws IOException
		{
			// The count is lowered in finally, so it drops even if the native close throws.
			try
			{
				innerIterator.close();
			}
			finally
			{
				runningActions.decrementAndGet();
			}
		}
		
	}

}
