package com.syrino.si.assist.run.plugins;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.DBService;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Base of the creators that build test cases from markup. Its own verb "#create" reads the markup
 * file given by "file" and hands the text to createTestRecords; the subclasses add their verbs.
 */
public abstract class TestCaseCreator {

	/**
	 * Returns the exit status of the verb: the result of createTestRecords, or -1 when the verb is
	 * unknown or the file cannot be read.
	 */
	public int command(HashMap<String, Object> jsonMap) {
		String verb = jsonMap.get("verb").toString();
		if(!"#create".equals(verb)){
			Tool.alertMSG(null, verb + Messages.getString("TestCaseCreator.0") + getClass().getName());
			return -1;
		}
		File t_file = Tool._libfile(String.valueOf(jsonMap.get("file")));
		try {
			String t_text = String.join("\n", Files.readAllLines(t_file.toPath(), Charset.forName(Tool.charset)));
			return createTestRecords(t_text);
		} catch (IOException e) {
			Tool.alertMSG(null, Messages.getString("TestCaseCreator.1") + t_file.getPath() + " " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Builds and saves the records of the markup; 0 on success, a negative value otherwise.
	 */
	protected abstract int createTestRecords(String fdata);

	/**
	 * Finds room for a case of length commands. Key 0: the stored case, big enough to be reused.
	 * Key 1: a new case after the highest End, taking over the header of a stored case that is
	 * too small, which is then marked removed under key -1. Null without a database.
	 */
	protected HashMap<Integer, TestCaseRecord> lookupTestCaseWithLength(String caseName, int length) {
		DBService t_db = Tool._db();
		if(t_db == null) return null;
		HashMap<Integer, TestCaseRecord> t_map = new HashMap<Integer, TestCaseRecord>();
		TestCaseRecord t_old = null;
		// LIKE treats '_' and '%' as wildcards, so only the exact name is taken.
		for(TestCaseRecord t_rec : t_db.getTestCaseList(caseName, 0, 0, Tool.group_code, Tool.version)){
			if(t_rec.name.equals(caseName)) t_old = t_rec;
		}
		// the ids run up to begin+length+1 and stay below End
		int t_need = length + 2;
		if(t_old != null && t_old.end - t_old.begin >= t_need){
			t_map.put(0, t_old);
			return t_map;
		}
		TestCaseRecord t_new = t_db.getNewTestCase(Tool.version);
		if(t_new == null) return null;
		t_new.name = caseName;
		if(t_new.end - t_new.begin < t_need) t_new.end = t_new.begin + t_need;
		if(t_old != null){
			t_new.description = t_old.description;
			t_new.include = t_old.include;
			t_new.loggable = t_old.loggable;
			t_old.removed = true;
			t_map.put(-1, t_old);
		}
		t_map.put(1, t_new);
		return t_map;
	}

	/**
	 * Moves a request file through its states, e.g. "_object.req" to "_object.doing"; an old file
	 * of the target state is replaced.
	 */
	protected boolean renameReqfile(File reqfile, String from, String to) {
		String t_base = reqfile.getPath().replaceFirst("\\.[^.]*$", "");
		File t_to = new File(t_base + "." + to);
		if(t_to.exists()) t_to.delete();
		return new File(t_base + "." + from).renameTo(t_to);
	}
}
