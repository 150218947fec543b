package com.syrino.si.assist.sample.gui;

/** A length counter without a default constructor: the class under test of the editor tests. */
public class Meter {
	public String unit;
	public int total;

	public Meter(String unit) {
		this.unit = unit;
	}

	public Meter(String unit, int total) {
		this.unit = unit;
		this.total = total;
	}

	public int add(int n) {
		total += n;
		return total;
	}

	public String show() {
		return total + unit;
	}

	public static int sum(int... ns) {
		int s = 0;
		for (int n : ns) s += n;
		return s;
	}
}
