package com.syrino.si.assist.sample.scenario;

/** A plain class for snapshot cases. */
public class Shop {
	public String name;
	public int stock;

	public String sell(String item, int count) {
		stock -= count;
		return name + ":" + item + "x" + count + " left " + stock;
	}
}
