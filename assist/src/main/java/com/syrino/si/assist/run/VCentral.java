/*
 * Keeps the state of one scenario run in static fields and answers lookups against it. prepare()
 * receives each parsed command map and sorts its entries: dbadd entries register
 * table-to-connection routes, "exec before" commands run at once, dbset statements run against the
 * registered tables, test entries are kept as assertables for the current Tool.curID, "exec after"
 * commands are stored for later, and all other entries become variables. getValue() resolves a
 * name to an SQL row check, a saved instance from Tool.getInstance, or a JSON path into the
 * variable store. html2XML() rewrites loose HTML into parseable XML; loadXML() and xmlContent()
 * then share the parsed document for XPath queries. The number helpers compare a number taken from
 * free text with a literal, and clear() resets everything and destroys the open DB connections.
 */
package com.syrino.si.assist.run;

import com.syrino.si.assist.test.AssertRecord;
import com.syrino.si.assist.test.CodeProcessor;
import com.syrino.si.assist.test.DBService;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.TestLogger;
import com.syrino.si.assist.test.Tool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Every member is static, so one set of variables, table routes and connections is shared by all
 * callers until clear() runs.
 */
public class VCentral {
    /**
     * Variables by name, plus the reserved keys _ASSERTABLES and _POST_EXECS, each holding a
     * String-to-String map for the current command; null until prepare() first runs and again
     * after clear().
     */
    private static HashMap<String,Object> _map = null;

    /* for update the infomation for assertables-objects*/
    private static int cur_cmd4Assertables = 0;

    /**
     * release the map object for memory releasing
     */
    public static void clear() {
        // Back to 0, so the next prepare() with a nonzero Tool.curID counts as a new command.
        cur_cmd4Assertables = 0;
        _map = null;
        // release all of db connections
        for (Map.Entry<String, DBService> entry:_dbs.entrySet()) {
            // Each DBService is destroyed before its map is replaced, so its connection is not
            // left behind once the references are gone.
            entry.getValue().destroy();
        }
        // Routes start empty, so tables must be registered again by a later dbadd before any dbset
        // or dbtest can reach them.
        _tblMap = new HashMap<String,String>();
        _dbs = new HashMap<String,DBService>();
    }

    /**
     * to put each object(key=rv/var name , value=json object) into _map/inmemory
     */
    @SuppressWarnings("unchecked")
    public static void prepare(HashMap<String,Object> map) {
        // init (reserve memory
        if (_map==null) {
            _map = new HashMap<String,Object>();
        }
        // remove _ASSERTABLES only if curID have been updated.
        if (Tool.curID != cur_cmd4Assertables) {
            // The per-command keys are dropped only when curID moves on; ordinary variables
            // survive from one command to the next.
            cur_cmd4Assertables = Tool.curID;
            if (_map.containsKey("_ASSERTABLES")) {
                _map.remove("_ASSERTABLES");
            }
            if (_map.containsKey("_POST_EXECS")) {
                _map.remove("_POST_EXECS");
            }
        }

        // A null map still performs the store setup and the per-command reset above.
        if (map==null) {
            return;
        }

        // if map.key contains "dbadd " , then do add database connection.
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            String t_key = entry.getKey();
            // The key carries the connection info after the prefix, and the value lists the table
            // names that use that connection.
            if (t_key.startsWith("dbadd ")){
                // "dbadd  [?(@.jdbc='x')]" becomes "[?(@.jdbc='x')]"; \s* also removes any extra
                // spaces after the first one.
                t_key = t_key.replaceFirst("dbadd\\s*", "");
                if ( !(entry.getValue() instanceof List<?>) ) {
                    Tool.alertAndExit("Failed to cast to List from : "+ entry.getValue().toString(),null, Tool.curID);
                }
                addJDBC(t_key , (ArrayList<String>) entry.getValue());
            }
            else if (t_key.startsWith("exec before")){
                // start to run exec prepare
                ArrayList<String> t_list = (ArrayList<String>)entry.getValue();
                // The first element is the working directory; the rest are the command and its
                // arguments.
                String t_path = t_list.get(0);
                // The removal changes the list held in the caller's map, and at least one command
                // element must remain, or t_cmds[0] is out of bounds.
                t_list.remove(0);
                String[] t_cmds = t_list.toArray(new String[t_list.size()]);
                // A command with no separator is taken as relative to the directory. For example,
                // path "C:\w" and command "run.bat" give "C:\w\run.bat".
                if (!t_cmds[0].contains(File.separator)) {// under the directory : cwd
                    t_cmds[0] = t_path+File.separator+t_cmds[0];
                }
                // Only a result above zero is treated as a failure; zero or a negative value lets
                // preparation continue.
                int t_res = Tool.executeCommand(new StringBuilder(),t_path, t_cmds);
                if (t_res>0) {
                    Tool.alertAndExit(t_path+Messages.getString("VCentral.8")+Integer.toString(t_res),null, Tool.curID);
                }
            }
        }

