package com.syrino.si.assist.sample.browser;

/**
 * A small class under test for the main window's cases.
 */
public class Greeter {
	public String prefix = "Hello";

	public String greet(String who) {
		return prefix + ", " + who;
	}

	public static String hello(String who) {
		return "Hello, " + who;
	}
}
