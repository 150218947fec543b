/*
 * Serves two file-based requests and turns XML test-case text into stored records. `command` sends
 * "#xmlmap" and "#outline" to private handlers. Each handler writes its answer to the
 * `_object.res` file in the library directory and moves the `_object.req` request through req,
 * doing, done or error states via `renameReqfile`. `createTestRecords` parses one `<testcase>`
 * block into maps of command, object and assert records keyed by id. It then clears any existing
 * case and saves the maps together through `Tool._db()`. The `make*` helpers add to those shared
 * maps in place, so the order in which they are called decides which record's JSON is appended
 * first.
 */
package com.syrino.si.assist.run.plugins;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.ObjectRecord;
import com.syrino.si.assist.test.Record;
import com.syrino.si.assist.test.TestCaseRecord;
import com.syrino.si.assist.test.TestCommandRecord;
import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.ClassReadDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.NotFoundException;

/**
 * Creator that uses only objects.
 */
public class ObjectTestCreator extends TestCaseCreator {
    /**
     * Executes a command and returns the result.
     *
     * @param jsonMap - the command parameters.
     * @return the success of the command.
     */
    @Override
    public int command(HashMap<String, Object> jsonMap) {
        // The map must carry a "verb" entry, because `toString()` is called on it directly.
        String verb = jsonMap.get("verb").toString();

        // Only these two verbs are handled here; every other verb, with its full map, goes to the
        // inherited `command`.
        switch (verb) {
            case "#xmlmap":
                return getXMLStructure(jsonMap);
            case "#outline":
                return getClassOutline(jsonMap);
            default:
                return super.command(jsonMap);
        }
    }

