package test01;

/**
 * Contract for a FIFO. getFront reads the head without removing it; dequeue removes it.
 */
interface Queue {

	/**
	 * Положить элемент в хвост очереди*/
	void enqueue(Object item);

	/**
	 * Вернуть элемент лежащий в голове очереди*/
	Object getFront();

	/**
	 * Забрать элемент лежащий в голове очереди*/
	Object dequeue();

	/**
	 * Узнать, пуста ли очередь*/
	boolean isEmpty();

	/**
	 * Очистить очередь*/
	void makeEmpty();
}
