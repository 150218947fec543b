package com.syrino.si.assist.test.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web jobs from the jar on the pages of src/test/resources/web: cases made by WebTestCreator
 * from markup, played in Chromium and asserted; the route search; the control path scan.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebIT {
	static final String CREATOR = "-creator:com.syrino.si.assist.test.web.WebTestCreator";
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_web");
		in.execute("create table tbl_x(a int)");
		for (String s : new String[]{"before", "after"}) {
			File f = new File(in.dir, s + ".sh");
			Files.write(f.toPath(), ("#!/bin/sh\necho " + s + " > " + s + ".txt\n").getBytes(StandardCharsets.UTF_8));
			f.setExecutable(true);
		}
	}

	private static String web() {
		return "file://" + new File("target/test-classes/web").getAbsolutePath();
	}

	/** -#create with a markup of the resources: @WEB@ the pages, @DIR@ the install, @DB@ its database. */
	private static void create(String name) throws Exception {
		String text = new String(Files.readAllBytes(new File("src/test/resources/web/" + name).toPath()), StandardCharsets.UTF_8);
		File file = new File(in.dir, name);
		text = text.replace("@WEB@", web()).replace("@DIR@", in.dir.getAbsolutePath()).replace("@DB@", in.dbName);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Install.Result r = in.run("-#create", CREATOR, "-file:" + file.getAbsolutePath());
		assertEquals(0, r.code, r.out);
	}

	/** The report line of a command, up to the end of its message. */
	private static String result(String report, String id) {
		Matcher m = Pattern.compile("<testcase [^>]*name=\"" + id + "\\.[^>]*>(<(failure|error)[^>]*>[^<]*|<skipped)?").matcher(report);
		return m.find() ? m.group() : "none";
	}

	/** True when a window of this title shows within a minute. */
	private static Process seen(String title) throws Exception {
		return new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--onlyvisible", "--name", title).start();
	}

	/** The template goes to tbl_JSONRecord, one play command a testcmd after the dbadd prepare. */
	@Test
	@Order(1)
	void createStoresTemplateAndCases() throws Exception {
		Process status = seen("^Status$");
		create("top.markup");
		assertEquals(0, status.waitFor());
		create("menu.markup");
		assertEquals(List.of("Menu_submit", "Top_submit"), in.query("select \"Name\" from \"tbl_JSONRecord\" order by 1"));
		assertEquals(List.of("com.syrino.si.assist.run.VCentral", "com.syrino.si.assist.test.web.PagePlayer",
				"com.syrino.si.assist.test.web.PagePlayer", "com.syrino.si.assist.test.web.PagePlayer"),
				in.query("select \"ClassName\" from \"tbl_TestCommandRecord\" where \"TestCase\"='S.Top.1' order by \"ID\""));
		// the route to Menu, found when the case was made, is stored with its command
		assertTrue(in.query("select \"JSON\" from \"tbl_ObjectRecord\" where \"TestCase\"='S.Menu.1' and \"Stack\"='$0'")
				.get(0).contains("\"history\":[\"Top\\tg1\\tnext\"]"));
		// the outer set positions are kept with the template
		assertTrue(in.query("select \"Content\" from \"tbl_JSONRecord\" where \"Name\"='Menu_submit'").get(0).contains("\"outerset_poslist\":{\"g1\":[1]}"));
		// a testcase block that cannot be made (here one without a name) fails the run, and no case is removed
		File bad = new File(in.dir, "bad.markup");
		Files.write(bad.toPath(), new String(Files.readAllBytes(new File(in.dir, "menu.markup").toPath()), StandardCharsets.UTF_8)
				.replace("name=\"Menu_", "nme=\"Menu_").getBytes(StandardCharsets.UTF_8));
		assertEquals(254, in.run("-#create", CREATOR, "-file:" + bad.getAbsolutePath()).code);
		assertEquals(List.of("S.Menu.1"), in.query("select distinct \"TestCase\" from \"tbl_TestCommandRecord\" where \"TestCase\" like 'S.Menu%'"));
	}

	/**
	 * The actions of the pages in one browser, their results asserted: all pass, a wrong
	 * value fails, a missing element is an error with its message; steps for a person are
	 * skipped with -onlyauto.
	 */
	@Test
	@Order(2)
	void casesPlayAndAssert() throws Exception {
		Install.Result r = in.run("-nodisplay", "-caseName:S.Top.1");
		String log = new String(Files.readAllBytes(new File(in.dir, "log.txt").toPath()), StandardCharsets.UTF_8);
		// the dbadd prepare has a disabled assert: skipped, not an error
		assertTrue(result(log, "1").endsWith("<skipped"), log);
		String first = result(log, "2");
		assertTrue(first.matches(".*assertions=\"10\"[^>]*/>$"), first + r);
		assertTrue(result(log, "3").contains("value=&quot;Hello Bob&quot; in regex=Hello Nobody"), log);
		assertTrue(result(log, "4").contains("By.id: nothere"), log);
		assertTrue(new File(in.dir, "before.txt").exists() && new File(in.dir, "after.txt").exists());
		assertEquals(List.of("1"), in.query("select a from tbl_x"));
		String[] snaps = new File(in.dir, "snap").list();
		assertTrue(snaps != null && snaps.length == 1 && snaps[0].startsWith("top!2_") && snaps[0].endsWith(".jpg"));

		String menu = in.run("-execCase", "-caseName:S.Menu.1", "-child_mode:true", "-onlyauto:true").out;
		assertTrue(result(menu, "101").matches(".*assertions=\"2\"[^>]*/>$"), menu);
		assertTrue(result(menu, "102").endsWith("<skipped") && result(menu, "103").endsWith("<skipped"), menu);
		// a comparison with a number, a number expected and a script whose lambda has an argument
		// without a value pass
		assertTrue(result(menu, "104").matches(".*assertions=\"4\"[^>]*/>$"), menu);
		// a command that fails to start leaves no trace: the same command again fails for the same cause
		assertTrue(result(menu, "105").contains("getting json template") && result(menu, "106").contains("getting json template"), menu);
	}

	/** A route between the stored panels is found (0), none from an unknown panel (-1). */
	@Test
	@Order(3)
	void inspectFindsRoute() throws Exception {
		Process ok = Install.answer("Message", "Return");
		assertEquals(0, in.run("-#inspect", CREATOR, "-from:[\"Top\"]", "-checkpoints:[\"Top.next(g1)\"]", "-start:Menu").code);
		ok.waitFor();
		Process no = Install.answer("Message", "Return");
		assertEquals(255, in.run("-#inspect", CREATOR, "-from:[\"Nope\"]", "-checkpoints:[\"Nope.next(g1)\"]", "-start:Menu").code);
		no.waitFor();
	}

	/**
	 * -#controlpaths from the jar: the steps before the browser is opened, the page loaded in it, a
	 * scan with the pointer over the page, Add, the steps after it, OK; the result file read.
	 */
	private static String controlPaths(String start, String page, String edit) throws Exception {
		String cmd = start + "xdotool mousemove --window $W 330 16 click 1;"
				+ " C=$(xdotool search --sync --onlyvisible --name '^data:, - Chromium$' | head -1); sleep 1;"
				+ " until C=$(xdotool search --onlyvisible --name '^data:, - Chromium$' | head -1); xdotool getwindowgeometry $C | grep -q 1000x560;"
				+ " do xdotool windowsize $C 1000 560 windowmove $C 0 440; sleep 1; done;"
				+ " xdotool mousemove --window $C 300 60 click 1 sleep 0.5 key ctrl+l sleep 0.3;"
				+ " xdotool type --delay 20 '" + web() + "/" + page + "'; xdotool key Return sleep 2;"
				+ " xdotool mousemove --window $W 652 49 click 1 sleep 0.5 mousemove 500 800 sleep 7;"
				+ " xdotool mousemove --window $W 50 134 click 1 sleep 1;" + edit + " xdotool mousemove --window $W 282 340 click 1";
		File res = new File(in.lib, "_controlpaths.res");
		res.delete();
		Process p = Screen.xdotool(150, "Xpath Getter", cmd);
		Install.Result r = in.run("-#controlpaths", CREATOR);
		p.waitFor();
		assertEquals(0, r.code, r.out + new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertFalse(r.out.contains("Exception in thread"), r.out);
		return new String(Files.readAllBytes(res.toPath()), StandardCharsets.UTF_8);
	}

	/** A scan with the pointer over the page, Add and OK write the path to _controlpaths.res. */
	@Test
	@Order(4)
	void controlPathsWritesResult() throws Exception {
		assertEquals("div[@id='$ID']/p", controlPaths("", "scan.html", ""));
		// a browser that does not start leaves the choice open; an element in the second of two
		// frames is found in that frame; in the editor Reset before a row is chosen does nothing, a
		// predicate typed for the first step goes after the $ID one, and Cancel keeps the OK before
		String ie = "xdotool mousemove --window $W 180 16 click 1 sleep 0.5 key Down Return sleep 0.5 mousemove --window $W 330 16 click 1;"
				+ " M=$(xdotool search --sync --onlyvisible --name '^Message$' | head -1); sleep 1;"
				+ " xdotool mousemove --window $M 10 10 click 1 sleep 0.5 key Return sleep 1 mousemove --window $W 180 16 click 1 sleep 0.5 key Up Return sleep 0.5;";
		String edit = " xdotool mousemove --window $W 150 132 click 1 sleep 0.5 mousemove --window $W 50 220 click 1;"
				+ " E=$(xdotool search --sync --onlyvisible --name '^XpathEditor4Element$' | head -1); sleep 1;"
				+ " xdotool mousemove --window $E 565 72 click 1 sleep 0.5 mousemove --window $E 60 95 click 1 sleep 0.5"
				+ " mousemove --window $E 400 200 click 1 key ctrl+a type \"[@class='x']\"; xdotool mousemove --window $E 247 310 click 1 sleep 1"
				+ " mousemove --window $W 50 220 click 1;"
				+ " E=$(xdotool search --sync --onlyvisible --name '^XpathEditor4Element$' | head -1); sleep 1;"
				+ " xdotool mousemove --window $E 60 95 click 1 sleep 0.5 mousemove --window $E 400 200 click 1 key ctrl+a type \"[@class='y']\";"
				+ " xdotool mousemove --window $E 60 112 click 1 sleep 0.5 mousemove --window $E 376 310 click 1 sleep 1;";
		assertEquals("div[@id='$ID'][@class='x']/p", controlPaths(ie, "scanframe.html", edit));
		// two paths with a representative path of two steps set in the editor: the predicate typed
		// for its second step stays on that step
		String rep = " xdotool mousemove --window $W 652 49 click 1 sleep 0.5 mousemove 500 650 sleep 7 mousemove --window $W 50 134 click 1 sleep 1"
				+ " mousemove --window $W 150 132 click 1 sleep 0.5 mousemove --window $W 50 220 click 1;"
				+ " E=$(xdotool search --sync --onlyvisible --name '^XpathEditor4Element$' | head -1); sleep 1;"
				+ " xdotool mousemove --window $E 603 12 click 1 sleep 0.5 click 1 sleep 0.5 mousemove --window $E 60 112 click 1 sleep 0.5"
				+ " mousemove --window $E 400 200 click 1 key ctrl+a type \"[@class='c']\"; xdotool mousemove --window $E 247 310 click 1 sleep 1;";
		assertEquals("//div[@id='$ID']/ul[@class='c']//$ELM\nli/b\nli", controlPaths("", "scan2.html", rep));
	}
}
