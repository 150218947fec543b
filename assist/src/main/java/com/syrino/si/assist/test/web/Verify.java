package com.syrino.si.assist.test.web;

import java.util.ArrayList;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A check judged by a person: the result is the element's text (or the page title without an
 * element), and the assertion verify(question) asks whether it is right.
 */
public class Verify extends PageAction {

	@Override
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public ArrayList<String> doAction(WebDriver drv) {
		WebElement t_elm = waitUntil(drv);
		ArrayList<String> t_list = new ArrayList<String>();
		t_list.add(t_elm != null ? t_elm.getText() : drv.getTitle());
		return t_list;
	}

	@Override
	protected boolean assertable() {
		return true;
	}

	@Override
	protected ArrayList<String> getRegs() {
		Object t_msg = arg_map.get("value");
		if (t_msg == null) {
			t_msg = arg_map.get("message");
		}
		ArrayList<String> t_list = new ArrayList<String>();
		t_list.add("verify(" + (t_msg == null ? "" : t_msg.toString()) + ")");
		return t_list;
	}
}
