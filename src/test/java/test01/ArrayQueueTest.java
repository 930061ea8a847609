/*
 * Checks ArrayQueue's first-in first-out order across wrap-around and growth, and underflow once
 * the queue is emptied.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArrayQueueTest {

	@Test
	void keepsOrderAcrossWrapAroundAndGrowth() {
		ArrayQueue q = new ArrayQueue();
		int next = 0;
		int expected = 0;
		// the front moves on, so later items wrap around the array's end before it grows
		for (int round = 0; round < 7; round++) {
			q.enqueue(Integer.valueOf(next++));
			q.enqueue(Integer.valueOf(next++));
			assertEquals(Integer.valueOf(expected++), q.dequeue());
		}
		// After the seven rounds, items 7 to 13 sit in slots 7, 8, 9 and 0 to 3; these 30 more
		// grow the array twice, from 10 to 20 to 40, and items 7 to 43 must still come out in
		// order.
		for (int i = 0; i < 30; i++) {
			q.enqueue(Integer.valueOf(next++));
		}
		assertEquals(Integer.valueOf(expected), q.getFront());
		while (!q.isEmpty()) {
			assertEquals(Integer.valueOf(expected++), q.dequeue());
		}
		assertEquals(next, expected);
	}

	@Test
	void emptyQueueUnderflows() {
		ArrayQueue q = new ArrayQueue();
		q.enqueue("a");
		q.makeEmpty();
		assertTrue(q.isEmpty());
		assertThrows(UnderflowException.class, q::getFront);
		assertThrows(UnderflowException.class, q::dequeue);
	}
}
