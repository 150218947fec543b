package com.syrino.si.assist.sample.scenario;

/** Stands for a service the tests replace with a fake. */
public interface Supplier {
	int price(String item);

	String label(String item);
}
