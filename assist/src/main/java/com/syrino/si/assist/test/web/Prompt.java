package com.syrino.si.assist.test.web;

import org.openqa.selenium.Alert;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Answers a prompt (or confirm) dialog of the page: types "value" when given, then presses OK.
 * The value ":CANCEL" presses Cancel instead.
 */
public class Prompt extends PageAction {

	@Override
	protected WebElement waitUntil(WebDriver drv) {
		// the dialog is not an element
		return null;
	}

	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		// A timeout is reported by doAction as a NotFoundException.
		new WebDriverWait(drv, getTimeout()).until(ExpectedConditions.alertIsPresent());
		Alert t_alert = drv.switchTo().alert();
		Object t_val = arg_map.get("value");
		if (":CANCEL".equals(String.valueOf(t_val))) {
			t_alert.dismiss();
			return;
		}
		if (t_val != null) {
			t_alert.sendKeys(String.valueOf(t_val));
		}
		t_alert.accept();
	}

	@Override
	protected boolean hasPath() {
		return false;
	}
}