    /**
     * Lets the user pick a class and method in a dialog, then answers the request with an XML-like
     * outline of that method's slots. Returns -1 if the request file is missing or the result
     * cannot be written, and 0 otherwise, including when nothing was picked and the request is
     * only marked as error.
     */
    private int getClassOutline(HashMap<String, Object> jsonMap) {
        String class_name = "";
        String method = null;
        String str = "";

        // A missing or null "class" leaves the name empty, so the dialog opens without a preset
        // class.
        if (jsonMap.containsKey("class") && jsonMap.get("class") != null) {
            class_name = jsonMap.get("class").toString();
        }

        TestCommandRecord cmd = new TestCommandRecord(2);
        cmd.className = class_name;
        // The dialog's `className`, `methodName` and `objs` fields are read once it is shown; if
        // the user picks nothing, `str` stays empty.
        ClassReadDialog dlg = new ClassReadDialog(null, Tool.target_dirs, cmd);
        dlg.setVisible(true);

        // Both a class and a method must be chosen, or no outline is built.
        if (dlg.className != null && dlg.methodName != null) {
            str = "<class name=\"" + dlg.className + "\"/>";

            // The method text is space-separated, with modifiers first and an optional vararg
            // position last.
            String[] sep = dlg.methodName.split(" ", -1);
            boolean static_flag = false;
            Integer varg_pos = -1;
            // With one part, that part is the name.
            if (sep.length == 1) {
                method = sep[0];
            } else if (sep.length == 2) {
                // `matches` must match the whole string, so any first part that ends in "static"
                // sets the flag. For example, "static run" gives name "run" with static=true.
                if (sep[0].matches("^.*static")) {
                    static_flag = true;
                    method = sep[1];
                } else {
                    // Only an exact "final" or "abstract" first part is skipped as a modifier; any
                    // other two-part text keeps its first part as the name.
                    if (sep[0].matches("^(final|abstract)")) {
                        method = sep[1];
                    } else {
                        method = sep[0];
                    }
                }
            } else if (sep.length == 3) {
                // Three parts are read as modifier, name and vararg index. For example, "static
                // format 1" gives `<method name="format" static=true vargpos=1/>`.
                if (sep[0].matches("^.*static")) {
                    static_flag = true;
                }
                method = sep[1];
                varg_pos = Integer.valueOf(sep[2]);
            }

            // The static and vargpos attribute values are written without quotes.
            str += "<method name=\"" + method + "\"";
            if (static_flag) str += " static=true";
            if (varg_pos >= 0) str += " vargpos=" + varg_pos.toString();
            str += "/>";

            // Each slot entry adds one element: "$_=" entries give the return type, "$0" takes the
            // chosen class as its type, and "$N=type" gives the type of argument N.
            int len = dlg.objs.length;
            for (int i = 0; len > i; i++) {
                String temp = dlg.objs[i];
                if (temp.startsWith("$_")) {
                    str += "<$_ type=\"" + Tool.replaceB(temp, "$_=", "") + "\"/>";
                } else if (temp.startsWith("$0")) {
                    str += "<$0 type=\"" + dlg.className + "\"/>";
                } else {
                    // The slot number is read through `Integer.valueOf`, so leading zeros drop
                    // out. For example, "$02=int" becomes `<$2 type="int"/>`.
                    String dim = temp.replaceAll("^\\$([0-9]+)=.*$", "$1");
                    Integer dIndex = Integer.valueOf(dim);
                    str += "<$" + dIndex.toString() + " type=\"" + temp.replaceAll("^\\$[0-9]+=(.*)$", "$1") + "\"/>";
                }
            }
        }

        // The request file is checked only after the dialog closes; without it, nothing is written
        // and -1 is returned.
        File reqfile = Tool._libfile("$LIBDIR\\_object.req");
        if (!reqfile.exists()) {
            Tool.logForTesting(null, Messages.getString("ObjectTestCreator.26"));
            return -1;
        }

        File resfile = Tool._libfile("$LIBDIR\\_object.res");
        // A non-empty outline is written as in-progress and then finished; an empty one only marks
        // the request as error.
        if (str != null && str.length() > 0) {
            renameReqfile(reqfile, "req", "doing");
            try {
                if (!resfile.exists()) resfile.createNewFile();
            } catch (IOException e) {
                Tool.alertMSG(null, e.getMessage());
                return -1;
            }
            try {
                // `FileWriter` on a `File` replaces any earlier content, so the result file holds
                // only this answer.
                FileWriter filewriter = new FileWriter(resfile);
                filewriter.write(str);
                filewriter.close();
            } catch (IOException e) {
                Tool.alertMSG(null, e.getMessage());
                return -1;
            }
            renameReqfile(reqfile, "doing", "done");
        } else {
            renameReqfile(reqfile, "req", "error");
        }
        // Also reached on the error branch, so 0 only means no write failed.
        return 0;
    }


