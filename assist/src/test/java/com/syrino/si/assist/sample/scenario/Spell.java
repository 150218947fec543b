package com.syrino.si.assist.sample.scenario;

/** A class whose method a case patches before it is loaded. */
public class Spell {
	public String word() {
		return "plain";
	}
}
