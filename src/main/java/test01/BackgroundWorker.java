/*
 * Runs queued Runnable jobs one at a time on a single background thread. start creates the queue
 * and mutex, so it must come before enqueue. enqueue adds a job and wakes the loop in engine,
 * which sleeps on the mutex while the queue is empty and then takes and runs one job. stop clears
 * active and interrupts the thread so a waiting loop can exit.
 */
package test01;

class BackgroundWorker implements Runnable {

	private volatile boolean active = false;

    private Thread thread;

    // очередь заданий
    private ArrayQueue queue;

    // позволяет блокировать фоновой поток (а не только очередь)
    private Object mutex;

    public void start() {
        queue = new ArrayQueue();
        mutex = new Object();
        thread = new Thread (this);
        active = true;
        thread.start();
    }

    public synchronized void enqueue(Runnable r) {
        queue.enqueue(r);
        synchronized (mutex)  {
        	mutex.notifyAll();
        }
    }

    private synchronized Runnable dequeue() {
        if (queue.isEmpty()) {
        	return null;
        }
        return (Runnable)queue.dequeue();
    }

    void engine() {
        while (active)  {
            synchronized (mutex)  {
                try  {
                    if (queue.isEmpty())  {
                    	mutex.wait();
                    }
                } catch (InterruptedException e)  {
                    if (!active)  {
                    	return;
                    }
                }
            }
            Runnable r = dequeue();
            if (null != r)  {
                // Exceptions from a job are caught so that one failing job does not end the loop
                // while active stays true.
                try  {
                    r.run();
                } catch (Exception e)  {
                    if (!active)  {
                    	return;
                    }
                }
            }
        }
    }

    public void stop() {
        active = false;
        thread.interrupt();
    }

	public void run() {
		engine();
	}
}