    /**
     * Builds an XML map of an object of the requested class up to a given depth and writes it to
     * the result file. Returns 0 on success and -1 on a read, write or reflection failure.
     */
    private int getXMLStructure(HashMap<String, Object> jsonMap) {
        File reqfile = Tool._libfile("$LIBDIR\\_object.req");
        Class<?> cls = null;
        Object obj = null;

        try {
            String class_name = jsonMap.get("class").toString();
            // Fake classes are shown as a map: their root JSON value merged with their declared
            // fields.
            if (Tool.isFake(class_name)) {
                obj = Tool.getFakeInstance(class_name);
                // `"$"` selects the root of the fake instance; only the first match is used.
                ArrayList<Object> arr = Fson.valueByJsonPath(obj, "$");
                if (arr != null && arr.size() > 0) {
                    // The root is copied so that missing fields can be added without touching the
                    // fake instance's own map.
                    HashMap<String, Object> hm = (HashMap<String, Object>) arr.get(0);

                    HashMap<String, Object> nHashMap = new HashMap<>();

                    for (Map.Entry<String, Object> e : hm.entrySet()) {
                        nHashMap.put(e.getKey(), e.getValue());
                    }

                    // Maps each field name to its type name; fields already present in the root
                    // keep their values.
                    HashMap<String, String> hs = FakeMethodRecord
                            .getVFields(class_name);

                    for (Map.Entry<String, String> e : hs.entrySet()) {
                        if (!nHashMap.containsKey(e.getKey())) {
                            // A missing field gets a fresh object of its type when a no-argument
                            // constructor exists, and null otherwise.
                            if (Tool.hasDefaultConstructor(e.getValue(), true)) {

                                Class<?> objclass = Tool.forName(e.getValue());
                                Object vobj = Tool.newObject(objclass, new Class[0],
                                        new Object[0]);

                                nHashMap.put(e.getKey(), vobj);
                            } else {
                                nHashMap.put(e.getKey(), null);
                            }
                        }
                    }

                    // The map is then rendered with `HashMap` as its class. If the root lookup
                    // finds nothing, `obj` stays the fake instance and `cls` stays null.
                    obj = nHashMap;
                    cls = HashMap.class;
                }
            } else {
                // Non-fake names are loaded as classes. Primitives are rejected unless the name is
                // an array type.
                cls = Tool.forName(class_name);
                if (!class_name.endsWith("[]")
                        && Tool.isPrimitive2(cls)) {
                    Tool.logForTesting(null,
                            "ERROR:" + class_name + Messages.getString("ObjectTestCreator.34"));
                    return -1;
                }

                String json = "";
                // The request file body is the JSON used to build the object, read line by line in
                // `Tool.charset` with each line ended by a newline.
                if (reqfile.exists()) {
                    BufferedReader br;
                    try {
                        br = new BufferedReader(new InputStreamReader(
                                new FileInputStream(reqfile), Tool.charset));
                        String line;
                        while ((line = br.readLine()) != null) {
                            json += line + "\n";
                        }
                        br.close();
                    } catch (IOException e) {
                        // A read failure returns -1 without marking the request as error.
                        Tool.logForTesting(null, e.getMessage());
                        return -1;
                    }
                } else {
                    /**
                     * The request file doesn't exist and the object has no
                     * default constructor, so the object cannot be created.
                     */
                    if (Tool.tryDefaultConstructor(cls) == null
                            && json.length() == 0) {
                        // Without a request body, the object can only be built by its no-argument
                        // constructor, so a class without one stops here.
                        Tool.logForTesting(null, Messages.getString("ObjectTestCreator.27"));
                        return -1;
                    }
                }

                // `json` is empty when there is no request file, leaving construction to the
                // class's default constructor.
                obj = Tool.constructObject(class_name, json);
            }

            // The default text stays as the answer when no object could be built, so a reply is
            // still written.
            String str = Messages.getString("ObjectTestCreator.35");
            if (obj != null) {
                // The map nests 5 levels deep unless the command gives a "depth" entry, which must
                // parse as an integer.
                Integer depth = 5;
                if (jsonMap.containsKey("depth")) {
                    depth = Integer.valueOf(jsonMap.get("depth").toString());
                }

                str = Fson.toXML(obj, cls, depth);
            }

            /** write xml map to result file. */
            File resfile = Tool._libfile("$LIBDIR\\_object.res");
            // Same req, doing, done handshake as the outline request; a null map marks the request
            // as error.
            if (str != null) {
                renameReqfile(reqfile, "req", "doing");

                try {
                    if (!resfile.exists()) resfile.createNewFile();
                } catch (IOException e) {
                    Tool.alertMSG(null, e.getMessage());
                    return -1;
                }
                try {
                    FileWriter filewriter = new FileWriter(resfile);
                    filewriter.write(str);
                    filewriter.close();
                } catch (IOException e) {
                    Tool.alertMSG(null, e.getMessage());
                    return -1;
                }

                renameReqfile(reqfile, "doing", "done");
            } else {
                renameReqfile(reqfile, "req", "error");
            }
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException
                | InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException | CannotCompileException | NotFoundException
                | NoSuchFieldException | Fson.NotSupportedClassException e) {
            // The alert shows the exception message plus part of the stack, limited by the
            // arguments 0 and 10, and the request is marked as error.
            String errMessage = "msg=" + e.getMessage() + Tool.getStackMessage(e, 0, 10);
            Tool.alertMSG(null, errMessage);
            renameReqfile(reqfile, "req", "error");

            return -1;
        }

        return 0;
    }


