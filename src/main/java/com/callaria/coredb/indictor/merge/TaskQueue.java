package com.callaria.coredb.indictor.merge;

import java.util.Arrays;

/**
 * ETL任务优先队列，按nextExecutionTime排序，最早执行的任务在队首。
 * Binary min-heap kept in queue[1..size]; queue[n] has children queue[2n] and queue[2n+1]. Not
 * thread-safe: the scheduler uses it from its timer thread only.
 */
class TaskQueue {
	private ETLTask[] queue = new ETLTask[128];
	private int size = 0;

	void add(ETLTask task) {
		// Slot 0 is never used, so the array grows before index size+1 would run past its end.
		if (size + 1 == queue.length)
			queue = Arrays.copyOf(queue, 2 * queue.length);
		queue[++size] = task;
		fixUp(size);
	}

	boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns the task with the earliest nextExecutionTime, or null when the queue is empty.
	 */
	ETLTask getMin() {
		return queue[1];
	}

	void removeMin() {
		if (size == 0)
			return;
		queue[1] = queue[size];
		// Clears the old last slot so the removed task is no longer referenced.
		queue[size--] = null;
		fixDown(1);
	}

	/**
	 * Sets a new execution time on the head task and moves it to its new place.
	 */
	void rescheduleMin(long newTime) {
		// Queue must not be empty. The head has no parent, so moving it down is the only repair
		// needed, whatever newTime is.
		queue[1].nextExecutionTime = newTime;
		fixDown(1);
	}

	void clear() {
		for (int i = 1; i <= size; i++)
			queue[i] = null;
		size = 0;
	}

	private void fixUp(int k) {
		while (k > 1) {
			int j = k >> 1;
			if (queue[j].nextExecutionTime <= queue[k].nextExecutionTime)
				break;
			swap(j, k);
			k = j;
		}
	}

	private void fixDown(int k) {
		int j;
		// j > 0 stops the loop if k << 1 overflows int.
		while ((j = k << 1) <= size && j > 0) {
			// Picks the child with the earlier time, so the parent ends up not later than either
			// child.
			if (j < size && queue[j].nextExecutionTime > queue[j + 1].nextExecutionTime)
				j++;
			if (queue[k].nextExecutionTime <= queue[j].nextExecutionTime)
				break;
			swap(j, k);
			k = j;
		}
	}

	private void swap(int i, int j) {
		ETLTask tmp = queue[i];
		queue[i] = queue[j];
		queue[j] = tmp;
	}
}
