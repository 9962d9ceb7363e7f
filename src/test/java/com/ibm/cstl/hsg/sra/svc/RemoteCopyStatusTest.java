/*
 * Checks that repeated status changes leave no extra open files and that the changes made by two
 * threads all end up recorded.
 */
package com.ibm.cstl.hsg.sra.svc;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The status file (log/SRA-STATUS) in which the commands record failover states for later ones.
 */
public class RemoteCopyStatusTest {
	private final RemoteCopyStatus status = RemoteCopyStatus.getInstance();

	@Before
	@After
	public void removeStatusFile() {
		// Runs before and after each test, so each starts without a status file and leaves none
		// behind.
		new File(Constant.SRA_STATUS_FILE).delete();
	}

	private static int openFiles() {
		// Counts this process's open descriptors; it works only where /proc exists, as on Linux.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void eachChangeLeavesTheStatusFileClosed() {
		// One change before the baseline, so any file opened once on first use is already counted.
		status.setPrepareFailovered("A", "0", 0);
		int open = openFiles();
		for (int i = 0; i < 20; i++) {
			status.setPrepareFailovered("A", "" + i, 0);
			status.removePrepareFailovered("A", "" + i, 0);
		}
		// Forty changes may add fewer than ten descriptors.
		assertTrue(openFiles() + " files open, " + open + " before", openFiles() < open + 10);
	}

	@Test
	public void changesMadeByTwoThreadsAreAllKept() throws Exception {
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			// Each thread uses its own array id, so the two never write the same key.
			String arrayId = "T" + t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20; i++)
					status.setPrepareFailovered(arrayId, "" + i, 0);
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		status.readStatus();
		for (int t = 0; t < threads.length; t++)
			for (int i = 0; i < 20; i++)
				assertTrue("T" + t + "|" + i, status.isPrepareFailovered("T" + t, "" + i, 0));
	}
}
