package com.syrino.si.assist.test.web;

import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.Set;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Brings the shared browser back to one blank window without the cookies of the last page, so
 * that the next command starts clean. The browser itself keeps running.
 */
public class ResetBrowser extends PageAction {

	@Override
	public ArrayList<String> doAction(WebDriver drv) {
		try {
			Set<String> t_ids = drv.getWindowHandles();
			// The first window is kept; when it was closed, any remaining one takes its place.
			if (s_win_id == null || !t_ids.contains(s_win_id)) {
				s_win_id = t_ids.iterator().next();
			}
			for (String t_id : t_ids) {
				if (!t_id.equals(s_win_id)) {
					drv.switchTo().window(t_id);
					drv.close();
				}
			}
			drv.switchTo().window(s_win_id);
			drv.switchTo().defaultContent();
			// Cookies are removed for the current page's domain, so before leaving it.
			drv.manage().deleteAllCookies();
			drv.get("about:blank");
		} catch (WebDriverException e) {
			Tool.logIfDebug(e, "ResetBrowser");
		}
		return null;
	}

	@Override
	protected boolean hasPath() {
		return false;
	}
}
