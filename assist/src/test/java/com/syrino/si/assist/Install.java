package com.syrino.si.assist;

import com.syrino.si.assist.test.Tool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A fresh install of the built program, as a user sets it up: a folder with assist.jar and its lib
 * folder assist_lib (createtable.sql and a tclenv.json), an empty database of its own on the local
 * PostgreSQL with the tables, the test classes as the classes under test, and a fake folder.
 */
public class Install {
	public final File dir;
	public final File lib;
	public final String dbName;

	public Install(String dbName) throws Exception {
		this.dbName = dbName;
		dir = Files.createTempDirectory("assist_" + dbName).toFile();
		lib = new File(dir, "assist_lib");
		lib.mkdirs();
		new File(dir, "fake").mkdirs();
		File jar = new File("target/assist.jar");
		if(jar.exists()) Files.copy(jar.toPath(), new File(dir, "assist.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("lib/createtable.sql").toPath(), new File(lib, "createtable.sql").toPath());
		writeEnv("");
		try(Connection c = connect("postgres"); Statement s = c.createStatement()){
			s.execute("drop database if exists \"" + dbName + "\"");
			s.execute("create database \"" + dbName + "\"");
		}
		try(Connection c = connect(dbName); Statement s = c.createStatement()){
			for(String line : Files.readAllLines(new File("lib/createtable.sql").toPath())) s.execute(line);
		}
	}

	/** Writes tclenv.json; extra holds more "key":value pairs, e.g. "remote_db":true. */
	public void writeEnv(String extra) throws Exception {
		String json = "{\"vendor\":\"postgresql\",\"serverName\":\"localhost\",\"port\":\"5432\",\"dbName\":\"" + dbName
				+ "\",\"encode\":\"UTF-8\",\"uID\":\"postgres\",\"pwd\":\"postgres\",\"caseSize\":100"
				+ ",\"fakedir\":\"" + new File(dir, "fake").getAbsolutePath() + "\""
				+ ",\"rootDirs\":[\"" + new File("target/test-classes").getAbsolutePath() + "\"]"
				+ ",\"logdir\":\"" + dir.getAbsolutePath() + "\""
				+ (extra.length() > 0 ? "," + extra : "") + "}";
		Files.write(new File(lib, "tclenv.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	public Connection connect() throws Exception {
		return connect(dbName);
	}

	private static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "postgres", "postgres");
	}

	/** The first column of every row of a query. */
	public List<String> query(String sql) throws Exception {
		ArrayList<String> rows = new ArrayList<String>();
		try(Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)){
			while(r.next()) rows.add(r.getString(1));
		}
		return rows;
	}

	public void execute(String sql) throws Exception {
		try(Connection c = connect(); Statement s = c.createStatement()){
			s.execute(sql);
		}
	}

	/**
	 * Runs java -jar assist.jar with the arguments in the install folder; output and stderr merged.
	 * A run still going after five minutes is ended with what it started, and its exit code is -1.
	 */
	public Result run(String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", "assist.jar"));
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("assist_run", ".out");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		p.getOutputStream().close();
		boolean ended = p.waitFor(300, TimeUnit.SECONDS);
		if(!ended) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly().waitFor();
		}
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		return new Result(ended ? p.exitValue() : -1, ended ? text : "still running after 300 s: " + text);
	}

	/**
	 * Answers the next window of this title as a person would: clicks into it, then types the keys
	 * (xdotool key names, e.g. "Return"). Returns at once; the answer waits up to a minute.
	 */
	public static Process answer(String title, String... keys) throws Exception {
		return Screen.xdotool(60, title, "xdotool mousemove --window $W 10 10 click 1 sleep 0.5 key --delay 300 " + String.join(" ", keys));
	}

	/** Points the program's own classes in this JVM at this install, as the jar's start does. */
	public void useInProcess() {
		Tool.destroy();
		Tool.init(false);
		Tool.s_userdir = dir.getAbsolutePath();
		Tool.s_jarname = "assist";
		Tool.readEnvironment(true);
	}

	public static class Result {
		public final int code;
		public final String out;
		Result(int code, String out) {
			this.code = code;
			this.out = out;
		}
		@Override
		public String toString() {
			return "exit " + code + ": " + out;
		}
	}
}
