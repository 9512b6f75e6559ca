/*
 * Counts the direct memory handed out through one shared instance against the JVM's direct-memory
 * quota, which is read once at startup. Each allocate method first reserves its size in
 * checkMemory, and release or freeMemory subtract it again. Callers must release exactly the size
 * they allocated, or the running total drifts.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.management.HotSpotDiagnosticMXBean;

public class fOffHeapAllocator {
	private static final fUnSafe unsafe = fJDKHelperBase.getUnsafe();
	private final static fOffHeapAllocator sAllocator = new fOffHeapAllocator();
	private final long sMaxDirectMemory;
	private final AtomicLong totalAllocatedMemory = new AtomicLong(0);

	public static fOffHeapAllocator getAllocator() {
		return sAllocator;
	}

	private fOffHeapAllocator() {
		sMaxDirectMemory = maxDirectMemory();
		fConstants.logger
				.log("Startup> Direct Memory Manager detected " + sMaxDirectMemory + " direct memory quota");
	}

	/** -XX:MaxDirectMemorySize, where 0 (unset) means the maximum heap size, as the JVM does. */
	private static long maxDirectMemory() {
		long max = 0;
		try {
			max = Long.parseLong(ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).getVMOption("MaxDirectMemorySize").getValue());
		} catch (RuntimeException e) {
			// not a HotSpot VM: fall back to the heap limit
		}
		// A non-positive or unreadable option falls back to the heap limit.
		return max > 0 ? max : Runtime.getRuntime().maxMemory();
	}

	/**
	 * @return total max off heap memory permitted by the JVM
	 */
	public long getTotalDirectMemory() {
		return sMaxDirectMemory;
	}

	public long getUsedDirectMemory() {
		return totalAllocatedMemory.get();
	}

	public ByteBuffer allocate(int size) {
		checkMemory(size);
		return ByteBuffer.allocateDirect(size);
	}

	public ByteBuffer allocateMapped(FileChannel channel, long position, int size) throws IOException {
		checkMemory(size);
		// Mapped regions count against the same quota as direct buffers.
		ByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, position, size);
		return map;
	}

	public long allocateMemory(int size) {
		checkMemory(size);
		return unsafe.allocateMemory(size);
	}

	public void release(int size) {
		// Only lowers the counter. The buffer itself is not freed here.
		totalAllocatedMemory.addAndGet(size * -1L);
	}

	public void freeMemory(long directMemory, int size) {
		totalAllocatedMemory.addAndGet(size * -1L);
		unsafe.freeMemory(directMemory);
	}

	private void checkMemory(int size) {
		int count = 0;
		// Adds the size first and checks afterwards, so concurrent callers cannot both slip under
		// the limit. For example, with a quota of 100, 90 used and a request of 10, the total
		// reaches 100, which is rejected because reaching the quota counts as over. Each rejection
		// undoes the addition and asks the page monitor to free memory before trying again. After
		// eleven failed tries, every further pass also reports an out-of-memory error.
		while (totalAllocatedMemory.addAndGet(size) >= sMaxDirectMemory) {
			totalAllocatedMemory.addAndGet(size * -1);
			if (count > 10) {
				Constants.log("Exceeded direct memory allocation");
				OutOfMemoryError oome = new OutOfMemoryError("Exceeded direct memory allocation");
				fMemoryManager.getInstance().handleOutOfMemoryException(oome);
				fBaseApplication.getApplication().memoryError("Exceeded direct memory allocation");
			}
			handleOOMException();
			count++;
		}
	}

	public void handleOOMException() {
		fPageMonitor.getInstance().outOfMemoryException();
	}
}
