package com.ixbevia.faceshot.ModifyData;

/**
 * Holds a running task so that it outlives the activity that started it.
 */
public class ExtTask<T> {
	private final T task;

	public ExtTask(T task) {
		this.task = task;
	}

	public T getExtTask() {
		return task;
	}
}
