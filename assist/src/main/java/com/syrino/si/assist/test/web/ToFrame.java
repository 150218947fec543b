package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;

import java.util.ArrayList;

import org.openqa.selenium.By;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Switches into a frame of the current window, given by one of src, title, xpath or name. With
 * none of them it only returns to the top document.
 */
public class ToFrame extends PageAction {

	@Override
	public ArrayList<String> doAction(WebDriver drv) {
		// The window chosen by an earlier CheckFor("ToWindow") is kept.
		drv.switchTo().defaultContent();
		// Only this action's own keys count; the parent macro holds the window title.
		String t_frames = "//*[self::iframe or self::frame]";
		By t_loc = null;
		String t_key = null;
		if (arg_map.containsKey("xpath")) {
			t_key = "xpath";
			t_loc = By.xpath(getXpath());
		} else if (arg_map.containsKey("name")) {
			t_key = "name";
			String t_val = String.valueOf(arg_map.get("name"));
			t_loc = By.xpath(t_frames + "[@name='" + t_val + "' or @id='" + t_val + "']");
		} else if (arg_map.containsKey("src")) {
			t_key = "src";
			t_loc = By.xpath(t_frames + "[contains(@src,'" + String.valueOf(arg_map.get("src")) + "')]");
		} else if (arg_map.containsKey("title")) {
			t_key = "title";
			t_loc = By.xpath(t_frames + "[@title='" + String.valueOf(arg_map.get("title")) + "']");
		}
		if (t_loc == null) {
			return null;
		}
		try {
			new WebDriverWait(drv, getTimeout()).until(ExpectedConditions.frameToBeAvailableAndSwitchToIt(t_loc));
		} catch (TimeoutException e) {
			throw new NotFoundException("\t\ttoframe " + Messages.getString("Click.1") + t_key + "=" + arg_map.get(t_key));
		}
		return null;
	}

	@Override
	protected boolean hasPath() {
		return arg_map.containsKey("xpath");
	}
}
