/*
 * Runs a test tool in one of three modes chosen from the command-line arguments: a daemon that
 * polls a command file, a batch run that dispatches on a verb, or the case browser window. In
 * daemon mode, each line marked "-qed" is run either as a child "java -jar" process or by calling
 * main again in this JVM, and its marker is then rewritten to "-done". In batch mode, parseArgs
 * turns the arguments into a map of decoded values, and the verb picks the action. For the run
 * verbs, execProcessMode loads the selected cases, runs each one, and writes a report file whose
 * header sums the counts parsed from each run's output. The static contMode flag is set by an
 * in-JVM daemon run; it stops exitingFromFaceless from ending the process so the daemon keeps
 * polling.
 */
package com.syrino.si.assist.run;

import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.EnvironmentData;
import com.syrino.si.assist.test.gui.TestCaseBrowser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class TestSubMain {

	/**
	 * Queue file under the library folder; the daemon deletes and recreates it empty at start, so
	 * earlier lines are never rerun.
	 */
	private static File commandFile = null; 
	/**
	 * Set only when the daemon runs a command inside this JVM, and never cleared; from then on
	 * exits are skipped and the browser window does not end the process on close.
	 */
	private static boolean contMode = false;
	
	public static void main(String[] args) {
		// Only a single "-daemon" argument, in any letter case, selects daemon mode.
		if(args.length == 1 && args[0].equalsIgnoreCase("-daemon")){
			Tool.readEnvironment(false);
			commandFile = Tool._libfile("$LIBDIR\\cmds.q");
			try{
				if(commandFile.exists()){
					commandFile.delete();
				}
				commandFile.createNewFile();
				commandFile.deleteOnExit();
				// Baseline timestamp; the file is read again only after its modification time
				// differs from this.
				Long lastModifiedTime = commandFile.lastModified();
				System.out.println(Messages.getString("TestSubMain.1"));
				// One-second sleeps over 43200 rounds give about 12 hours; target lives across
				// polls, so lines read earlier are not handled again.
				for(int i = 0, target = 0; i < 43200; i++){		//about 12hours
					if(lastModifiedTime != commandFile.lastModified()){
						try {
							List<String>lines = Files.readAllLines(Paths.get(commandFile.getPath()), Charset.forName("UTF-8"));
							// target is the index of the next unread line, so each line is handled
							// at most once; a line without "-qed" is skipped but still counted as
							// read. Every unread line is handled before the next poll.
							while(target < lines.size()){
								String cmdLine = lines.get(target);
								target++;
								if(cmdLine.contains("-qed")){
									// The arguments are the field after the first tab, e.g.
									// "-qed\t-display -caseName:abc" gives parts[1] = "-display
									// -caseName:abc".
									String[] parts = cmdLine.split("\\t");
									System.out.println(cmdLine + ">> doing.");
									int result = -1;
									// With a jar name, the arguments run as "java -jar <jar>.jar
									// ..." in the user folder, and the daemon waits for the child
									// to finish.
									if(Tool.s_jarname.length() > 0){
										String[] options = parts[1].trim().split("\\s");
										String []cmds = new String[options.length + 3];
										cmds[0] = "java";
										cmds[1] = "-jar";
										cmds[2] = Tool.s_jarname + ".jar";
										for(int j = 0; j < options.length; j++){
											cmds[j + 3] = options[j];
										}
										result = Tool.executeCommand(new StringBuilder(), Tool.s_userdir, cmds);
									}
									else{
										// Without a jar, main is re-entered in this JVM with
										// contMode set, so the run's exit calls return instead of
										// ending the daemon; empty arguments open the browser
										// window.
										contMode = true;
										main(parts[1].trim().split("\\s"));
										result = 0;
									}

									// The file is read again because lines may have been added
									// during the run; every line holding "-qed" plus these exact
									// arguments becomes "-done", so a queued duplicate is marked
									// too and skipped by the loop.
									lines = Files.readAllLines(Paths.get(commandFile.getPath()), Charset.forName("UTF-8"));
									String []resultLines = lines.toArray(new String[lines.size()]);
									for(int j = 0; j < resultLines.length; j++){
										resultLines[j] = resultLines[j].replace("-qed\t" + parts[1].trim(), "-done\t" + parts[1].trim());
									}
									if(!Tool.writeAllLines(commandFile.getPath(), resultLines)){
										System.out.println(cmdLine + ">> Failed to write the result.");
									}
									else{
										System.out.println(cmdLine + ">> successfully done.");
									}
									// Taking the time after our own write keeps that write from
									// triggering a reread on the next poll.
									lastModifiedTime = commandFile.lastModified();
								}
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}catch(IOException e2){
				e2.printStackTrace();
				return;
			}
		}
		else if(args.length > 0 && args[0].length() > 0){
			//Batch process
			EnvironmentData env = Tool.readEnvironment(false);
			// The DB mediator child connects by itself, so it must not start a mediator of its own.
			if(env != null && args[0].equals("-remoteDB")) env.remote_db = false;
			Tool.setEnvironment(env);
			if(Tool.debug_mode){
				Tool.alertMSG(null, Messages.getString("TestSubMain.18") + args[0]);
			}
			// The arguments are parsed only after the environment is set, because parseArgs
			// resolves $LIBDIR paths through Tool.
			HashMap<String, Object> argMap = TestSubMain.parseArgs(args);
			if(!argMap.containsKey("verb")){
				Tool.alertMSG(null, "verb option not specified");
				// Outside contMode the process ends here with status -1.
				TestSubMain.exitingFromFaceless(-1);
			}
			else if("execCase".equals(argMap.get("verb"))){
				// The "$" option holds a JSON map of global variables, which are prepared before
				// the case runs.
				if(argMap.containsKey("$")){
					HashMap<String, Object> globalVars = (HashMap<String, Object>) argMap.get("$");
					VCentral.prepare(globalVars);
				}
				TestCommander.runCase(argMap);
			}
			else if("exec&wait".equals(argMap.get("verb"))){
				TestSubMain.execProcessMode(argMap, "close&ContMode");
			}
			else if("display".equals(argMap.get("verb"))){
				TestSubMain.execProcessMode(argMap, "close&ExitMode");
			}
			else if("nodisplay".equals(argMap.get("verb"))){
				TestSubMain.execProcessMode(argMap, "logonly");
			}
			else if(argMap.get("verb").toString().startsWith("#")){
				try {
					Tool.logIfDebug(null, "<ftmsg msg=\"invoking creator in main.\"/>");
					Class<?> clazz = Tool.forName(argMap.get("creator").toString());
					Method method = clazz.getMethod("command", new Class[]{HashMap.class});
					Object ret = method.invoke(Tool.newObject(clazz, null, null), argMap);
					if(((Integer)ret).intValue() != 5){
						TestSubMain.exitingFromFaceless((Integer)ret);
					}
				}
				catch(ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e){
					String	message = "msg=" + e.getMessage();
					message += "\nstack=" + Tool.getStackMessage(e, 0, 10);
					Tool.alertMSG(null, message);
					TestSubMain.exitingFromFaceless(-1);
				}
			}
			else if("delete".equals(argMap.get("verb"))){
			    String caseName = argMap.get("caseName").toString();
				int result = JOptionPane.showConfirmDialog(null, caseName + Messages.getString("TestCaseBrowser.53"));
				// The case is removed only on Yes.
				if(result == JOptionPane.YES_OPTION){
					try {
						Tool._db().removeCase(caseName, Tool.version);
						JOptionPane.showMessageDialog(null, Messages.getString("TestCaseBrowser.38"));
					} catch (SQLException e) {
						Tool.alertMSG(null, Messages.getString("TestCaseBrowser.51") + e.getMessage());
					}
				}
			}
			else if("env".equals(argMap.get("verb"))){
				env = Tool.openEnvironmentDialog(null, env);
				if(env != null){
			        // The environment is saved only when the dialog returns one; the process then
			        // exits with 0 either way.
			        Tool.saveEnvironment(env);
				}
				TestSubMain.exitingFromFaceless(0);
			}
			else if("remoteDB".equals(argMap.get("verb"))){
				DBMediator db = new DBMediator();
				db.execMain(argMap);
			}
		}
		else{
			//FrameMode
			TestCaseBrowser mFrame = new TestCaseBrowser();
			// In contMode, closing the window must not end the daemon's JVM.
			if(TestSubMain.contMode == false){
				mFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);//Application closes window
			}
			mFrame.setLocationRelativeTo(null);
			// setBounds runs after the centering call, so the window finally sits at 12,12 with a
			// size of 800x480.
			mFrame.setBounds(12, 12, 800, 480);
			mFrame.setVisible(true);
		}
		return;
	}

	//arguments utility
	private static HashMap<String, Object> parseArgs(String []args){
		HashMap<String, Object> map = new HashMap<String, Object>();
		Pattern p = Pattern.compile("^\\-([^:\\s]+?):(.*)$");
		for(int i = 0; i < args.length; i++){
			Matcher m = p.matcher(args[i]);
			if(m.find()){
				String key = m.group(1);
				String value = m.group(2);
				value = value.replaceFirst("^(')(.*)(')$","$2"); //quoted by ' 
				// testcase values skip the rest4CMD step applied to every other key.
				if(!key.equals("testcase")){
					value = Tool.rest4CMD(value);
				}
				// A properties JSON object is also copied into system properties, and values
				// starting with $LIBDIR become absolute library paths.
				if(key.equals("properties") && value.startsWith("{") && value.endsWith("}")){
					HashMap<String, String> propMap = (HashMap<String, String>) Tool.getObjectfromJSON(HashMap.class, value);
					for(Map.Entry<String, String> entry : propMap.entrySet()){
						if(entry.getValue().startsWith("$LIBDIR")){
							File path = Tool._libfile(entry.getValue());
							System.setProperty(entry.getKey(), path.getAbsolutePath());
						}
						else{
							System.setProperty(entry.getKey(), entry.getValue());					
						}
					}
				}
				map.put(key, Tool.getObjectfromJSON(null, value));
			}
			else if(args[i].startsWith("-") && !map.containsKey("verb")){
				map.put("verb", args[i].substring(1));
			}
		}
		Tool.logIfDebug(null, "<ftmsg msg=\"end of the parsing arguments.\"/>");
		return map;
	}

	/**
	 * In contMode this returns, and the caller carries on after the call.
	 */
	private static void exitingFromFaceless(int status){
		Tool.logIfDebug(null, "<ftmsg msg=\"exiting now.\"/>");
		if(TestSubMain.contMode == false){
			Tool.destroy();
			System.exit(status);
		}
	}

	//runs the test cases and writes the test report
	private static void execProcessMode(HashMap<String, Object> args, String mode){
		Tool.logIfDebug(null, "<ftmsg msg=\"start in execProcessMode. mode=" + mode + "\"/>");
		String userDir = Tool.s_userdir;
		ArrayList<TestCaseRecord> cases = null;
		String logFileName = "log.txt";
		String version = Tool.version;
		String caseName = "";
		
		if(args.containsKey("v")){
			version = args.get("v").toString();
		}
		//order specified by testcase is higher than all
		if(args.containsKey("testcase")){	
			Object arrayValue = args.get("testcase");
			String[] strs = null;
			if(List.class.isAssignableFrom(arrayValue.getClass())){
				ArrayList<Object> list = (ArrayList<Object>)arrayValue;
				strs = new String[list.size()];
				for(int i = 0; i < strs.length; i++){
					strs[i] = list.get(i).toString();
				}
			}
			else{
				// A non-list value is parsed as a JSON string array before being turned into a
				// record.
				strs = (String[])Tool.getObjectfromJSON(String[].class, arrayValue.toString());
			}
			TestCaseRecord rec = new TestCaseRecord(0, strs);
			caseName = rec.name;
			cases = Tool._db().getTestCaseList(rec.name, rec.begin, rec.end, "", version);
			if(rec.description != null && rec.description.length() > 0){
				// The record's description names the log, and ".txt" is added when there is no
				// dot, e.g. "report" becomes "report.txt" and then "<logFolder>/report.txt".
				logFileName = rec.description;
			}
			if(logFileName.indexOf(".") < 0){
				logFileName += ".txt";
			}
			// An empty selection exits with status 1, or returns in contMode.
			if(cases.size() == 0){
				Tool.alertMSG(null, args.get("testcase").toString() + Messages.getString("TestSubMain.35"));
				TestSubMain.exitingFromFaceless(1);
				return;
			}
		}
		else if(args.containsKey("caseName")){
			caseName = args.get("caseName").toString();
			cases = Tool._db().getTestCaseList(caseName, 0, 0, "", version);
			if(cases.size() == 0){
				Tool.alertMSG(null, caseName + Messages.getString("TestSubMain.36"));
				TestSubMain.exitingFromFaceless(1);
				return;
			}
		}
		else{
			cases = Tool._db().getTestCaseList("%", 0, 0, "", version);
			caseName = "all";
			if(cases.size() == 0){
				Tool.alertMSG(null, Messages.getString("TestSubMain.38"));
				TestSubMain.exitingFromFaceless(1);
				return;
			}
		}
		if("close&ExitMode".equals(mode)){
			Tool.initStatusWin(true);
		}
		else if("close&ContMode".equals(mode)){
			Tool.initStatusWin(false);
		}
		// A name without a separator is placed in the log folder.
		if(logFileName.indexOf(File.separatorChar) < 0){
			logFileName = Tool.logFolder + File.separator + logFileName;
		}
		File logFile = new File(logFileName);
		PrintStream log = null;
		try {
			if (!logFile.exists()){
				logFile.createNewFile();
			}
			// false opens the log for overwrite, so an earlier report is replaced.
			log = new PrintStream(new FileOutputStream(logFile , false));//overwrite
		} catch (IOException e) {
			Tool.alertMSG(null, "filename=" + logFileName + " msg=" + e.getMessage());
			e.printStackTrace();
			return;
		}
		String head = "<?xml version=\"1.0\" ?>"; 
		// These placeholders are replaced after the loop with the summed counts.
		head += "<testsuites disabled=\"$DISABLED\" skipped=\"$SKIPPED\" assertions=\"$ASSERTIONS\" errors=\"$ERRORS\" failures=\"$FAILURES\" name=\"" + caseName + "\" tests=\"$TESTS\">";

		// Options are passed to every child run, each as an argument of its own, with -$, -v and
		// -properties values escaped again.
		ArrayList<String> options = new ArrayList<String>();
		if(args.containsKey("$")){
			options.add("-$:" + Tool.esq4CMD(Tool.getJSONfromObject(args.get("$"))));
		}
		if(args.containsKey("v")){
			options.add("-v:" + args.get("v"));
		}
		if(args.containsKey("properties")){
			options.add("-properties:" + Tool.esq4CMD(Tool.getJSONfromObject(args.get("properties"))));
		}
		if(args.containsKey("onlyauto")){
			options.add("-onlyauto:" + args.get("onlyauto"));
		}

		// Child runs get -child_mode:true under the same condition that later picks the
		// child-process path.
		if(Tool.process_mode || "close&ExitMode".equals(mode) || "logonly".equals(mode)){
			options.add("-child_mode:true");
		}
		int errorCount = 0;
		int failCount = 0;
		int skipCount = 0;
		int disabledCount = 0;
		int assertCount = 0;
		int allCount = 0;
		String result = "";

		for(int i = 0; i < cases.size(); i++){
			String caseNameEscaped = cases.get(i).name;
			caseNameEscaped = Tool.esq4CMD(caseNameEscaped);
			StringBuilder output = new StringBuilder();
			if(Tool.process_mode || "close&ExitMode".equals(mode) || "logonly".equals(mode)){
				String cmd = Tool.s_jarname + ".jar";
				Object editMode = args.get("editmode");
				if(editMode == null){
					editMode = "false";
				}
				Tool.logIfDebug(null, "execCase in execProcessMode. cmd=" + cmd + " " + caseNameEscaped);
				// Each case name is escaped before it is passed to the child.
				ArrayList<String> command = new ArrayList<String>(List.of("java", "-jar", cmd, "-execCase", "-editmode:" + editMode, "-caseName:" + caseNameEscaped));
				command.addAll(options);
				int exitCode = Tool.executeCommand(output, userDir, command.toArray(new String[0]));
				// A stop at a test is reported with its id, e.g. exit code 1003 is shown as 3.
				int stoppedId = Tool.stoppedTestId(exitCode, output);
				// A stop at a test takes precedence over the exit-code alert.
				if(stoppedId > 0){
					Tool.alertMSG(null, Messages.getString("TestCaseBrowser.56") + Integer.toString(stoppedId) + "!");
				}
				else if(exitCode > 0){
					Tool.alertMSG(null, cmd + " failed in " + userDir + ".(ExitCode=" + Integer.toString(exitCode) + ")\n" + output);
				}
				if(output.length() > 0){
					log.append(output);
					// Every matching attribute in the child output is added up, e.g. tests="3"
					// failures="1" adds 3 to allCount and 1 to failCount.
					Pattern p = Pattern.compile("(errors|tests|failures|skipped|disabled|assertions)=\"(\\d+)\"");
					Matcher m = p.matcher(output);
					while(m.find()){
						int num = Integer.valueOf(m.group(2));
						switch(m.group(1)){
						case "errors": errorCount += num; break;
						case "failures": failCount += num; break;
						case "skipped": skipCount += num; break;
						case "disabled": disabledCount += num; break;
						case "assertions": assertCount += num; break;
						case "tests": allCount += num; break;
						}
					}
					// In modes other than logonly, the accumulated output of all cases so far is
					// shown again after each case.
					if(!mode.equals("logonly")){
						result += output;
						Tool.displayResult(result);
					}
				}
			}
			else{
				args.put("caseName", cases.get(i).name);
				// Without child processes, the case runs in this JVM, and args is changed in place
				// to name it.
				TestCommander.runCase(args);
			}
		}
		Tool.logIfDebug(null, Messages.getString("TestSubMain.57"));

		if(log != null){
			log.append("</testsuites>");
			log.close();

			head = head.replace("$SKIPPED", Integer.toString(skipCount));
			head = head.replace("$DISABLED", Integer.toString(disabledCount));
			head = head.replace("$TESTS", Integer.toString(allCount));
			// The assertion total is halved with integer division, so 7 becomes 3.
			head = head.replace("$ASSERTIONS", Integer.toString(assertCount / 2));
			head = head.replace("$FAILURES", Integer.toString(failCount));
			head = head.replace("$ERRORS", Integer.toString(errorCount));

			BufferedReader nextIn = null;
			BufferedWriter nextOut = null;
			try {
				// The header is written first, then the log is copied to "<name>2". readLine drops
				// line breaks, so the copied content is joined without them.
				nextIn = new BufferedReader(new FileReader(logFileName));
				nextOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFileName + "2")));

				nextOut.write(head);
				String buffer = null;
				while ((buffer = nextIn.readLine()) != null){
					nextOut.write(buffer);
				}
				nextIn.close();
				nextOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File tempFile = new File(logFileName);
			// The original log is replaced by the rewritten copy through delete and rename.
			tempFile.delete();
			File newFile = new File(logFileName + "2");
			newFile.renameTo(new File(logFileName));
		}
		// close&ContMode returns to the caller; other modes exit with 0 (or return in contMode), and
		// close&ExitMode first waits on the display.
		if(!mode.equals("close&ContMode")){
			if("close&ExitMode".equals(mode)){
				Tool.waitDisplayEvent();
			}
			TestSubMain.exitingFromFaceless(0);
		}
	}
}
