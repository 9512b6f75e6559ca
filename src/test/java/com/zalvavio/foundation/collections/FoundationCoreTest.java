/*
 * Checks SortedVector through a test element that is ordered by name as an object and by id as a
 * number, so one vector answers both kinds of key as long as the two orders agree. Other tests
 * merge two vectors and log the manager callbacks, and run two merges into each other on two
 * threads with a time limit. The rest push a fixed and a growing fCircularQueue past the end of
 * their ring, and compare fStringByteConverter with the JDK's UTF-8 encoding.
 */
package com.zalvavio.foundation.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.junit.Test;

/**
 * Rules the jobs rest on: SortedVector order and lookup, circular queue wrap-around, and the UTF-8
 * wire form of strings.
 */
public class FoundationCoreTest {

	/** Element keyed both by name and by number, like the admin and store entries. */
	private static final class Item implements SortedObject {
		final String name;
		final long id;

		Item(String name, long id) {
			this.name = name;
			this.id = id;
		}

		/**
		 * A key that is not an Item is cast to String, so name lookups take an Item or a String;
		 * any other key type throws ClassCastException.
		 */
		private String nameOf(Object o) {
			return o instanceof Item ? ((Item) o).name : (String) o;
		}

		public boolean lessThan(Object other) {
			return name.compareTo(nameOf(other)) < 0;
		}

		/**
		 * Equality ignores the id: an Item equals any Item or String with the same name.
		 */
		public boolean equals(Object other) {
			return (other instanceof Item || other instanceof String) && name.equals(nameOf(other));
		}

		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * The long methods compare only by id, so a binary search by number is correct only when
		 * ids rise with names, as they do in these tests.
		 */
		public boolean lessThan(long value) {
			return id < value;
		}

		public boolean equals(long value) {
			return id == value;
		}
	}

	@Test
	public void sortedVectorKeepsOrderAndFindsByBinarySearch() {
		SortedVector<Item> v = new SortedVector<Item>();
		String[] names = {"m", "c", "x", "a", "q", "e"};
		for (int i = 0; i < names.length; i++) {
			// Each id is ten times the letter's distance from 'a', so a,c,e,m,q,x get
			// 0,20,40,120,160,230, and the id order matches the name order.
			v.add(new Item(names[i], (names[i].charAt(0) - 'a') * 10L));
		}
		Enumeration<Item> e = v.elements();
		String last = "";
		while (e.hasMoreElements()) {
			String n = e.nextElement().name;
			assertTrue(last + " before " + n, last.compareTo(n) < 0);
			last = n;
		}
		assertEquals(6, v.size());
		assertEquals("q", v.find("q").name);
		// The sorted order is a,c,e,m,q,x, so "m" sits at index 3.
		assertEquals(3, v.indexOf("m"));
		assertNull(v.find("b"));
		assertEquals("x", v.find(230L).name);
		// 231 is past the last id, 230, so lowerBound returns the size and the lookup gives null.
		assertNull(v.find(231L));
		// nearest positions by numeric key: ids are 0,20,40,120,160,230
		assertEquals(3, v.findNextNearest(100L));
		// lowerBound(100) lands on id 120 at index 3; that element does not equal 100, so
		// findPreviousNearest steps back to index 2, which is id 40.
		assertEquals(2, v.findPreviousNearest(100L));
		// 500 is above every id, so lowerBound returns the size, 6, and that is reported as -1.
		assertEquals(-1, v.findNextNearest(500L));
		try {
			// This has the same name as a held element but a new id; duplicates are judged by name
			// alone.
			v.add(new Item("c", 99));
			fail("duplicate accepted");
		} catch (IllegalArgumentException expected) {
			assertEquals("Duplicates not allowed", expected.getMessage());
		}
		assertEquals("c", v.remove("c").name);
		assertNull(v.find("c"));
		assertEquals(5, v.size());
	}

	@Test
	public void sortedVectorMergeReportsDifferences() {
		SortedVector<Item> old = new SortedVector<Item>();
		SortedVector<Item> newer = new SortedVector<Item>();
		Item keptOld = new Item("b", 2);
		old.add(new Item("a", 1));
		old.add(keptOld);
		newer.add(new Item("b", 2));
		newer.add(new Item("c", 3));
		final StringBuilder log = new StringBuilder();
		old.merge(newer, new MergeManager() {
			public void added(SortedObject item) {
				log.append("+").append(((Item) item).name);
			}

			public void deleted(SortedObject item) {
				log.append("-").append(((Item) item).name);
			}

			public void merge(SortedObject oldItem, SortedObject newItem) {
				log.append("=").append(((Item) oldItem).name);
			}
		});
		// Trace: a is below b, so it is deleted; b is in both, so it goes to merge; c is only in
		// newer, so it is added. The callbacks come in key order.
		assertEquals("-a=b+c", log.toString());
		assertEquals(2, old.size());
		// For an element in both vectors, the merged vector keeps the old instance, not the one
		// from newer.
		assertSame(keptOld, old.find("b"));
	}

