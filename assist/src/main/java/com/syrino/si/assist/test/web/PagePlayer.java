package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.VCentral;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Plays a list of page actions in one browser shared by all players. It is also the class of
 * the recorded web test command: play($1) with $1 = the browser settings of the test case.
 */
public class PagePlayer {
	/** actions played in order */
	ArrayList<PageAction> actions = new ArrayList<PageAction>();
	/** takes a snapshot after each action */
	boolean snapmode = false;
	/** the action being played, still set after a failure */
	PageAction cur_action = null;

	/**
	 * The shared browser and the settings of the running play. Only static final holders here,
	 * because Fson serialises static non-final fields.
	 */
	private static final AtomicReference<WebDriver> s_driver = new AtomicReference<WebDriver>();
	private static final AtomicReference<String> s_browser = new AtomicReference<String>();
	private static final AtomicBoolean s_remote = new AtomicBoolean(false);
	private static final AtomicInteger s_depth = new AtomicInteger(0);
	private static final HashMap<String, String> s_settings = new HashMap<String, String>();

	static {
		// Nothing else quits the browser when the process ends.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> quitDriver()));
	}

	public PagePlayer() {
	}

	/**
	 * Plays the actions and returns the results of the assertable ones, in order.
	 * @param settings "webtest.*" keys overriding the properties (top-level call only), or null
	 * @return results of assertable actions (never null)
	 */
	public ArrayList<String> play(HashMap<String, Object> settings) {
		ArrayList<String> t_result = new ArrayList<String>();
		// Nested players (MacroActions) pass null and keep the settings of the top-level play.
		if (s_depth.get() == 0) {
			s_settings.clear();
			if (settings != null) {
				for (Map.Entry<String, Object> entry : settings.entrySet()) {
					s_settings.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			// The default wait was fixed when the first action was built, before these settings.
			String t_sec = getProperty("webtest.timeout");
			PageAction.s_defaultTimeout = t_sec.matches("^[0-9]+$") ? Integer.valueOf(t_sec) : PageAction.s_localTimeout;
		}
		s_depth.incrementAndGet();
		try {
			WebDriver t_drv = getDriver();
			if (actions == null) {
				return t_result;
			}
			for (PageAction t_act : actions) {
				if (t_act == null) {
					continue;
				}
				cur_action = t_act;
				t_act.initAction();
				ArrayList<String> t_res = t_act.doAction(t_drv);
				if (t_act.assertable()) {
					if (t_res != null) {
						t_result.addAll(t_res);
					} else if (t_act.getArg("jpath") != null) {
						// DBGetter gives no result itself; its check is read from VCentral.
						t_result.add(String.valueOf(VCentral.getValue(t_act.getArg("jpath").toString())));
					}
				}
				if (snapmode && !(t_act instanceof ResetBrowser)) {
					new Snap(t_act).doAction(t_drv);
				}
			}
		} finally {
			s_depth.decrementAndGet();
		}
		return t_result;
	}

	/**
	 * True when no action needs a person (UseHand, Verify).
	 */
	public boolean isAutomatic() {
		if (actions != null) {
			for (PageAction t_act : actions) {
				if (t_act != null) {
					t_act.initAction();
					if (!t_act.isAutomatic()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The assert of a play command that has none stored: the results of the assertable actions
	 * ("<id>$_") against their patterns, in order. Without patterns it still reports the
	 * command, so that a failing action is an error rather than a skip.
	 */
	public AssertRecord getAssert(int id) {
		ArrayList<String> t_regs = new ArrayList<String>();
		for (PageAction t_act : actions) {
			if (t_act != null && t_act.assertable()) {
				t_regs.addAll(t_act.getRegs());
			}
		}
		AssertRecord t_ast = new AssertRecord(0) {
			@Override
			protected ArrayList<Object> getResultString(TestCommandRecord curCmd) {
				return new ArrayList<Object>((ArrayList<?>) Tool.getInstance(Integer.toString(id) + "$_"));
			}
		};
		t_ast.id = id;
		t_ast.targetObj = "$_";
		t_ast.criteriaType = "Inspect";
		t_ast.criteriaRex = Tool.getJSONfromObject(t_regs);
		return t_ast;
	}

	/**
	 * A setting of the running play, else the system property. Unset "webtest.timeout" and
	 * "webtest.exifcmd" give "", any other unset key gives null.
	 */
	public static String getProperty(String key) {
		String t_val = s_settings.get(key);
		if (t_val == null) {
			t_val = System.getProperty(key);
		}
		if (t_val == null && (key.equals("webtest.timeout") || key.equals("webtest.exifcmd"))) {
			t_val = "";
		}
		return t_val;
	}

	/**
	 * True when the browser runs behind a Selenium server (webtest.browser is its URL).
	 */
	public static boolean isRemote() {
		return s_remote.get();
	}

	/**
	 * The shared browser, started on first use or when the top-level play asks for another one.
	 */
	private static WebDriver getDriver() {
		String t_name = getProperty("webtest.browser");
		if (t_name == null || t_name.length() == 0) {
			t_name = "chrome";
		}
		WebDriver t_drv = s_driver.get();
		if (t_drv != null && s_depth.get() == 1 && !t_name.equals(s_browser.get())) {
			quitDriver();
			t_drv = null;
		}
		if (t_drv == null) {
			t_drv = newDriver(t_name);
			s_driver.set(t_drv);
			s_browser.set(t_name);
			PageAction.s_win_id = t_drv.getWindowHandle();
		}
		return t_drv;
	}

	private static WebDriver newDriver(String name) {
		String t_name = name.toLowerCase();
		s_remote.set(false);
		try {
			if (t_name.matches("^https?://.+$")) {
				WebDriver t_drv = new RemoteWebDriver(new URL(name), new ChromeOptions());
				s_remote.set(true);
				return t_drv;
			} else if (t_name.equals("firefox")) {
				return new FirefoxDriver();
			} else if (t_name.equals("ie")) {
				InternetExplorerOptions ieCap = new InternetExplorerOptions();
				ieCap.setCapability("ignoreProtectedModeSettings", true);
				return new InternetExplorerDriver(ieCap);
			} else if (t_name.equals("edge")) {
				return new EdgeDriver();
			} else if (t_name.equals("chrome")) {
				ChromeOptions t_opts = new ChromeOptions();
				// Chromium refuses to start as root without it; chromedriver starts the binary itself.
				if (File.separatorChar != '\\') {
					t_opts.addArguments("--no-sandbox");
				}
				return new ChromeDriver(t_opts);
			}
		} catch (MalformedURLException | WebDriverException e) {
			throw new WebDriverException(Messages.getString("PagePlayer.0") + name + " " + e.getMessage(), e);
		}
		throw new WebDriverException(Messages.getString("PagePlayer.0") + name);
	}

	/**
	 * Quits the shared browser; the next play starts a new one.
	 */
	static void quitDriver() {
		WebDriver t_drv = s_driver.getAndSet(null);
		if (t_drv != null) {
			try {
				t_drv.quit();
			} catch (WebDriverException e) {
				// already gone
			}
		}
	}
}