    /**
     * Create test records from the XML data.
     *
     * @param fdata - the XML string.
     * @return success as an {@link Integer}.
     */
    @Override
    protected int createTestRecords(String fdata) {
        // parsing XML.
        String cn = "";
        String cs = "";
        String rt = "";
        String rp = "";
        String body = "";
        // `mainSnap` is the stored test case that the parsed records are attached to.
        TestCaseRecord mainSnap = null;
        // <testcase
        // name="get_18"
        // class="com.example.SampleClass"
        // method="auto"
        // arg_types="java.lang.String, java.lang.String"
        // rtype="java.lang.String"
        // include="">

        Pattern patter = Pattern
                .compile("<testcase\\s+name=\"([^\"]+)\"\\s+class=\"([^\"]+)\"\\s+method=\"([^\"]+)\"\\s+arg_types=\"([^\"]*)\"\\s+rtype=\"([^\"]+)\"\\s+include=\"([^\"]*)\">([\\s\\S]*?)</testcase>");

        // Only the first `<testcase>` is used, and its attributes must appear in the order shown
        // above, each on the same tag.
        Matcher m = patter.matcher(fdata);

        // Without a matching testcase header, nothing is stored and -1 is returned.
        if (m.find()) {
            String case_name = m.group(1);

            ArrayList<String> fdatas = new ArrayList<>();

            // `<cmd>` blocks are gathered from the whole input, not only inside the testcase body.
            // Each block becomes one replay command.
            Pattern pa = Pattern.compile("<cmd>([\\s\\S]+?)</cmd>");
            Matcher cmdMatcher = pa.matcher(fdata);
            while (cmdMatcher.find()) {
                fdatas.add(cmdMatcher.group(1));
            }

            // The lookup result is keyed 0 for a reusable case and 1 for another record, and may
            // hold a -1 entry that the save step replaces.
            HashMap<Integer, TestCaseRecord> exists = lookupTestCaseWithLength(
                    case_name, fdatas.size());

            // Prefers key 0 and falls back to key 1. At least one must be present, or the next
            // line fails.
            mainSnap = exists.get(0);
            if (mainSnap == null) {
                mainSnap = exists.get(1);
            }

            mainSnap.changed();
            mainSnap.include = m.group(6);

            // The header groups are read here, before `m` is reused for the dbadd and pair
            // patterns below.
            cn = m.group(2);
            cs = m.group(3);
            rp = m.group(4);
            rt = m.group(5);
            body = m.group(7);

            HashMap<Integer, TestCommandRecord> records = new HashMap<>();
            HashMap<String, ObjectRecord> objes = new HashMap<>();
            HashMap<Integer, AssertRecord> assertes = new HashMap<>();

            // A method name ending in "?" marks a fairy case, whose body is method source rather
            // than snapshot data.
            if (!cs.endsWith("?")) {
                HashMap<String, Object> jsonMap = new HashMap<>();
                Pattern ppattern = Pattern
                        .compile("<dbadd>([\\s\\S]+?)</dbadd>");
                m = ppattern.matcher(fdata);
                // Each line of the first `<dbadd>` block becomes one entry of preparation data.
                if (m.find()) {
                    String dbaddBlock = m.group(1);
                    // Reading each line: its `name:=value` pairs build a JSON-path filter key, and
                    // its trailing `:[...]` part is parsed as a list.
                    String[] dbaddLines = dbaddBlock.split("\n", -1);

                    for (int index = 0; index < dbaddLines.length; index++) {

                        String key = "dbadd ";
                        Pattern pairPattern = Pattern
                                .compile("(\\w+):=[\"']?([^,\\[=]+?)[\\\"']?(,|:\\[)");
                        // For example, `name:="abc",id:=3:[1,2]` builds the key `dbadd
                        // [?(@.name='abc')][?(@.id='3')]` with the list [1,2].
                        m = pairPattern.matcher(dbaddLines[index]);

                        while (m.find()) {
                            String kk = m.group(1);
                            String vv = m.group(2);

                            key += "[?(@." + kk + "='" + vv + "')]";
                        }

                        Pattern listPattern = Pattern
                                .compile(":(\\[.*)\\s*$");
                        // A line with no list part stores nothing, and a repeated key keeps the
                        // last list.
                        m = listPattern.matcher(dbaddLines[index]);

                        if (m.find()) {
                            jsonMap.put(key, Tool.getObjectfromJSON(
                                    ArrayList.class, m.group(1)));
                        }
                    }
                }

                int id = 0;
                // With preparation data, a static `VCentral` prepare call is placed first, at
                // `begin`, taking the whole map in slot $1.
                if (jsonMap.size() != 0) {
                    TestCommandRecord rec = new TestCommandRecord(2);
                    rec.id = mainSnap.begin + id;
                    rec.className = "com.syrino.si.assist.run.VCentral";
                    rec.enable = true;
                    rec.methodName = "static prepare";
                    rec.subject = "null";
                    rec.setArgTypes("[[" + "java.util.HashMap,"
                            + "$1]]");
                    rec.argStatus = "[true,true,true]";
                    rec.returnType = "void";
                    rec.testCase = case_name;
                    // This command is keyed by the local counter 0, not by its id.
                    records.put(id, rec);

                    ObjectRecord doc = new ObjectRecord(2);
                    doc.className = "java.util.HashMap";
                    doc.id = Integer.toString(rec.id) + "$1";
                    doc.stack = "$1";
                    doc.testCase = case_name;
                    doc.testID = rec.id;
                    doc.jSON = Tool.getJSONfromObject(jsonMap);

                    objes.put(doc.id, doc);

                    // The preparation step gets a disabled assert, so it is not checked.
                    AssertRecord assertrecord = new AssertRecord(2);
                    assertrecord.enable = false;
                    assertrecord.id = rec.id;

                    assertes.put(rec.id, assertrecord);

                    // Moves the tested call to `begin + 1` when a preparation step precedes it.
                    id++;
                }

                // The call under test: it runs the header's method on the object in $0, and the
                // case's snapshot points to it.
                TestCommandRecord target = new TestCommandRecord(2);

                target.id = mainSnap.begin + id;
                target.testCase = mainSnap.name;
                target.className = cn;
                target.returnType = rt;
                target.methodName = cs;

                target.subject = "$0";
                mainSnap.snapshot = target.id;

                // The arg_types list becomes numbered stack slots, and spaces after commas are
                // kept. For example "java.lang.String, int" becomes [[java.lang.String,$1],[
                // int,$2]]. An empty list gives no slot.
                String[] arg_types = rp.trim().length() == 0 ? new String[0] : rp.split(",", -1);

                String buffer = "";
                for (int kk = 0; kk < arg_types.length; kk++) {
                    if (kk > 0)
                        buffer += ",";

                    buffer += "[" + arg_types[kk] + "," + "$"
                            + Integer.toString(kk + 1) + "]";
                }
                target.setArgTypes("[" + buffer + "]");

                // Every argument slot, slot 0 and the slot after the last argument are all marked
                // active. For two arguments, that is slots 0, 1, 2 and 3.
                for (int kk = 0; kk < arg_types.length; kk++) {
                    target.setArgStatus((kk + 1), true);
                }
                target.setArgStatus(0, true);
                target.setArgStatus(arg_types.length + 1, true);

                records.put(target.id, target);

                // Snapshot objects are added after `setArgTypes` so that each slot can take its
                // type from `target.argTypes`.
                makeObjectRecordsOfSnapshot(target, body, objes);

                // Replay commands follow the tested call in `<cmd>` order and get ids `target.id +
                // 1`, `+ 2`, and so on.
                for (int kk = 0; kk < fdatas.size(); kk++) {
                    makeSnapCommandRecord(target, kk, fdatas.get(kk), records,
                            objes);
                }
            } else {
                // A negative result means the method source could not be stored, so nothing is
                // saved.
                int ret = createFairyCase(mainSnap, cn, cs, rp, body,
                        records, objes);
                if (ret < 0) {
                    return -1;
                }
            }

            try {
                ArrayList<Record> removings = null;

                // Key 0 means the case already exists and is cleared before saving. Key -1 also
                // clears it, and its record is passed to the save as removings. In any other case
                // removings stays null.
                if (exists.containsKey(0)) {
                    Tool._db().clearCase(mainSnap, true);
                } else if (exists.containsKey(-1)) {
                    removings = new ArrayList<Record>();
                    removings.add(exists.get((-1)));
                    Tool._db().clearCase(mainSnap, true);
                }

                // Records, objects and asserts are saved in one call; the return value decides
                // success.
                if (Tool._db().saveTestCase(mainSnap, removings, records, objes, assertes)) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (SQLException e) {
                Tool.alertMSG(null, "ERROR:failed to rollback. " + e.getMessage());
                return -1;
            }

        }
        // Reached only when no testcase header matched.
        return -1;
    }

    /**
     * Stores `body` as the source of the named fake method, and adds a single `CodeFairy` prepare
     * command at the case's `begin` that receives the class name. Returns -1 if the source update
     * fails.
     */
    private static int createFairyCase(
            TestCaseRecord testCase, String class_name, String method, String type, String body,
            HashMap<Integer, TestCommandRecord> records, HashMap<String, ObjectRecord> objes) {
        // Strips every "?" from the method name, not only the trailing marker.
        String cs = method.replace("?", "");
        // The `arg_types` attribute is wrapped in brackets and parsed as a JSON string array, so
        // each type must be a quoted JSON string.
        String[] arg_types = (String[]) Tool.getObjectfromJSON(String[].class, "[" + type + "]");

        // An existing source record for this class, method, argument list and `Tool.version` is
        // updated; otherwise a new one is made.
        FakeMethodRecord rec = Tool._db().getMethodSource(class_name, cs, arg_types,
                Tool.version);
        if (rec == null) {
            rec = new FakeMethodRecord(2);
            rec.className = class_name;
            rec.methodName = cs;
            rec.argTypes = arg_types;
        }
        try {
            rec.source = body;
            rec.changed();
            Tool._db().updateRecordBySQL(rec.getUpdateSQL(), true);

        } catch (SQLException e) {
            Tool.alertMSG(null,
                    Messages.getString("ObjectTestCreator.63") + rec.getUpdateSQL() + "\nmsg=" + e.getMessage());
            return -1;
        }

        // The case is marked as not loggable.
        testCase.loggable = false;

        TestCommandRecord fairy = new TestCommandRecord(2);
        fairy.id = testCase.begin;
        fairy.className = "com.syrino.si.assist.run.CodeFairy";
        fairy.returnType = "void";
        fairy.methodName = "prepare";
        fairy.subject = "null";
        // The single argument is a String kept in slot $1.
        fairy.argTypes = new String[][]{{"java.lang.String", "$1"}};
        fairy.argStatus = "[true,true,true]";
        fairy.testCase = testCase.name;

        ObjectRecord doc = new ObjectRecord(2);
        doc.id = Integer.toString(fairy.id) + "$1";
        doc.testID = fairy.id;
        doc.className = "java.lang.String";
        doc.testCase = fairy.testCase;
        // The slot value is the class name itself, stored as a plain value.
        doc.jSON = class_name;
        doc.isPOJO = true;
        doc.stack = "$1";

        // Fairy cases add no assert records.
        records.put(fairy.id, fairy);
        objes.put(doc.id, doc);

        return 0;
    }

    /**
     * Turns the snapshot body into object records for the tested call's slots and puts them into
     * `objes` under `target.id` plus slot.
     */
    private static void makeObjectRecordsOfSnapshot(
            TestCommandRecord target, String body, HashMap<String, ObjectRecord> objes) {
        // Entries are separated by a comma followed by a newline.
        String[] entries = body.split(",\n", -1);

        HashMap<String, String> jsonMap = new HashMap<String, String>();

        // Each snapshot entry is "$N<tab>json", after any line break. A leading ? marks the
        // object as not a POJO. The map keeps only the last entry for each key.
        Pattern ppattern = Pattern.compile("^\\s*(\\??\\$\\d+)\t([\\s\\S]+)\\s*\\Z");
        Matcher m = null;

        // For example, with `target.id` 12, a body of "$0<tab>{...},\n$1<tab>"x"" yields "12$0"
        // typed as the tested class and "12$1" typed as the first argument type.
        String rootName = "$0";
        for (int kk = 0; kk < entries.length; kk++) {
            m = ppattern.matcher(entries[kk]);
            if (m.find()) {
                String key = m.group(1);
                jsonMap.put(key, m.group(2));
            }
        }

        // Maps each slot name to its declared type.
        String[][] arg_types = target.argTypes;
        HashMap<String, String> stackTypes = new HashMap<String, String>();

        for (int kk = 0; kk < arg_types.length; kk++) {
            String[] s = arg_types[kk];
            stackTypes.put(s[1], s[0]);
        }

        // convert
        for (Map.Entry<String, String> e : jsonMap.entrySet()) {
            String stack = e.getKey();
            String valueJson = e.getValue();

            // The lookup id is built before "?" is removed, while a new record's id uses the bare
            // slot.
            String id = Integer.toString(target.id) + stack;
            ObjectRecord doc = objes.get(id);

            // A leading "?" on the slot clears the POJO flag.
            boolean isPOJO = !stack.startsWith("?");

            stack = stack.replace("?", "");

            if (doc == null) {
                doc = new ObjectRecord(2);
                doc.id = Integer.toString(target.id) + stack;
                doc.testID = target.id;
                doc.testCase = target.testCase;
                doc.jSON = "";
                doc.isPOJO = isPOJO;
                doc.stack = stack;
                doc.className = stackTypes.get(stack);

                // Slot $0 falls back to the tested class when no argument type names it.
                if ((doc.className == null || doc.className.length() == 0)
                        && stack.equals(rootName)) {
                    doc.className = target.className;
                }
            }

            // A record already in `objes` gets the new JSON on a new line instead of losing its
            // earlier content.
            if (doc.jSON.length() > 0) {
                doc.jSON += "\n" + valueJson;
            } else {
                doc.jSON = valueJson;
            }

            objes.put(doc.id, doc);
        }
    }

    /**
     * Adds replay command number `i` after the snapshot command, plus its object records. Commands
     * are keyed by the new id.
     */
    private static void makeSnapCommandRecord(
            TestCommandRecord mainSnap, int i, String bs,
            HashMap<Integer, TestCommandRecord> records, HashMap<String, ObjectRecord> objes) {

        // For example, with the snapshot at id 11, the first replay command gets id 12 and the
        // second 13.
        int index = mainSnap.id + i + 1;
        // The copy starts from the snapshot command and is then turned into a replay of it.
        TestCommandRecord target = mainSnap._dup(index);

        target.setClassName("com.syrino.si.assist.run.SnapshotCommandRecord");
        target.id = index;
        // The method text names the snapshot id, so the replay knows which command it repeats.
        target.setMethod("$replay(" + Integer.toString(mainSnap.id) + ")",
                false, 0);
        target.setReturnType("void");

        records.put(index, target);

        // Entries are split on a comma and newline; blank ones are skipped before parsing.
        String[] entries = bs.split(",\n", -1);

        for (int kk = 0; kk < entries.length; kk++) {
            if (entries[kk] == null || entries[kk].trim().length() <= 0) continue;
            makeObjectRecords(mainSnap.className, target, entries[kk], objes);
        }
    }

    /**
     * Parses one replay entry into object records for `target`'s slots. Entries with the same slot
     * are joined line by line into one JSON text.
     */
    private static void makeObjectRecords(
            String className, TestCommandRecord target, String es,
            HashMap<String, ObjectRecord> objes) {
        // Three entry forms are read: "$N?value", "$N//?value", which keeps the "//?" in the
        // value, and a bare "//?value", which goes to $0.
        String[] entries = es.split(",\n", -1);

        HashMap<String, String> jsonMap = new HashMap<String, String>();

        Pattern ppattern = Pattern
                .compile("^\\s*(\\??\\$\\d+)\\?([\\s\\S]+?)\\s*\\Z");

        Matcher m = null;

        // This form is tried only after the first fails, so "$1//?x" stores "//?x" under $1.
        Pattern ppattern2 = Pattern.compile("^\\s*(\\??\\$\\d+)(//\\?[\\s\\S]+?)\\s*\\Z");

        // A comment-only entry has no slot, so it is added to $0's text.
        Pattern ppattern3 = Pattern.compile("^\\s*(//\\?[\\s\\S]+?)\\s*\\Z");

        // For example, "$1?"a"" then "//?note" with `target.id` 13 gives records "13$1" with "a"
        // and "13$0" with "//?note".
        for (int kk = 0; kk < entries.length; kk++) {
            m = ppattern.matcher(entries[kk]);

            if (m.find()) {
                String key = m.group(1);
                String value = m.group(2);
                // A repeated slot's values are joined with a newline in the order they arrive.
                if (jsonMap.containsKey(key)) {
                    value = jsonMap.get(key) + "\n" + value;
                }

                jsonMap.put(key, value);
            } else {
                m = ppattern2.matcher(entries[kk]);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    if (jsonMap.containsKey(key)) {
                        value = jsonMap.get(key) + "\n" + value;
                    }

                    jsonMap.put(key, value);
                }
                else {
                    m = ppattern3.matcher(entries[kk]);
                    if (m.find()) {
                        String key = "$0";
                        String value = jsonMap.get(key);
                        if (value == null)
                            value = m.group(1);
                        else
                            value += "\n" + m.group(1);

                        jsonMap.put("$0", value);
                    }
                }
            }
        }

        // Slot types come from the `argTypes` the duplicated command carries.
        String[][] arg_types = target.argTypes;
        HashMap<String, String> stackTypes = new HashMap<String, String>();

        for (int kk = 0; kk < arg_types.length; kk++) {
            String[] s = arg_types[kk];

            stackTypes.put(s[1], s[0]);
        }

        for (Map.Entry<String, String> e : jsonMap.entrySet()) {
            String stack = e.getKey();
            stack = stack.replace("?", "");

            String valueJson = e.getValue();

            // Unlike the snapshot helper, the id here uses the slot with "?" removed, so an
            // earlier record for the same slot is found and extended.
            String id = Integer.toString(target.id) + stack;
            ObjectRecord doc = objes.get(id);

            if (doc == null) {

                // The POJO flag is taken from the raw key, before the "?" is removed.
                boolean isPOJO = !e.getKey().startsWith("?");

                doc = new ObjectRecord(2);
                doc.id = id;
                doc.jSON = "";
                doc.testID = target.id;
                doc.testCase = target.testCase;
                doc.isPOJO = isPOJO;
                doc.stack = stack;
                doc.className = stackTypes.get(stack);

                // Slot $0 falls back to the `className` passed in when no argument type names it.
                if ((doc.className == null || doc.className.length() == 0)
                        && stack.equals("$0")) {
                    doc.className = className;
                }
            }

            // Text for an existing record is added on a new line, so objects built earlier in
            // `objes` keep their JSON.
            if (doc.jSON.length() > 0) {
                doc.jSON += "\n" + valueJson;
            } else {
                doc.jSON = valueJson;
            }

            objes.put(doc.id, doc);
        }
    }
}
