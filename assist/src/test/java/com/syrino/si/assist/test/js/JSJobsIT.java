package com.syrino.si.assist.test.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JavaScript jobs from the jar: -#create with JSTestCreator stores a case from a testcase block,
 * and -execCase runs it through JSTester, in Nashorn for .js includes and in Chromium for an .html
 * page. Command 1 of each case passes all its checks; command 2 passes one of two and so fails.
 */
class JSJobsIT {
	static final String RES = "src/test/resources/js/";
	static Install in;

	@BeforeAll
	static void create() throws Exception {
		in = new Install("db_js");
		File js = new File(in.lib, "js");
		js.mkdirs();
		for (String f : new String[] { "lib.js", "code.js", "page.html" }) {
			Files.copy(new File(RES + f).toPath(), new File(js, f).toPath());
		}
		for (String f : new String[] { "sum.txt", "page.txt" }) {
			String text = new String(Files.readAllBytes(new File(RES + f).toPath()), StandardCharsets.UTF_8);
			File file = new File(in.dir, f);
			Files.write(file.toPath(), text.replace("@DIR@", in.dir.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
			Process a = Install.answer("Message", "Return");
			Install.Result r = in.run("-#create", "-creator:com.syrino.si.assist.test.js.JSTestCreator", "-file:" + file.getAbsolutePath());
			assertEquals(0, r.code, r.out);
			assertEquals(0, a.waitFor(), "no alert ObjectTestCreator.58");
		}
	}

	private static String json(String id) throws Exception {
		return in.query("select \"JSON\" from \"tbl_ObjectRecord\" where \"ID\"='" + id + "'").get(0);
	}

	/** The includes, the driver, the setup lines before the main call, the checks and the count to assert. */
	@Test
	void createdRecords() throws Exception {
		assertEquals(List.of("1:test:[\"$=2\"]", "2:test:[\"$=2\"]", "101:test:[\"$=2\"]", "102:test:[\"$=2\"]"),
				in.query("select c.\"ID\"||':'||c.\"MethodName\"||':'||a.\"CriteriaRex\" from \"tbl_TestCommandRecord\" c"
						+ " join \"tbl_AssertRecord\" a on a.\"ID\"=c.\"ID\" where c.\"ClassName\"='" + JSTester.class.getName() + "' order by c.\"ID\""));
		assertTrue(json("1$1").matches(".*JSDefaultDriver\",\"includes\":\\[\"\\$LIBDIR.*lib\\.js\",\"\\$LIBDIR.*code\\.js\"\\]}"), json("1$1"));
		assertEquals("[\"_xarg_1=[1,2];\",\"_xarg_1.push(3)\",\"factor=2\",\"_xarg__=sum(_xarg_1);\"]", json("1$2"));
		assertEquals("[\"if(!(function(){return _xarg__==12;})()){return false;}\",\"if(!(function(){return _xarg_1.length==3;})()){return false;}\"]", json("1$3"));
		assertTrue(json("101$1").contains("JSDriverOnBrowser"), json("101$1"));
		assertEquals("[\"_xarg_0=new function(){return new Basket();};\",\"_xarg_1=new function(){return JSON.parse('[1,2]');};\","
				+ "\"_xarg_1.push(3)\",\"_xarg__=_xarg_0.total(_xarg_1);\"]", json("101$2"));
	}

	/** The suite of a case: the first command passes, the second returns 1 of 2 and fails. */
	private static void assertRun(String name, int first, String... more) throws Exception {
		String[] args = new String[3 + more.length];
		args[0] = "-execCase";
		args[1] = "-caseName:" + name;
		args[2] = "-child_mode:true";
		System.arraycopy(more, 0, args, 3, more.length);
		Install.Result r = in.run(args);
		assertEquals(0, r.code, r.out);
		assertTrue(r.out.contains("<testsuite name=\"" + name + "\" tests=\"2\" failures=\"1\" errors=\"0\""), r.out);
		assertTrue(r.out.matches("(?s).*name=\"" + first + "\\.[^\"]*#test\" assertions=\"1\" time=\"[^\"]*\"/>.*"), r.out);
		assertTrue(r.out.matches("(?s).*name=\"" + (first + 1) + "\\.[^\"]*#test\"[^>]*><failure[^>]*>[^<]*value=&quot;1&quot; in regex=\\$=2.*"), r.out);
	}

	@Test
	void execScripts() throws Exception {
		assertRun("jssum", 1);
	}

	@Test
	void execPage() throws Exception {
		assertRun("jspage", 101, "-properties:{\"webtest.browser\":\"chrome\"}");
	}
}
