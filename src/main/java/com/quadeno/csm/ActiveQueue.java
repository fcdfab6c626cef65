package com.quadeno.csm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ActiveQueue is a double-linked list ordered by the last time each value was added or bumped. You could Add or Update
 * a value to the queue, remove, save the queue to file, iterate the queue to get values.
 * Locking can be enabled at initializing to make the queue thread-safe.
 * @param <V> type of the sessions kept in the queue
 */
public class ActiveQueue<V extends ActiveQueue.ActiveSession> {

	/**
	 * head and tail are sentinels with null values. Real items lie between them, the least
	 * recently bumped next to head and the most recent next to tail.
	 */
	private final Item head;
	private final Item tail;
	/**
	 * mapItems is keyed by the session object and map by getKey(). Both are changed together in
	 * addOrBump and remove.
	 */
	private volatile Map<V, Item> mapItems;
	private volatile Map<String /* key */, V> map;
	private boolean threadSafe;
	private Lock innerLock;

	public static abstract class ActiveSession {

		private long lastActive = 0;
		private long started = 0;
		/** Set by ActiveQueue when adding the session to the queue */
		protected ActiveQueue queue = null;

		public abstract String getKey();

		public void updateActive() {
			lastActive = System.currentTimeMillis();
		}

		public long getLastActive() {
			return lastActive;
		}

		public void setLastActive(long lastActive) {
			this.lastActive = lastActive;
		}

		public long getStarted() {
			return started;
		}

		public void setStarted(long started) {
			this.started = started;
		}

		public abstract byte[] serialize();
	}

	public ActiveQueue(boolean threadSafe) {
		this.threadSafe = threadSafe;
		if (threadSafe) {
			this.innerLock = new ReentrantLock();
		}

		long current = System.currentTimeMillis();
		head = new Item(null, current, null, null);
		tail = new Item(null, current, head, null);
		head.next = tail;

		mapItems = new HashMap();
		map = new HashMap();
	}

	public ActiveQueue() {
		this(false);
	}

	private void lock() {
		if (threadSafe) {
			innerLock.lock();
		}
	}

	private void unlock() {
		if (threadSafe) {
			innerLock.unlock();
		}
	}

	/**
	 * Get the top session.
	 */
	public V peekHead() {
		lock();
		try {
			// head.next is never null. On an empty queue it is tail, whose value is null, so null
			// is returned.
			return head.next == null ? null : head.next.value;
		} finally {
			unlock();
		}
	}

	/**
	 * Get the last session.
	 */
	public V peekTail() {
		lock();
		try {
			return tail.prev == null ? null : tail.prev.value;
		} finally {
			unlock();
		}
	}

	public void addOrBump(V value) {
		addOrBump(value, true);
	}

	/**
	 * Get list of sessions starting at the session of prevKey.
	 * @param prevKey key of the first session of the returning list.
	 *   if no prevKey, the list will be from the begining
	 * @param max max size of list.
	 */
	public List<V> getList(String prevKey, int max) {
		List<V> rs = new ArrayList();
		lock();
		try {
			// An unknown prevKey gives a null session, and looking that up gives null, so the list
			// comes back empty. A known prevKey puts its own session first in the list.
			Item it = prevKey == null ? head.next : mapItems.get(map.get(prevKey));
			while (it != null && it != tail && rs.size() < max && it.value != null) {
				rs.add(it.value);
				it = it.next;
			}
		} finally {
			unlock();
		}
		return rs;
	}

	public void addOrBump(V value, boolean update) {
		lock();
		try {
			Item item = mapItems.get(value);
			if (item != null) {
				//remove the item before bumping
				item.prev.next = item.next;
				item.next.prev = item.prev;

				item.lastActive = System.currentTimeMillis();
				item.next = tail;
				item.prev = tail.prev;
			} else {
				value.queue = this;
				item = new Item(value, System.currentTimeMillis(), tail.prev, tail);
				mapItems.put(value, item);
				map.put(value.getKey(), value);
			}
			tail.prev.next = item;
			tail.prev = item;
			// With update false the item moves but the session's own lastActive stays as it was.
			if (update) {
				value.updateActive();
			}
		} finally {
			unlock();
		}
	}

	public int size() {
		lock();
		try {
			return mapItems.size();
		} finally {
			unlock();
		}
	}

	public V get(String key) {
		lock();
		try {
			return map.get(key);
		} finally {
			unlock();
		}
	}

	public boolean contains(String key) {
		lock();
		try {
			return map.containsKey(key);
		} finally {
			unlock();
		}
	}

	/**
	 * @param value the session to remove.
	 */
	public void remove(V value) {
		lock();
		try {
			Item item = mapItems.get(value);
			if (item != null) {
				mapItems.remove(value);
				map.remove(value.getKey());

				item.prev.next = item.next;
				item.next.prev = item.prev;
				item.next = null;
				item.prev = null;
				value.queue = null;
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Save to file
	 */
	public void save(RandomAccessFile raf) throws IOException {
		// File layout: an 8-byte write time, then for each session a 4-byte big-endian length
		// followed by its serialized bytes.
		raf.seek(0);
		raf.writeLong(System.currentTimeMillis());
		List<ActiveSession> list = new ArrayList();
		// The lock covers only the walk that copies values. serialize() and the file writes run
		// after it is released.
		lock();
		Item it = head.next;
		try {
			while (it != tail) {
				list.add(it.value);
				it = it.next;
			}
		} finally {
			unlock();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024 * 1024);
		for (ActiveSession ss : list) {
			byte[] raw = ss.serialize();
			baos.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(raw.length).array());
			baos.write(raw);
		}
		raf.write(baos.toByteArray());
		// Truncates bytes left over from an earlier, longer save.
		raf.setLength(raf.getFilePointer());
	}

	private class Item {

		public V value;
		public long lastActive;
		public Item prev;
		public Item next;

		public Item(V value, long lastActive, Item prev, Item next) {
			this.value = value;
			this.lastActive = lastActive;
			this.prev = prev;
			this.next = next;
		}
	}

	public Iterator<V> iterator() {
		return new ActiveIterator();
	}

	/**
	 * The iterator takes no lock. remove() still works after next() because current has already
	 * moved past the removed item.
	 */
	private class ActiveIterator implements Iterator<V> {

		private Item current;
		private Item lastReturned;

		public ActiveIterator() {
			this.current = head.next;
		}

		@Override
		public boolean hasNext() {
			return current != tail;
		}

		@Override
		public V next() {
			if (!hasNext()) {
				throw new IndexOutOfBoundsException();
			} else {
				V v = current.value;
				lastReturned = current;
				current = current.next;
				return v;
			}
		}

		@Override
		public void remove() {
			// removes the session returned by the last call to next()
			if (lastReturned != null) {
				ActiveQueue.this.remove(lastReturned.value);
				lastReturned = null;
			}
		}

	}
}
