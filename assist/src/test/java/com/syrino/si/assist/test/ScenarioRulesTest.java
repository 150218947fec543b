/*
 * Runs, in-process, the rules that scenario jobs depend on: Fson conversion and JSON paths,
 * CodeProcessor's macro expansion and checks, the forms VCentral.getValue reads, and DayForTest's
 * business-day arithmetic. One Install and one database are shared by every method. They also
 * share static state in Tool and VCentral: the current ID, stored instances and prepared
 * variables. A method calls Tool.setCurID before adding instances, so keys such as "11$1" line up
 * with that ID. The class teardown clears VCentral, resets child mode and destroys Tool.
 */
package com.syrino.si.assist.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.run.VCentral;
import com.syrino.si.assist.sample.scenario.Shop;
import com.syrino.si.assist.test.web.DayForTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the scenario jobs rest on, in-process: Fson round trips and paths, the macros and
 * checks of CodeProcessor, the forms VCentral.getValue reads, and DayForTest's business days.
 */
class ScenarioRulesTest {
	/**
	 * Class name that JSON strings use to call DayForTest, in the form "($" + DAY +
	 * ".today(yyyy))".
	 */
	static final String DAY = "com.syrino.si.assist.test.web.DayForTest";
	/**
	 * Shared by all methods; the business-day method writes its holidays file into this install's
	 * lib directory.
	 */
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_scenario_unit");
		in.useInProcess();
		// no dialog may wait for an answer in-process
		Tool.child_mode = true;
	}

	/**
	 * Undoes the static state setUp and the methods leave behind, so nothing carries over to other
	 * classes in the same JVM.
	 */
	@AfterAll
	static void close() {
		VCentral.clear();
		Tool.child_mode = false;
		Tool.destroy();
	}

	/**
	 * Builds a Shop with only name and stock set; the round-trip, XML and path filters below check
	 * just these two fields.
	 */
	private static Shop shop(String name, int stock) {
		Shop s = new Shop();
		s.name = name;
		s.stock = stock;
		return s;
	}

	@Test
	void fsonRoundTripsAndPaths() throws Exception {
		// a class without a no-arg constructor is built from its CONSTRUCTOR record, read once the database connects
		in.execute("insert into \"tbl_JSONRecord\"(\"Name\",\"ClassName\",\"Content\") values('CONSTRUCTOR','java.io.File','{\"arg1(java.lang.String)\":\"/tmp/abc\"}')");
		// Connecting again loads the CONSTRUCTOR record just inserted; the next line depends on
		// it, since "{}" carries no fields of its own.
		in.useInProcess();
		assertEquals(new File("/tmp/abc"), Fson.fromJson("{}", File.class));
		// ID 11 is the prefix of the instance key "11$1" stored further down.
		Tool.setCurID("rules", 11);
		// The name holds a slash, quotes and a backslash, so the round trip proves escaping in
		// both directions.
		Shop s = (Shop) Fson.fromJson(Fson.toJson(shop("a/b \"q\" \\", 3), Shop.class), Shop.class);
		assertEquals("a/b \"q\" \\", s.name);
		assertEquals(3, s.stock);
		// A trailing "//" comment line in the JSON is accepted, and only stock is changed.
		Fson.updateFromJson(s, "{\"stock\":7}\n// a comment line");
		// The new value is JSON text, which is why the string is quoted inside.
		Fson.updateByJsonPath(s, "$.name", "\"b\"");
		assertEquals("b", s.name);
		assertEquals(7, s.stock);
		// Depth 5; each element names its Java type in the name attribute. Only the end is
		// compared, so anything before root is not checked.
		assertTrue(Fson.toXML(s, Shop.class, 5).endsWith("<root><name name=\"java.lang.String\">b</name><stock name=\"int\">7</stock></root>"));
		// a cycle is cut without a depth; list elements are tagged by their index
		HashMap<String, Object> loop = new HashMap<String, Object>();
		loop.put("me", loop);
		// Null depth: the map that holds itself comes out as one empty element instead of
		// recursing.
		assertTrue(Fson.toXML(loop, HashMap.class, null).endsWith("<root><me name=\"java.util.HashMap\"></me></root>"));
		assertTrue(Fson.toXML(new ArrayList<Object>(Arrays.asList("a")), ArrayList.class, 5).endsWith("<root><_0 name=\"java.lang.String\">a</_0></root>"));
		HashMap<?, ?> map = (HashMap<?, ?>) Fson.fromJson("{\"a\":{\"b\":[1,2]}}", HashMap.class);
		// valueByJsonPath returns a list of matches; element 0 here is the array [1,2].
		assertEquals(Arrays.asList(1, 2), Fson.valueByJsonPath(map, "$.a.b").get(0));
		// bracket conditions: a map key, filters and index expressions, past the end, a missing deeper field
		assertEquals(Arrays.asList(Arrays.asList(1, 2)), Fson.valueByJsonPath(map, "$.a[b]"));
		ArrayList<Shop> shops = new ArrayList<Shop>(Arrays.asList(shop("x", 3), shop("y", 10), shop("z", 20)));
		// The filter keeps stocks above 5: y (10) and z (20) pass, x (3) is dropped.
		assertEquals(Arrays.asList("y", "z"), Fson.valueByJsonPath(shops, "$[*][?(@.stock>5)].name"));
		assertEquals(Arrays.asList("y"), Fson.valueByJsonPath(shops, "$[*][?(@.stock==10)].name"));
		// A filter on a bare field keeps every element where the field is present; all three shops
		// have a name.
		assertEquals(3, Fson.valueByJsonPath(shops, "$[*][?(@.name)].name").size());
		// With three shops, @.length-1 is 2, so the result is the last shop, z.
		assertEquals(Arrays.asList(shops.get(2)), Fson.valueByJsonPath(shops, "$[(@.length-1)]"));
		assertEquals(Arrays.asList("z"), Fson.valueByJsonPath(shops, "$[(12-10)].name"));
		// An index past the end gives null, not an empty list.
		assertNull(Fson.valueByJsonPath(shops, "$[3]"));
		// Writing at index 3 appends a fourth element; the "(class)" prefix names the type to
		// build from the JSON.
		Fson.updateByJsonPath(shops, "$[3]", "(" + Shop.class.getName() + "){\"name\":\"w\"}");
		assertEquals("w", shops.get(3).name);
		// A path that goes below a String field yields null.
		assertNull(Fson.valueByJsonPath(s, "$.name.x.y"));
		// a null List<String> gets its first element; a null map on the way is made, not parsed from "{{}}"
		com.syrino.si.assist.test.gui.EnvironmentData env = new com.syrino.si.assist.test.gui.EnvironmentData();
		env.rootDirs = null;
		// The null list is created and "/x" becomes its first element.
		Fson.updateByJsonPath(env, "$.rootDirs[0]", "\"/x\"");
		assertEquals(Arrays.asList("/x"), env.rootDirs);
		// The missing map on the way gives one null match, not an exception.
		assertEquals(Arrays.asList((Object) null), Fson.valueByJsonPath(env, "$.aliasNames.a.b"));
		env.rootDirs = null;
		// False when the path asks for named fields inside a list.
		assertFalse(Fson.updateByJsonPath(env, "$.rootDirs.x.y", "\"q\""));
		// With no target class, the "(type)" prefix picks the type, so 5 is read as a Long.
		assertEquals(5L, Fson.fromJson("(java.lang.Long)5", null));
		// A ".class" suffix yields the Class object itself.
		assertEquals(String.class, Fson.fromJson("java.lang.String.class", null));
		// a stored instance is taken as it is; of another class the text stays
		Tool.addInstance("11$1", s);
		assertSame(s, Fson.fromJson("11$1", Shop.class));
		// A path below the stored instance's String name gives null through VCentral as well.
		assertNull(VCentral.getValue("objtest 11$1.name.x.y"));
		assertEquals("11$1", Fson.fromJson("11$1", String.class));
		// "initialize" is compiled as an AnyConstructor
		Shop built = (Shop) Fson.fromJson("{\"initialize\":\"" + Shop.class.getName() + " t = new " + Shop.class.getName()
				+ "(); t.stock = 4; return t;\"}", Shop.class);
		assertEquals(4, built.stock);
		// The initialize form also works for a nested value inside a map.
		HashMap<?, ?> held = (HashMap<?, ?>) Fson.fromJson("{\"s\":{\"initialize\":\"java.util.HashMap t = new java.util.HashMap();"
				+ " t.put(t.getClass().getSimpleName(), t.getClass().getName()); return t;\"}}", HashMap.class);
		// The key comes from getSimpleName and the value from getName, proving the code ran
		// against a real HashMap.
		assertEquals("java.util.HashMap", ((HashMap<?, ?>) held.get("s")).get("HashMap"));
		// string functions and variables inside JSON strings, while a case runs
		HashMap<String, Object> vars = new HashMap<String, Object>();
		vars.put("who", "me");
		// Prepared variables are what "($.who)" reads while a case runs.
		VCentral.prepare(vars);
		// today(yyyy) gives the current year, $.who gives "me", and an unset variable gives the
		// text "null".
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-me-null",
				Fson.fromJson("\"($" + DAY + ".today(yyyy))-($.who)-($.nobody)\"", String.class));
		// The function argument may also be written with escaped quotes.
		assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), Fson.fromJson("\"($" + DAY + ".today(\\\"yyyy\\\"))\"", String.class));
	}

	@Test
	void codeProcessorMacrosAndChecks() throws Exception {
		// ASSERTING becomes asserting, and the other macros map to VCentral or Tool calls. Macro
		// names inside string literals are left alone, a ")" inside a quoted MOCK argument does
		// not end the call, and the body is wrapped in braces.
		String src = CodeProcessor.preProcessMain(null, null, "ASSERTING(0, VGET(\"a\"));OUT(\"VGET(x)\");XROOT(\"<a/>\");"
				+ "ASSERTING(1, XELM(\"/a\"));VSET(o, \"f\", v);java.lang.Object m = MOCK(\"p.C*\", f(\"x)\"));");
		assertEquals("{asserting(0, com.syrino.si.assist.run.VCentral#getValue(\"a\"));com.syrino.si.assist.run.VCentral#logging(\"VGET(x)\");"
				+ "com.syrino.si.assist.run.VCentral#loadXML(\"<a/>\");asserting(1, com.syrino.si.assist.run.VCentral#xmlContent(\"/a\"));"
				+ "com.syrino.si.assist.test.Tool#fieldValue(o, \"f\", v);"
				+ "java.lang.Object m = com.syrino.si.assist.run.VCentral#getFakeObject(new java.lang.String[]{\"p.C*\", f(\"x)\")});}", src);
		src = CodeProcessor.preProcessMain(null, null, "import java.util.List; java.util.ArrayList x = null; List y = x;");
		// Imports are removed and the simple names they covered are fully qualified.
		assertTrue(src.contains(" java.util.List y = x;") && !src.contains("import"), src);
		// "field int count" declares a member: its boxed type goes into _memVars, and every read
		// and write goes through Tool#fieldValue on _parent, where a null value means a read.
		src = CodeProcessor.preProcessMain(null, null, "field int count; count = n; return count;");
		assertEquals("java.lang.Integer", CodeProcessor._memVars.get("count"));
		assertEquals("{java.lang.Object _parent=this; (java.lang.Integer)com.syrino.si.assist.test.Tool#fieldValue(_parent,\"count\",n);"
				+ " return ((java.lang.Integer)com.syrino.si.assist.test.Tool#fieldValue(_parent,\"count\",null));}", src);
		// A "parent=$1" comment makes _parent come from VCentral instead of this.
		src = CodeProcessor.preProcessMain(null, null, "/* parent=$1 */ field int n; return n;");
		assertTrue(src.contains("java.lang.Object _parent=com.syrino.si.assist.run.VCentral#getValue(\"$1\");"), src);
		// Each snippet yields exactly one error, and preProcessMain then returns null instead of
		// code.
		for (String bad : new String[] { "a: while(true){ break a; }", "enum E {A}", "int[][] a = {{1}};", "String s = null;" }) {
			assertTrue(CodeProcessor.checkSyntaxOfCode(bad).startsWith("ERROR:1 errors found."), bad);
			assertNull(CodeProcessor.preProcessMain(null, null, bad), bad);
		}
		// "Label:" inside a string literal is not taken for a statement label.
		assertNull(CodeProcessor.checkSyntaxOfCode("java.lang.String s = \"Label: x\"; return s;"));
		// literals come back as written: a char stays a char, an escaped quote stays escaped
		assertEquals("{char c = 'a'; return \"q\\\"q\" + c;}", CodeProcessor.preProcessMain(null, null, "char c = 'a'; return \"q\\\"q\" + c;"));
		// each call, field and cast gets a variable of its own type, declared before its use
		HashMap<String, Class<?>> types = new HashMap<String, Class<?>>();
		types.put("s", String.class);
		types.put("n", int.class);
		types.put("o", Object.class);
		types.put("r", java.awt.Rectangle.class);
		// Rewritten in place using the name-to-class map built above.
		StringBuilder code = new StringBuilder("return s.substring(n, s.indexOf(\"c\")).length();");
		CodeProcessor.analyzeVarToClass(code, types);
		// Traced: substring goes to String var1 with indexOf left inline as its argument, length
		// goes to int var2, and the return uses var2.
		assertEquals("{java.lang.String var1=s.substring(n,s.indexOf(\"c\"));int var2=var1.length();\n\nreturn var2;}", code.toString());
		code = new StringBuilder("ASSERTING(0, r.getSize().width );");
		CodeProcessor.analyzeVarToClass(code, types);
		// getSize lands in var0; the field access width is read reflectively through getFieldValue
		// and boxed to Integer.
		assertTrue(code.toString().contains("java.lang.Integer var1=(java.lang.Integer)com.syrino.si.assist.test.Tool.getFieldValue(var0,\"width\");"), code.toString());
		code = new StringBuilder("return ((java.lang.String)o).length();");
		CodeProcessor.analyzeVarToClass(code, types);
		// The cast gets a variable of its own, var0, before length is called on it.
		assertTrue(code.toString().contains("java.lang.String var0=((java.lang.String)o);int var1=var0.length();"), code.toString());
		// a comparison or a negation is a boolean return
		assertNull(CodeProcessor.checkReturnType("boolean", "return n > 0;", types));
		assertNull(CodeProcessor.checkReturnType("boolean", "return !(n == 0);", types));
	}

	/** An Inspect assert as AssertRecord builds it: calls on locals, casts of MOCK and VGET texts. */
	@Test
	void inspectorCompilesMacrosOnLocals() {
		// ID 12 matches the instance key "12$1" and the id set on both records below.
		Tool.setCurID("rules", 12);
		Tool.addInstance("12$1", "apple");
		HashMap<String, Object> vars = new HashMap<String, Object>();
		// The variable name contains a space; VGET("a b") must still find it.
		vars.put("a b", "x y");
		VCentral.prepare(vars);
		TestCommandRecord cmd = new TestCommandRecord(0);
		cmd.id = 12;
		cmd.className = Shop.class.getName();
		cmd.methodName = "sell";
		cmd.returnType = "java.lang.String";
		// Each pair is a type and its slot: $1 is a String, $2 an int.
		cmd.setArgTypes("[[java.lang.String,$1],[int,$2]]");
		AssertRecord a = new AssertRecord(0);
		a.id = 12;
		// MOCK("$1") resolves to "apple" stored under 12$1, whose length is 5; VGET("a b") gives
		// "x y", which upper-cases to "X Y".
		a.targetObj = "java.lang.String it = (java.lang.String)MOCK(\"$1\");\nASSERTING(0, new Integer(it.length()));\n"
				+ "java.lang.String v = (java.lang.String)VGET(\"a b\");\nASSERTING(1, v.toUpperCase());";
		// One criterion per ASSERTING index: "$=5" compares for equality with index 0, and "^X Y$"
		// is a pattern for index 1.
		a.criteriaRex = "[\"$=5\",\"^X Y$\"]";
		AssertRecord.setStart(new Date());
		AssertRecord.setEnd(new Date());
		a.evaluate(200, cmd);
		// endTestSuite returns the report text; both asserts must have passed.
		String log = TestLogger.endTestSuite();
		assertTrue(log.contains("failures=\"0\" errors=\"0\"") && log.contains("assertions=\"2\""), log);
	}

	@Test
	void vcentralValuesAndCommands() throws Exception {
		// Drops variables left by earlier methods.
		VCentral.clear();
		Tool.setCurID("rules", 31);
		HashMap<String, Object> vars = new HashMap<String, Object>();
		// Stored under "$.label" but read back as plain "label".
		vars.put("$.label", "hello");
		vars.put("plain", Fson.fromJson("{\"a\":[1,2,3]}", HashMap.class));
		// An "objtest" key is kept as a check in _ASSERTABLES, not as a value.
		vars.put("objtest $_", "x");
		VCentral.prepare(vars);
		Tool.addInstance("31$1", shop("corner", 2));
		assertEquals("hello", VCentral.getValue("label"));
		assertEquals(3, VCentral.getValue("plain.a.length()"));
		assertEquals("corner", ((Shop) VCentral.getValue("$1")).name);
		assertEquals("corner", VCentral.getValue("$1.name"));
		assertEquals("corner", VCentral.getValue("objtest $1.name"));
		// A full instance key with the ID prefix reads the same object as "$1".
		assertEquals(2, VCentral.getValue("objtest 31$1.stock"));
		assertEquals("hello", VCentral.getValue("objtest $.label"));
		assertNull(VCentral.getValue("nothing"));
		// An unknown SQL reference also gives null instead of failing.
		assertNull(VCentral.getValue("dbtest SQL_9"));
		assertTrue(((HashMap<?, ?>) VCentral.getValue("_ASSERTABLES")).containsKey("objtest $_"));
		// a new command drops the checks of the last one, not the variables
		Tool.setCurID("rules", 32);
		// A new command ID with no variables: its checks are dropped, while "label" survives.
		VCentral.prepare(null);
		assertNull(VCentral.getValue("_ASSERTABLES"));
		assertEquals("hello", VCentral.getValue("label"));
		// exec before runs at once, a bare command inside the folder; exec after waits for postExec
		File dir = Files.createTempDirectory("scenario_exec").toFile();
		File script = new File(dir, "mark.sh");
		Files.write(script.toPath(), "#!/bin/sh\ntouch z.txt\n".getBytes(StandardCharsets.UTF_8));
		script.setExecutable(true);
		vars = new HashMap<String, Object>();
		// First element is the working folder and the rest is the command; the bare "mark.sh" is
		// run inside that folder.
		vars.put("exec before", new ArrayList<String>(List.of(dir.getPath(), "mark.sh")));
		vars.put("exec after", new ArrayList<String>(List.of(dir.getPath(), "/usr/bin/touch", "y.txt")));
		VCentral.prepare(vars);
		assertTrue(new File(dir, "z.txt").exists());
		assertFalse(new File(dir, "y.txt").exists());
		// postExec runs the pending "exec after" command, which creates y.txt.
		new TestCommandRecord(0).postExec();
		assertTrue(new File(dir, "y.txt").exists());
		// html2XML: void elements keep their attributes; items and rows without end tags are closed, nested lists kept
		String[][] pages = { { "<img src=\"a.gif\"><table><tr><td>1</td></table>", "concat(//img/@src, //td)", "a.gif1" },
				{ "<ul><li>a<ol><li>x</li></ol></li><li>b</li></ul><p>t", "axbt" }, { "<ul><li>a<li>b<li>c</ul>", "abc" },
				{ "<select><option>d<option>e</select>", "de" }, { "<table><tbody><tr><td>1</td></tr><tbody><tr><td>2</td></tr></table>", "12" } };
		// Each row gives the page, an optional XPath and the expected text; two-element rows
		// compare the whole text, string(/).
		for (String[] p : pages) {
			VCentral.loadXML(VCentral.html2XML("<html><body>" + p[0] + "</body></html>"));
			assertEquals(p[p.length - 1], VCentral.xmlContent(p.length > 2 ? p[1] : "string(/)"), p[0]);
		}
	}

	@Test
	void dayForTestBusinessDays() throws Exception {
		String[] jan1 = { "yyyy/mm/dd", "2025/1/1" };
		// without a holidays file every day is a business day
		assertEquals("2025/01/01", DayForTest.nextBusinessDayAfter(jan1));
		// without a year or a month in the template they are today's, moved on once the day has passed
		assertEquals("01/07", DayForTest.nextBusinessDayAfter(new String[] { "mm/dd", "1/7" }));
		// Text around the day field, here 日, is kept as it is.
		assertEquals("01日", DayForTest.nextBusinessDayAfter(new String[] { "dd日", "1日" }));
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%02d-%d-%02d", now.get(Calendar.YEAR) % 100, (now.get(Calendar.MONTH) + 1) % 10,
				now.get(Calendar.DAY_OF_MONTH)), DayForTest.today(new String[] { "yy-m-dd" }));
		Calendar hol = Calendar.getInstance();
		hol.add(Calendar.DAY_OF_MONTH, 2);
		// A national holiday two days from today, written unpadded like the other entries.
		String holiday = hol.get(Calendar.YEAR) + "/" + (hol.get(Calendar.MONTH) + 1) + "/" + hol.get(Calendar.DAY_OF_MONTH);
		Files.write(new File(in.lib, "holidays_test.txt").toPath(), ("{\"nationals\":[\"2025/1/1\",\"2025/1/2\",\"2025/1/3\",\n\""
				+ holiday + "\"],\"holidays\":[\"saturday\",\"sunday\"]}").getBytes(StandardCharsets.UTF_8));
		// 2025-01-01 is a Wednesday; January 1–3 are national holidays and 4–5 are the weekend, so
		// the answer is Monday the 6th.
		assertEquals("2025/01/06", DayForTest.nextBusinessDayAfter(jan1));
		// January 5 is a Sunday; stepping back past the 4th and the three national holidays lands
		// on Tuesday, December 31.
		assertEquals("2024/12/31", DayForTest.nextBusinessDayBefore(new String[] { "yyyy/mm/dd", "2025/1/5" }));
		// January 7 is a business day, so it is returned unchanged.
		assertEquals("2025/01/07", DayForTest.nextBusinessDayAfter(new String[] { "yyyy/mm/dd", "2025/1/7" }));
		assertEquals(String.format("%d/%02d/%02d", hol.get(Calendar.YEAR), hol.get(Calendar.MONTH) + 1, hol.get(Calendar.DAY_OF_MONTH)),
				DayForTest.nextHoliday(new String[] { "yyyy/mm/dd" }));
		Calendar day = Calendar.getInstance();
		// Expected value: starting from today, skip weekends and the holiday added above, compared
		// by day of year only.
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
				|| day.get(Calendar.DAY_OF_YEAR) == hol.get(Calendar.DAY_OF_YEAR)) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertEquals(String.format("%d%02d%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
				DayForTest.nextBusinessDay(new String[] { "yyyymmdd" }));
		day = Calendar.getInstance();
		// Finds the coming Friday, counting today; the English and Japanese names must both give
		// it.
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		String friday = String.format("%02d/%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		assertEquals(friday, DayForTest.nextWeekday(new String[] { "mm/dd", "Friday" }));
		assertEquals(friday, DayForTest.nextWeekday(new String[] { "mm/dd", "金曜日" }));
	}
}
