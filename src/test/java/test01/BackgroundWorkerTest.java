/*
 * Checks that BackgroundWorker runs jobs queued while an earlier job was still running, once that
 * job returns, with no further enqueue to prompt it.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BackgroundWorkerTest {

	@Test
	void jobsQueuedWhileOneRunsRunWhenItEnds() throws Exception {
		BackgroundWorker worker = new BackgroundWorker();
		worker.start();
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch queuedRan = new CountDownLatch(2);
		// This job signals that it has started, then blocks until release counts down, keeping the
		// worker busy while the next two jobs are queued.
		worker.enqueue(() -> {
			running.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(running.await(5, TimeUnit.SECONDS));
		worker.enqueue(queuedRan::countDown);
		worker.enqueue(queuedRan::countDown);
		release.countDown();
		assertTrue(queuedRan.await(5, TimeUnit.SECONDS), "queued jobs ran without another enqueue");
		worker.stop();
	}
}
