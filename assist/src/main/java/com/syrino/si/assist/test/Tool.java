/*
 * Provides the static services of a test-assist tool. init finds the jar's folder and name, which
 * fixes where _libfile and _libdir look. readEnvironment loads a tclenv JSON file, and
 * setEnvironment copies its settings into the static fields, configures the shared Javassist
 * ClassPool, opens the DBService and builds the plugin list; it has to run before the fake-class,
 * record and database methods. With that state in place, createNewFakeClass and refleshFakes
 * generate test.fake/test.impl subclasses whose methods call pushedFake and poppedFake at run
 * time. getTObject and getFakeInstance rebuild test objects from stored records into
 * instance_table, while the alert, log and executeCommand helpers report results and rerun child
 * processes.
 */
package com.syrino.si.assist.test;

import com.syrino.si.assist.run.FakeEditorOnRun;
import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.TestCommander;
import com.syrino.si.assist.run.TestMainGate;
import com.syrino.si.assist.run.TestSubMain;
import com.syrino.si.assist.run.VCentral;
import com.syrino.si.assist.test.gui.AssertStatusWindow;
import com.syrino.si.assist.test.gui.EnvironmentData;
import com.syrino.si.assist.test.gui.EnvironmentDialog;
import com.syrino.si.assist.test.gui.Plugin;
import com.syrino.si.assist.test.gui.plugins.CodeFairyPlugin;
import com.syrino.si.assist.test.gui.plugins.DefaultPlugin;
import com.syrino.si.assist.test.gui.plugins.DictionaryPlugin;
import com.syrino.si.assist.test.gui.plugins.SnapshotPlugin;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.StringMemberValue;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Every member is static, so all callers share one set of fields; setEnvironment and logForTesting
 * are the only synchronized methods.
 */
public class Tool {
    
    /**
     * Created fresh by init and emptied by clearCase. Its keys come in several forms: stack
     * strings, record ids of testID plus stack, sid$n keys from addInstanceArgs, plain class names
     * for fake instances, key strings from getFakeInstance and per-class keys for cached
     * AnyConstructor objects.
     */
    public static HashMap<String, Object> instance_table;
    /**
     * Taken from env.fakedir in setEnvironment. Generated class files are written here, and it is
     * appended to the class pool so those classes can be found again.
     */
    public static String fake_dir; // fake class directory
    //javassist env
    private static volatile ClassPool c_pool;
    
    /**
     * Stays null until setEnvironment connects. It is set back to null when DBService.init fails,
     * and destroy releases it.
     */
    private static volatile DBService s_db = null;
    /**
     * Set by init and setEditMode. When false, pushedFake returns before opening the editor, and
     * poppedFake does not pop.
     */
    private static boolean editmode = true;
    /**
     * Copied from the environment. It gates logIfDebug output, the stack text of getStackMessage
     * and the output trimming in executeCommand.
     */
    public static boolean debug_mode = false;
    
    /**
     * These three are copied from the environment in setEnvironment and then passed to
     * DBService.init.
     */
    private static String connect_str = null     ;
    private static String password = null        ;
    private static String user     = null        ;
    /**
     * The encoding used to read createtable.sql in createTableSQL.
     */
    public static String charset;
    public static String group_code = "";
    
    /**
     * curCase and curID are set together by setCurID. curID supplies test ids to pushedFake and
     * the prefix for "$n" keys in getFakeInstance.
     */
    public static String curCase;
	public static int    curID;   //showing ID
	
	/**
	 * Passed to the database when fake method records are looked up, and stored on new JSON
	 * template records.
	 */
	public static String version = "";
	
	/**
	 * Created on first use by displayResult or initStatusWin; destroy hides it and drops the
	 * reference.
	 */
	private static AssertStatusWindow s_statuswin = null;
	
	public static boolean process_mode = false;
	/**
	 * When true, alert dialogs and the status window are suppressed, and logForTesting writes to
	 * stdout instead of the log file.
	 */
	public static boolean child_mode = false;
	/**
	 * Opened lazily by logForTesting with an XML header; destroy appends the closing tag and
	 * closes it.
	 */
	private static volatile PrintStream log_stream = null; 
    /**
     * Set in setEnvironment either from the aliased env.logdir or to s_userdir. logForTesting
     * treats a folder here as the place for log.txt.
     */
    public static String logFolder = null;
	/**
	 * Collects every string passed to logForTesting outside child mode. displayResult(null) shows
	 * the collected text and then resets this field.
	 */
	private static String logStack = null;

    /**
     * A UTF-8 stream over System.out with autoflush on, used by logIfDebug and by logForTesting in
     * child mode. It falls back to the platform encoding if UTF-8 is refused.
     */
    private static PrintStream s_out = null;
	
