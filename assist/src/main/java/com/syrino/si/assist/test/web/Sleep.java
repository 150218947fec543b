/*
 * Pauses for "value" seconds (3 gives 3000 ms) when that argument exists and refer_to is set;
 * waitUntil returns null, so no element is awaited.
 */
package com.syrino.si.assist.test.web;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class Sleep extends PageAction {

	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		if (arg_map.containsKey("value") && refer_to != null) {
			Integer i = Integer.valueOf(getArg("value").toString());
			try {
				Thread.sleep(1000 * i.intValue());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected WebElement waitUntil(WebDriver drv) {
		return null;
	}
}