	@Test
	public void sortedVectorsMergedIntoEachOtherAtOnceDoNotDeadlock() throws InterruptedException {
		final SortedVector<Item> a = new SortedVector<Item>();
		final SortedVector<Item> b = new SortedVector<Item>();
		for (int i = 0; i < 50; i++) {
			// Adding 1000 keeps every number four digits long, so the name order is the order of i
			// and therefore of the ids.
			a.add(new Item("a" + (1000 + i), i));
			b.add(new Item("b" + (1000 + i), i));
		}
		final MergeManager none = new MergeManager() {
			public void added(SortedObject item) {
			}

			public void deleted(SortedObject item) {
			}

			public void merge(SortedObject oldItem, SortedObject newItem) {
			}
		};
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final SortedVector<Item> target = t == 0 ? a : b, source = t == 0 ? b : a;
			// Each thread merges the other vector into its own. Merge copies the source under the
			// source's lock and releases it before it locks the target, so neither thread holds
			// one lock while it waits for the other.
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					target.merge(source, none);
				}
			});
			// Daemon threads cannot keep the JVM alive if a merge does hang.
			threads[t].setDaemon(true);
			threads[t].start();
		}
		for (Thread t : threads) {
			// Waits at most 20 seconds for each thread, then fails instead of blocking the run.
			t.join(20000);
			assertTrue("merge hung", !t.isAlive());
		}
	}

	@Test
	public void circularQueueWrapsAroundInOrder() {
		fCircularQueue<Integer> fixed = new fCircularQueue<Integer>(4, false, false);
		for (int i = 0; i < 3; i++) {
			fixed.put(i);
		}
		assertEquals(Integer.valueOf(0), fixed.pop());
		// get also removes the head: the pops below begin at 2, so after this call the queue holds
		// only 2.
		assertEquals(Integer.valueOf(1), fixed.get());
		for (int i = 3; i < 6; i++) {
			fixed.put(i); // tail wraps past the end of the ring
		}
		fixed.put(99); // full and not growable: dropped
		// The four slots hold 2,3,4,5; the dropped 99 is not counted.
		assertEquals(4, fixed.size());
		assertTrue(fixed.contains(5));
		for (int i = 2; i < 6; i++) {
			assertEquals(Integer.valueOf(i), fixed.pop());
		}
		assertNull(fixed.pop());

		fCircularQueue<Integer> growing = new fCircularQueue<Integer>(4);
		growing.put(0);
		growing.put(1);
		// Popping 0 moves the head to slot 1, so the puts that follow reach the end of the ring
		// and wrap to slot 0 before the ring is full.
		growing.pop();
		for (int i = 2; i < 12; i++) {
			growing.put(i); // wraps, then grows while wrapped
		}
		for (int i = 1; i < 12; i++) {
			assertEquals(Integer.valueOf(i), growing.pop());
		}
		assertEquals(0, growing.size());
	}

	@Test
	public void stringByteConverterIsUtf8RoundTrip() {
		// Mixes UTF-8 characters of 1, 2, 3 and 4 bytes; the last is a surrogate pair.
		String text = "caf\u00e9 \u20ac \u65e5\u672c \uD83D\uDE00 end";
		byte[] bytes = fStringByteConverter.convert(text);
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), bytes);
		assertEquals(text, fStringByteConverter.convert(bytes));
		// Bytes 0-2 are "caf", 3-4 are the two-byte é and 5 is the space, so the three-byte €
		// starts at offset 6.
		assertEquals("\u20ac", fStringByteConverter.convert(bytes, 6, 3));
		// The two-argument form decodes the single character that starts at the given offset.
		assertEquals('\u00e9', fStringByteConverter.convert(bytes, 3));
		assertNull(fStringByteConverter.convert((String) null));
		// A negative length gives an empty string from convertSafe instead of an exception.
		assertEquals("", fStringByteConverter.convertSafe(bytes, -1));
	}
}