	/**
	 * Must run before _libfile, _libdir or convert2Alias, because those read s_userdir and
	 * s_jarname; readEnvironment calls init(false) itself when s_userdir is still null. Calling
	 * init again replaces instance_table with a new empty map.
	 */
	public static void init(boolean b){
		instance_table = new HashMap<String, Object>();
		editmode = b;
        try {
            s_out = new PrintStream(System.out, true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s_out = new PrintStream(System.out);
        }
        
        // Turns the package name into a resource path. The class loader's URL for it points either
        // inside the jar or into a class directory, and the match below tells which.
        String str_resource = Tool.class.getPackage().getName().replace('.', '/');
        URL t_url = Tool.class.getClassLoader().getResource(str_resource);
        String str_path = "";
        try {
            // Decodes percent escapes using the encoding name kept in the message bundle. A
            // decoding failure leaves str_path empty, which then takes the class-directory branch.
            str_path = URLDecoder.decode(t_url.getPath(), Messages.getString("Tool.51"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Matches a class-loader path inside a jar: "file:/C:/work/app/tool.jar!/com/syrino/..."
        // gives folder "C:/work/app" (then written with backslashes) and jar name "tool".
        Pattern t_pat = Pattern.compile("file:/+(.*?)/([^/]+)\\.jar!/.*$");
        Matcher t_m = t_pat.matcher(str_path);
        // Inside a jar, the jar name and its parent folder come from the regex groups.
        if(t_m.find()){
            s_jarname = t_m.group(2);
            s_userdir = t_m.group(1).replace('/', File.separatorChar);
            // On systems using '/' the pattern's "file:/+" consumed the leading slash, so it is
            // put back; for example "file:/home/u/app/tool.jar!/..." gives "/home/u/app".
            if(File.separatorChar == '/') s_userdir = "/" + s_userdir;
            s_userdir = replaceB(s_userdir, "%20", " ");//parent of folder named as s_jarname
        } else {
            s_jarname = "";
            s_userdir = System.getProperty("user.dir");//parent of folder named as s_jarname
            File jfolder = new File(s_userdir);
            File []f_list = jfolder.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                    // s_jarname is still "" at this point, so the quoted prefix matches nothing
                    // and any name containing ".jar" passes. File.listFiles guarantees no order,
                    // so with several jars the pick depends on the file system.
                    Pattern t_pat = Pattern.compile("^("+Pattern.quote(s_jarname)+".*)\\.jar");
                    Matcher t_m = t_pat.matcher(name);
                    if(t_m.find()){
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if(f_list != null && f_list.length>0){
                // replaceB removes every ".jar" in the name, so "tool.jar" becomes "tool".
                s_jarname = replaceB(f_list[0].getName(),".jar","");
            }
        }
	}
    /**
     * With s_userdir "/home/u/app" and jar "tool", this gives "/home/u/app/tool_lib"; with no jar
     * name it gives "/home/u/app/_LIB".
     */
    private static String _libdir(){
        if(s_jarname.length()>0){
            return s_userdir+File.separator+s_jarname+"_lib";
        }
        return s_userdir+File.separator+"_LIB";
    }
	
	public static boolean editMode(){
		return editmode;
	}
	
	public static void setEditMode(boolean b){
		editmode = b;
	}
	
	public static void setCurID(String caseName, int id){
		curCase = caseName;
		curID = id;
	}
	
	/**
	 * Drops cached instances and clears VCentral, whose state getTObject fills from global comment
	 * entries.
	 */
	public static void clearCase(){
		if(instance_table != null)instance_table.clear();
		VCentral.clear();
	}
	
	/**
	 * Tears down in a fixed order: the case state, the status window, the log, the database and
	 * then the plugins. The log gets "</xml>" to close the header written by logForTesting; a
	 * later logForTesting call opens the file again with overwrite.
	 */
	public static void destroy(){
        logIfDebug(null, "<ftmsg msg=\"deconstructing\"/>");
		clearCase();
		if(s_statuswin != null){
			s_statuswin.setVisible(false);
			s_statuswin = null;
		}
		if(log_stream != null){
			log_stream.append("</xml>");
			log_stream.flush();
			log_stream.close();
			log_stream = null;
		}
        if(s_db != null){
            s_db.destroy();
            s_db = null;
        }
        if(plugins != null){
            for(int i=0; i < plugins.size(); i++){
                plugins.get(i).destroy();
            }
            plugins.clear();
            plugins = null;
        }
	}
	
	
    /**
     * Set through curCommander. pushedFake and poppedFake use its fake stack, and alertAndStop and
     * getObjectfromJSON set its is_stopping flag before throwing. While it is null, those stop
     * paths return normally.
     */
    private static TestCommander cur_commander;

    public static void curCommander(TestCommander tester){
        cur_commander = tester;
    }
    
    public static DBService _db(){
        return s_db;
    }
    
    // the separator of file paths, as a regex
    private static final String SEP_RX = File.separatorChar == '\\' ? "\\\\" : "/";
    /**
     * Resolves "$LIBDIR" paths whose file name may hold '*' wildcards; other paths are returned as
     * plain Files. For example, "$LIBDIR\tclenv*.json" with s_userdir "/home/u/app" and jar "tool"
     * searches "/home/u/app/tool_lib" for names matching "tclenv.*\.json", so "tclenv_dev.json" is
     * found. When nothing matches, the "_LIB" folder is searched the same way.
     */
    public static File _libfile(String fpath){
        if(fpath == null) return null;
        File t_file = null;
        if(fpath.startsWith("$LIBDIR")){
            // Backslashes in the pattern are turned into the platform separator, so callers can
            // always write "$LIBDIR\name".
            String t_path = replaceB(fpath, "$LIBDIR", _libdir()).replace('\\', File.separatorChar);
            final String t_path0 = t_path;
            // Splits at the last separator: "C:\a\b\x.json" gives folder "C:\a\b" and name
            // "x.json". A path with no separator is left whole in both.
            String fname = t_path.replaceFirst("^(.*)"+SEP_RX+"([^"+SEP_RX+"]+)$", "$2");
            String dirname = t_path.replaceFirst("^(.*)"+SEP_RX+"([^"+SEP_RX+"]+)$", "$1");
            final String fname1 = fname;
            File t_dir = new File(dirname);
            File[] t_files = t_dir.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                    String t_reg = fname1;
                    // Only '.' and '*' are converted into regex form, and the rest of the name is
                    // used as a regex unchanged.
                    t_reg = replaceB(t_reg,".","\\.");
                    t_reg = replaceB(t_reg,"*",".*");
                    if(name.matches("^"+t_reg+"$")){
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if(t_files == null || t_files.length == 0){
                // This second search uses "<userdir>/_LIB". When s_jarname is empty, that is the
                // same folder _libdir already gave.
                t_path = replaceB(fpath, "$LIBDIR", s_userdir+File.separator+"_LIB").replace('\\', File.separatorChar);
                String fname2 = t_path.replaceFirst("^(.*)"+SEP_RX+"([^"+SEP_RX+"]+)$", "$2");
                dirname = t_path.replaceFirst("^(.*)"+SEP_RX+"([^"+SEP_RX+"]+)$", "$1");
                final String fname3 = fname2;
                t_dir = new File(dirname);
                t_files = t_dir.listFiles(new FilenameFilter(){
                    @Override
                    public boolean accept(File dir, String name) {
                        String t_reg = fname3;
                        t_reg = replaceB(t_reg,".","\\.");
                        t_reg = replaceB(t_reg,"*",".*");
                        if(name.matches("^"+t_reg+"$")){
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
            // When several files match, the first one listed is used, in the order File.listFiles
            // returns them.
            if(t_files != null && t_files.length > 0){
                t_file = t_files[0];
            } else {
                logIfDebug(null, fpath+Messages.getString("Tool.77"));
            }
            // A path without '*' that matched nothing still gives a File for the first ($jar_lib)
            // path, so callers can create it; a wildcard path that matched nothing gives null.
            if(t_file == null && t_path0.indexOf("*") < 0){
                t_file = new File(t_path0);
            }
        } else {
            t_file = new File(fpath);
        }
        return t_file;
    }
	
	/**
	 * Reads the first tclenv*.json found by _libfile and parses it into cur_env. A missing file
	 * shows an alert and uses an empty EnvironmentData. An IOException shows an alert and keeps
	 * the previous cur_env, which may be null. With bConnectDB the result is applied at once
	 * through setEnvironment.
	 */
	public static EnvironmentData readEnvironment(boolean bConnectDB){
        if(s_userdir == null){
            init(false);
        }
        File t_env = _libfile("$LIBDIR\\tclenv*.json");
        if(t_env != null && t_env.exists()){
            try {
                FileReader t_r = new FileReader(t_env);
                String t_json = "";
                String t_line;
                BufferedReader t_buf = new BufferedReader(t_r);
                while((t_line = t_buf.readLine())!=null){
                    // Lines are joined with no separator, so the line breaks of the file are gone
                    // before parsing.
                    t_json += t_line;
                }
                t_buf.close();
                t_r.close();
                // An empty file leaves cur_env as it was before this call.
                if(t_json != null && t_json.length()>0)cur_env = (EnvironmentData)getObjectfromJSON(EnvironmentData.class,t_json);
                
            } catch (IOException e) {
                alertMSG(null, e.getMessage());
            }
            
        } else {
            alertMSG(null, "$LIBDIR\\tclenv*.json not found.>>$LIBDIR="+_libdir());
            cur_env = new EnvironmentData();
        }
	    if(bConnectDB) setEnvironment(cur_env);
	    return cur_env;
	}

    /**
     * The previous environment is kept so that shouldReconnectDB can compare it with the new one.
     * A null env only clears cur_env and changes nothing else.
     */
    public synchronized static void setEnvironment(EnvironmentData env){
        EnvironmentData t_prev = cur_env;
        cur_env = env;
        if(env == null) return;
        process_mode = env.process_mode;
        group_code = env.groupCode;
        aliasNames = env.aliasNames;
		version = env.version;
        debug_mode   = env.debug_mode;
        logIfDebug(null,"<ftmsg msg=\"starting setEnvironment@"+new Date()+"\"/>");
        // The aliased logdir is taken only while logFolder is still null; in every other case
        // logFolder becomes s_userdir.
        if(env.logdir != null && env.logdir.length()>0 && logFolder == null){
            logFolder = convert2Alias(env.logdir);
            logFolder = logFolder.replaceFirst(Pattern.quote("\\")+"$", ""); // delete last "\" if required.
        } else {
            logFolder = s_userdir;
        }
        connect_str = env.jdbcString();
        user     = env.uID;
        password = env.pwd;
        charset = env.encode;
        target_dirs = env.rootDirs;
        fake_dir    = env.fakedir;
        Fson.initDefaultParams();
        logIfDebug(null,"<ftmsg msg=\"setting ClassPool in setEnvironment\"/>");
        // ClassPool.getDefault returns one shared pool, so class paths appended by earlier calls
        // stay in effect.
        c_pool = ClassPool.getDefault();
        try {
            if(target_dirs != null){
            	for(int i=0; i<target_dirs.size(); i++){
            		c_pool.appendClassPath(target_dirs.get(i));
                    logIfDebug(null, "<ftmsg msg=\"c_pool to append ClassPath ="+target_dirs.get(i)+" \"/>");
            	}
            }
            if(fake_dir != null)c_pool.appendClassPath(fake_dir);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
        s_prevPath = env.prevPath;
        logIfDebug(null,"<ftmsg msg=\"setting database connection in setEnvironment\"/>");
        // The first call always connects. Later calls reconnect only when the previous environment
        // says so. If DBService.init fails, s_db becomes null and the method returns early, so the
        // case size and plugins are not set.
        if(s_db == null){
            s_db = new DBService(env.remote_db, false);
            if(!s_db.init(connect_str, user, password)){
                s_db = null;
                return;
            }
        } else if(t_prev != null && t_prev.shouldReconnectDB(env)){
            if(s_db != null)s_db.destroy();
            s_db = new DBService(env.remote_db, false);
            if(!s_db.init(connect_str, user, password)){
                s_db = null;
                return;
            }
        }
        Fson.initDefaultParams(); // again, now that the database is connected
        
        TestCaseRecord.s_unitSize = env.caseSize;
        logIfDebug(null,"<ftmsg msg=\"setting plugins in setEnvironment\"/>");
        // The list is rebuilt on every successful call: the four built-in plugins come first, then
        // the classes named in env.plugins, in order.
        plugins = new ArrayList<Plugin>();
        try {
            plugins.add((Plugin)newObject(DefaultPlugin.class, null, null)); // default-plugin must be on top of the list.
            plugins.add((Plugin)newObject(CodeFairyPlugin.class, null, null));
            plugins.add((Plugin)newObject(DictionaryPlugin.class, null, null));
            plugins.add((Plugin)newObject(SnapshotPlugin.class, null, null));
            // Each name is loaded with forName and instantiated through its public no-arg
            // constructor. Properties are keyed by the same class name. A failure at any entry
            // stops the loop, keeps the plugins already added and is reported only through
            // logIfDebug.
            for(int j=0; j<env.plugins.size(); j++){
                String c_name = env.plugins.get(j);
                Class<?> t_c = forName(c_name);
                Plugin t_plugin = (Plugin)newObject(t_c, null, null);
                plugins.add(t_plugin);
                if(env.plugins_properties != null && env.plugins_properties.containsKey(c_name)){
                    t_plugin.initProperties(env.plugins_properties.get(c_name));
                }
            }
        } catch (NoSuchMethodException | IllegalArgumentException
                                      | SecurityException
                                      | InvocationTargetException 
                                      | IllegalAccessException
                                      | InstantiationException
                                      | ClassNotFoundException e) {
            logIfDebug(e,Messages.getString("Tool.3"));
        }
    }
	/**
	 * Records the current prevPath in env, then writes it as JSON over the first tclenv*.json
	 * found, or over "$LIBDIR\tclenv.json" when none exists. If serialization gives null, an alert
	 * is shown and destroy runs, and nothing is written.
	 */
	public static void saveEnvironment(EnvironmentData env){
        logIfDebug(null,"<ftmsg msg=\"saving Environment.\"/>");
		if(env !=null){
		    env.prevPath = getPrevPath();
            String envJSON = getJSONfromObject(env);
            if(envJSON == null){
                alertMSG(null, "<ftmsg msg=\"Failed to save environment settings.\"/>");
                destroy();
                return;
            }
            File t_env = _libfile("$LIBDIR\\tclenv*.json");
            // without a file yet, a new one is written
            if(t_env == null) t_env = _libfile("$LIBDIR\\tclenv.json");
            if(envJSON != null){
                try {
                    if(!t_env.exists()){
                        t_env.createNewFile();
                    }
                } catch (IOException e1) {
                    alertMSG(null, e1.getMessage());
                }
                try {
                    FileWriter t_w = new FileWriter(t_env);
                    t_w.write(envJSON);
                    t_w.close();
                } catch (IOException e1) {
                    alertMSG(null, e1.getMessage());
                }
                
            }  
		}
	}

    /**
     * Reads is_ok after setVisible(true) returns. On OK the dialog's data is applied through
     * setEnvironment and returned; otherwise null is returned and nothing changes.
     */
    public static EnvironmentData openEnvironmentDialog(javax.swing.JFrame frame, EnvironmentData env){
        EnvironmentDialog t_d = new EnvironmentDialog(frame, env);
        t_d.setVisible(true);
        if(t_d.is_ok){
            EnvironmentData t_data = t_d.getEnvData();
            setEnvironment(t_data);
            return t_data;
        } else {
            return null;
        }
    }


    /**
     * s_jarname and s_userdir are filled by init. _libdir, _libfile and executeCommand build their
     * paths from them.
     */
    public static String s_jarname = null;
    public static String s_userdir = null;
    /**
     * Returns the Specification-Version that the class loader reports for the class's package.
     */
    public static String getPackageVersion(Class<?> c){
		Package pkg = c.getPackage();
		return pkg.getSpecificationVersion();
    }

    
    /**
     * Resolves names as they appear in records: primitive names and one-dimensional primitive
     * arrays directly, and "X[]" forms by stripping one "[]" and recursing. For example,
     * "java.lang.String[][]" becomes "java.lang.String[]", which gives String[], and then
     * String[][] is built from a zero-length array. Other names load through
     * TestMainGate.s_classloader with class initialization.
     */
    public static Class<?> forName(String cname)throws ClassNotFoundException{
		if("int".equals(cname))return int.class;
		if("long".equals(cname))return long.class;
		if("float".equals(cname))return float.class;
		if("double".equals(cname))return double.class;
		if("boolean".equals(cname))return boolean.class;
		if("byte".equals(cname))return byte.class;
		if("char".equals(cname))return char.class;
		if("int[]".equals(cname))return int[].class;
		if("float[]".equals(cname))return float[].class;
		if("double[]".equals(cname))return double[].class;
		if("boolean[]".equals(cname))return boolean[].class;
		if("byte[]".equals(cname))return byte[].class;
		if("char[]".equals(cname))return char[].class;
		if(cname.endsWith("[]")){
    		cname = cname.replaceFirst(Pattern.quote("[]"), "");
    		Class<?> t_comp = forName(cname);
    		Object t_array = Array.newInstance(t_comp, 0);
    		return t_array.getClass();
		}
		
		try {
			return Class.forName(cname, true, TestMainGate.s_classloader);
		} catch(Exception | Error e){
			// Any Exception or Error from loading, including linkage failures, is turned into
			// ClassNotFoundException with the failing type's name, so callers need only one catch.
			throw new ClassNotFoundException(Messages.getString("Tool.5")+cname+" Error="+e.getClass().getName());
		}
    }
    
    /**
     * Creates the default ClassPool on demand so this can run before setEnvironment. A class
     * missing from the pool shows an alert and returns false.
     */
    public static boolean hasDefaultConstructor(String c, boolean bAttr){
    	CtClass tc = null;
		try{
		    if(c_pool == null){
                c_pool = ClassPool.getDefault();
                Fson.initDefaultParams();
		    }
			tc = c_pool.get(c);
		} catch(NotFoundException e){
            alertMSG(null, Messages.getString("Tool.6")+e.getMessage());
		}
		if(tc != null){
			return hasDefaultConstructor(tc, bAttr);
		} else {
			return false;
		}
    }

    /**
     * True for primitive-like types, for names that have an Fson default parameter, and for
     * classes with a no-arg constructor. With bAttr false, the constructor list is scanned again
     * for a zero-parameter one; with bAttr true, it returns false straight away.
     */
    public static boolean hasDefaultConstructor(CtClass c, boolean bAttr){
		if(isPrimitive2(c)) return true;
		if(Fson.s_defaultParams.get(c.getName())!=null) return true;
		if(hasDefaultConstructor(c)) return true;
		
		CtConstructor[] clist = c.getConstructors();
		if(bAttr) return false;
		for(int i=0; i < clist.length; i++){
			try{
    			if(clist[i].getParameterTypes().length== 0){
    				return true;
    			}
			} catch(NotFoundException e1){
			    alertMSG(null, Messages.getString("Tool.7")+e1.getMessage());
			}
		}
		return false;
    }
    
    /**
     * Looks up the constructor by the JVM descriptor "()V", that is, no parameters and void.
     */
    private static boolean hasDefaultConstructor(CtClass c){
    	CtConstructor t_cons = null;
    	try {
    		t_cons = c.getConstructor("()V");
    	} catch (NotFoundException e) {
    		return false;
    	}
    	if (t_cons != null) return true;
    	else return false;
    }

    /**
     * Returns null on any exception: no declared no-arg constructor, one that cannot be reached,
     * or one that throws.
     */
    public static Object tryDefaultConstructor(Class<?> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch(Exception e){
            return null;
        }
    }
    
    /**
     * Defines the class in the loader of TestSubMain with this class's protection domain. If that
     * throws an Error, it falls back to Javassist's default toClass.
     */
    public static Class<?> toClass(CtClass tc) throws CannotCompileException{
    	try{
            return tc.toClass(TestSubMain.class.getClassLoader(), Tool.class.getProtectionDomain());
    	} catch ( Error e ){
    		return tc.toClass();
    	}
    }
    
    /**
     * Class.getConstructor treats a null parameter array as empty, so newObject(c, null, null)
     * looks for the public no-arg constructor. Without arguments, it next tries the declared
     * no-arg constructor. On invocation failures, the underlying cause is reported in an alert:
     * Errors and RuntimeExceptions are rethrown unchanged, and checked causes are wrapped in
     * RuntimeException.
     */
    public static Object newObject(Class<?> c, Class<?>[] argClasses, Object[] args) 
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException{
        Constructor<?> t_con = null;
        try {
            t_con = c.getConstructor(argClasses);
        } catch (NoSuchMethodException e) { 
            if(argClasses == null || argClasses.length == 0){
                try {
                    t_con = c.getConstructor();
                } catch (NoSuchMethodException e1) {
                    try {
                        return c.getDeclaredConstructor().newInstance(); // private constructor will be used.
                    } catch (Exception e2) {
                        alertMSG(null, Messages.getString("Tool.8")+c.getName()+"=newInstance() msg ="+e2.getMessage()+" @Tool#newObject.");
                        throw new InstantiationException(Messages.getString("Tool.10")+c.getName());
                    } catch (Error e2){
                        alertMSG(null, Messages.getString("Tool.11")+c.getName()+"=newInstance() msg ="+e2.getMessage()+" @Tool#newObject.");
                        throw new InstantiationException(Messages.getString("Tool.12")+c.getName());
                    }
                }
                
            } else {
                // When argument types were given, a missing constructor is only reported in an
                // alert and then rethrown; nothing else is tried.
                alertMSG(null, Messages.getString("Tool.13")+c.getName()+"#getConstrutor(Class{}) msg ="+e.getMessage()+" @Tool#newObject.");
                throw e;
            }
        }
        t_con.setAccessible(true);
        try {
            return t_con.newInstance(args);
        } catch (IllegalArgumentException | InstantiationException
                                          | IllegalAccessException
                                          | InvocationTargetException e) {
            Throwable ecause = e.getCause();
            if(ecause == null) ecause = e;
            String t_msg = Messages.getString("Tool.14") + c.getName() + "\n";
            t_msg += (">>Throwable="+ecause.getClass().getName()+"\n");
            t_msg += (">>msg="+ecause.getMessage());
            alertMSG(null, t_msg+" @Tool#newObject.");
            if(ecause instanceof Error){
                throw (Error)ecause;
            } else if(ecause instanceof RuntimeException){
                throw (RuntimeException)ecause;
            } else {
                throw new RuntimeException(ecause);
            }
        } catch (Error e){
            alertMSG(null, Messages.getString("Tool.15")+c.getName()+"\n>>msg ="+e.getMessage()+" @Tool#newObject.");
            throw new InstantiationException(Messages.getString("Tool.16")+c.getName()+" @Tool#newObject.");
        }
    }
    
    public static Object getTObject(int testID, String stack)
                    throws SecurityException, ClassNotFoundException,
                    InstantiationException, IllegalAccessException,
                    NoSuchFieldException, CannotCompileException, IOException,
                    NotFoundException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ParseException, Fson.NotSupportedClassException{
        // A null stack or the literal "null" means there is no object for this step.
        if(stack == null || stack.equals("null")) return null;
    	Object t_obj = null;
        ObjectRecord t_arg = null;
        ObjectRecord tempOR = new ObjectRecord(0);
        tempOR.testID = testID;
        tempOR.stack = stack;
        // The record key joins the test id and stack, for example testID 12 and stack "$1" give
        // "12$1". The cache check below uses the stack alone.
        tempOR.id = Integer.toString(testID) + stack;
        tempOR.testCase = curCase;
        if(instance_table.containsKey(stack)){
            t_obj = instance_table.get(stack);
            t_arg = s_db.getObjectRecord(tempOR);
            // For a cached POJO, the stored JSON is reapplied. Primitive-like values are parsed
            // into a new object that is returned, and other objects are updated in place.
            if(t_arg !=null && t_arg.jSON != null && t_arg.jSON.length() > 0 && t_arg.isPOJO){
                if(isPrimitive2(t_obj.getClass())){
                    t_obj = Fson.fromJson(t_arg.jSON, t_obj.getClass());
                } else {
                    Fson.updateFromJson(t_obj, t_arg.jSON);
                }
            }
            if(t_arg !=null && t_arg.jSON != null && t_arg.jSON.length() > 0){
                // Global "//?" entries go to VCentral.prepare. Local ones are then written into
                // the object one JSON path at a time. getCommentMapFromJson never returns null, so
                // the loop needs no check.
                HashMap<String, Object> _map = getCommentMapFromJson(true,t_arg.jSON);
                if(_map != null && _map.size()>0){
                    VCentral.prepare(_map);
                }
                _map = getCommentMapFromJson(false,t_arg.jSON);
                for(Map.Entry<String,Object> entry:_map.entrySet()){
                    Fson.updateByJsonPath(t_obj, entry.getKey(), entry.getValue().toString());
                }
            }
            
        } else {
            t_obj = getTObjectFromObjectRecord(tempOR);
        }
        return t_obj;
    }

    /**
     * @param tempOR ObjectRecord used as the key to look up the stored record.
     */
    private static Object getTObjectFromObjectRecord(ObjectRecord tempOR) throws SecurityException, ClassNotFoundException,
            InstantiationException, IllegalAccessException,
            NoSuchFieldException, CannotCompileException, IOException,
            NotFoundException, IllegalArgumentException,
            NoSuchMethodException, InvocationTargetException, ParseException, Fson.NotSupportedClassException {
        // With no record, t_obj stays null and nothing is cached. A found object is cached under
        // tempOR.id before the comment entries change it, so the cached reference sees those
        // changes.
        ObjectRecord t_arg = s_db.getObjectRecord(tempOR);
        Object t_obj = null;
        if(t_arg !=null)    {
            t_obj = deserializeObject(t_arg);
            addInstance(tempOR.id, t_obj);
        }
        if(t_arg !=null && t_arg.jSON != null && t_arg.jSON.length() > 0){
            HashMap<String, Object> _map = getCommentMapFromJson(true,t_arg.jSON);
            if(_map != null && _map.size()>0){
                VCentral.prepare(_map);
            }
            _map = getCommentMapFromJson(false,t_arg.jSON);
            for(Map.Entry<String,Object> entry:_map.entrySet()){
                Fson.updateByJsonPath(t_obj, entry.getKey(), entry.getValue().toString());
            }
        }
        return t_obj;
    }
    
    /**
     * Chooses one of three ways to rebuild a record's object. Non-POJO records give a fake
     * instance. POJO records whose stack ends with ")" give the result of a method call on a
     * stored instance. Other POJO records are parsed from JSON.
     */
    private static Object deserializeObject(ObjectRecord rec) throws InstantiationException,
            IllegalAccessException, SecurityException,
            NoSuchFieldException, IllegalArgumentException,
            NoSuchMethodException, InvocationTargetException,
            CannotCompileException, IOException, NotFoundException,
            ClassNotFoundException, ParseException, Fson.NotSupportedClassException{
        Object f_obj = null;
        String c_name = rec.className;
        String f_name = null;
        if(!rec.isPOJO){
            File t_dir = new File(fake_dir);
            if(!t_dir.exists()){
                // alertAndExit may end the JVM; the null return is reached only when the user
                // declines to exit or the process does not end.
                alertAndExit(Messages.getString("Tool.17"),null,rec.testID);
                return null;
            }
            // Fake instances are shared per class name: one instance serves every record of that
            // class until clearCase.
            f_obj = instance_table.get(c_name);//	c_name --> test.impl.* instance -> test.fake.* instance
            if(f_obj == null){
                f_name ="test.fake."+c_name;// call test.fake.* for return a fake instance
                try{
                    // A compiled test.fake class is used if it loads; otherwise a new fake class
                    // is generated and written to fake_dir.
                    Class<?> t_c = forName(f_name); 
                    f_obj = newObject(t_c, new Class[0], new Object[0]);
                } catch(ClassNotFoundException e){
                    f_obj = createNewFakeClass(rec, true);
                }
                Fson.updateByJsonPath(f_obj, Messages.getString("Tool.52"), rec.jSON);
                instance_table.put(c_name, f_obj);
            }
        } else if(rec.stack.endsWith(")")){
            // Matches stacks like "12$1.getName()": group 1 is the instance key "12$1" (digits,
            // '$' and exactly one more character), group 2 the method name and group 3 the list of
            // argument types.
            Pattern t_pat = Pattern.compile("([0-9]+\\$[_0-9])\\.(\\w+)\\(([\\w\\.,\\[\\]]*)\\)");//TargetString2.method(arg)
            Matcher t_m = t_pat.matcher(rec.stack);
            if(t_m.find()){
                String t_key = t_m.group(1);
                Object t_obj = getInstance(t_key);
                if(t_obj != null){
                    try {
                        // Fson.setParameters fills Fson._c_list and Fson._o_list from the record's
                        // JSON; getMethod and invoke below read those shared lists.
                        Fson.setParameters(Fson.getFieldMapOfJson(rec.jSON));
                    } catch (ClassNotFoundException e) {
                        alertAndExit(Messages.getString("Tool.18")+t_m.group(2)+Messages.getString("Tool.19")+rec.className+".", null, rec.testID);
                    }
                    Class<?> t_cl = t_obj.getClass();
                    Method t_md = t_cl.getMethod(t_m.group(2), Fson._c_list);
                    if(t_md != null)f_obj = t_md.invoke(t_obj, Fson._o_list);
                }
            }
        } else {
            try{
                // For "java.lang.Class" records no target class is passed, so getObjectfromJSON
                // parses with a null class. Primitive names are first mapped to their wrapper
                // classes.
                Class<?> t_cl = c_name.equals("java.lang.Class")?null:forName(primitiveToFQN(rec.className));
                f_obj = getObjectfromJSON(t_cl, removeCommentFromJson(rec.jSON));    
            } catch(ClassNotFoundException e){
                alertAndExit(Messages.getString("Tool.20") + rec.className + ": " + rec.jSON, null, rec.testID);
                return null;
            }
        }
        return f_obj;
    }
    
    /**
     * Builds two classes for orec.className. test.impl.X keeps its values in a HashMap field
     * _table, with generated accessor bodies. test.fake.X holds an _impl instance and delegates
     * each method to it between pushedFake and poppedFake. Both extend X, or implement it when X
     * is an interface, and both are written to fake_dir. Returns a new fake instance, or with
     * b_newobj false the impl CtClass for refleshFakes to edit.
     */
    private static Object createNewFakeClass(ObjectRecord orec, boolean b_newobj) throws CannotCompileException, IOException, NotFoundException, InstantiationException, IllegalAccessException, SecurityException, NoSuchFieldException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException{
        CtClass t_fake = c_pool.makeClass("test.fake."+ orec.className);
        CtClass t_impl = c_pool.makeClass("test.impl."+ orec.className);
        CtClass t_c;
        t_c = c_pool.get(orec.className);
        
        t_fake.stopPruning(true); //this is very important, otherwise the class will be broken.when invoking super class as a result.
        t_impl.stopPruning(true); //this is very important, otherwise the class will be broken.when invoking super class as a result.
        if(t_c.isInterface()){
            t_fake.addInterface(t_c);
            t_impl.addInterface(t_c);
        } else {
            t_fake.setSuperclass(t_c);
            t_impl.setSuperclass(t_c);
        }
        
     // for t_fake
        t_fake.addField(CtField.make("private "+t_impl.getName()+" _impl;", t_fake));
        
     // for t_impl
        t_impl.addField(CtField.make("private java.util.HashMap _table;", t_impl));
        HashMap<String, String> _fmap = new HashMap<String, String>();//as json
        // Methods of impl receive default bodies. The public ones record each field name, and the
        // type under a derived key, in _fmap.
        String t_msg = makeSkinOfMethods(t_impl, t_c, false, _fmap);
        if(t_msg != null && t_msg.length()>0)alertMSG(null, t_msg);
        
        CtConstructor i_Con = CtNewConstructor.defaultConstructor(t_impl);// this is necessary anyway.
        i_Con.setModifiers(Modifier.PUBLIC);
        t_impl.addConstructor(i_Con);
        // The collected field map is serialized, escaped and placed into the impl constructor
        // source, whose fixed text comes from the message bundle.
        String map_json = Fson.escape(getJSONfromObject(_fmap));
        String con_src = Messages.getString("Tool.54");
        con_src += Messages.getString("Tool.56") + map_json + Messages.getString("Tool.57");
        i_Con.setBody("{" + con_src + Messages.getString("Tool.58"));
        
        CtMethod impl_tostr = null;
        try{
            // makeSkinOfMethods skips methods declared by java.lang.Object, so toString is added
            // here separately and returns the text of _table.
            impl_tostr = t_impl.getMethod("toString", "()Ljava/lang/String;");
            makeSkinOfMethod(t_impl, impl_tostr, "{return ($r)_table.toString();}", true, null);
        } catch(Exception e){
            alertMSG(null, Messages.getString("Tool.21") + t_impl.getName());
        }
        // The impl class is written first, because the fake constructor built next refers to it by
        // name.
        t_impl.writeFile(fake_dir);
        
        CtConstructor f_Con = CtNewConstructor.defaultConstructor(t_fake );
        f_Con.setModifiers(Modifier.PUBLIC);
        t_fake.addConstructor(f_Con);
        String fcon_src = Messages.getString("Tool.59") + t_impl.getName() + Messages.getString("Tool.60");
        f_Con.setBody(fcon_src);
        t_msg = makeSkinOfMethods(t_fake, t_c, true, null);
        if(t_msg != null && t_msg.length()>0)alertMSG(null, t_msg);
        t_fake.writeFile(fake_dir);
        if(b_newobj){
            Class<?> f_c = toClass(t_fake);        
            return newObject(f_c, new Class[0], new Object[0]);
        } else {
            return t_impl;
        }
        
    }
    
    /**
     * Covers the methods from Javassist getMethods, which are the non-private ones including
     * inherited ones, except those declared by java.lang.Object. An exception for one method does
     * not stop the others. It is recorded in the returned text only when that method is abstract,
     * final or native.
     */
    private static String makeSkinOfMethods(CtClass declaring, CtClass original, boolean b_fake, HashMap<String, String> map){
        CtMethod[] t_meths = original.getMethods();
        CtMethod t_mt;
        String t_msg = "";
        // In Javassist source, "Class#method()" calls a static method. insertAfter without the
        // finally flag runs this only when the fake method returns normally.
        String t_popsrc = "com.syrino.si.assist.test.Tool#poppedFake();";
        for(int i=0; i < t_meths.length; i++){
        	if(!t_meths[i].getDeclaringClass().getName().equals("java.lang.Object")){
        		String src = null;
                try{
                	if(b_fake) src = _defaultSource(original.getName(), t_meths[i].getName());
                	// For final or native methods makeSkinOfMethod returns null, so the
                	// insertAfter call that follows throws. The catch below records such methods
                	// by their modifiers.
                	t_mt = makeSkinOfMethod(declaring, t_meths[i], src, true, map);
                	if(b_fake) t_mt.insertAfter(t_popsrc);	
                } catch(Exception e){
                    if(Modifier.isAbstract(t_meths[i].getModifiers())){
                        t_msg += (Messages.getString("Tool.22")+t_meths[i].getName() + " msg="+e.getMessage() + "\n");
                    } else if(Modifier.isFinal(t_meths[i].getModifiers())){
                        t_msg += (Messages.getString("Tool.23")+t_meths[i].getName() + " msg="+e.getMessage() + "\n");
                        
                    } else if(Modifier.isNative(t_meths[i].getModifiers())){
                        t_msg += (Messages.getString("Tool.24")+t_meths[i].getName() + " msg="+e.getMessage() + "\n");
                    }
                }
        	}
        }
        return t_msg;
    }
    /**
     * Adds to declaring a method with the original's name, parameters, exceptions and modifiers,
     * and gives it src or a generated body. With inherited true, an existing or copied
     * non-abstract method of the same signature is renamed to name_$, so the old body stays
     * callable. With inherited false, the original itself is renamed. Returns null for final or
     * native methods, and for abstract ones when inherited is false.
     */
    public static CtMethod makeSkinOfMethod(CtClass declaring, CtMethod original, String src, boolean inherited, HashMap<String, String> map) throws CannotCompileException, NotFoundException{
        if(Modifier.isFinal(original.getModifiers())) return null;
        if(Modifier.isNative(original.getModifiers())) return null;
        CtClass t_super = original.getDeclaringClass();
        if(!inherited && Modifier.isAbstract(original.getModifiers())) return null; // abstract method is to be ignored.
        if(inherited && declaring.getClass().getName().equals(t_super.getName())) return null;
        CtMethod t_target = null;
        CtClass[] params = original.getParameterTypes();
        String method_name = original.getName();
        if(inherited){// for subclass
            if(!Modifier.isInterface(t_super.getModifiers())){
                CtMethod temp_mt = null; 
                try{
                    temp_mt = declaring.getDeclaredMethod(method_name, params);
                } catch(NotFoundException e){
                    //nop
                }
                // A copied abstract method becomes the target itself, so no second method with the
                // same name is added.
                if(temp_mt == null){ // none
                    temp_mt = CtNewMethod.copy(original, method_name, declaring, null);    // from original
                    declaring.addMethod(temp_mt);
                    if(Modifier.isAbstract(temp_mt.getModifiers())){    // abstract
                        t_target = temp_mt;
                    } else {
                        temp_mt.setName(method_name+"_$");              // anyway rename as "_$"
                    }
                } else { // overloaded
                    temp_mt.setName(method_name+"_$");
                }
            }
        } else { // for superclass
            original.setName(method_name+"_$");
        }
        CtClass r_type = original.getReturnType();
        CtClass[] exps = original.getExceptionTypes();
        if(t_target == null){
            t_target = CtNewMethod.make(r_type, method_name, params, exps, null, declaring);
            declaring.addMethod(t_target);
            t_target.setModifiers(original.getModifiers());
        }
        if(src == null || src.length()==0){
            HashMap<String, String> t_map = null;
            // Only public targets pass the field map, so only they register fields in the impl
            // constructor's table.
            if(Modifier.isPublic(t_target.getModifiers()))  t_map = map;
            src = _defaultSource4Abstract(method_name, r_type.getName(), params, t_map);
        }
        // Either branch runs the same CodeProcessor preprocessing on the source before it is
        // compiled.
        if(map != null){
            src = CodeProcessor.preProcessMain(declaring, t_target, src);
        } else {
            src = CodeProcessor.preProcessMain(declaring, t_target, src);
        }
        if(src != null){
            t_target.setBody(src);
        } else {
            alertMSG(null,Messages.getString("Tool.25"));
        }
        return t_target;
    }
    /**
     * Builds a default body from text fragments kept in the message bundle. When a map is given
     * and a field name is derived, the shape depends on the return type and the parameter count:
     * two setter forms for one specific return type, and otherwise a getter for 0 parameters, a
     * setter for 1 and a default value for more. Without a map the body is the bundled default
     * text. A new field name is recorded once in map, with its type under a suffixed key.
     */
    private static String _defaultSource4Abstract(String mname, String rtype, CtClass[] params, HashMap<String, String> map){
        String t_src = Messages.getString("Tool.61");
        String fname = getImplFieldName(mname);
        String ftype = rtype;
        if(map != null && fname != null){// implementation of public method
            // This return type is compared to a bundled type name; the branch covers one or two
            // parameters.
            if(rtype.equals(Messages.getString("Tool.62"))){
                if(params.length == 1){
                    String t_cast0 = Messages.getString("Tool.63");
                    String t_type = params[0].getName();
                    t_src = Messages.getString("Tool.64")+ t_type;
                    // A primitive parameter has its type name replaced by its wrapper name, and a
                    // different cast fragment is used.
                    if(params[0].isPrimitive()){
                        t_type = primitiveToFQN(t_type);
                        t_src = t_type;
                        t_cast0 = Messages.getString("Tool.65");
                    }
                    ftype = t_type;
                    if(t_type.endsWith(Messages.getString("Tool.66"))) t_src = Messages.getString("Tool.67");
                    t_src += Messages.getString("Tool.68") + fname + Messages.getString("Tool.69") + t_cast0 + Messages.getString("Tool.70");
                } else if(params.length == 2){
                    String t_cast0 = Messages.getString("Tool.71");
                    if(params[0].isPrimitive()) {
                        t_cast0 = Messages.getString("Tool.72");
                    }
                    String t_cast1 = Messages.getString("Tool.73");
                    if(params[1].isPrimitive()) {
                        t_cast1 = Messages.getString("Tool.74");
                    }
                    ftype = Messages.getString("Tool.75");
                    t_src = Messages.getString("Tool.76") + fname + Messages.getString("Tool.78");
                    t_src += Messages.getString("Tool.79") + t_cast0 + Messages.getString("Tool.80") + t_cast1 + Messages.getString("Tool.81");
                }
            } else {
                Class<?> r_c = null;
                try {
                    r_c = forName(rtype);
                } catch (ClassNotFoundException e) {
                }
                if(params.length == 0){
                    // getter from map
                    t_src = Messages.getString("Tool.82") + rtype;
                    // Array, primitive and object return types each read the map value in their
                    // own way; primitive values are unboxed through returnSrc4Primitive.
                    if(r_c != null && r_c.isArray()){// array ... not yet tried
                        ftype = Messages.getString("Tool.83");
                        t_src = Messages.getString("Tool.84") + fname + Messages.getString("Tool.85");
                        t_src += (Messages.getString("Tool.86") + rtype + Messages.getString("Tool.87") + fname + Messages.getString("Tool.88"));
                    } else if(r_c != null && r_c.isPrimitive() ) {
                        ftype = primitiveToFQN(ftype);
                        t_src = Messages.getString("Tool.89") + ftype + Messages.getString("Tool.90") + fname + Messages.getString("Tool.91");
                        t_src += returnSrc4Primitive(rtype, fname);
                    } else { // should be included String
                        t_src += Messages.getString("Tool.92") + fname + Messages.getString("Tool.93");
                        t_src += (Messages.getString("Tool.94") + rtype + Messages.getString("Tool.96") + fname + Messages.getString("Tool.97"));
                    }
                } else if(params.length == 1){
                    // setter to map
                    String t_cast0 = Messages.getString("Tool.99");
                    if(params[0].isPrimitive())t_cast0 = Messages.getString("Tool.100");
                    ftype = Messages.getString("Tool.101");
                    t_src = Messages.getString("Tool.102") + fname + Messages.getString("Tool.103");
                    t_src += (Messages.getString("Tool.104") + fname + Messages.getString("Tool.105")
                            + returnSrc4Primitive(rtype, fname + Messages.getString("Tool.106") + t_cast0 + Messages.getString("Tool.107"))
                            + Messages.getString("Tool.108"));
                    t_src += (fname + Messages.getString("Tool.109"));
                    t_src += (Messages.getString("Tool.110") + primitiveDefaultValue(rtype) + Messages.getString("Tool.111"));
                } else { // not supported.
                    t_src = Messages.getString("Tool.112") + primitiveDefaultValue(rtype) + Messages.getString("Tool.113");
                }
            }
        }
       
        // The field is recorded only if the body is longer than two characters and the name is not
        // already in the map, so the first method seen for a field sets its type.
        if(t_src.length() > 2 && fname != null && map != null  && !map.containsKey(fname)){
            map.put(fname, null);
            map.put(fname+Messages.getString("Tool.114"), ftype);
            
        }
        return "{" + t_src + Messages.getString("Tool.115"); 
    }
    /**
     * The pattern decides the case. "int" matches the first test, "java.lang.Integer" the second
     * and "java.lang.Boolean" the third. The fourth test is reached only by names ending in
     * "boolean". A name such as "java.lang.Double" matches none, because the second alternative
     * requires the text "DecimalDouble".
     */
    private static String primitiveDefaultValue(String rtype){
        String r_val = Messages.getString("Tool.116");
        if(rtype.matches("^(int|long|double|float|byte|char)$")){
            r_val = Messages.getString("Tool.117") + rtype + Messages.getString("Tool.118");
        } else if(rtype.matches("^.*(Integer|Long|DecimalDouble|Float|Byte|Character)$")){
            r_val = Messages.getString("Tool.119") + rtype + Messages.getString("Tool.120");
        } else if(rtype.matches("^.*(Boolean)$")){
            r_val = Messages.getString("Tool.121") + rtype + Messages.getString("Tool.122");
        } else if(rtype.matches("^.*(boolean|Boolean)$")){
            r_val = Messages.getString("Tool.123");
        }
        return r_val;   
    }
    /**
     * Compares typeName with seven bundled type names and returns the matching unboxing fragment;
     * any other name gets a generic fragment that includes the type name.
     */
    private static String returnSrc4Primitive(String typeName, String fname){//typeName is original one ("int")
        if(Messages.getString("Tool.124").equals(typeName)) return Messages.getString("Tool.125") + fname + Messages.getString("Tool.126");
        if(Messages.getString("Tool.127").equals(typeName)) return Messages.getString("Tool.128") + fname + Messages.getString("Tool.129");
        if(Messages.getString("Tool.130").equals(typeName)) return Messages.getString("Tool.131") + fname + Messages.getString("Tool.132");
        if(Messages.getString("Tool.133").equals(typeName)) return Messages.getString("Tool.134") + fname + Messages.getString("Tool.135");
        if(Messages.getString("Tool.136").equals(typeName)) return Messages.getString("Tool.137") + fname + Messages.getString("Tool.138");
        if(Messages.getString("Tool.139").equals(typeName)) return Messages.getString("Tool.140") + fname + Messages.getString("Tool.141");
        if(Messages.getString("Tool.142").equals(typeName)) return Messages.getString("Tool.143") + fname + Messages.getString("Tool.144");
        return Messages.getString("Tool.145") + typeName + Messages.getString("Tool.146") + fname + Messages.getString("Tool.147");
    }
    /**
     * Derives the map key a generated accessor uses. A first bundled pattern gives a prefix plus
     * group 1 in lower case plus group 2. Otherwise a second pattern is used when its group 2 is
     * longer than one character. Five specific method names share one fixed key, and any other
     * name gets a prefix before the whole method name.
     */
    private static String getImplFieldName(String mname){
        Pattern t_pat = Pattern.compile(Messages.getString("Tool.148"));
        Matcher t_m = t_pat.matcher(mname);
        if(t_m.find()){
            return Messages.getString("Tool.149") + t_m.group(1).toLowerCase() + t_m.group(2);
        } 
        Pattern t_pat2 = Pattern.compile(Messages.getString("Tool.150"));
        t_m = t_pat2.matcher(mname);
        if(t_m.find()){
            String t_str = t_m.group(2);
            if(t_str != null && t_str.length()>1) return Messages.getString("Tool.151") + t_m.group(2);
        }
        if(mname.equals(Messages.getString("Tool.152")) || mname.equals(Messages.getString("Tool.153")) || mname.equals(Messages.getString("Tool.154")) || mname.equals(Messages.getString("Tool.155")) || mname.equals(Messages.getString("Tool.156"))){
            return Messages.getString("Tool.157");
        }
        return Messages.getString("Tool.158") + mname;
    }

    /**
     * Example: cname "a.B" and method "run" give
     * {com.syrino.si.assist.test.Tool#pushedFake("a.B","run", $type, _impl, $args);return
     * _impl.run($$);}. Here $type is the return type, $args the arguments as Object[], and $$
     * passes them on.
     */
    private static String _defaultSource(String cname, String MethodName){
    	// TODO Because it is non-abstract class, there is two ways to get default body from existed one.
    	//  subclass has implementation --> get its own source
    	// and get them from variable table(define the method with @updated annotation)
    	String s_delegate = "{";
    	// The class and method names are written into the source as string literals, so a name
    	// containing a quote would break the generated code.
    	s_delegate += "com.syrino.si.assist.test.Tool#pushedFake(\"" + cname + "\",\"" + MethodName + "\", $type, _impl, $args);";
    	s_delegate += ("return _impl."+ MethodName +"($$);");
    	s_delegate += "}";
    	return s_delegate;
    }
    
    /**
     * impl must have a HashMap field named _table somewhere in its class chain, as generated impl
     * classes do. Failures show an alert and leave the map unchanged.
     */
    public static void addFieldObj(Object impl, String fname, Object o){
        Class<?> c_obj = impl.getClass();
        try {
            Field t_f = getField(c_obj, "_table");
            t_f.setAccessible(true);
            @SuppressWarnings("unchecked")
            HashMap<String, Object> t_h = (HashMap<String, Object>)t_f.get(impl);
            t_h.put(fname, o);
        } catch (SecurityException e) {
            alertMSG(null,e.getMessage());
        } catch (IllegalArgumentException e) {
            alertMSG(null,e.getMessage());
        } catch (IllegalAccessException e) {
            alertMSG(null,e.getMessage());
        }
    }
    
    /**
     * Runs at the start of every generated fake method. A push happens only for subjects whose
     * class name starts with "test.", and that push needs cur_commander to be set. In edit mode, a
     * dialog lets the user edit the fake method's stored source. A saved change is compiled into
     * the class file, and the process then exits with exitCode(999), so executeCommand starts it
     * again with the new class.
     */
    public static void pushedFake(String cname, String mname, Class<?> vtype, Object subj, Object[] objs){
        // Arguments are recorded as JSON, for example "a.B#run([1,\"x\"])". This text is both the
        // stack entry and m_lastCallofFake.
        String t_mstr = cname+"#"+mname+"("+getJSONfromObject(objs)+")";
        if(subj != null && subj.getClass().getName().startsWith("test.")){
            cur_commander.m_fakeStack.add(t_mstr);
            cur_commander.m_lastCallofFake = t_mstr;
        }
        int testId = curID;
    	// Outside a test case, toString calls are ignored so that printing a fake does not open
    	// the editor.
    	if(curCase == null || curCase.length()==0){
            if(mname.equals("toString")){
                return;
            }
        }
        String e_msg = "";
        CtClass t_impl = null;
        int phase = 0;
        String src = "";
        try {
            if(subj != null){
                t_impl = c_pool.get(subj.getClass().getName());
            } else {
                t_impl = c_pool.get(cname);
            }
            // The class may have been frozen by an earlier writeFile or toClass, and it must be
            // unfrozen before its methods can change.
            t_impl.defrost();
            // convClassNameList uses runtime classes, so boxed arguments appear under wrapper
            // names: run(3, "a") is looked up as ["java.lang.Integer", "java.lang.String"].
            FakeMethodRecord t_fake = _db().getMethodSource(cname, mname, convClassNameList(objs), version);
            if(t_fake == null){
                // Without a stored record, a new one is built for this call with a default body
                // and the subject's current superclass.
                t_fake = new FakeMethodRecord(2);
                t_fake.className = cname;
                t_fake.methodName = mname;
                t_fake.superName = t_impl.getSuperclass().getName();
                t_fake.argTypes = convClassNameList(objs);
                t_fake.source = _defaultSource4Abstract(mname,vtype.getName(), getCtParams(t_fake.argTypes),null);
            }
            CtMethod t_mt = null;
            try {
                // Outside edit mode the method returns here, after the record lookup and before
                // any dialog.
                if(!editmode)return;
                t_mt = t_impl.getDeclaredMethod(mname, getCtParams(t_fake.argTypes));
            } catch (NotFoundException e1) {
                if(!editmode){
                    alertAndExit(cname+"#"+mname+Messages.getString("Tool.26"), null, testId);
                    return;
                }
            }
            if(t_mt == null) return;
            // A Throwable records the stack when it is created, so the dialog receives the call
            // path that led to this fake method.
            Exception t_exp = new Exception();
            
            FakeEditorOnRun t_dlg = new FakeEditorOnRun(t_fake, vtype, subj, objs, t_exp, readAnnotationFromMethod(t_mt, "updated"));
            t_dlg.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            t_dlg.setBounds(50, 100,   300, 100);
            t_dlg.setVisible(true); 
                
            if(t_dlg.isExiting){
                alertAndStop(Messages.getString("Tool.27"));
            } else 
            if(t_dlg.changed()){
                // The edited record is saved first, so the rerun started by the exit below reads
                // the new source from the database.
                s_db.updateRecordBySQL(t_fake.getUpdateSQL(), true);
                CtClass t_sup = t_impl.getSuperclass();
                CtClass t_newsup = c_pool.get(t_dlg.getSuperClassName());
                // The dialog's superclass is applied only when it is a class, not an interface,
                // and differs from the current one.
                if(!t_newsup.isInterface()){
                    if(!t_sup.getName().equals(t_dlg.getSuperClassName())){
                        t_impl.setSuperclass(t_newsup);
                    }
                }
                src = CodeProcessor.preProcessMain(t_impl, t_mt, t_dlg.getSource());
                if(src == null){
                    alertMSG(null, cname+"#"+mname+Messages.getString("Tool.28")+t_dlg.getSource());
                    destroy();
                    System.exit(exitCode(1000+testId));
                } else {
                    // phase marks the step in progress: 200 setBody, 201 the annotation, 202
                    // writeFile and 203 done. The catch uses it to add the source and subject to
                    // the message only when compiling failed.
                    phase = 200;
                    t_mt.setBody(src);
                    phase++;
                    SimpleDateFormat t_fmt = new SimpleDateFormat("yyyy/MM/dd (hh:mm:ss)");
                    writeAnnotationToMethod(t_mt, "updated", t_fmt.format(new Date()));
                    phase++;
                    t_impl.writeFile(Tool.fake_dir);
                    phase++;
                }
                alertMSG(null,Messages.getString("Tool.29")+t_mstr+Messages.getString("Tool.30"));
                destroy();
                // The class loaded in this process still has the old body, so the process ends,
                // and exit code 999 makes executeCommand run it again.
                System.exit(exitCode(999));// clear Old class anyway
            } else {
                t_mt = t_impl.getDeclaredMethod(mname, getCtParams(t_fake.argTypes));
                if(t_mt != null){
                    if(!t_dlg.beSkipped){
                        alertMSG(null, cname+"#"+mname+Messages.getString("Tool.32"));
                    }
                    return ;
                } else {
                    alertAndStop(mname+Messages.getString("Tool.31"));
                }
            }
            
        } catch (SQLException | IOException | CannotCompileException | NotFoundException e) {
            if(e.getMessage()!=null) e_msg += e.getMessage()+"\n";
        } catch (Exception e) {//case other than check
            // Failures at phase 200 report the rejected source and the subject as JSON. A
            // RejectedExecutionException, as thrown by alertAndStop, is rethrown outside phases
            // 200 to 299 so that the run stops instead of exiting.
            if((phase >=200) && (phase <300)) {
                if(phase ==200)  {
                    e_msg += (Messages.getString("Tool.33")+src+"\n");
                    e_msg += ("obj = "+getJSONfromObject(subj)+"\n");
                }
            } else if("RejectedExecutionException".equals(e.getClass().getSimpleName())){
                throw (RejectedExecutionException)e;
            }
            if(e_msg.length() == 0){
                if(phase < 200){
                    //unexpected exception appeared.
                    e_msg = Messages.getString("Tool.34");
                }
            }
        }
        // any exception can reach to here.
        alertAndExit(t_mstr+" msg ="+e_msg, null, testId);
    }
    
    /**
     * Runs at the normal end of every generated fake method and drops the last entry pushed by
     * pushedFake. Pushes happen in any mode, but pops only in edit mode.
     */
    public static void poppedFake(){
        // removes the head of the fake stack
        if(editmode){
            
            int n = cur_commander.m_fakeStack.size();
            if(n>0)cur_commander.m_fakeStack.remove(n-1);
        }
    }

    /**
     * The Javassist code below names the annotation type by the simple name "Updated" and does not
     * refer to this nested type.
     */
    public static @interface Updated {
        public String updated();
    };
    /**
     * Returns "" when the method has no visible annotations or no "Updated" annotation. Otherwise
     * returns the string member named attrName, such as the time stored by
     * writeAnnotationToMethod.
     */
    public static String readAnnotationFromMethod(CtMethod ctm, String attrName){
        CtClass t_c = ctm.getDeclaringClass();
        if(t_c.isFrozen()){
            t_c.defrost();
        }
        MethodInfo t_minfo = ctm.getMethodInfo();
        AnnotationsAttribute t_attr = 
            (AnnotationsAttribute)t_minfo.getAttribute(AnnotationsAttribute.visibleTag);
        if(t_attr == null) return "";
        Annotation t_an = t_attr.getAnnotation("Updated");
        String t_res = null;
        if(t_an != null && attrName != null){
            t_res = ((StringMemberValue)t_an.getMemberValue(attrName)).getValue();
        }
        if(t_res == null) t_res = "";
        return t_res;
    }
    /**
     * MethodInfo.addAttribute replaces an existing attribute of the same name, so any visible
     * annotations already on the method are replaced by this single Updated annotation.
     */
    private static void writeAnnotationToMethod(CtMethod ctm, String attrName, String info){
        ClassFile t_cfile = ctm.getDeclaringClass().getClassFile();
        ConstPool t_constp = t_cfile.getConstPool();
        AnnotationsAttribute t_aa = new AnnotationsAttribute(t_constp, AnnotationsAttribute.visibleTag);
        Annotation t_ant = new Annotation("Updated", t_constp);
        t_ant.addMemberValue(attrName, new StringMemberValue(info, t_constp));
        t_aa.setAnnotation(t_ant);
        ctm.getMethodInfo().addAttribute(t_aa);
    }

	/**
	 * Rebuilds the parameter classes in declaration order. With a varargs position, the class
	 * named there is treated as the component type and becomes an array class, and arguments after
	 * it are left out. For example, 3 arguments "int", "java.lang.String", "java.lang.String" with
	 * varargs at 2 give [int, String, String[]]. Unresolvable names show an alert and are dropped,
	 * which shortens the array.
	 */
	public static Class<?>[] getArgClasses(TestCommandRecord cmd){
		int len = cmd.numArgs();
		int pos = cmd.varArgsPos();
		ArrayList<Object> t_list = new ArrayList<Object>();
		if(pos >= 0){
		    String vcname = cmd.getArgClass(pos);
		    try {
                Class<?> compClass = Tool.forName(vcname);
                Object t_arry = Array.newInstance(compClass, 0);
                t_list.add(t_arry.getClass());
            } catch (ClassNotFoundException e) {
                alertMSG(null, e.getMessage());
            }
		} else {
			pos = len;
		}
		// Walking backwards and inserting at index 0 keeps declaration order, in front of the
		// varargs array added above.
		for(int i = pos-1; i >= 0; i--){
			try {
				String t_str = cmd.getArgClass(i);
				t_list.add(0, Tool.forName(t_str)); // must be added for the top.
			} catch (ClassNotFoundException e) {
				alertMSG(null, e.getMessage());
			}
		}
		return t_list.toArray(new Class[t_list.size()]);
	}
	
	
    /**
     * Entries may carry a parameter name after the type, such as "java.lang.String $1" or "int 0";
     * the trailing token is removed before the pool lookup. Empty entries and types not found in
     * the pool are skipped, so the result can be shorter than atypes.
     */
    public static CtClass[] getCtParams(String[] atypes){
        ArrayList<CtClass> t_list = new ArrayList<CtClass>();
        for(int i=0; i < atypes.length; i++){
            try {
                String t_str = atypes[i];
                 // "java.lang.String $1" converts to java.lang.String
                if(t_str.matches("^.*\\s+[0-9\\$]+$")){
                    t_str = t_str.replaceAll("^(.*)\\s+[0-9\\$]+$", "$1");
                } else if(t_str.matches("^.*\\s+\\$[0-9]+$")){
                    t_str = t_str.replaceAll("^(.*)\\s+\\$[0-9]+$", "$1");
                }
                if(t_str.length()>0){
                    t_list.add(c_pool.get(t_str));
                }
            } catch (NotFoundException e) {
                alertMSG(null, e.getMessage());
            }
        }
        return t_list.toArray(new CtClass[t_list.size()]);                  
    }
    
    /**
     * Without argument types, the first declared method with that name matches. Otherwise the
     * exact signature is required. Superclasses are searched recursively first, and their result
     * is returned as is. The interface loop runs only when this class has no superclass or, with
     * argument types, when the exact lookup succeeded.
     */
    public static CtMethod getCtMethod(CtClass t_c, String cname, String mname, String[] argtypes) throws NotFoundException{
        if(t_c == null){
            t_c = c_pool.get(cname);
        }
        CtMethod res = null;
        if(argtypes == null || argtypes.length == 0){
            CtMethod[] t_m = t_c.getDeclaredMethods();
            for(int i=0; i<t_m.length; i++){
                if(mname.equals(t_m[i].getName())){
                    res = t_m[i];
                    break;
                }
            }
            if(res == null){
                CtClass s_c = t_c.getSuperclass();
                if(s_c != null){
                    return getCtMethod(s_c,s_c.getName(),mname,argtypes);
                }
            }
        } else {
            try{
                res = t_c.getDeclaredMethod(mname, getCtParams(argtypes));
            } catch (NotFoundException e) {
                CtClass s_c = t_c.getSuperclass();
                if(s_c != null){
                    return getCtMethod(s_c,s_c.getName(),mname,argtypes);
                }
            }
        }
        if(res == null){
            CtClass[] ifs = t_c.getInterfaces();
            for(int j=0;j<ifs.length;j++){
                res = getCtMethod(ifs[j],ifs[j].getName(),mname,argtypes);
                if(res != null) return res;
            }
        }
        
        return res;
    }
    public static String[] getExceptions(TestCommandRecord rec){
        ArrayList<String> t_list = new ArrayList<String>();
        try{
            CtClass t_c = c_pool.get(rec.className);
            // Drops a leading "static " from the stored method name. Javassist then gives the
            // first declared method with that name, whatever its parameters. A missing class or
            // method shows an alert and returns null.
            CtMethod t_mt = t_c.getDeclaredMethod(rec.methodName.replaceFirst("static ", ""));
            CtClass[] tc_list = t_mt.getExceptionTypes();
            if(tc_list != null){
                for(int i=0; i < tc_list.length; i++){
                    t_list.add(tc_list[i].getName());
                }
            }
        } catch (NotFoundException e) {
            alertMSG(null, e.getMessage());
            return null;
        }
        return t_list.toArray(new String[t_list.size()]);
    }
    
    /**
     * Matches by name and parameter count. Each non-null entry in argtypes must be assignable to
     * the parameter, and null entries match anything. For example, {String.class, null} matches
     * foo(CharSequence, List), while Integer.class does not match an int parameter. When several
     * overloads match, the last one in getDeclaredMethods order wins. The superclass is searched
     * only when the class declares methods; interfaces come after.
     */
    public static Method getMethod(Class<?> c, String mname, Class<?>[]argtypes)
                                                          throws NotFoundException,
                                                                 NoSuchMethodException,
                                                                 SecurityException{
        if(c == null) return null;
        Method t_result = null;
        Method[] t_ms = c.getDeclaredMethods();
        if(t_ms != null && t_ms.length > 0){
            for(int i=0; i < t_ms.length; i++){
                Method t_m = t_ms[i]; 
                if(mname.equals(t_m.getName())){
                    boolean t_match = true;
                    Class[] t_types = t_m.getParameterTypes();
                    if(t_types.length == argtypes.length){
                        for(int j=0; j < t_types.length; j++){
                            if(argtypes[j] != null){//List<String> is named only "List"
                                if(!t_types[j].isAssignableFrom(argtypes[j])){
                                    t_match = false;
                                }
                            }
                        }
                        if(t_match) t_result = t_m;
                    }
                }
            }
            if(t_result == null){
                Class<?> s_c = c.getSuperclass();
                if(s_c != null){
                    t_result = getMethod(s_c, mname, argtypes);
                }
            }
        }
        if(t_result == null){
            Class[] ifs = c.getInterfaces();
            for(int j=0;j<ifs.length;j++){
                t_result = getMethod(ifs[j],mname,argtypes);
                if(t_result != null) return t_result;
            }
        }
        return t_result;
    }
	
	public static ClassOutLine getClassOutLine(String cname){
        // Names containing '%' are rejected at once and give null.
        if(cname == null || cname.indexOf("%")>=0) return null;
        CtClass t_c;
        try {
            t_c = c_pool.get(cname);
            if(t_c == null)return null;
            return new ClassOutLine(t_c, isFake(cname));
        } catch (NotFoundException e){
            alertMSG(null, e.getMessage()+Messages.getString("Tool.35"));
            return null;
        } 
	}
	
	/**
	 * True for names with the bundled suffix or either bundled prefix. Otherwise the name gets the
	 * bundled package prefix if it lacks it, and the method reports whether the pool knows that
	 * class; any exception gives false.
	 */
	public static boolean isFake(String cname){
        if(cname.endsWith(Messages.getString("Tool.159"))) return true;
        if(cname.startsWith(Messages.getString("Tool.160"))) return true;
        if(cname.startsWith(Messages.getString("Tool.161"))) return true;
        try{
            if(!cname.startsWith(Messages.getString("Tool.162"))) cname = Messages.getString("Tool.163") +cname;
            c_pool.get(cname);
            return true;
        } catch (Exception e){
            return false;
        }
	}
    /**
     * Uses each argument's runtime class name. A boxed int gives "java.lang.Integer", so primitive
     * signatures are recorded under wrapper names.
     */
    public static <T> String[] convClassNameList(T[] objs){
        String[]t_list = new String[objs.length];
        for(int i=0;objs.length>i;i++){
            t_list[i] = objs[i].getClass().getName();
        }
        return t_list;
    }

	public static void addInstance(String stack, Object obj){
	    if(obj != null){
			instance_table.put(stack, obj);
		}
	}
	/**
	 * Keys are 1-based argument positions after sid, and the varargs array is flattened. For
	 * example, sid "12", objs [a, [x, y]] and vpos 1 give "12$1"=a, "12$2"=x and "12$3"=y.
	 * Arguments after vpos are not stored.
	 */
	public static void addInstanceArgs(String sid, Object[] objs, int vpos){
		for(int i=0; i < objs.length; i++){
			if(i == vpos){
				Object t_ary = objs[i];
				int n = Array.getLength(t_ary);
				for(int j=0; j<n; j++){
					Object t_obj = Array.get(t_ary, j); 
					instance_table.put(sid + "$" +  Integer.valueOf(i+j+1).toString(), t_obj);
				}
				break;
			} else {
				instance_table.put(sid + "$" +  Integer.valueOf(i+1).toString(), objs[i]);
			}
		}
	}
	public static Object getInstance(String name){
		return instance_table.get(name);
	}

    /**
     * Maps primitive names, one-dimensional primitive arrays, "String" and "String[]" to wrapper
     * or qualified names; any other name is returned unchanged.
     */
    public static String primitiveToFQN(String cname){
	    if("int".equals(cname)){
	    	cname = "java.lang.Integer";
	    } else if("long".equals(cname)){
	    	cname = "java.lang.Long";
	    } else if("float".equals(cname)){
	    	cname = "java.lang.Float";
	    } else if("double".equals(cname)){
	    	cname = "java.lang.Double";
	    } else if("boolean".equals(cname)){
	    	cname = "java.lang.Boolean";
	    } else if("byte".equals(cname)){
	    	cname = "java.lang.Byte";
	    } else if("char".equals(cname)){
	    	cname = "java.lang.Character";
	    } else if("int[]".equals(cname)){
	    	cname = "java.lang.Integer[]";
	    } else if("float[]".equals(cname)){
	    	cname = "java.lang.Float[]";
	    } else if("double[]".equals(cname)){
	    	cname = "java.lang.Double[]";
	    } else if("boolean[]".equals(cname)){
	    	cname = "java.lang.Boolean[]";
	    } else if("byte[]".equals(cname)){
	    	cname = "java.lang.Byte[]";
	    } else if("char[]".equals(cname)){
	    	cname = "java.lang.Character[]";
	    } else if("String".equals(cname)){
	    	cname = "java.lang.String";
	    } else if("String[]".equals(cname)){
            cname = "java.lang.String[]";
        }
	    return cname;
	}
	/**
	 * Arrays and String count as primitive-like here. The suffix pattern also accepts any class
	 * whose name merely ends with one of the listed words, such as "a.MyLong".
	 */
	private static boolean isPrimitive2(CtClass c){
		if(c.isPrimitive() || c.isArray() || "java.lang.String".equals(c.getName())) return true;
        if(c.getName().matches("^.*(Boolean|Character|Integer|Long|Float|Double|BigDecimal|BigInteger|AtomicInteger|AtomicLong" + ")$")) return true;
		return false;
	}
    public static boolean isPrimitive2(Class<?> c){
        if(c.isPrimitive() || c.isArray() || "java.lang.String".equals(c.getName())) return true;
        if(c.getName().matches("^.*(Boolean|Character|Integer|Long|Float|Double|BigDecimal|BigInteger|AtomicInteger|AtomicLong" + ")$")) return true;
        return false;
    }
    
    /**
     * Arrays become ArrayLists, with each element converted recursively; Array.get boxes primitive
     * elements, so int[]{1,2} gives a list of two Integers, and nested arrays give nested lists.
     * Other objects are returned unchanged.
     */
    public static Object primitive2ToObject(Object o){
        Class<?> c = o.getClass();
        if(c.isPrimitive()){
            if(c.equals(int.class)){
                return (Integer)o;
            } else if(c.equals(long.class)){
                return (Long)o;
            } else if(c.equals(float.class)){
                return (Float)o;
            } else if(c.equals(double.class)){
                return (Double)o;
            } else if(c.equals(boolean.class)){
                return (Boolean)o;
            } else if(c.equals(byte.class)){
                return (Byte)o;
            } else if(c.equals(char.class)){
                return (Character)o;
            }
        } else if(c.isArray()){
            ArrayList<Object> t_list = new ArrayList<Object>();
            for(int i=0;i < Array.getLength(o);i++){
                t_list.add(Tool.primitive2ToObject(Array.get(o,i)));
            }
            return t_list;
        }
        return o;
    }
    
	/**
	 * 
	 * @param cname full qualified name
	 */
	public static String classToJSON(String cname){
        // Builds template JSON for a class. An array name gives "[" plus the element template plus
        // "]". A class with a no-arg constructor gives Fson's default JSON. Otherwise the first
        // public constructor whose parameters all qualify adds one line per parameter, made of a
        // quote, "$", the 1-based position, the type in parentheses and ": ???,", in place of the
        // default JSON's opening "{". Failures show an alert and return null.
        try {
            Class<?> t_cl = forName(primitiveToFQN(cname));
            if(cname.endsWith("[]")){
                cname = cname.replaceFirst(Pattern.quote("[]"), "");
                return "["+ classToJSON(cname)  + "]";
            } else {
                CtClass t_ct = c_pool.get(cname);
    		    if (hasDefaultConstructor(t_ct)) return Fson.toDefaultJson(t_cl);
                Class[] clist = getParamsOfJsonableConstructor(t_cl);
                if(clist != null){
                    String t_str = "{";
                    for(int j=0; j<clist.length; j++){
                        t_str += ("\"$"+Integer.toString(j+1)+"("+clist[j].getName()+")"+": ???,"+"\n");
                    }
                    String json =Fson.toDefaultJson(t_cl); 
                    if(json!=null){
                        return json.replaceFirst("^\\s*\\{",Matcher.quoteReplacement(t_str));
                    } else return null;
                } else return null;
            }
        } catch (ClassNotFoundException e) {
            alertMSG(null, e.getMessage()+Messages.getString("Tool.36"));
            return null;
        } catch (SecurityException e) {
            alertMSG(null, e.getMessage()+Messages.getString("Tool.37"));
            return null;
        } catch (IllegalArgumentException e) {
            alertMSG(null, e.getMessage()+Messages.getString("Tool.38"));
            return null;
        } catch (NotFoundException e) {
            alertMSG(null, e.getMessage()+Messages.getString("Tool.39"));
            return null;
        }
	}
	   /**
	    * Returns the parameter types of the first public constructor, in getConstructors order,
	    * whose every parameter passes hasDefaultConstructor with bAttr true. A public no-arg
	    * constructor qualifies at once with an empty array, and null means none qualifies.
	    */
	   private static Class<?>[] getParamsOfJsonableConstructor(Class<?> t_cl){
	        Constructor[] conslist = t_cl.getConstructors();
	        Class[] param_types ;
	        ArrayList<Class<?>> t_list;
	        for(int i=0; i< conslist.length; i++){
	           param_types = conslist[i].getParameterTypes();
	           t_list = new ArrayList<Class<?>>();
	           boolean jsonable = true;
	           for(int j=0; j < param_types.length; j++){
	               if(hasDefaultConstructor(param_types[j].getName(),true)) t_list.add(param_types[j]);
	               else jsonable = false;
	           }
	           if(jsonable) return t_list.toArray(new Class[t_list.size()]);
	        }
	        return null;
	 }

	public static String getJSONfromObject(Object obj){
	    return getJSONfromObject(obj,null);
	}
	
	/**
	 * regs is passed on to Fson.toJson. A null object gives null, and a serialization failure is
	 * logged only in debug mode and also gives null.
	 */
	public static String getJSONfromObject(Object obj, String regs){
		String t_result = null;
		try {
			if(obj != null){
				t_result = Fson.toJson(obj, obj.getClass(),regs);
	        }
		} catch (IllegalAccessException | ClassNotFoundException
		        | SecurityException | NoSuchMethodException
		        | NoSuchFieldException | Fson.NotSupportedClassException e) {
			logIfDebug(e,"@Tool#getJSONfromObject");
		}
		return t_result;
	}
	
	/**
	 * The literal "null" is treated like a null argument. During a run (cur_commander set), a
	 * parse failure marks the commander as stopping and throws RejectedExecutionException, so the
	 * test stops instead of continuing with a null.
	 */
	public static Object getObjectfromJSON(Class<?> cl, String json){
		if(json == null) return null;
		if("null".equals(json)) return null;
		try {
            return Fson.fromJson(json, cl);
        }catch (Exception e){
            String msg = "fromJson@getObjectfromJSON :"+e.getMessage();
            String str_stack = getStackMessage(e, 0, 10);
            if(str_stack.length() > 0){
                msg += ("\nstacktrace=" + getStackMessage(e, 0, 10));
            }
        	logForTesting(e, msg);
        	if(cur_commander != null){
        	    cur_commander.is_stopping = true;
                throw new RejectedExecutionException(msg);
        	} // otherwise it was called from initialization process
            return null;
		}
	}
	
    /**
     * 
     * @param name ftmysJSON#name
     * @param obj object
     * @param filterReg regular expression 
     * @throws SQLException 
     */
    public static void saveJSONfromObject(String name, Object obj, String filterReg) throws SQLException{
    	// A new record gets a fixed class name instead of obj's class, together with the given
    	// name. The SQL update runs before the in-memory record is refreshed, so a failed update
    	// leaves the cache unchanged and the SQLException reaches the caller.
    	JSONRecord t_json = JSONRecord.getJSONRec(obj.getClass().getName(), name);
    	if(t_json == null){
    		t_json = new JSONRecord(2);
    		t_json.className = "com.syrino.si.assist.test.web.MacroActions";
    		t_json.name = name;
    		// templates are looked up by the current version
    		t_json.version = version;
    	}
		t_json.content = getJSONfromObject(obj,filterReg);
		t_json.changed();
		try {
			_db().updateRecordBySQL(t_json.getUpdateSQL(),true);
			JSONRecord.updatingJSONRec(t_json);
		} catch (SQLException e) {
			throw e;
		}
    }

	public static synchronized void logForTesting(Throwable e, String str){
        // A child process writes the bare message to stdout, with no stack and no XML, so the
        // parent can collect it through executeCommand.
        if(child_mode){
            s_out.print(str);
        } else {
            if(log_stream == null){
                try {
                    // A folder in logFolder means log.txt inside it; any other value is used as
                    // the file path itself. The file is overwritten on the first write after each
                    // open.
                    File t_log = new File(logFolder);
                    File f_log = null;
                    if(t_log.isDirectory()){
                        f_log = new File(logFolder+File.separator+"log.txt");
                    } else {
                        f_log = t_log;
                    }
                    if(!f_log.exists()){
                        f_log.createNewFile();
                    }
                    log_stream = new PrintStream(new FileOutputStream(f_log, false));
                    log_stream.append("<?xml version=\"1.0\" ?>\n");
                } catch (FileNotFoundException e1) {
                    alertMSG(null,Messages.getString("Tool.2"));
                } catch (IOException e1) {
                    alertMSG(null,Messages.getString("Tool.1"));
                }
            }
            if(log_stream != null){
                // getStackMessage gives "" outside debug mode, so stack lines reach the file only
                // when debugging.
                log_stream.append(str + Messages.getString("Tool.164") + getStackMessage(e,0,10)+ Messages.getString("Tool.165"));
                log_stream.flush();
            }
            if(e != null)e.printStackTrace();
            if(Tool.logStack == null) Tool.logStack = "";
            // Every logged string is also kept in logStack, which displayResult(null) later shows.
            logStack += str;
        }
	}
	
	public static void initStatusWin(boolean ifExit){
		s_statuswin = new AssertStatusWindow();
		// With ifExit, closing the status window ends the JVM.
		if(ifExit){
			s_statuswin.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			s_statuswin.ifexit = true;
		}
	}
	
	public static void displayResult(String msg){
	    if(child_mode) return;
		if(s_statuswin == null){
			s_statuswin = new AssertStatusWindow();
		}
        // A null message shows the collected log text and then clears it, so each batch is shown
        // once.
        if(msg != null)s_statuswin.setResult(msg);
        else {
            s_statuswin.setResult(logStack);
            logStack = null;
        }
		if(!s_statuswin.isVisible()) s_statuswin.setVisible(true);
	}
	public static void waitDisplayEvent(){
	    if(child_mode) return;
		if(s_statuswin != null){
			s_statuswin.subLoop();
		}
	}
	
	public static void logIfDebug(Throwable e, String msg){
		if(debug_mode){
		    String t_msg = "";
			if(e != null) t_msg += getStackMessage(e, 0,10);
			s_out.print(t_msg+msg+"\n");
		}
	}
	
    public static void alertMSG(JDialog comp, String msg){
        // In child mode the message is neither shown nor logged, because the method returns before
        // logIfDebug.
        if(child_mode) return;
        JTextArea t_area = new JTextArea(6 ,40);
        t_area.setText(msg);
        t_area.setEditable(false);
        JScrollPane s_pane = new JScrollPane(t_area);
        JOptionPane.showMessageDialog(comp, s_pane);
        logIfDebug(null, msg);
    }
    
    /**
     * if shutting down during edit class, use.
     * @param msg
     */
    public static void alertAndStop(String msg){
        // When no commander is set, the message is only shown and the caller carries on after this
        // returns.
        if(!child_mode) alertMSG(null,msg);
        if(cur_commander != null){
            cur_commander.is_stopping = true;
            throw new RejectedExecutionException(msg);
        }
    }
    
    /**
     * when pressing OK at the dialog, shut down.
     * @param msg
     */
    public static void alertAndExit(String msg, Exception e, int testid){
        // Child mode skips the dialog and acts as if Yes were chosen, so a child always exits
        // here. The " @ id" marker written to TestLogger is what stoppedTestId looks for in the
        // output. For example, testid 7 exits with exitCode(1007): 1007 on Windows and 100 on
        // POSIX. Choosing No returns to the caller.
        if(e==null) e = new Exception();
        String er_msg = e.getMessage();
        if(er_msg == null) er_msg = "";
        String t_msg = msg + er_msg + "\n";
        t_msg += getStackMessage(e,0,10);        
        logIfDebug(null,t_msg);
        int opt = JOptionPane.YES_OPTION;
        if(!child_mode){
            JTextArea t_area = new JTextArea(6 ,40);
            t_area.setText(t_msg);
            t_area.setEditable(false);
            JScrollPane s_pane = new JScrollPane(t_area);
            opt = JOptionPane.showConfirmDialog(null, s_pane, Messages.getString("Tool.41"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        }
        if(opt == JOptionPane.YES_OPTION){
            TestLogger.err(t_msg+" @ "+Integer.toString(testid)+"\n");
            logForTesting(null, TestLogger.endTestSuite());
            displayResult(null);
            destroy();
            System.exit(exitCode(testid+1000));
        }
	}
	
   /**
     * Actually extracting stacktrace element, this method is only for debug, not for process message.
     * @param e exception
     * @param offset offset of stacktrace line : 0 uses
     * @param n number of stacktrace line : 10 is adequate
     */
    public static String getStackMessage(Throwable e, int offset, int n){
        // Each included line gets one more '>' than the line before it. For example, offset 0 and
        // n 3 give "a\n>b\n>>c\n", and lines before offset are skipped, though they still count
        // toward n.
        if(!debug_mode) return "";
        String t_result = "";
        if(e != null){
            StackTraceElement[] elms = e.getStackTrace();
            String sps = "";
            for(int i=0; i < elms.length && i < n; i++){
                if(i < offset) continue;
                t_result += (sps+elms[i].toString() + "\n");
                sps += ">";
            }
        }
        return t_result;
    }
    
    /**
     * Rebuilds every fake method stored for the current version. Each class gets a fresh impl
     * CtClass once, through createNewFakeClass, which also writes new fake and impl files. A
     * stored body replaces the matching method, and a missing method is first made from the
     * original found by getCtMethod. The impl classes are written again at the end. Any failure
     * shows an alert and returns false at once.
     */
    public static boolean refleshFakes(){
        SimpleDateFormat t_fmt = new SimpleDateFormat("yyyy/MM/dd (hh:mm:ss)");
        HashMap<String,CtClass> t_map = new HashMap<String,CtClass>();
        ArrayList<FakeMethodRecord> all_fakes = _db().getAllFakes(version);
        for(int i=0; i<all_fakes.size(); i++){
            String m_name = all_fakes.get(i).methodName;
            String c_name = all_fakes.get(i).className;
            String[]a_types = all_fakes.get(i).argTypes;
            String src = all_fakes.get(i).source;
            try {
                CtClass t_class = t_map.get(c_name);
                if(t_class == null){
                    ObjectRecord t_rec = new ObjectRecord(0);
                    t_rec.className = c_name;
                    t_class = (CtClass)createNewFakeClass(t_rec, false);
                    t_map.put(c_name, t_class);
                }
                // writeFile in createNewFakeClass froze the class, so it must be unfrozen before
                // methods change.
                t_class.defrost();
                
                CtMethod t_method = null;
                try {
                    t_method = t_class.getDeclaredMethod(m_name, getCtParams(a_types));
                } catch (NotFoundException e) {
                    CtMethod t_orgmt = null;
                    // The original is searched from the impl class up through X and its
                    // supertypes, matching the stored argument types.
                    t_orgmt = getCtMethod(t_class, c_name, m_name, a_types);
                    if(t_orgmt != null){
                        try{
                            t_method = makeSkinOfMethod(t_class, t_orgmt, null, true, null);
                        } catch(Exception e2){
                            alertMSG(null, e2.getMessage()+Messages.getString("Tool.42")+m_name);
                            throw new CannotCompileException(e2.getMessage()+" : "+m_name);
                        }
                    }
                }
                if(t_method != null){
                    String t_src = CodeProcessor.preProcessMain(t_class, t_method, src);
                    if(t_src != null){    
                        t_method.setBody(t_src);
                        writeAnnotationToMethod(t_method, "updated", t_fmt.format(new Date())); 
                    } else {
                        alertMSG(null, Messages.getString("Tool.33")+src);
                    }
                } else {
                    alertMSG(null, c_name+"#"+m_name+Messages.getString("Tool.43"));
                }
                
            } catch (NotFoundException e) {
                alertMSG(null, e.getMessage()+Messages.getString("Tool.44"));
                return false;
            } catch (CannotCompileException e) {
                alertMSG(null, e.getMessage()+Messages.getString("Tool.45")+src);
                return false;
            } catch (IOException e) {
                alertMSG(null, e.getMessage()+" IOException@Tool#refleshFakes");
                return false;
            } catch (SecurityException e) {
                alertMSG(null, e.getMessage()+" SecurityException@Tool#refleshFakes");
                return false;
            } catch (IllegalArgumentException e) {
                alertMSG(null, e.getMessage()+" IllegalArgumentException@Tool#refleshFakes");
                return false;
            } catch (InstantiationException e) {
                alertMSG(null, e.getMessage()+" InstantiationException@Tool#refleshFakes");
                return false;
            } catch (IllegalAccessException e) {
                alertMSG(null, e.getMessage()+" IllegalAccessException@Tool#refleshFakes");
                return false;
            } catch (NoSuchFieldException e) {
                alertMSG(null, e.getMessage()+" NoSuchFieldException@Tool#refleshFakes");
                return false;
            } catch (NoSuchMethodException e) {
                alertMSG(null, e.getMessage()+" NoSuchMethodException@Tool#refleshFakes");
                return false;
            } catch (InvocationTargetException e) {
                alertMSG(null, e.getMessage()+" InvocationTargetException@Tool#refleshFakes");
                return false;
            }               
        }
        for(Map.Entry<String, CtClass> entry: t_map.entrySet()){
            try {
                entry.getValue().writeFile(fake_dir);
            } catch (CannotCompileException e) {
                alertMSG(null, e.getMessage()+" CannotCompileException@Tool#refleshFakes:"+entry.getKey());
                return false;
            } catch (IOException e) {
                alertMSG(null, e.getMessage()+" IOException@Tool#refleshFakes:"+entry.getKey());
                return false;
            }
        }
        return true;
    }
    
    public static Field getField(Class<?> c, String fldname){
        // For class names with either bundled prefix, only the one bundled field name is looked
        // up; any other name gives null.
        if(c.getName().startsWith(Messages.getString("Tool.166")) && !fldname.equals(Messages.getString("Tool.167"))) return null;
        if(c.getName().startsWith(Messages.getString("Tool.168")) && !fldname.equals(Messages.getString("Tool.169"))) return null;
        Field t_f = null;
        try{
            t_f = c.getDeclaredField(fldname);
            t_f.setAccessible(true);
        } catch(SecurityException e){
            return null; 
        }catch(NoSuchFieldException e){
            Class<?> t_s = c.getSuperclass();
            // The search goes up the superclass chain but stops before java.lang.Object. A missing
            // field ends as null, as does a SecurityException.
            if(t_s != null && !t_s.getName().equals("java.lang.Object")){
                return getField(c.getSuperclass(),fldname);
            }
        }
        return t_f;
        
    }
    
    // for Objects like View except Object class
    public static void getAllFields(Class<?> c, ArrayList<Field> list){
        // Fields are added subclass first, and fields of java.lang.Object are left out. A
        // SecurityException stops the walk, and the fields gathered so far stay in the list.
        Field[] t_fs = null;
        try{
            t_fs = c.getDeclaredFields();
            for(int i=0;i < t_fs.length;i++) list.add(t_fs[i]);
            if(c.getSuperclass() != null && !java.lang.Object.class.equals(c.getSuperclass())){
                getAllFields(c.getSuperclass(),list);
            }
        } catch(SecurityException e){
            return;
        }
    }
    /**
     * 
     * @param vals className followed by optional field=value entries
     */
    public static Object getFakeInstance(String... vals){
        // vals[0] is the class name or an instance key, and any later values are "field=value"
        // settings. The cache key joins vals[0] and vals[1] with '#'. A key such as "$2" gets the
        // current test id in front, so curID 12 gives "12$2". A cached instance is returned
        // without applying the settings.
        Object res_obj = null;
        String t_key = vals[0];
        if(vals.length>1) t_key = t_key+"#"+vals[1];
        Pattern t_pat0 = Pattern.compile("^([0-9]*)\\$[0-9_]+$");
        Matcher t_m = t_pat0.matcher(t_key);
        if(t_m.find()){
            if(t_key.startsWith("$")){
                t_key = String.valueOf(curID)+t_key;
            }
        }
        if((res_obj = Tool.getInstance(t_key))!= null){
            return res_obj;
        }
        try {
            ObjectRecord t_rec = new ObjectRecord(0);
            t_rec.className = vals[0];
            // The bundled one-character suffix marks a non-POJO request; it is removed from the
            // class name.
            if(t_rec.className.endsWith(Messages.getString("Tool.170"))){
                t_rec.className = t_rec.className.substring(0,t_rec.className.length()-1);
                t_rec.isPOJO = false;
            }
            t_rec.testCase = Tool.curCase;
            ObjectRecord t_rec2 = Tool._db().getObjectRecord(t_rec);
            if(t_rec2 != null)t_rec = t_rec2; // new created or else found.
            // A compiled fake class that has a SourceFile entry is reused through
            // deserializeObject; otherwise a fake class is generated.
            if(existClass("test.fake." + t_rec.className)){
                t_rec.isPOJO = false;
                res_obj = deserializeObject(t_rec);
            } else {
                res_obj = createNewFakeClass(t_rec, true);
            }
            Pattern t_pat = Pattern.compile("^(\\w+?)=(.*)$");
            for(int i = 1; i < vals.length;i++){
                t_m = t_pat.matcher(vals[i]);
                if(t_m.find()){
                    String f_name = t_m.group(1);
                    String json = t_m.group(2);
                    String cname = "java.lang.String"; // default is String
                    // A value may start with its type in parentheses. For example, "count=(int)3"
                    // sets "$.count" to "3" and "$.count_class" to "int", and "label=abc" sets
                    // "abc" with type "java.lang.String".
                    Pattern t_pat2 = Pattern.compile("\\(([^\\)]+?)\\)(.+)$");
                    t_m = t_pat2.matcher(json);
                    if(t_m.find()){
                        cname = t_m.group(1);
                        json = t_m.group(2);
                    }
                    Fson.updateByJsonPath(res_obj, "$."+f_name, json);// accepts not only json but basic java object.
                    Fson.updateByJsonPath(res_obj, "$."+f_name+"_class", cname);
                }
            }
        } catch (IOException | CannotCompileException | SecurityException
                | IllegalArgumentException | ClassNotFoundException
                | InstantiationException | NoSuchMethodException
                | NoSuchFieldException | IllegalAccessException
                | InvocationTargetException | NotFoundException | ParseException | Fson.NotSupportedClassException e) {
            alertMSG(null, e.getMessage()+ " @Tool#getTInstance");
        }
        if(res_obj != null && res_obj != null)addInstance(t_key, res_obj);
        return res_obj;
    }
    
    public static Inspector createInspector(int id, String src) throws CannotCompileException, InstantiationException, IllegalAccessException, ClassNotFoundException, NotFoundException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException{
        // A loaded TestInspector_<id> class is reused. Otherwise a subclass of Inspector is
        // generated with inspect() compiled from src. If compiling fails, a class by that name
        // that can already be loaded is used instead. t_msg changes once the body compiles, so a
        // thrown message shows how far the build got.
        CtClass s_c = c_pool.get("com.syrino.si.assist.test.Inspector");
        Class<?> t_c = null;
        try{
            t_c = forName("TestInspector_"+Integer.toString(id));
        } catch(ClassNotFoundException e){
            CtClass c_ins = c_pool.makeClass("TestInspector_"+Integer.toString(id));
            c_ins.setSuperclass(s_c);
            c_ins.setModifiers(Modifier.PUBLIC);
            CtMethod t_orgmt = s_c.getDeclaredMethod("inspect", new CtClass[0]);
            CtMethod t_m = CtNewMethod.copy(t_orgmt, c_ins, null);
            c_ins.addMethod(t_m);
            String t_msg = Messages.getString("Tool.46");
            try {
                String t_src = CodeProcessor.preProcessMain(c_ins, t_m,src);
                if(t_src != null){
                    t_m.setBody(t_src);
                    t_msg = Messages.getString("Tool.47");
                    t_c = toClass(c_ins);
                } else {
                    // When preprocessing rejects the source, t_c stays null and the
                    // NotFoundException below is thrown.
                    alertMSG(null, Messages.getString("Tool.33") + src);
                }
            } catch (CannotCompileException e1) {//to recover
                try{
                    t_c = forName(c_ins.getName());
                } catch(Exception e2){
                    throw new CannotCompileException(e1.getMessage()+Messages.getString("Tool.48") + t_msg);
                }
            } catch (Exception e3){
                throw new CannotCompileException(e3.getMessage()+Messages.getString("Tool.48") + t_msg);
            }
        }
        if(t_c == null){
            throw new NotFoundException("TestInspector_"+Integer.toString(id)+Messages.getString("Tool.95"));
        }
        return (Inspector)newObject(t_c, new Class[0], new Object[0]);
        
    }
    
    public static Object constructObject(String cname, String src) throws CannotCompileException, InstantiationException, IllegalAccessException, ClassNotFoundException, NotFoundException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException{
        // An AnyConstructor cached for cname is reused for every later call. A source shorter than
        // 10 characters after trimming uses the no-arg constructor instead and caches nothing.
        // Otherwise a subclass named after the current time in milliseconds compiles src into
        // create(), and the instance is stored under a key built from cname and a bundled suffix.
        AnyConstructor t_const = null;
        if(instance_table.containsKey(cname+"_new")){
            t_const = (AnyConstructor)instance_table.get(cname+"_new");
            return t_const.create();
        } 
        src = src.trim();
        if(src == null || src.length()<10)return newObject(Tool.forName(cname), new Class[0], new Object[0]);
        CtClass s_c = c_pool.get("com.syrino.si.assist.test.AnyConstructor");
        Class<?> t_c = null;
        CtClass c_ins = c_pool.makeClass("TestConstructor_"+Long.toString(new Date().getTime()));
        c_ins.setSuperclass(s_c);
        c_ins.setModifiers(Modifier.PUBLIC);
        CtMethod t_orgmt = s_c.getDeclaredMethod("create", new CtClass[0]);
        CtMethod t_m = CtNewMethod.copy(t_orgmt, c_ins, null);
        c_ins.addMethod(t_m);
        try {
            String t_src = CodeProcessor.preProcessMain(c_ins, t_m, src);
            if(t_src != null){
                t_m.setBody(t_src);
                t_c = toClass(c_ins);
            } else {
                alertMSG(null, Messages.getString("Tool.33") + src);
            }
        } catch (CannotCompileException e1) {//to recover
            try{
                t_c = forName(c_ins.getName());
            } catch(Exception e2){
                throw new CannotCompileException(e1.getMessage()+"\n"+Messages.getString(Messages.getString("Tool.173")));
            }
        }
        if(t_c == null){
            throw new NotFoundException("TestConstructor_"+Long.toString(new Date().getTime())+Messages.getString("Tool.98"));
        }
        t_const = (AnyConstructor)newObject(t_c, new Class[0], new Object[0]);
        instance_table.put(cname+Messages.getString("Tool.174"), t_const);
        return t_const.create();
    }

    public static Object getFieldValue(Object obj, String fname) throws NoSuchFieldException {
        // Arrays answer only "length". Primitive fields are read with their typed getters and
        // returned boxed. A field missing on a fake class is read from its _table map. In all
        // other cases, including reflection errors, NoSuchFieldException is thrown.
        if(obj == null) return null;
        try {
            Class<?> t_c = obj.getClass();
            if(t_c.isArray()){
                if("length".equals(fname)) return Array.getLength(obj);
            } else {
                Field t_f = getField(t_c,fname);
                if (t_f != null) {
                    t_f.setAccessible(true);
                    Class<?> t_type = t_f.getType();
                    if(t_type.getName().equals("boolean")) return t_f.getBoolean(obj);
                    else if(t_type.getName().equals("int")) return t_f.getInt(obj);
                    else if(t_type.getName().equals("long")) return t_f.getLong(obj);
                    else if(t_type.getName().equals("double")) return t_f.getDouble(obj);
                    else if(t_type.getName().equals("float")) return t_f.getFloat(obj);
                    else if(t_type.getName().equals("byte")) return t_f.getByte(obj);
                    else if(t_type.getName().equals("char")) return t_f.getChar(obj);
                    else return t_f.get(obj);
                } else if(Tool.isFake(t_c.getName())) {
                    return Tool.getFieldValueForFake(obj, fname);
                }
            }
        
        } catch(SecurityException 
                | IllegalArgumentException
                | IllegalAccessException e){
            logIfDebug(e,"@Tool#getFieldValue");
        }
        throw new NoSuchFieldException();
    }
    
    /**
     * @param obj fake or impl instance holding the "_table" map
     * @param fname field name
     */
    private static Object getFieldValueForFake(Object obj, String fname){
        // Classes with the bundled prefix are wrappers whose values sit in _impl._table; any other
        // class holds _table itself. A key that is missing is reported to AssertRecord.setLost and
        // gives null, while a key stored with a null value gives null without that report.
        HashMap<String, Object> t_map; 
        try {
            Class<?> t_c = obj.getClass();
            String cname = t_c.getName();
            Field t_f2 = null; 
            Object t_impl = null;
            if(cname.startsWith(Messages.getString("Tool.175"))){
                Field t_f1;
                t_f1 = getField(t_c, "_impl");
                t_f1.setAccessible(true);
                t_impl = t_f1.get(obj);
                t_f2 = getField(t_impl.getClass(), "_table");
                t_f2.setAccessible(true);
            } else {
                t_impl = obj;
                t_f2 = getField(t_c, "_table");
            }
            t_map = (HashMap<String, Object>)t_f2.get(t_impl);
            if(!t_map.containsKey(fname)){
                AssertRecord.setLost(t_c.getName(), fname);
                return null;
            }
            return t_map.get(fname);
        } catch(SecurityException 
                |IllegalArgumentException
                |IllegalAccessException e){
            logIfDebug(e,"@Tool#getInspectSourceForFake");
            return null;
        }
        
    }
    
    /**
     * If not found in DB, must not return anything but null so that reflected type as string will be used. 
     * @param className fully qualified class path, may be prefixed with 'test.fake.'
     * @param fname field name belonging to some Fake test.fake.*  
     */
    public static String getFieldTypeNameForFake(String className, String fname){
        // Removes the 10-character "test.fake." prefix, then returns the first non-null field type
        // found among that class's fake method records for the current version.
        if(className.startsWith("test.fake.")){
            className = className.substring(10);
        }
        ArrayList<FakeMethodRecord> fake_list = Tool._db().getFakeMethods(className, Tool.version);           
        for(int i=0; i<fake_list.size();i++){
            String t_result = fake_list.get(i).getFieldType(fname);
            if(t_result != null){
                return t_result;
            }
        }
        return null;
    }
    
    /**
     * must be called in virtual object
     * if fobj is null get value of field 'fname' and return, otherwise set fobj and return it.
     */
    public static Object fieldValue(Object obj, String name, Object fobj){
        // A name with the bundled 2-character prefix loses that prefix. A bundled pattern can
        // split the name into a JSON path and an attribute; the first value found at the path is
        // then used recursively. When fobj is given, it is stored into a Map, a fake's
        // _impl._table, an impl's _table or a reflective field, and returned even for
        // primitive-like objects, where nothing is stored. Reads that find no field give null.
        if(obj == null){
            logIfDebug(null, "1st arg==null @Tool#fieldValue");
            return null;
        }
        if(name == null || name.length()==0){
            logIfDebug(null, "field=empty@Tool#fieldValue");
            return null;
        }
        String fname = name;
        if(fname.startsWith(Messages.getString("Tool.176"))){
            fname = fname.substring(2);
        }
        Pattern t_pat = Pattern.compile(Messages.getString("Tool.177"));
        Matcher t_m = t_pat.matcher(fname);
        if(t_m.find()){
            String jpath = t_m.group(1);
            String attrName = t_m.group(2);
            ArrayList<Object> t_list = Fson.valueByJsonPath(obj,jpath);
            if(t_list != null && t_list.size()>0){
                return fieldValue(t_list.get(0),attrName,fobj);
            } else {
                logIfDebug(null, "valueByJsonPath @Tool#fieldValue");
                return null;
            }
        } else {
            if(fobj != null){// set the value 
                Class<?> t_c = obj.getClass();
                if(!Tool.isPrimitive2(t_c)){
                    if(obj instanceof Map){
                        ((Map)obj).put(fname, fobj);
                    } else if(t_c.getName().startsWith(Messages.getString("Tool.178"))){
                        try {
                            Object t_impl = getFieldValue(obj, Messages.getString("Tool.179"));
                            HashMap t_map = (HashMap)getFieldValue(t_impl, Messages.getString("Tool.180"));
                            t_map.put(fname, fobj);
                        } catch (NoSuchFieldException | IllegalArgumentException e) {
                            logIfDebug(e, "getField&set (0)@Tool#fieldValue");
                        }
                    } else if(t_c.getName().startsWith(Messages.getString("Tool.181"))){
                        try {
                            HashMap t_map = (HashMap)getFieldValue(obj, Messages.getString("Tool.182"));
                            t_map.put(fname, fobj);
                        } catch (NoSuchFieldException | IllegalArgumentException e) {
                            logIfDebug(e, "getField&set (1)@Tool#fieldValue");
                        }
                    } else {
                        try{
                            Field t_f = Tool.getField(t_c, fname);
                            if(t_f != null) { 
                                t_f.setAccessible(true);
                                t_f.set(obj, fobj);
                            }
                        } catch(Exception e){
                            logIfDebug(e, "getField&set (2)@Tool#fieldValue");
                        }
                    }
                }
                return fobj; // all the returning fobj seems a bad manner to operate a field.  
            } else {
                try {
                    return Tool.getFieldValue(obj, fname);
                } catch (NoSuchFieldException e) {
                    return null;
                }
            }
        }
    }
    
    
    public static boolean existClass(String cname){
        // Existence is judged by the pool finding the class and its class file naming a source
        // file.
        if( getSourceFileName(cname) != null) return true;
        return false;
    }
    private static String s_prevPath = "";
    public static void setPrevPath(String curPath){
        if(curPath != null){
            String _sep = File.separator;
            // Keeps only the part of curPath that matches the pattern's leading group; a path that
            // does not match is stored whole, and null is ignored.
            s_prevPath = curPath.replaceAll("^([\\w"+_sep+":\\s]+"+_sep+"\\w+) "+_sep+"[\\w\\.]+$", "$1");
        }
    }
    public static String getPrevPath(){
        return s_prevPath;
    }
    public static String findClassName(Component parent, ArrayList<String> dirs){
        // Asks for a class name and returns it only if getClassOutLine can describe it; a cancel,
        // empty input or unknown class gives "".
        String className = JOptionPane.showInputDialog(null,Messages.getString("Tool.55"));
        if(className == null || className.length() == 0) return "";
        if(getClassOutLine(className) != null) return className;
        alertMSG(null,Messages.getString("Tool.49"));
        return "";
    }

    public static Window getParent(Component comp, String cname){
        // Walks up the component's parents until a JDialog or JFrame, as cname says, is found; any
        // other cname, or reaching the top, gives null.
        if(cname.equals("JDialog")){
            if(comp instanceof JDialog) return (Window)comp;
            if(comp.getParent() != null){
                return getParent(comp.getParent(), cname);
            }
        } else if (cname.equals("JFrame")){
            if(comp instanceof JFrame) return (Window)comp;
            if(comp.getParent() != null){
                return getParent(comp.getParent(), cname);
            }
        }
        return null;
    }
    private static String getSourceFileName(String cname){
        try {
            CtClass t_c = c_pool.get(cname);
            return t_c.getClassFile().getSourceFile();
        } catch (NotFoundException e1) {
            return null;
        }
    }
    
    public static boolean existClassMethod(String cname, String mname){
        try {
            CtClass t_c = c_pool.get(cname);
            // Looks for a method taking String[] and returning String; Javassist signals a missing
            // method with NotFoundException, which gives false.
            if(t_c.getMethod(mname,"([Ljava/lang/String;)Ljava/lang/String;")==null) return false;
        } catch (NotFoundException e1) {
            return false;
        }
        return true;
    }

    public static boolean checkInteger(String value, KeyEvent evt, int max, int min){
        // Delete and the arrow keys are always allowed, as are backspace, tab, newline and return
        // typed as characters.
        if(evt.getKeyCode()==KeyEvent.VK_DELETE || evt.getKeyCode()==KeyEvent.VK_RIGHT || evt.getKeyCode()==KeyEvent.VK_LEFT) return true;
        String t_str = new String(new char[]{evt.getKeyChar()});
        if(t_str.length()>0 && t_str.matches("^(\b|\t|\n|\r)$")) return true;
        // The digit is appended to the current text and range-checked, with max 0 meaning no
        // limit. For example, value "12", key '3' and max 100 give 123, which is rejected. A value
        // that overflows int fails to parse and is rejected too.
        if(value.matches("^[0-9]*$") && t_str.matches("^[0-9]$")){
            try{
                Integer t_val = Integer.valueOf(value + t_str);
                if(max == 0 || (t_val <= max && min <= t_val)) return true;
            } catch(Exception e){
                //nop
            }
        }
        return false;
    }
    
    public static Font resizeFont(MouseWheelEvent e, Font f){
        if(e.isControlDown()){
            int n = e.getWheelRotation();
            int h = f.getSize();
            // Only sizes 9 to 32 change. A step landing on 8 or 33 is pulled back to 9 or 32, so 9
            // with rotation -1 stays 9, while a bigger step such as -2 from 9 gives 7. The result
            // is always PLAIN and keeps the font name; null means Ctrl was not held.
            if(h > 8 && 33 > h){
                h+= n;//negative value
                if(h==8) h = 9;
                if(h==33) h= 32;
            }
            return new Font(f.getFontName(), Font.PLAIN, h);
        } else return null;
    }
    
    /**
     * Exit status for a rerun (999) or a stop at a test (1000+id). POSIX keeps only 8 bits of it,
     * so there these become 99 and 100, and the id is read back from the log by stoppedTestId.
     */
    public static int exitCode(int code){
        // On Windows every code passes through unchanged. Elsewhere, codes below 999 pass
        // unchanged, 999 becomes 99 and every higher code becomes 100; for example, 1007 gives
        // 100.
        if(File.separatorChar == '\\' || code < 999) return code;
        return code == 999 ? 99 : 100;
    }

    /**
     * The id of the test a child stopped at, from its exit status or from the " @ id" that
     * alertAndExit logs; 0 when it did not stop.
     */
    public static int stoppedTestId(int code, CharSequence output){
        // On Windows, code 1007 gives 7 directly. On POSIX, code 100 equals exitCode(1000), so the
        // first " @ n" in the output is used, for example " @ 7" gives 7. A code of exactly 1000
        // on Windows also reads the output, and 99 or any other code gives 0.
        if(code > 1000) return code - 1000;
        Matcher t_m = Pattern.compile(" @ (\\d+)").matcher(output);
        return code == exitCode(1000) && t_m.find() ? Integer.parseInt(t_m.group(1)) : 0;
    }

    /**
     * Runs cmd with stdout and stderr merged. A path starting with $LIBDIR is resolved against the
     * jar's lib folder. Output is read as UTF-8 when the command runs this tool's own jar with
     * -jar, and with JISAutoDetect otherwise. The command is rerun while its exit code is exitCode(999);
     * pushedFake exits with 999 after rebuilding a fake class. The returned value is the last exit
     * code, or -1 when it could not start.
     */
    public static int executeCommand(StringBuilder msg, String path, String...cmd){
        ProcessBuilder t_pb = new ProcessBuilder(cmd);
        if(path != null && path.length()>0){
            // This lib path joins s_jarname and "_lib" directly instead of calling _libdir, so an
            // empty jar name gives "<userdir>/_lib".
            String l_path = s_userdir+File.separator+s_jarname+"_lib";
            String t_path = path.replaceFirst(Pattern.quote("$LIBDIR"), Matcher.quoteReplacement(l_path));
            File t_dir = new File(t_path);
            t_pb = t_pb.directory(t_dir);
        }
        String cmd_str = getJSONfromObject(cmd);
        t_pb.redirectErrorStream(true);
        Process t_p = null;
        String t_buf = "";
        // Starting at the rerun code makes the loop run at least once. Output from every run adds
        // to t_buf.
        int t_res = exitCode(999);
        while(t_res == exitCode(999)){
            try {
                t_p = t_pb.start();
                // Closing stdin right away means a child that reads input sees the end at once.
                t_p.getOutputStream().close();
                BufferedReader t_input = null;
                // The test runs on the JSON text of the command array, so it looks for java, -jar
                // and this jar's name anywhere in the arguments.
                if(cmd_str.matches("^.*java.+\\-jar.+"+s_jarname+"\\.jar.+$")){//consider UTF-8
                    t_input =new BufferedReader(new InputStreamReader(t_p.getInputStream(), "UTF-8"));
                } else {
                    t_input =new BufferedReader(new InputStreamReader(t_p.getInputStream(), "JISAutoDetect"));
                }
                // With waitEnd true, the whole output is read up to the end of the stream before
                // waitFor is called.
                String t_result = Tool.readResultFromStream(t_input,true);
                if(t_result != null){
                    t_buf += t_result;
                }
                // the end of the output may come before the exit
                t_res = t_p.waitFor();
                t_input.close();
                t_p.destroy();
            } catch (IOException | InterruptedException e1) {
                Tool.alertMSG(null, Messages.getString("Tool.50")+cmd_str);
                // -1 is never a rerun code, so a start or read failure also ends the loop.
                t_res = -1;
            }
        }
        // keep only the first tagged block of the output
        if(!Tool.debug_mode){
            // Finds the first tag name after any text before it, then keeps everything from that
            // tag through the last closing tag of the same name. For example, "noise <result
            // a>x</result> tail" becomes "<result a>x</result>". Output without such a tag is kept
            // whole.
            Pattern t_pat1 = Pattern.compile("\\A[^<]*<([\\w\\-]+)[^\\w\\-]");
            Matcher t_m = t_pat1.matcher(t_buf);
            if(t_m.find()){
                String t_tag = t_m.group(1);
                Pattern t_pat2 = Pattern.compile("\\A[\\s\\S]*?(<"+Pattern.quote(t_tag)+"[\\s\\S]*</"+Pattern.quote(t_tag)+">)[\\s\\S]*\\z");
                t_m = t_pat2.matcher(t_buf);
                if(t_m.find()){
                    t_buf = t_m.group(1);
                }
            }
        }
        msg.append(t_buf);
        return t_res;
    }

    
    public static String readResultFromStream(BufferedReader buf, boolean waitEnd){
        // Returns null for an empty stream. Each line is stored with "\n" after it.
        String t_result = null;
        String t_line = null;
        try{
            while((t_line = buf.readLine()) != null) {
                if(t_result == null) t_result = ""; 
                t_result += t_line+"\n";
                if(!waitEnd){
                    // The greedy prefix cuts everything before the last opening "<word>" tag;
                    // closing tags do not match "<\w+>".
                    t_result = t_result.replaceFirst("^[\\s\\S]*(<\\w+>)", "$1"); // at first cut off other lines
                    // The match works on element 0 of the escapeBraket result, and restoreBraket
                    // turns the match back into the original text.
                    ArrayList<String> esq_result = Fson.escapeBraket(t_result,"\"");
                    Pattern t_pat0 = Pattern.compile("\\A[\\s\\S]*?<(\\w+)>");
                    Matcher t_m = t_pat0.matcher(esq_result.get(0));
                    if(t_m.find()){
                        String t_tag = t_m.group(1);
                        Pattern t_pat = Pattern.compile("\\A[\\s\\S]*?(<"+Pattern.quote(t_tag)+"[\\s\\S]*</"+Pattern.quote(t_tag)+">)[\\s\\S]*\\z", Pattern.DOTALL);
                        t_m = t_pat.matcher(esq_result.get(0));
                        // Once the first tag's block is closed, reading stops without waiting for
                        // the end of the stream. For example, lines "x", "<r>", "a", "</r>" give
                        // "<r>\na\n</r>" after the fourth line.
                        if(t_m.find()){
                            t_result = Fson.restoreBraket(t_m.group(1), esq_result);
                            break;
                        }
                    }
                }
            }
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }
        return t_result;
   }
    
    public static String convert2Alias(String str){
        if(str != null && str.length()>0){
            if(aliasNames != null){
                // Each alias key is used as a regex after a bundled prefix, and every match is
                // replaced literally by the value. Overlapping keys depend on HashMap iteration
                // order.
                for(Map.Entry<String, String> entry : aliasNames.entrySet()){
                    String key = entry.getKey();
                    Pattern xpat = Pattern.compile(Messages.getString("Tool.183")+key);
                    Matcher xm = xpat.matcher(str);
                    if(xm.find()){
                        str = xm.replaceAll(Matcher.quoteReplacement(entry.getValue()));
                    }
                }
            }
            // $LIBDIR expands to _libdir, and on non-Windows systems every backslash then becomes
            // '/'.
            if(str.startsWith("$LIBDIR")){
                str = replaceB(str, "$LIBDIR", _libdir());
                if(File.separatorChar != '\\') str = str.replace('\\', '/');
            }
        }
        return str;
    }
    private static HashMap<String, String> aliasNames;

    /**
     * Matches "//? key : value" lines with an optional quoted key that has no whitespace and a
     * value running to the end of the line. For example, //? "$.name" : "abc" gives key $.name and
     * value "abc".
     */
    private static Pattern s_globalpat1 = Pattern.compile("//\\?\\s*\"?([^\"\\s]+?)\"?\\s*:\\s*([^\n]+)");
    /**
     * Matches "//? cmd key : value" lines. For example, "//? set after : 5" gives cmd "set", key
     * "after" and value "5"; the first pattern cannot match this because its key stops at the
     * space.
     */
    private static Pattern s_globalpat2 = Pattern.compile("//\\?\\s*(\\w+?)\\s+\"?([^\"]+?)\"?\\s*:\\s*([^\n]+)");

    // collects "//?" comment lines of a json text; global ones ($ or $.xxx and commands) or local ones
    public static HashMap<String, Object> getCommentMapFromJson(boolean ifGlobal, String json){
        // Global mode collects "$.x" entries as parsed values, merges a "$" entry parsed as a map,
        // and stores command lines under "cmd key". Local mode keeps the raw value text of every
        // other key. A parse error in the escaping step gives an empty map.
        HashMap<String, Integer> t_nums = new HashMap<String, Integer>();
        HashMap<String, Object> t_map = new HashMap<String, Object>();
        ArrayList<String> t_esqList = null;
        try {
            t_esqList = Fson.escapeBraket(json, "\"'");
        } catch (ParseException e) {
            e.printStackTrace();
            return t_map;
        }
        String t_src = t_esqList.get(0);
        String[] t_strs = t_src.split("\n");
        for(int i=0; i<t_strs.length; i++){
            Matcher t_m = s_globalpat1.matcher(t_strs[i]);
            if(t_m.find()){
                String key = Fson.restoreBraket(t_m.group(1), t_esqList);
                if(ifGlobal){
                    if(key.startsWith("$.")){
                        String value = Fson.restoreBraket(t_m.group(2), t_esqList);
                        Object val = getObjectfromJSON(null, value);
                        t_map.put(key, val);
                    } else if("$".equals(key)){
                        String value = Fson.restoreBraket(t_m.group(2), t_esqList);
                        HashMap<String, Object> _gmap = (HashMap<String, Object>)getObjectfromJSON(HashMap.class, value);
                        t_map.putAll(_gmap);
                    }
                } else if(!key.startsWith("$.") && !key.equals("$")){
                    String value = Fson.restoreBraket(t_m.group(2), t_esqList);
                    t_map.put(key, value);
                }
            } else if(ifGlobal){
                t_m = s_globalpat2.matcher(t_strs[i]);
                if(t_m.find()){
                    String cmd = Fson.restoreBraket(t_m.group(1), t_esqList);
                    String key = Fson.restoreBraket(t_m.group(2), t_esqList);
                    String value = Fson.restoreBraket(t_m.group(3), t_esqList);
                    Object val = getObjectfromJSON(null, value);
                    // Repeated "before" or "after" keys are numbered in order. For example, "//?
                    // set after : 1" then "//? get after : 2" give "after_0"=1, "set after_0"=1
                    // and "get after_1"=2. Only the first occurrence also gets the plain "after_0"
                    // entry.
                    if(key.matches("^(after|before)$")){
                        Integer n;
                        if(t_nums.containsKey(key)){
                            n = t_nums.get(key);
                            n = n + 1;
                            t_nums.put(key, n);
                        } else {
                            n = 0;
                            t_nums.put(key, n);
                            t_map.put(key+"_"+n.toString(), val);
                        }
                        t_map.put(cmd+" "+key+"_"+n.toString(), val);
                    } else {
                        t_map.put(cmd+" "+key, val);
                    }
                }
            }
        }
        return t_map;
    }

    /**
     * Without the MULTILINE flag, ^ and $ anchor to the whole string, so only input that is a
     * single line starting with "//" is blanked. Null becomes "null", which getObjectfromJSON
     * reads as null.
     */
    private static String removeCommentFromJson(String str){
        if(str != null){
            return str.replaceAll("^//[^\n]+$", "");
        }
        return "null";
    }

    public static String makeIndent(Throwable e){
        if(e != null){
            String t_str = e.getMessage();
            if(t_str != null){
                // Messages that start with two tabs are reindented. The leading tabs become three
                // spaces, and so does the start of every following line: "\t\tA\nB" gives "   A\n
                // B".
                if(t_str.startsWith("\t\t")){
                    t_str = t_str.replaceAll("\n", Matcher.quoteReplacement("\n   "));
                    return "   "+t_str.substring(2);
                }
                return t_str;
            }
        }
        return "";
    }

    public static String removeRedundancy(Throwable e, String str){
        String t_str = makeIndent(e)+str;
        // Removes the driver build and version block from the message, from "Build info: version:"
        // through the first "Driver info: driver.version: unknown.".
        t_str = t_str.replaceFirst("Build info: version:[\\s\\S]*Driver info: driver.version: unknown.", "");
        return t_str;
    }

    public static String repairFileName(String fname){
        if(fname != null){
            // Whitespace always becomes '_'. On Linux only '/' is replaced as well; elsewhere \ /
            // : * ? " < > are all replaced, so "a b:c" gives "a_b_c".
            fname = fname.replaceAll("\\s", "_");
            String osName = System.getProperty("os.name");
            if("Linux".equals(osName)){
                return fname.replace('/',"_".charAt(0));
            } else {
                return fname.replaceAll("(\\\\|/|:|\\*|\\?|\"|<|>)","_");
            }
        }
        return null;
    }
    
    /**
     * Replaces literal text, left to right and without overlaps, with no regex. For example,
     * replaceB("a.b.c", ".", "\\.") gives "a\.b\.c".
     */
    public static String replaceB(String str, String target, String replaced){
        int idx;
        int offset = 0;
        StringBuilder s_b = new StringBuilder(str.length()); 
        while((idx = str.indexOf(target, offset)) >= 0){
            s_b.append(str,offset,idx);
            s_b.append(replaced);
            offset = idx + target.length();
        }
        s_b.append(str,offset,str.length());
        return s_b.toString();
    }
    /**
     * Each match is rewritten by applying replaceFirst to the matched text alone, so group
     * references work per match. For example, "(\d+)" with "<$1>" on "a1b22" gives "a<1>b<22>".
     */
    public static String regReplaceAll(String str, String regStr, String replaced){
        String w_str, w_str2;
        StringBuilder s_b = new StringBuilder(str.length()); 
        int idx_start = 0;
        int idx_end = 0;
        Pattern t_pat = Pattern.compile(regStr);
        Matcher t_m = t_pat.matcher(str);
        while(t_m.find()){
            w_str = t_m.group();
            w_str2 = w_str.replaceFirst(regStr, replaced);
            idx_end = t_m.start();
            s_b.append(str,idx_start,idx_end);
            s_b.append(w_str2);
            idx_start = t_m.end();
        }
        s_b.append(str,idx_start,str.length());
        return s_b.toString();
    }
    
    public static String esq4CMD(String option){
        if(option != null){
            String t_str = option;
            // One pair of surrounding quotes is removed first. Backslashes are doubled before
            // quotes, tabs and newlines are escaped, so the escapes added later are not doubled
            // again. For example, a"b gives "a\"b".
            t_str = t_str.replaceFirst("\\A\"(.*?)\"\\z", "$1");
            t_str = Tool.replaceB(t_str,"\\","\\\\");
            t_str = Tool.replaceB(t_str, "\"", "\\\"");
            t_str = Tool.replaceB(t_str, "\t", "\\t");
            t_str = Tool.replaceB(t_str, "\n", "\\n");
            t_str = "\""+t_str+"\"";
            
            return t_str;
        }
        return null;
    }
    
    public static String rest4CMD(String option){
        if(option != null){
            String t_str = option;
            t_str = t_str.replaceFirst("\\A\"(.*?)\"\\z", "$1");
            // Doubled backslashes are hidden behind a placeholder first, so an escaped backslash
            // followed by n is not read as a newline. For example, "a\\nb" gives a\nb with a
            // literal backslash, undoing esq4CMD.
            t_str = Tool.replaceB(t_str, "\\\\", "_BQ%BQ_");//backquotes doubled by cmd.
            t_str = Tool.replaceB(t_str, "\\t", "\t");//use tab as for set option like "a=A b=B".split("\\t");
            t_str = Tool.replaceB(t_str, "\\n", "\n");
            t_str = Tool.replaceB(t_str, "\\\"", "\"");
            t_str = Tool.replaceB(t_str, "_BQ%BQ_", "\\");//return to original
            return t_str;
        }
        return null;
    }
    
    public static String getClosedBlock(String str, int fromIndex, String beginTag, String endTag){
        // Tags are searched in a lowercased copy, so they match only when given in lower case; the
        // returned text keeps the original case. A tab in beginTag separates a regex tail that
        // must follow the begin tag when nested opens are counted.
        String x_str = str.toLowerCase();
        String tail = "";
        String[] t_parts = beginTag.split("\t");
        if(t_parts.length == 2){
            tail =t_parts[1];
            beginTag = t_parts[0];
        }
        int n_pos = 0;
        if((n_pos = x_str.indexOf(beginTag, fromIndex)) < fromIndex) return null;
        int x_pos = n_pos;
        int etag_count = 0;
        int i_pos = x_str.indexOf(endTag, x_pos+1);
        while(i_pos >= 0){
            etag_count++;
            String c_str = x_str.substring(n_pos, i_pos);
            if(!c_str.endsWith("\\")){
                //TODO check backquotes 1
                c_str = c_str + endTag;
                Pattern t_pat = Pattern.compile("(?<=[^\\\\])"+Pattern.quote(beginTag)+tail);
                Matcher t_m = t_pat.matcher(c_str);
                // The outer begin tag at the start of the span has nothing before it, so the
                // lookbehind cannot count it; the count therefore starts at 1. For example,
                // "<a>x<a>y</a>z</a>" with begin "<a\t(\s|>)" and end "</a" balances at the second
                // end tag and returns "<a>x<a>y</a>z</a", stopping after the end-tag text.
                int btag_count = 1;
                while(t_m.find()){
                    btag_count++;
                }
                if(etag_count == btag_count){
                    return str.substring(n_pos, i_pos+endTag.length());
                }
            } else {
                etag_count--; //adjust for escaped special tags 
            }
            
            i_pos = x_str.indexOf(endTag,i_pos+endTag.length());
            //TODO check backquotes 2
            while(i_pos >= 0 && '\\' == x_str.charAt(i_pos-1)){
                i_pos = x_str.indexOf(endTag, i_pos+endTag.length());
            }
        }
        return null;// unclosed mark.
    }
    //<a>ABC<b>DE</b><b>FGH</b>I</a>
    public static String getClosedRange(String str){
        // Keeps the leading text and each balanced element, including self-closing ones, and stops
        // at the first unmatched closing tag. For example, "<a>x</a>y</b>z" gives "<a>x</a>y".
        // Since getClosedBlock ends before the '>', the rest starts with ">", which the recursion
        // keeps as plain text.
        String t_result = str;
        Pattern t_pat = Pattern.compile("^([^<]*)<(/?)([\\w\\-]+)(\\s[^>]*>|/?>)([\\s\\S]*)$");
        Matcher t_m = t_pat.matcher(str);
        if(t_m.find()){
            if(t_m.group(2).equals("/")){
                t_result = t_m.group(1);
            } else {
                if(t_m.group(4).endsWith("/>")){
                    t_result = t_m.group(1)+"<"+t_m.group(3)+t_m.group(4)+getClosedRange(t_m.group(5));
                } else {
                    String t_block = getClosedBlock("<"+t_m.group(3)+t_m.group(4)+t_m.group(5),0,"<"+t_m.group(3)+"\t(\\s|>)", "</"+t_m.group(3));
                    if(t_block != null && t_block.length() > 0){
                        t_result = t_m.group(1) + t_block + getClosedRange(str.substring(t_m.end(1)+t_block.length()));
                    } else {
                        t_result = t_m.group(1);
                    }
                }
            }
        }
        return t_result;
        
    }
    
    public static ArrayList<String> createTableSQL(){
        ArrayList<String> t_list = new ArrayList<String>();
        // Without '*', _libfile always gives a File, so the exists check decides. A missing file
        // or a read error gives an empty list, and the error is logged.
        File t_f = Tool._libfile("$LIBDIR\\createtable.sql");
        if(t_f.exists()){
            try {
                String buf;
                BufferedReader t_br = new BufferedReader(new InputStreamReader(new FileInputStream(t_f), Tool.charset));
                while((buf = t_br.readLine()) != null){
                    t_list.add(buf);
                }
                t_br.close();
                return t_list;
            } catch (IOException e1) {
                logForTesting(null, e1.getMessage());
            }
        } 
        return t_list;
    }
    
    public static boolean writeAllLines(String path, String[] xstrs) {
    	// Tries up to 600 times, 100 ms apart, which is about a minute. Files.isWritable is false
    	// for a file that does not exist, so such a path waits until the limit and returns false.
    	// Once the file is writable, true is returned even if the write throws, in which case the
    	// exception is only printed.
    	for(int i = 0; i < 600; i++){
	        if(Files.isWritable(Paths.get(path))){
	            try {
	                FileWriter xfw = new FileWriter(new File(path), false);
	                for(int j=0; j<xstrs.length; j++){
	                    xfw.write(xstrs[j]+"\n");
	                }
	                xfw.close();
	                return true;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            return true;
	        }
	        try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
        return false;
    }

    public final static String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Taken from env.rootDirs; each entry is appended to the class pool in setEnvironment.
     */
    public static ArrayList<String> target_dirs=null;
    /**
     * Rebuilt by setEnvironment with DefaultPlugin first, and destroyed and cleared by destroy.
     */
    public static volatile ArrayList<Plugin> plugins = null;
    /**
     * The environment most recently read or applied; setEnvironment compares the new one against
     * it to decide whether to reconnect.
     */
    private static EnvironmentData cur_env = null;
}