        // also , if map.key contains "dbset" , then do set db record.
        // must fetch it after adding database connection
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            // A second pass over the same entries, so every dbadd route exists before any dbset
            // runs, whatever order the HashMap iterates in.
            String t_key = entry.getKey();
            if (t_key.startsWith("dbset")){
                if ( !(entry.getValue() instanceof Map<?,?>) ) {
                    Tool.alertAndExit("Failed to cast to Map from : "+ entry.getValue().toString(),null, Tool.curID);
                }
                // The value map must hold the statement under the key "@sql".
                updateByJsonPath(t_key,(HashMap<String, String>) entry.getValue());
            }
            else if (t_key.matches("^\\w+test\\s.*$")) {
                // for test
                if ( !(entry.getValue() instanceof String) ) {
                    Tool.alertAndExit("Failed to cast to String from : "+ entry.getValue().toString(),null, Tool.curID);
                }
                // Keys such as "dbtest sql_a" or "objtest $1.x" match the word-then-"test"
                // pattern; the map for them is created on the first such entry of a command.
                if (!_map.containsKey("_ASSERTABLES")) {
                    _map.put("_ASSERTABLES", new HashMap<String,String>());
                }
                HashMap<String, String> t_map = (HashMap<String, String>) _map.get("_ASSERTABLES");
                // The full key, prefix included, is the lookup key; selectByJsonPath() later reads
                // the SQL with the same "dbtest ..." string.
                t_map.put(t_key, (String)map.get(t_key));
            }
            else if (t_key.startsWith("exec after")){
                if ( !(entry.getValue() instanceof List<?>) ) {
                    Tool.alertAndExit("Failed to cast to List from : "+ entry.getValue().toString(),null, Tool.curID);
                }
                if (!_map.containsKey("_POST_EXECS")) {
                    _map.put("_POST_EXECS", new HashMap<String,String>());
                }
                HashMap<String,String> t_map = (HashMap<String, String>) _map.get("_POST_EXECS");
                // Same list layout as "exec before"; here the commands are only stored, not run.
                ArrayList<String> t_list = (ArrayList<String>)entry.getValue();
                String t_path = t_list.get(0);
                t_list.remove(0);
                String[] t_cmds = t_list.toArray(new String[t_list.size()]);
                if (!t_cmds[0].contains(File.separator)) {// under the directory : cwd
                    t_cmds[0] = t_path+File.separator+t_cmds[0];
                }
                // Stored as a JSON array keyed by directory, so a second "exec after" entry with
                // the same directory replaces the first within one command.
                t_map.put( t_path , Tool.getJSONfromObject(t_cmds) );
            }
            else {
                // normal object; "//? $.name : json" gives the key "$.name", read as "name"
                _map.put(t_key.replaceFirst("^\\$\\.", ""), entry.getValue());
            }
        }
    }

    /**
     * for export map data as json
     * @return
     */
    public static String getJson() {
        // The export includes the reserved _ASSERTABLES and _POST_EXECS entries along with the
        // variables.
        return Tool.getJSONfromObject(_map);
    }

    /**
     * Table name to connection string, filled by addTable(); dbset and dbtest find their
     * connection through it.
     */
    private static HashMap<String,String> _tblMap = new HashMap<String,String>();
    /**
     * Connection string to DBService, so every table declared with the same string shares one
     * connection.
     */
    private static HashMap<String,DBService> _dbs = new HashMap<String,DBService>();
    /**
     * Matches one filter such as "[?(@.uid='sa')]", giving group 1 "uid" and group 2 "sa"; the
     * value may not contain a quote or "]".
     */
    private static final Pattern jdbc_info_pat = Pattern.compile("\\[\\?\\(@\\.(\\w+)='([^'\"\\]]+)'\\)\\]");
    private static void addJDBC(String jdbc_info,ArrayList<String> tables) {
        String con_str="";
        String uid="";
        String pwd="";
        Matcher t_m = jdbc_info_pat.matcher(jdbc_info);
        // Each filter found is applied in turn: unknown names are ignored, a repeated name keeps
        // its last value, and a missing one stays "".
        while(t_m.find()) {
            String t_key = t_m.group(1);
            String t_val = t_m.group(2);
            switch (t_key){
            case "jdbc":{
                con_str = t_val;
                break;
            }
            case "uid":{
                uid=t_val;
                break;
            }
            case "pwd":{
                pwd=t_val;
                break;
            }
            default:{
                break;
            }
            }
        }
        // Every listed table gets the same connection string and credentials.
        for (int i=0; i<tables.size(); i++) {
            addTable(tables.get(i), con_str, uid, pwd);
        }
    }
    private static  void addTable(String tableName , String jdbsStr,String uid , String pwd) {
        if (tableName.matches("^[^\\.]+\\.[^\\.]+$")) {
            tableName = tableName.replaceFirst("^([^\\.]+)\\.([^\\.]+)$", "$1"+Matcher.quoteReplacement(".")+"$2");
        }
        // The first registration of a table wins; a later dbadd naming the same table with another
        // connection changes nothing.
        if (!_tblMap.containsKey(tableName)) {
            _tblMap.put(tableName, jdbsStr);
            if (!_dbs.containsKey(jdbsStr)) {
                DBService ds = new DBService(true,true);
                // A connection is kept only when init succeeds, but the table route stays in
                // _tblMap either way, so later lookups for that table find no DBService.
                if (ds.init(jdbsStr, uid, pwd)) {
                    _dbs.put(jdbsStr, ds);
                }
            }
        }
    }
    /**
     * return escaped string as SQL Style , from remaining string which has copied or processed with another group.
     * @param str
     * @return
     */
    protected static String esq(String str) {
        if (str!=null) {
            // Single quotes are doubled, as SQL literals require: "O'Neil" becomes "O''Neil"; null
            // gives "".
            return Tool.replaceB(str, "'", "''");
        }
        return "";
    }

    /**
     * p.attrN=aaa, attrM=bbb ......
     * p.attrN=$, attrM=bbb ...... as specified
     * to send directly to db for set.....
     */
    private static void updateByJsonPath(String key,HashMap<String, String> vals) {
        // "dbset \"sql_ins\"" becomes "sql_ins"; the quotes around the name are optional.
        String t_key = key.replaceFirst("dbset\\s*\"?([^\"]+)\"?", "$1");
        // Only names starting with "sql_", in any case, are executed; other dbset keys are
        // ignored.
        if (t_key.toLowerCase().startsWith("sql_")) {
            // sql style
            String xsql = vals.get("@sql");
            String tblName = null;
            // The table name is the word after INSERT INTO, UPDATE or DELETE FROM. The test runs
            // on lowercased text, but the (?i) replace keeps the original case, so "INSERT INTO
            // S.T (a) ..." gives "S.T", and that must match the registered name exactly.
            if (xsql.toLowerCase().matches("insert\\s+into\\s+([^\\s\\(]+)[\\s\\S]*$")) {
            	tblName = xsql.replaceFirst("(?i)insert\\s+into\\s+([^\\s\\(]+)[\\s\\S]*$", "$1");
            }
            else if (xsql.toLowerCase().matches("update\\s+([^\\s]+)\\s+set[\\s\\S]*$")){
                tblName = xsql.replaceFirst("(?i)update\\s+([^\\s]+)\\s+set[\\s\\S]*$", "$1");
            }
            else if (xsql.toLowerCase().matches("delete\\s+from\\s+([^\\s\\(]+)[\\s\\S]*$")) {
                tblName = xsql.replaceFirst("(?i)delete\\s+from\\s+([^\\s\\(]+)[\\s\\S]*$", "$1");
            }
            // The table must have been registered through dbadd with a working connection; only
            // SQLException is caught here, and its stack trace is printed without stopping
            // preparation.
            try {
                _dbs.get( _tblMap.get(tblName) ).updateRecordBySQL( xsql , true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * p.attrN=aaa, attrM=bbb ......
     * p.attrN=$, attrM=bbb ...... as specified
     * to send directly to db for result.....
     * returns "true"/"false" for the table record, or null on error
     */
    @SuppressWarnings("unchecked")
    private static String selectByJsonPath(String varkey) {
        // "dbtest \"sql_c\"" becomes "sql_c"; this shorter name only decides whether the entry is
        // SQL.
        String varkey2 = varkey.replaceFirst("dbtest\\s*\"?([^\"]*)\"?", "$1");
        if (varkey2.toLowerCase().startsWith("sql_")) {
            // Filled by prepare() under the full "dbtest ..." key of the current command.
            HashMap<String,String> t_map = (HashMap<String, String>) _map.get("_ASSERTABLES");
            try {
            	// get table name
                String tblName = t_map.get(varkey).replaceFirst("(?i)^.*?from\\s+\"?([^\"\\s]+).*?$", "$1");
            	// get jdbc of db source
                String xjdbc = _tblMap.get(tblName);
                ArrayList<HashMap<String, String>> t_result = _dbs.get(xjdbc).selectBySQL(t_map.get(varkey));
                // The result only says whether rows exist: one or more gives "true", none gives
                // "false".
                if (t_result.size()<=0) {
                    return "false";
                }
                else {
                    return "true";
                }
            } catch (Exception e) {
                // Any failure, including a table with no route or no connection, is logged and
                // reported as null instead of "false".
                TestLogger.err(new StringBuilder().append("Pipe Error:").append(varkey).append(" execution no response.").toString() );
                return null;
            }
        }
        return null;
    }

    /**
     * get object specified by @param vals
     */
    public static Object getFakeObject(String... vals) {
        // Names ending in "[]" are refused with a logged error and a null result.
        if (vals[0].endsWith("[]")) {
            TestLogger.err(new StringBuilder()
                    .append("VCentral#getTObject>>").append(vals[0]).append( Messages.getString("VCentral.102"))
                    .toString());
            return null;
        }
        else {
            return Tool.getFakeInstance(vals);
        }
    }


    /**
     * return Object with Type according to scenario command
     * @param varName , such as $1::abcdef[2] (abcdef is V command name)
     *      response for assertables-type variable , varName will be given as FULLPATH style
     */
    public static Object getValue(String varName) {
        // for assertables-sql object
        if (varName.startsWith("dbtest ")) {
            return selectByJsonPath(varName);
        }
        // rv or rv[] variable
        else if (varName.matches("^\"?\\$[0-9_]+.*\"?$")) {
            // "$1.name" or "\"$1.name\"" is retried as "objtest $1.name", with the quotes removed.
            return getValue(new StringBuilder().append("objtest ").append(varName.replace("\"", "")).toString());
        }
        else if (varName.matches("^objtest\\s+\"?\\$[0-9_]+.*$")) {
            String t_key = varName;
            // The current command id is put in front of the numbered variable: with curID 7,
            // "objtest $1.name" becomes "objtest 77$1.name"... more exactly "objtest 7$1.name".
            // That string no longer starts with "$", so the recursive call falls through to the
            // plain objtest branch.
            t_key = varName.replaceFirst("^objtest\\s+\"?(\\$[0-9_]+[^\"]*)\"?$",
                    new StringBuilder().append("objtest ").append(Integer.toString(Tool.curID)).append("$1").toString());
            return getValue(t_key);
        }
        // other normal variable
        else if (varName.startsWith("objtest ")) {
            // Group 1 is the object id made of word characters and "$", e.g. "7$1"; group 2 is the
            // rest up to a closing quote, e.g. ".name".
            Pattern t_pat = Pattern.compile("objtest\\s+\"?([\\w\\$]+)([^\"]*)\"?");
            Matcher t_m = t_pat.matcher(varName);
            if (t_m.find()) {
                String obj_id = t_m.group(1);
                String jpath = t_m.group(2);
                Object t_obj = null;
                // "objtest $.x" reads x from the variable store; "$" followed by a digit never
                // gets here, because the branches above rewrite it first.
                if (obj_id.equals("$") && jpath.startsWith(".")) {// it's for current map object
                    return _value(_map,jpath);
                }
                else {// it's for a saved obj
                    if (obj_id.startsWith("$")) {
                        // An id such as "$abc" gets the current command id in front, like the
                        // numbered case above.
                        obj_id = new StringBuilder().append(Integer.toString(Tool.curID)).append(obj_id).toString();
                    }
                    // An unknown id gives null, and the method ends with null.
                    t_obj = Tool.getInstance(obj_id);
                    if (t_obj != null) {
                        if (jpath.length()>0) {
                            return _value(t_obj,jpath);
                        }
                        else {
                            return t_obj;
                        }
                    }
                }
            }
        }
        else {
            // varName is a property name of the current map
            if (_map!=null) {
                // A bare name such as "name" is read as the path "$.name".
                Object t_obj = _value( _map ,  varName );
                if (t_obj!=null &&  t_obj.getClass().getName().equals("java.lang.String") ) {
                    // return robust String value for output/check
                    return Tool.convert2Alias(t_obj.toString());
                }
                return t_obj;
            }
        }
        return null;
    }
    private static Object _value(Object obj , String path) {
        String jpath = path;
        // Leading dots are dropped: "..a.b" becomes "a.b".
        jpath = jpath.replaceFirst("^\\.*(.+?)$" , "$1");
        if (!jpath.startsWith("$")) {
            // A relative path gets the root prefix, so "a.b" becomes "$.a.b".
            jpath = new StringBuilder().append("$.").append(jpath).toString();
        }
        boolean isSize = false;
        if (jpath.endsWith(".length()")) {// array object
            isSize = true;
            // 9 is the length of ".length()": "$.items.length()" becomes "$.items", and the size
            // of the value found is returned instead of the value itself.
            jpath = jpath.substring(0,jpath.length() - 9);
        }
        // A path that began with an index, "[0].x", became "$.[0].x" above and is turned into
        // "$[0].x".
        if (jpath.startsWith("$.[")) {
            jpath = new StringBuilder().append("$").append(jpath.substring(1)).toString();
        }
        // Only the first match is used, even when the path selects several values.
        ArrayList<Object> t_list = Fson.valueByJsonPath(obj,jpath);
        if ((t_list != null) && (t_list.size()>0)) {
            Object t_obj = t_list.get(0);
            if (isSize){
                if (t_obj ==null) {
                    // -1 means a null value or a value with no size; null means the path found
                    // nothing at all.
                    return -1;
                }
                else {
                    Class<?> t_c = t_obj.getClass();
                    if ( t_c.isArray() ) {
                        return Array.getLength(t_obj);
                    }
                    else if ( List.class.isAssignableFrom(t_c) ) {
                        return ((List<?>)t_obj).size();
                    }
                    else if ( Map.class.isAssignableFrom(t_c)) {
                         return ((Map<?,?>)t_obj).size();
                    }
                    Tool.logForTesting(null,new StringBuilder().append(jpath).append("\" has not length/size method.").toString());
                    return -1;
                }
            }
            else {
                return t_obj;
            }
        }
        return null;
    }


    /**
     * for out command
     */
    public static void logging(String str) {
        TestLogger.out(new StringBuilder().append("@out>>  ").append(str).toString());
    }

    /**
     * Shared by loadXML() and xmlContent(): a query runs against the document parsed last.
     */
    private static Document s_doc;// for keep XML document
    public static void loadXML(String src) throws ParserConfigurationException, SAXException, IOException{
        try {
            DocumentBuilderFactory t_fact = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            t_fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            t_fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            t_fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder t_builder = t_fact.newDocumentBuilder();
            // The source text is encoded as UTF-8 bytes for the parser.
            s_doc = t_builder.parse(new ByteArrayInputStream( src.getBytes("UTF-8")));

        } catch(ParserConfigurationException e) {
            // Each failure is recorded through AssertRecord.setLost with its message and then
            // rethrown unchanged.
            AssertRecord.setLost(e.getMessage());
            throw e;
        } catch(SAXException e) {
            AssertRecord.setLost(e.getMessage());
            throw e;
        } catch(IOException e) {
            AssertRecord.setLost(e.getMessage());
            throw e;
        }
    }
    public static String xmlContent(String path) throws XPathExpressionException {
        XPath t_xpath = XPathFactory.newInstance().newXPath();
        try {
            // evaluate() returns the string value of the first node the expression selects.
            return t_xpath.evaluate(path, s_doc);
        } catch (XPathExpressionException e) {
            AssertRecord.setLost(e.getMessage());
            throw e;
        }
    }
    /**
     * @param obj , is input value or input variable name
     * @param xpath
     * @return String
     * @throws XPathExpressionException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static String getValueByXpath(String obj,String xpath) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        // get html as obj
        String xhtml = html2XML( getFakeObject(obj).toString());
        // do load document as xml
        loadXML(xhtml);
        // do get content from document as xpath
        return xmlContent(xpath);
    }
    /**
     * @param data
     * @return HTML as XML
     */
    private static ArrayList<String[]> s_tag_adjustmap = new ArrayList<String[]>(); // (tag:list),(ingore-containings:list)
    /**
     * The table is rebuilt on every call. adjustCloseTags() walks it by index, so the order of the
     * entries matters. Each entry holds the tag name, an alternation of tokens that end an open
     * element of that tag, and the tokens that show a nested or already closed element inside it.
     */
    static public String html2XML(String data) {
        s_tag_adjustmap.clear();
        // For li, an element ends at the next <li, </ol> or </ul>; meeting <ol, <ul or </li> first
        // means nesting or an explicit close.
        s_tag_adjustmap.add(new String[] { "li" , "(<li[\\s>]|</ol>|</ul>)", "(<ol[\\s>]|<ul[\\s>]|</li>)"});// li inside ol or ul
        s_tag_adjustmap.add(new String[] { "dt" , "(<dt[\\s>]|</dl>)", "(<dl[\\s>]|</dt>)"});// dt inside dl
        s_tag_adjustmap.add(new String[] { "dd" , "(<dd[\\s>]|</dl>)", "(<dl[\\s>]|</dd>)"});// dd inside dl
        s_tag_adjustmap.add(new String[] { "optgroup" , "(<optgroup[\\s>]|</select>)", "(<select[\\s>]|</optgroup>)"});// optgroup inside select
        s_tag_adjustmap.add(new String[] { "option" , "(<option[\\s>]|<optgroup[\\s>]|</select>)", "(<select[\\s>]|</option>)"});// option inside select

        s_tag_adjustmap.add(new String[] { "tr" , "(<tr[\\s>]|</table>)", "(<table[\\s>]|</tr>)"});// tr inside table
        s_tag_adjustmap.add(new String[] { "th" , "(<th[\\s>]|</tr>|</table>)", "(<table[\\s>]|</th>)"});// th inside tr
        s_tag_adjustmap.add(new String[] { "td" , "(<td[\\s>]|</tr>|</table>)", "(<table[\\s>]|</td>)"});// td inside tr
        s_tag_adjustmap.add(new String[] { "tbody" , "(<tbody[\\s>]|<tfoot[\\s>]|</table>)", "(<table[\\s>]|</tbody>)"});// tbody inside table
        s_tag_adjustmap.add(new String[] { "thead" , "(<tfoot[\\s>]|<tbody[\\s>]|<thead[\\s>]|</table>)", "(<table[\\s>]|</thead>)"});// thead inside table
        s_tag_adjustmap.add(new String[] { "tfoot" , "(<<tfoot[\\s>]|</table>)", "(<table[\\s>]|</tfoot>)"});// tfoot inside table

        // An open a ends at a list, div or table close, and is nested when a table, td, list or
        // div starts inside it first.
        s_tag_adjustmap.add(new String[] { "a" , "(<a[\\s>]|</ol>|</ul>|</div>|</table>)", "(<table[\\s>]|<td|<ul[\\s>]|<ol[\\s>]|<div[\\s>]|</a>)"});// a inside div

        // Only the first doctype is removed, case-insensitively.
        String t_str = data.replaceFirst("(?i)<!doctype.*?>", "");//delete dtd definis
        // Spacing inside closing tags is normalized, so "</ div >" becomes "</div>".
        t_str = Tool.regReplaceAll( t_str , "<\\s*/([a-zA-Z\\-]+)\\s*>", "</$1>");
        t_str = t_str.replaceFirst("(?i)<html[^>]*?>", "<html>");
        // The whole head block, with everything in it, is removed.
        t_str = t_str.replaceFirst("(?i)<head[\\s\\S]+?</head[^>]*>", "");
        t_str = Tool.regReplaceAll( t_str , "(?i)<(meta|link)(\\s[^>]*?/?\\s*>|>)", "");
        // Drops open or close tags with a one-letter name other than a, p, b, i, q or u, such as
        // <s> and </s>, while keeping their text.
        t_str = Tool.regReplaceAll( t_str , "(?i)</?[^apbiqu]\\s*>", "");
        // The tags are removed but their content stays, so a <br> or an unclosed <p> cannot break
        // the XML.
        t_str = Tool.regReplaceAll( t_str , "(?i)</?(br|p|rp|rt|nav|colgroup)(\\s[^>]*?>|>)", "");
        t_str = Tool.regReplaceAll( t_str , "&\\w+;", "");// remove &nbsp; etc
        t_str = Tool.regReplaceAll( t_str , "(?i)<script[\\s\\S]*?</script>", "");// remove script tag blocks
        t_str = Tool.regReplaceAll( t_str , "(?i)<noscript[\\s\\S]*?</noscript>", "");//remove noscript tag blocks
        t_str = Tool.regReplaceAll(t_str, "\\s*<!\\-\\-[\\s\\S]*?\\-\\->\\s*", "");
        // Removes anything that starts like a tag but not with a letter or "/", such as "<!...>"
        // and "<?...>".
        t_str = Tool.regReplaceAll(t_str, "<[^a-zA-Z/][^>]*>", "");
        // remove invalid attributes (valid-name = value (without single double quote)
        t_str = Tool.regReplaceAll(t_str, "\\s[^\\s]*[\\+\\*/\\-\\.:;\\?,@\\^\\|='#\\$\\]\\[\\(\\)\\{\\}&%#!>\"<]=\"[^\"]*\"", " ");
        // escape all strings linked with double quotations
        ArrayList<String> esq_list = CodeProcessor.escDQStrings2(t_str,"@@@@",30);
        t_str = esq_list.get(0);// use modified str
        // fix up broken xml such as <img src=../img/icon/2.gif >
        t_str = Tool.regReplaceAll(t_str, "(<[a-zA-Z\\-]+\\s*[^>]*\\s[a-zA-Z\\-]+=)([^\\s\">]+)([\\s>])", "$1\"$2\"$3");
        // A bare attribute after a quoted one gets the value "?": '"x" disabled>' becomes '"x"
        // disabled="?" >'.
        t_str = Tool.regReplaceAll(t_str, "(\"[\\s]+[a-zA-Z\\-]+)(\\s+[a-zA-Z]|\\s*[/>])", "$1="+Matcher.quoteReplacement("\"?\"")+" $2");
        // The same for a bare attribute right after the tag name: "<input checked>" becomes
        // '<input checked="?" >'.
        t_str = Tool.regReplaceAll(t_str, "(<[a-zA-Z\\-]+\\s+[a-zA-Z\\-]+)(\\s+[a-zA-Z]|\\s*[/>])", "$1="+Matcher.quoteReplacement("\"?\"")+" $2");
        t_str = tagsToLowerCase(t_str);// for tags , to lower case
        t_str = removeDupAttrsInTag(t_str);// remove duplicated attributes for one tag
        // add / for this tag without close ,
        String tag_str = "(wbr|hr|img|col|base|link|meta|input|keygen|area|param|embed|source|track|command|frame)";
        // Void elements are self-closed unless they already end in "/": '<img src="a">' becomes
        // '<img src="a"/>', and "<hr>" becomes "<hr/>".
        t_str = Tool.regReplaceAll( t_str, new StringBuilder().append("(?i)(<").append(tag_str ).append(")(\\s[^>]*[^/]|)>").toString(), "$1$3/>");
        // remove hidden input tags
        t_str = Tool.regReplaceAll(t_str, "(?i)\\s*<input\\s*[^>]*?type=['\"]hidden[\"'][^>]*?>\\s*","");
        // check and fix up xml-infomation
        if (t_str.matches("^.*<\\?xml.*?>.*$")) {
            t_str = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"Shift_JIS\" ?>").append(t_str).toString();
        }
        // close tag-set organize
        ArrayList<String> t_list = new ArrayList<String>();// for storing over-loop html blocks
        // Blocks that were reworked are taken out of the text and replaced by <Zk/> placeholders,
        // where k is their index in t_list.
        t_str = adjustCloseTags(t_str,t_list,0);// for close-tag missing elements
        // restore over-loop html blocks
        for (int i = t_list.size()-1 ; i>=0 ;i--) {
            t_str = Tool.replaceB(t_str, new StringBuilder().append("<Z").append(Integer.toString(i)).append("/>").toString(), t_list.get(i) );
        }
        // double quotation for attributes
        t_str = repairAttrsDQT(t_str,esq_list);

        return t_str;
    }
    /**
     * (1) to adjust such as <ol> <li>A</li> <li>B</li> </ol> as <ol> <li>A <li>B </li></li></ol>
     * (2) improve for long string block . list-items must be "..item.." style in parallel
     */
    private static String adjustCloseTags(String str,ArrayList<String> xlist , int pos) {
        // x_all , identify if the parameter is all of whole document
        boolean is_top = false;
        // With any other start, the first tag of the result is marked through suppled() at the
        // end.
        if (str.startsWith("<?xml = version=")){
            is_top = true;
        }
        String t_str = str;
        // Loops over the table entries from pos; n is also changed inside the loop, to skip an
        // entry or to repeat one.
        for (int n  = pos ; s_tag_adjustmap.size()>n ; n++) {
            // like li, td ,tr, tbody
            String[] cur_elm = s_tag_adjustmap.get(n);
            String regHead = cur_elm[0];
            String regTail = cur_elm[1];
            String regNG = cur_elm[2];
            String t_prev = t_str;
            ArrayList<String> dups = new ArrayList<String>();
            // For li this is "<li" plus the rest of its start tag (group 1), the shortest content
            // (group 2) and the first end token (group 3). A first attribute starting with "z"
            // does not match, so tags already marked z-suppled are passed over.
            Pattern t_pat = Pattern.compile(new StringBuilder().append("(?i)<").append(regHead).append("(\\s*>|\\s[^z][^>]+>)([\\s\\S]*?)").append(regTail).toString());
            Matcher t_m0 = t_pat.matcher(t_str);
            if (t_m0.find()) {// search head to target-tail
                String next_part= t_m0.group();
                if (!t_m0.group(1).contains(" z_suppled=") && !dups.contains(next_part)) {
                    String next_replaced="";
                    String htag = new StringBuilder().append("<").append(regHead).append(t_m0.group(1)).toString();
                    // Content plus end token, so the NG pattern below can require the end token at
                    // the very end.
                    String inner_txt = new StringBuilder().append(t_m0.group(2)).append(t_m0.group(3)).toString();
                    String tag_tail = t_m0.group(3).toLowerCase();
                    // Turns the end token into the opening of its tag: "</ol>" gives "<ol", and
                    // "<li>" gives "<li".
                    String tag_tail2 =tag_tail.replaceFirst("^</?(.*)[\\s>]$","<$1");
                    // Group 1 is the text before the first NG token, group 2 is that token, and
                    // the remainder must still end with the end token.
                    Pattern t_patNG = Pattern.compile(new StringBuilder().append("(?i)^([\\s\\S]*?)").append(regNG).append("([\\s\\S]*)").append(regTail).append("$").toString());
                    Matcher t_m = t_patNG.matcher(inner_txt);
                    if (t_m.find()){
                        // close tag-missing
                        String tag_ng = t_m.group(2).toLowerCase();// group(2) or group(3)? , consider (divA(divB</divA></divB> case [normal@er])
                        // Reduces the NG token to a bare tag name: "</li>" gives "li", and "<ul>"
                        // gives "ul".
                        String tag_ng2 = tag_ng.replaceFirst("</?([a-zA-Z]+)[>\\s]?", "$1");// for no over-matched case
                        // The NG token is this tag's own close or open, so the element is already
                        // well formed or directly nested.
                        if (regHead.equals(tag_ng2)) {
                            // When the span is a complete "<li ...</li" block, its start tag is
                            // marked z-suppled, so the pattern above skips it on the rerun.
                            if (next_part.matches(new StringBuilder().append("(?i)^<(").append(regHead).append("[\\s>][\\s\\S]*?<)(/").append(regHead).append("[\\s\\S]*)$").toString())) {
                                // inside a tag-block
                                next_replaced= next_part.replaceFirst(
                                        new StringBuilder().append("(?i)^(<").append(regHead).append(")(>|\\s[^>]*>)([\\s\\S]*</").append(regHead).append(")").toString(),
                                        "$1"+ Matcher.quoteReplacement(" z-suppled=\"true\"") +"$2$3");
                                t_str = Tool.replaceB(t_str, next_part, next_replaced);
                            }
                            else {// not a tag-block , skip the next entry
                                // Skips the next entry; together with the n-- at the end of the
                                // loop, that applies only when the text changed.
                                n++;
                            }
                        }
                        else if(tag_ng.contains("</")) {
                            // The NG token closes another element, so the next entry is skipped.
                            n++;
                        }
                        else {
                            // normal collect inside-blocked , avoiding the position of regHead @n.
                            // such as <table><th>aa</th></table>[/th]
                            String sub_xml = Tool.getClosedBlock(t_str, t_m.end(1)+1, new StringBuilder().append("<").append(tag_ng2).toString(), new StringBuilder().append("</").append(tag_ng2).append(">").toString());
                            // A nested container, such as a ul inside an li, was found and cut out
                            // as its own block.
                            if (sub_xml!=null && sub_xml.length()>0) {
                                // mark block from searching zone .
                                next_replaced = sub_xml;
                                // Starts at this entry when the block still holds an unmarked tag
                                // of the same name, otherwise at the next entry. Only the first
                                // entry whose tag occurs in the block is used for the recursive
                                // pass.
                                for (int i = next_replaced.matches(new StringBuilder().append("^[\\s\\S]*<").append(regHead).append("(?!\\sz\\-suppled=)[\\s\\S]*$").toString()) ? n : n+1  ; i<s_tag_adjustmap.size() ; i++) {
                                    String[] t_tags = s_tag_adjustmap.get(i);
                                    if (next_replaced.matches(new StringBuilder().append("^.*<").append(t_tags[0]).append("(>|\\s[^>]*>)").toString())) {
                                        // if has inside , then process in-block object
                                        next_replaced = adjustCloseTags(next_replaced, xlist , i);
                                        break;
                                    }
                                }
                                // The reworked block is stored, and its placeholder <Zk/> takes
                                // its place in the text right after the start tag that matched.
                                xlist.add(next_replaced);
                                next_replaced = new StringBuilder().append("<Z").append(Integer.toString(xlist.size()-1)).append("/>").toString();
                                // replace at just-NG case
                                t_str = t_str.replaceFirst(new StringBuilder().append("(?i)(").append(Pattern.quote(new StringBuilder().append(htag).append(t_m.group(1)).toString())).append(")").append(Pattern.quote(sub_xml)).toString() , new StringBuilder().append("$1").append(next_replaced).toString());
                                // Leaves the loop, so the remaining table entries are not applied
                                // in this call.
                                break;
                            }
                            else {
                                Tool.alertMSG(null,new StringBuilder().append("adjustCloseTags>>end of tag_ng2=").append(tag_ng2).append("@(pos=").append(Integer.toString(t_m.end(1)+1)).append(") not found.\n\nhtml=").append(t_str).toString());
                                n++;
                            }
                        }
                    }
                    else {
                        // The element ended at a container close, such as </ol> for an li.
                        if (tag_tail.startsWith("</")) {
                            // just inside 1st tail (pattern will avoid over matching
                            Pattern t_pat3 = Pattern.compile(new StringBuilder().append("(?i)").append(tag_tail2).append("(>|\\s[^>]*>)").append("([\\s\\S]*?)").append(tag_tail).append("$").toString());
                            // Searches for the container from its opening tag up to that closing
                            // token at the very end of the text.
                            Matcher t_m3 = t_pat3.matcher(t_str);
                            if (t_m3.find()) {
                                // The whole container block is taken as it is; the recursive pass
                                // below then reworks its contents.
                                next_part = t_m3.group();
                                next_replaced = next_part;// if divA(divB</divA></divB> error seq (divA</divA></divB>
                            }
                            else {
                                // mis-match , like OFFER.....</td></td>(last one will be redandunce)
                                t_pat3 = Pattern.compile(new StringBuilder().append(tag_tail2).append("(>|\\s[^>]*>)").append("([\\s\\S]*?)").append(Pattern.quote(next_part)).toString());//OFFER.....</td>(left one @<tail>)(close case , to remove <tag>OFFER.....</td></td>
                                // Next, searches from the container's opening tag up to the
                                // matched span itself.
                                t_m3 = t_pat3.matcher(t_str);
                                if (t_m3.find()) {
                                    next_part = t_m3.group();
                                    // Finds the last head tag inside that span, so the close tag
                                    // is added after the range Tool.getClosedRange keeps from its
                                    // content.
                                    Pattern t_pat4 = Pattern.compile(new StringBuilder().append( "^(.*<").append(regHead).append(")(>|\\s[^>]*>)([\\s\\S]*)$").toString()); // here , seq = zzz</rehead>...
                                    Matcher t_m4 = t_pat4.matcher(next_part);
                                    if (t_m4.find()) {
                                        // The z-suppled marker and a close tag for the head are
                                        // added around the kept range.
                                        String t_block = Tool.getClosedRange(t_m4.group(3));
                                        String t_reg = Pattern.quote( new StringBuilder().append(t_m4.group(1)).append(t_m4.group(2)).append(t_block).toString());
                                        String t_repl =new StringBuilder().append(t_m4.group(1)).append(" z-suppled=\"true\"").append(t_m4.group(2)).append(Matcher.quoteReplacement(t_block)).append("</").append(regHead).append(">").toString();
                                        next_replaced = next_part.replaceFirst( t_reg , t_repl);
                                    }
                                    else {
                                        next_replaced = "";
                                    }
                                }
                                else {// for incomplete tag case
                                    next_replaced="";
                                }
                            }
                            // An empty result means no block was found, so the next entry is
                            // skipped instead.
                            if (next_replaced.length()>0) {
                                for (int i = next_replaced.matches(new StringBuilder().append("^[\\s\\S]*<").append(regHead).append("(?!\\sz\\-suppled=)[\\s\\S]*$").toString()) ? n : n+1  ; i<s_tag_adjustmap.size() ; i++) {
                                    String[] t_tags = s_tag_adjustmap.get(i);
                                    if (next_replaced.matches(new StringBuilder().append("^.*<").append(t_tags[0]).append("(>|\\s[^>]*>)").toString())) {
                                        next_replaced = adjustCloseTags(next_replaced, xlist , i);
                                        break;
                                    }
                                }
                                // Stored and replaced by a placeholder in the same way as the
                                // nested-container case.
                                xlist.add(next_replaced);
                                next_replaced = new StringBuilder().append("<Z").append(Integer.toString(xlist.size()-1)).append("/>").toString();
                                t_str = Tool.replaceB(t_str, next_part, next_replaced);
                            }
                            else {//for error-matched case , skip the next entry
                                // Nothing could be matched, so the next entry is skipped.
                                n++;
                            }
                        }
                        else {
                            // parts-element without tail : <tag-x/> or <tag-x.../> or <tag-x .../> or <tag-x .... =""/>
                            //<img src=test/test.bmp >
                            String t_block = Tool.getClosedRange(t_m0.group(2));
                            // The element ended at a sibling start, as in "<li>A<li>B": the head
                            // is marked z-suppled, and a close tag is placed after the part
                            // Tool.getClosedRange keeps, before the remaining text.
                            next_replaced = next_part.replaceFirst(new StringBuilder().append("(?i)^(<").append(regHead).append(")(").append(Pattern.quote(new StringBuilder().append(t_m0.group(1)).append(t_block).toString())).append(")([\\s\\S]*)").toString(),
                                    new StringBuilder().append("$1"+" z-suppled=\"true\"" + "$2</").append(regHead).append(">$3").toString());
                            t_str = Tool.replaceB(t_str, next_part,next_replaced);
                        }
                    }
                }
            }
            // an entry that changed the text runs again, for the next unclosed element of its tag
            if (!t_str.equals(t_prev)) n--;
        }
        // Marks the first tag of the reworked block, so that when it goes back into the outer text
        // it is not matched again.
        if (!is_top) {
            // implemented for under processing
            t_str = suppled(t_str);
        }
        return t_str;
    }
    /**
     * suppled for tags , add z-suppled="true"
     */
    private static String suppled(String str) {
        String t_str = str;
        // Only a text that begins with a tag is changed: '<div class="a">x' becomes '<div
        // z-suppled="true" class="a">x'.
        Pattern t_pat= Pattern.compile("^(<\\w+)([^>]*?>)");
        Matcher t_m = t_pat.matcher(t_str);
        if (t_m.find()) {
            t_str = t_m.replaceFirst("$1 z-suppled=\"true\"$2");
        }
        return t_str;
    }


    /**
     * pick number/double from a string
     */
    static public String pickNumber(String str) {
        if (str!=null) {
            String t_str ="";
            // Takes the first run of digits, signs, dots and commas after any leading non-digits:
            // "Total: 1,234.5 yen" gives "1,234.5". If there is no digit, the text stays whole and
            // fails the check below.
            t_str = str.replaceFirst("^[^0-9]*?([\\+0-9\\-\\.,]+)[\\s\\S]*$", "$1");
            // Thousands separators are dropped: "1,234.5" becomes "1234.5".
            t_str = Tool.replaceB(t_str, ",", "");
            // Only an optional sign, digits and at most one dot pass; "1.2.3" or "abc" gives null.
            if (t_str.matches("^[\\+\\-]?[0-9]+\\.?[0-9]*$")) {
                return t_str;
            }
        }
        return null;
    }

    /**
     * greaterThan operator
     */
    static public boolean greaterThan(String strA,String strB , boolean b_eq , boolean b_big) {
        strA = pickNumber(strA);// pick up number from str
        // The form of strB picks the number type: an integer literal uses Long, or BigInteger when
        // b_big is set. A strB that is neither an integer nor a decimal makes the method return
        // false.
        if ( strB.matches("^[\\+\\-]?[0-9]+$") ) { //int , unsigned __int64
            if (b_big) {
                // b_big allows values outside the long range, such as 9223372036854775808.
                BigInteger t_i = (BigInteger)Tool.getObjectfromJSON(BigInteger.class, strA);
                BigInteger t_j = (BigInteger)Tool.getObjectfromJSON(BigInteger.class, strB);
                if (b_eq) {
                    if (t_i.compareTo(t_j)>=0){
                        return true;
                    }
                }
                else {
                    if (t_i.compareTo(t_j)>0){
                        return true;
                    }
                }
            }
            else {
                Long t_i = (Long)Tool.getObjectfromJSON(Long.class, strA);
                Long t_j = (Long)Tool.getObjectfromJSON(Long.class, strB);
                if (b_eq) {
                    if (t_i>=t_j){
                        return true;
                    }
                }
                else {
                    if (t_i>t_j){
                        return true;
                    }
                }
            }
        }
        else if(strB.matches("[\\+\\-]?[0-9]+\\.?[0-9]+")) { // float / double
            // A decimal literal uses Double, or BigDecimal when b_big is set. For example, ("Price
            // 12.50", "10.0", false, false) compares 12.5 > 10.0 and gives true.
            if (b_big) {
                BigDecimal t_i = (BigDecimal)Tool.getObjectfromJSON(BigDecimal.class, strA);
                BigDecimal t_j = (BigDecimal)Tool.getObjectfromJSON(BigDecimal.class, strB);
                if (b_eq) {
                    if (t_i.compareTo(t_j)>=0){
                        return true;
                    }
                }
                else {
                    if (t_i.compareTo(t_j)>0){
                        return true;
                    }
                }
            }
            else {
                Double t_i = (Double)Tool.getObjectfromJSON(Double.class, strA);
                Double t_j = (Double)Tool.getObjectfromJSON(Double.class, strB);
                if (b_eq) {
                    if (t_i>=t_j){
                        return true;
                    }
                }
                else {
                    if (t_i>t_j){
                        return true;
                    }
                }
            }
        }
        // Also reached when the comparison simply fails.
        return false;
    }

    /**
     * lessThan operator
     */
    static public boolean lessThan(String strA,String strB, boolean b_eq, boolean b_big) {
        // Mirrors greaterThan(): the same choice of type by the form of strB, with the comparisons
        // reversed.
        strA = pickNumber(strA);
        if ( strB.matches("^[\\+\\-]?[0-9]+$") ) { //int , unsigned __int64
            if (b_big) {
                BigInteger t_i = (BigInteger)Tool.getObjectfromJSON(BigInteger.class, strA);
                BigInteger t_j = (BigInteger)Tool.getObjectfromJSON(BigInteger.class, strB);
                if (b_eq) {
                    if (t_i.compareTo(t_j)<=0){
                        return true;
                    }
                }
                else {
                    if (t_i.compareTo(t_j)<0){
                        return true;
                    }
                }
            }
            else {
                Long t_i = (Long)Tool.getObjectfromJSON(Long.class, strA);
                Long t_j = (Long)Tool.getObjectfromJSON(Long.class, strB);
                if (b_eq) {
                    if (t_i<=t_j){
                        return true;
                    }
                }
                else {
                    if (t_i<t_j){
                        return true;
                    }
                }
            }
        }
        else if(strB.matches("[\\+\\-]?[0-9]+\\.?[0-9]+")) { // float / double
            if (b_big) {
                BigDecimal t_i = (BigDecimal)Tool.getObjectfromJSON(BigDecimal.class, strA);
                BigDecimal t_j = (BigDecimal)Tool.getObjectfromJSON(BigDecimal.class, strB);
                if (b_eq) {
                    if (t_i.compareTo(t_j)<=0){
                        return true;
                    }
                }
                else {
                    if (t_i.compareTo(t_j)<0){
                        return true;
                    }
                }
            }
            else {
                Double t_i = (Double)Tool.getObjectfromJSON(Double.class, strA);
                Double t_j = (Double)Tool.getObjectfromJSON(Double.class, strB);
                if (b_eq) {
                    if (t_i<=t_j){
                        return true;
                    }
                }
                else {
                    if (t_i<t_j){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * compare as number value
     */
    static public boolean equalN(String strA,String strB, boolean b_big) {
        String xstrA = pickNumber(strA);
        // The same choice of type as the ordering methods, but the numbers are tested for
        // equality.
        if ( strB.matches("^[\\+\\-]?[0-9]+$") ) { //int , unsigned __int64
            if (b_big) {
                BigInteger t_i = (BigInteger)Tool.getObjectfromJSON(BigInteger.class, xstrA);
                BigInteger t_j = (BigInteger)Tool.getObjectfromJSON(BigInteger.class, strB);
                return t_i.equals(t_j);
            }
            else {
                Long t_i = (Long)Tool.getObjectfromJSON(Long.class, xstrA);
                Long t_j = (Long)Tool.getObjectfromJSON(Long.class, strB);
                return t_i.equals(t_j);
            }
        }
        else if(strB.matches("[\\+\\-]?[0-9]+\\.?[0-9]+")) { // float / double
            // BigDecimal.equals also compares scale, so "1.0" and "1.00" differ when b_big is set,
            // while the Double path treats them as equal.
            if (b_big) {
                BigDecimal t_i = (BigDecimal)Tool.getObjectfromJSON(BigDecimal.class, xstrA);
                BigDecimal t_j = (BigDecimal)Tool.getObjectfromJSON(BigDecimal.class, strB);
                return t_i.equals(t_j);
            }
            else {
                Double t_i = (Double)Tool.getObjectfromJSON(Double.class, xstrA);
                Double t_j = (Double)Tool.getObjectfromJSON(Double.class, strB);
                return t_i.equals(t_j);
            }
        }
        // A strB that is not numeric is compared with the original strA text, not with the picked
        // number: ("abc", "abc", false) gives true.
        return strA.equals(strB);
    }

    /**
     * tags to lower
     */
    private static String tagsToLowerCase(String str) {
        String t_str = str;
        // to ---lower case---
        ArrayList<String> done_list = new ArrayList<String>();
        //<tag  / </tag / <tag> / attr=
        Pattern t_pat = Pattern.compile("</?[\\w\\-]+[\\s>]|\\s[\\w\\-]+=");
        // The matcher runs over the unchanged input String, so the replacements below do not move
        // its search position.
        Matcher t_m = t_pat.matcher(t_str);
        while(t_m.find()) {
            String t_val = t_m.group();
            if (!done_list.contains(t_val)) {
                // Each distinct match is lowercased once; done_list stops the same text from being
                // handled again when it occurs in several tags.
                t_str = Tool.replaceB(t_str, t_val, t_val.toLowerCase());// this block contains several attributes
                done_list.add(t_val);
            }
        }
        return t_str;
    }
    /**
     * double quotation to attribute values
     */
    private static String repairAttrsDQT(String str,ArrayList<String> esq_list) {
        // Starts at 1, because element 0 is the text itself and the later elements are the quoted
        // strings.
        for (int j = 1; j<esq_list.size() ; j++) {
            String t_val = esq_list.get(j);
            t_val = Tool.replaceB(t_val, "<", "!&lt;");
            t_val = Tool.replaceB(t_val, ">", "!&gt;");
            t_val = Tool.replaceB(t_val, "&", "!&amp;");
            esq_list.set(j, t_val);
        }
        // Puts the escaped strings back in place of the "@@@@" markers.
        return CodeProcessor.restoreDQString(str,"@@@@",esq_list);
    }
    /**
     * duplicated attributes
     */
    private static String removeDupAttrsInTag(String str) {
        String t_str = str;
        // Matches each start tag that has something after its name; group 1 is everything up to
        // ">".
        Pattern t_pat1 = Pattern.compile("<[^/][\\w\\-]*\\s+([\\s\\S]+?)>");
        Matcher t_m =t_pat1.matcher(t_str);
        while(t_m.find()) {
            ArrayList<String> t_list = new ArrayList<String>();
            String n_part = t_m.group();
            String n_replaced = n_part;
            // Only attributes with a non-empty double-quoted value are counted, as in
            // name="value".
            Pattern t_pat2 = Pattern.compile("([\\w\\-]+)(\\s*=\\s*\")([^\"]+)\"");
            Matcher t_m1 = t_pat2.matcher(t_m.group(1));
            while(t_m1.find()) {
                // The first occurrence of a name is kept and later ones are removed: '<a href="x"
                // href="y">' becomes '<a href="x" >'.
                if (t_list.contains(t_m1.group(1))) {
                    n_replaced = Tool.replaceB(n_replaced,t_m1.group(), "");// pick front one only
                }
                else {
                    t_list.add(t_m1.group(1));
                }
            }
            // The tag is rewritten only when something was removed from it.
            if (n_replaced.length() < n_part.length()) {
                t_str = Tool.replaceB(t_str, n_part, n_replaced);
            }
        }
        return t_str;
    }
}
