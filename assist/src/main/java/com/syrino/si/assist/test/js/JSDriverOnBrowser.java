/*
 * Runs JavaScript inside a Selenium-driven browser chosen by the system property
 * "webtest.browser". load opens the browser on first use. When "includes" holds exactly one entry,
 * load navigates to it and waits for document.readyState to become "complete". execute then runs
 * scripts in that page through JavascriptExecutor. reset goes to about:blank but keeps the
 * browser, while quit closes it so the next load opens a new one.
 */
package com.syrino.si.assist.test.js;

import com.syrino.si.assist.test.TestLogger;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

// JavaScript driver on browser
public class JSDriverOnBrowser implements JSDriver {
	/**
	 * Stays null until load creates a browser, and is null again after quit.
	 */
	private WebDriver m_driver = null;

	/*
	 * Deactivate if open, see JSDriver.quit()
	 */
	@Override
	public void quit() {
		if (this.m_driver != null) {
			m_driver.quit();
			m_driver = null;
		}
	}

	/*
	 * Returns success if load success see JSDriver.load()
	 */
	@Override
	public boolean load(HashMap<String, Object> map) {
		if (m_driver == null) {
			m_driver = this.getDriver();
		}

		// getDriver returns null both for an empty or unknown browser name and for a failed start,
		// so both cases end here.
		if (m_driver == null) {
			TestLogger.err("Execution Failed: BROWSER not specified.");
			return false;
		}
		ArrayList<String> flist = (ArrayList<String>) map.get("includes");
		// With zero or several includes no page is opened and load still reports success.
		if (flist.size() == 1) {
			m_driver.get(Tool.convert2Alias(flist.get(0)));
			// The 20L is the timeout in seconds for this WebDriverWait constructor.
			Wait<WebDriver> wait = new WebDriverWait(m_driver, 20L);

			// wait until document.readyState is 'complete'
			final ExpectedCondition<Boolean> u_ec = 
				new ExpectedCondition<Boolean>() {
				@Override
				public Boolean apply(WebDriver drv) {
					Object t_state = ((JavascriptExecutor) drv).executeScript("return document.readyState");
					if (t_state.equals("complete")) {
						return true;
					}
					return false;
				}
			};

			try {
				// A timeout or any other failure while waiting is logged with the include name and
				// makes load return false.
				wait.until(u_ec);
			} catch (Exception e) {
				TestLogger.err(flist.get(0) + " >>" + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/*
	 * Returns success if eval success see JSDriver.execute()
	 */
	@Override
	public boolean execute(String script) {
		try {
			Object xret = ((JavascriptExecutor) m_driver).executeScript(script);
			// In a browser only a value passed to return comes back from executeScript. So an "if"
			// script that returns nothing gives null and counts as failed.
			if (!script.startsWith("if"))
				return true;
			if (xret != null && !xret.toString().equals("false"))
				return true;
		} catch (Exception e) {
			TestLogger.err("Execution Failed:" + script + " >>" + e.getMessage());
		}
		return false;
	}

	private WebDriver getDriver() {
		WebDriver t_driver = null;
		// The name is lower-cased, so "Chrome" also selects Chrome. The default "" matches no
		// branch and leaves the driver null.
		String bname = System.getProperty("webtest.browser", "").toLowerCase();

		try {
			if (bname.equals("firefox")) {
				t_driver = new FirefoxDriver();
			} else if (bname.equals("ie")) {
				InternetExplorerOptions ieCap = new InternetExplorerOptions();
				ieCap.setCapability("ignoreProtectedModeSettings", true);
				t_driver = new InternetExplorerDriver(ieCap);
			} else if (bname.equals("chrome")) {
				ChromeOptions chromeOptions = new ChromeOptions();
				// Only Chrome is started headless; the other branches open a visible browser
				// window.
				chromeOptions.addArguments("--headless");
				// Chromium as root (Linux) starts only without its sandbox.
				if (java.io.File.separatorChar != '\\') chromeOptions.addArguments("--no-sandbox");
				t_driver = new ChromeDriver(chromeOptions);
			} else if (bname.equals("edge")) {
				t_driver = new EdgeDriver();
			}
			return t_driver;
		} catch (Throwable e) {
			Tool.alertMSG(null, "Failed to connect browser=<" + bname + ">\n" + e.getMessage());
			if (t_driver != null)
				t_driver.quit();
		}
		return null;
	}

	/*
	 * @see JSDriver.reset()
	 */
	@Override
	public void reset() {
		m_driver.get("about:blank");
	}
}
