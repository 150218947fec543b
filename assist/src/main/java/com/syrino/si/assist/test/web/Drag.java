package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Presses on the element and holds; a following Drop moves to its target and releases.
 */
public class Drag extends PageAction {
	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		if (elm != null) {
			new Actions(drv).moveToElement(elm).clickAndHold(elm).perform();
			return;
		}
		String target = getTarget();
		if (arg_map.containsKey("itemID")) {
			target += " itemID=" + arg_map.get("itemID").toString();
		}
		throw new NotFoundException("\t\t" + "drag " + Messages.getString("Click.1") + target);
	}
}
