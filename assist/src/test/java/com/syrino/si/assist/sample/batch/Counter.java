/*
 * A counter under test. add raises the count by a non-negative n and returns the new total.
 */
package com.syrino.si.assist.sample.batch;

/**
 * A small class under test for the batch runs.
 */
public class Counter {
	private String name;
	private int count;

	public Counter(String name, int start) {
		this.name = name;
		this.count = start;
	}

	public int add(int n) {
		// A negative n throws before count changes, so the total keeps its old value.
		if (n < 0) throw new IllegalArgumentException("negative " + n);
		count += n;
		return count;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public static String greet(String who) {
		return "Hello, " + who;
	}
}
