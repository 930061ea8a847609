/*
 * Keeps a first-in first-out queue in a circular array: front indexes the oldest item and size
 * counts items, so the next free slot is (front + size) modulo the array length.
 */
package test01;

/**
 * Очередь на массиве. Массив растет вдвое, когда заполнен.
 */
class ArrayQueue implements Queue  {

	private static final int DEFAULT_CAPACITY = 10;

	private Object[] items;
	private int front;
	private int size;

	ArrayQueue()  {
		items = new Object [DEFAULT_CAPACITY];
		makeEmpty();
	}

	public void enqueue (Object item)  {
		if (size == items.length)  {
			Object[] bigger = new Object [items.length * 2];
			for (int i=0; i < size; i++)  {
				// Copies in queue order: with length 10 and front 7, items[7..9] then items[0..6]
				// become bigger[0..9], which is why front resets to 0.
				bigger [i] = items [(front + i) % items.length];
			}
			items = bigger;
			front = 0;
		}
		items [(front + size) % items.length] = item;
		size++;
	}

	public Object getFront()  {
		if (isEmpty())  {
			throw new UnderflowException ("ArrayQueue getFront");
		}
		return items [front];
	}

	public Object dequeue()  {
		Object item = getFront();
		items [front] = null;
		front = (front + 1) % items.length;
		size--;
		return item;
	}

	public boolean isEmpty()  {
		return size == 0;
	}

	public void makeEmpty()  {
		for (int i=0; i < items.length; i++)  {
			items [i] = null;
		}
		front = 0;
		size = 0;
	}
}
