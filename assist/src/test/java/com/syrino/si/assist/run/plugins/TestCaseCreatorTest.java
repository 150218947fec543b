/*
 * Checks two parts of the creator base through one ObjectTestCreator: how lookupTestCaseWithLength
 * finds room for a case's command IDs, and how renameReqfile moves a request file between state
 * suffixes. Both tests share one in-process install, so a header that one test stores stays in the
 * database for the other. setUp connects in process and sets child mode, and close undoes both.
 */
package com.syrino.si.assist.run.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrino.si.assist.Install;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The base of the creators, through ObjectTestCreator: the room for a case, the request file states. */
class TestCaseCreatorTest {
	static Install in;
	static TestCaseCreator creator = new ObjectTestCreator();

	@BeforeAll
	static void setUp() throws Exception {
		in = new Install("db_scenario_creator");
		in.useInProcess();
		Tool.child_mode = true;
	}

	@AfterAll
	static void close() {
		Tool.child_mode = false;
		Tool.destroy();
	}

	/**
	 * State 2 makes the record new, so getUpdateSQL gives an insert of a header with this range
	 * and the include "base".
	 */
	private static void store(String name, int begin, int end) throws Exception {
		TestCaseRecord r = new TestCaseRecord(2);
		r.name = name;
		r.begin = begin;
		r.end = end;
		r.include = "base";
		in.execute(r.getUpdateSQL());
	}

	@Test
	void lookupKeysForRoom() throws Exception {
		// With no stored header, the answer is one new header under key 1 that carries the asked
		// name.
		HashMap<Integer, TestCaseRecord> m = creator.lookupTestCaseWithLength("alpha", 3);
		assertEquals(Set.of(1), m.keySet());
		assertEquals("alpha", m.get(1).name);
		store("alpha", 1, 100);
		m = creator.lookupTestCaseWithLength("alpha", 3);
		// The stored range 1..100 holds 3 commands, so the existing header comes back under key 0.
		assertEquals(Set.of(0), m.keySet());
		assertEquals(1, m.get(0).begin);
		// too small: a new range after the highest End takes over the header, the old one goes
		m = creator.lookupTestCaseWithLength("alpha", 98);
		// 98 commands do not fit in 1..100. The new header under key 1 starts at 101, after the
		// highest End, and keeps the include. The old header comes back under key -1, marked
		// removed.
		assertEquals(Set.of(1, -1), m.keySet());
		assertTrue(m.get(-1).removed);
		assertEquals(1, m.get(-1).begin);
		assertEquals(101, m.get(1).begin);
		assertTrue(m.get(1).end - m.get(1).begin >= 100);
		assertEquals("base", m.get(1).include);
		// LIKE would take "a_c" for "abc"; only the same name counts
		store("abc", 200, 300);
		// Only "abc" is stored, so "a_c" finds no match and is handed back as a new header.
		assertEquals(Set.of(1), creator.lookupTestCaseWithLength("a_c", 3).keySet());
	}

	@Test
	void renameReqfileMovesState() throws Exception {
		File req = new File(in.lib, "_object.req");
		File doing = new File(in.lib, "_object.doing");
		Files.write(req.toPath(), "1".getBytes(StandardCharsets.UTF_8));
		assertTrue(creator.renameReqfile(req, "req", "doing"));
		Files.write(req.toPath(), "2".getBytes(StandardCharsets.UTF_8));
		// The second rename succeeds even though a .doing file already exists, and that file now
		// holds the new content "2".
		assertTrue(creator.renameReqfile(req, "req", "doing"));
		assertEquals("2", new String(Files.readAllBytes(doing.toPath()), StandardCharsets.UTF_8));
		assertFalse(req.exists());
		// The request file was moved away, so there is nothing left to rename.
		assertFalse(creator.renameReqfile(req, "req", "error"));
	}
}
