package com.syrino.si.assist.test.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** JSTester's count of passed checks, and -1 when the driver, the load or a setup script fails. */
class JSTesterTest {
	static final String DIR = new File("src/test/resources/js").getAbsolutePath() + File.separator;
	static final String OK = "if(!(function(){return true;})()){return false;}";

	private static Integer test(String driver, String include, List<String> scripts, String... checks) {
		HashMap<String, Object> init = new HashMap<String, Object>();
		if (driver != null) init.put("driver", driver);
		if (include != null) init.put("includes", new ArrayList<String>(List.of(include)));
		return new JSTester().test(init, new ArrayList<String>(scripts), new ArrayList<String>(Arrays.asList(checks)));
	}

	/** Without driver and includes: Nashorn; a check that fails or throws is not counted, the next still runs. */
	@Test
	void counts() {
		assertEquals(2, test(null, null, List.of("a=[1,2];", "_xarg__=a.length;"),
				"if(!(function(){return _xarg__==2;})()){return false;}",
				"if(!(function(){return _xarg__==3;})()){return false;}",
				"if(!nosuch.x){return false;}",
				"if(!a[1]){return false;}"));
	}

	@Test
	void failures() {
		assertEquals(-1, test(null, DIR + "nosuch.js", List.of(), OK));
		assertEquals(1, test(null, DIR + "code.js", List.of("s=sum;"), OK));
		assertEquals(-1, test(null, DIR + "code.js", List.of("s=sum;", "nosuch();"), OK));
		System.clearProperty("webtest.browser");
		assertEquals(-1, test(JSDriverOnBrowser.class.getName(), "file://" + DIR + "page.html", List.of(), OK));
		assertEquals(-1, test("no.such.Driver", null, List.of(), OK));
	}
}
