package com.syrino.si.assist.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.Screen;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Creators, fakes and the scenario facilities from the jar: cases written by ObjectTestCreator
 * from the markup in src/test/resources/scenario, run as a child with -execCase.
 */
class ScenarioIT {
	static final String CREATOR = "-creator:com.syrino.si.assist.run.plugins.ObjectTestCreator";
	static final String PKG = "com.syrino.si.assist.sample.scenario.";
	static final String CLEAN = "failures=\"0\" errors=\"0\"";
	static Install in;

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_scenario");
	}

	/** -#create with a markup file of the resources; @DIR@ stands for the install folder. */
	private static void create(String name) throws Exception {
		markup(name, new String(Files.readAllBytes(new File("src/test/resources/scenario/" + name).toPath()), StandardCharsets.UTF_8));
	}

	private static void markup(String name, String text) throws Exception {
		File file = new File(in.dir, name);
		Files.write(file.toPath(), text.replace("@DIR@", in.dir.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
		Install.Result r = in.run("-#create", CREATOR, "-file:" + file.getAbsolutePath());
		assertEquals(0, r.code, r.out);
	}

	private static String runCase(String name, String... more) throws Exception {
		String[] args = new String[3 + more.length];
		args[0] = "-execCase";
		args[1] = "-caseName:" + name;
		args[2] = "-child_mode:true";
		System.arraycopy(more, 0, args, 3, more.length);
		return in.run(args).out;
	}

	/** Ids of the $replay commands of a case. */
	private static List<String> replays(String name) throws Exception {
		return in.query("select \"ID\" from \"tbl_TestCommandRecord\" where \"TestCase\"='" + name
				+ "' and \"MethodName\" like '$replay%' order by \"ID\"");
	}

	/** Stores an Inspect assert for a command as the editor does. */
	private static void inspect(String id, String code, String... criteria) throws Exception {
		AssertRecord a = new AssertRecord(2);
		a.id = Integer.parseInt(id);
		a.targetObj = code;
		a.criteriaRex = Tool.getJSONfromObject(criteria);
		in.execute(a.getUpdateSQL());
	}

	/** The snapshot case of the markup replays the method with each cmd block's changes. */
	@Test
	void objectCaseFromMarkup() throws Exception {
		create("shop.txt");
		String out = runCase("shop_sell");
		assertTrue(out.contains("tests=\"2\" " + CLEAN) && out.contains("assertions=\"2\""), out);
		// a String receiver: the //? lines of a replay check it, and the snapshot's value stays
		create("concat.txt");
		out = runCase("concat_demo");
		assertTrue(out.contains("tests=\"2\" failures=\"1\" errors=\"0\""), out);
		// a replay whose call fails keeps its own argument for a later lookup
		markup("cut.txt", "<testcase name=\"cut_demo\" class=\"java.lang.String\" method=\"substring\" arg_types=\"int\" rtype=\"java.lang.String\" include=\"\">\n"
				+ "$0\t\"abc\",\n$1\t1\n</testcase>\n<cmd>$1?5</cmd>\n<cmd>$1?2</cmd>\n");
		List<String> ids = replays("cut_demo");
		inspect(ids.get(1), "ASSERTING(0, getInstance(\"" + ids.get(0) + "$1\"));\nASSERTING(1, $_);", "$=5", "$=c");
		out = runCase("cut_demo");
		assertTrue(out.contains("tests=\"2\" failures=\"0\" errors=\"1\""), out);
	}

	/** #xmlmap builds the object of _object.req; #outline writes the method picked in the dialog. */
	@Test
	void xmlmapAndOutline() throws Exception {
		File req = new File(in.lib, "_object.req");
		File res = new File(in.lib, "_object.res");
		Files.write(req.toPath(), (PKG + "Shop s = new " + PKG + "Shop();\ns.name = \"kiosk\";\nreturn s;\n").getBytes(StandardCharsets.UTF_8));
		Install.Result r = in.run("-#xmlmap", CREATOR, "-class:" + PKG + "Shop");
		assertEquals(0, r.code, r.out);
		String xml = new String(Files.readAllBytes(res.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<name name=\"java.lang.String\">kiosk</name><stock name=\"int\">0</stock>"), xml);
		assertTrue(new File(in.lib, "_object.done").exists() && !req.exists());

		Files.write(req.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		Process answer = Screen.xdotool(60, "Select Class and Method",
				"xdotool mousemove --window $W 60 140 click 1 sleep 0.5 mousemove --window $W 240 420 click 1");
		r = in.run("-#outline", CREATOR, "-class:" + PKG + "Shop");
		answer.waitFor();
		assertEquals(0, r.code, r.out);
		assertEquals("<class name=\"" + PKG + "Shop\"/><method name=\"sell\"/><$_ type=\"java.lang.String\"/><$0 type=\"" + PKG
				+ "Shop\"/><$1 type=\"java.lang.String\"/><$2 type=\"int\"/>", new String(Files.readAllBytes(res.toPath()), StandardCharsets.UTF_8));

		// a class whose interface extends one that is not there is offered too, and its final method by its name
		ClassPool pool = new ClassPool(true);
		CtClass named = pool.makeInterface(PKG + "Named", pool.makeInterface(PKG + "Gone"));
		CtClass tag = pool.makeClass(PKG + "Tag");
		tag.addInterface(named);
		tag.addMethod(CtNewMethod.make("public final String name() { return \"t\"; }", tag));
		named.writeFile(new File(in.dir, "fake").getPath());
		tag.writeFile(new File(in.dir, "fake").getPath());
		Files.write(req.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		Process alert = Install.answer("Message", "Return");
		answer = Screen.xdotool(60, "Select Class and Method",
				"xdotool mousemove --window $W 60 140 click 1 sleep 0.5 mousemove --window $W 240 420 click 1");
		r = in.run("-#outline", CREATOR, "-class:" + PKG + "Tag");
		answer.waitFor();
		alert.destroy();
		assertEquals(0, r.code, r.out);
		assertEquals("<class name=\"" + PKG + "Tag\"/><method name=\"name\"/><$_ type=\"java.lang.String\"/><$0 type=\"" + PKG + "Tag\"/>",
				new String(Files.readAllBytes(res.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * A non-POJO argument of an interface is a fake; label comes from its JSON table, price
	 * from the method stored for it once the fakes are rebuilt; MOCK in the assert gives the same fake.
	 * A class with a stored fake method built from JSON is its fake, with the JSON's values.
	 */
	@Test
	void fakeArgumentRunsWithItsStoredMethod() throws Exception {
		create("cashier.txt");
		markup("pay.txt", "<testcase name=\"cashier_pay\" class=\"" + PKG + "Cashier\" method=\"pay\" arg_types=\"" + PKG
				+ "Purse, int\" rtype=\"java.lang.String\" include=\"\">\n$0\t{},\n$1\t{\"owner\":\"zoe\",\"coins\":7},\n$2\t3\n</testcase>\n"
				+ "<cmd>//? objtest $_ : \"^ann pays 3 of 7$\"</cmd>\n");
		FakeMethodRecord f = new FakeMethodRecord(2);
		f.className = PKG + "Supplier";
		f.methodName = "price";
		f.argTypes = new String[] { "java.lang.String" };
		f.source = "return $1.length() * 10;";
		in.execute(f.getUpdateSQL());
		f.className = PKG + "Purse";
		f.methodName = "getOwner";
		f.argTypes = new String[0];
		f.source = "return \"ann\";";
		in.execute(f.getUpdateSQL());
		in.useInProcess();
		Tool.child_mode = true;
		try {
			assertTrue(Tool.refleshFakes());
		} finally {
			Tool.child_mode = false;
			Tool.destroy();
		}
		inspect(replays("cashier_total").get(0), PKG + "Supplier s = (" + PKG + "Supplier)MOCK(\"" + PKG + "Supplier*\");\n"
				+ "ASSERTING(0, new Integer(s.price(\"pear\")));\nASSERTING(1, $_);", "$=40", "^red 100$");
		String out = runCase("cashier_total");
		assertTrue(out.contains("tests=\"1\" " + CLEAN) && out.contains("assertions=\"2\""), out);
		out = runCase("cashier_pay");
		assertTrue(out.contains("tests=\"1\" " + CLEAN) && out.contains("assertions=\"1\""), out);
	}

	/** The included case patches Spell.word from its stored body before the class is loaded. */
	@Test
	void codeFairyPatchesForLaterCommands() throws Exception {
		create("fairy.txt");
		create("spell.txt");
		String out = runCase("spell_use");
		assertTrue(out.contains("tests=\"1\" " + CLEAN) && out.contains("assertions=\"1\""), out);
	}

	/**
	 * The verbs dbadd/dbtest/dbset on a second database, exec before/after, variables from -$ and
	 * //? $.name, a DayForTest string, and the macros of an Inspect assert.
	 */
	@Test
	void scenarioFacilitiesInsideACase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists db_scenario_target");
			s.execute("create database db_scenario_target");
		}
		try (Connection c = target(); Statement s = c.createStatement()) {
			s.execute("create table stock(item text, qty integer)");
			s.execute("insert into stock values('apple',10)");
		}
		create("inside.txt");
		List<String> ids = replays("shop_inside");
		inspect(ids.get(0), "ASSERTING(0, VGET(\"who\"));\nASSERTING(1, VGET(\"dbtest SQL_1\"));\nASSERTING(2, $_);",
				"^cmd$", "select 1", "^corner:\\d{4}/\\d\\d/\\d\\dx4 left 6$");
		inspect(ids.get(1), "ASSERTING(0, VGET(\"label\"));\njava.lang.String d = (java.lang.String)VGET(\"dbtest SQL_3\");\n"
				+ "ASSERTING(1, d);\nXROOT(\"<shop><item>pear</item></shop>\");\nASSERTING(2, XELM(\"/shop/item\"));\n"
				+ "OUT(\"sold \" + $_);\nVSET($0 , \"name\", \"kiosk\");\nASSERTING(3, VGET(\"$0.name\"));\n"
				+ "java.lang.String item = (java.lang.String)MOCK(\"$1\");\nASSERTING(4, new Integer(item.length()));",
				"^hello$", "select 1", "^pear$", "^kiosk$", "$=10");
		String out = runCase("shop_inside", "-$:{\"who\":\"cmd\"}");
		assertTrue(out.contains(CLEAN) && out.contains("assertions=\"8\"") && out.contains("@out&gt;&gt;  sold corner:"), out);
		assertTrue(new File(in.dir, "before.txt").exists() && new File(in.dir, "after.txt").exists());
		try (Connection c = target(); Statement s = c.createStatement()) {
			assertTrue(s.executeQuery("select * from stock where item='pear'").next());
		}
	}

	private static Connection target() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/db_scenario_target", "postgres", "postgres");
	}
}
