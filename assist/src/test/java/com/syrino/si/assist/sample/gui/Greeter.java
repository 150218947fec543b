package com.syrino.si.assist.sample.gui;

/** A class whose method a CodeFairy command patches. */
public class Greeter {
	public String greet(String name) {
		return "hello " + name;
	}
}
