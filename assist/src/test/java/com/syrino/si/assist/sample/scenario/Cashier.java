package com.syrino.si.assist.sample.scenario;

/** Uses a Supplier given as an argument. */
public class Cashier {
	public String total(Supplier supplier, String item, int count) {
		return supplier.label(item) + " " + supplier.price(item) * count;
	}

	public String pay(Purse purse, int price) {
		return purse.getOwner() + " pays " + price + " of " + purse.getCoins();
	}
}
