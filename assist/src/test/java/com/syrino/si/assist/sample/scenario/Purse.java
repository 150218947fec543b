package com.syrino.si.assist.sample.scenario;

/** A plain class that a case builds from JSON and a stored fake method replaces in part. */
public class Purse {
	private String owner;
	private int coins;

	public String getOwner() {
		return owner;
	}

	public int getCoins() {
		return coins;
	}
}
