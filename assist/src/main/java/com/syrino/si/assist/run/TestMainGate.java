package com.syrino.si.assist.run;

import com.syrino.si.assist.test.Tool;
import com.syrino.si.assist.test.gui.EnvironmentData;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Start of the program. Builds the class loader over the tool's jar, the jars in the lib folder and
 * the environment's rootDirs and fakedir, and runs TestSubMain through it with the same arguments.
 */
public final class TestMainGate {

	/**
	 * The loader Tool.forName uses. The copy of this class loaded through the gate's loader holds
	 * that loader; started any other way it is the loader of the classes themselves.
	 */
	public static ClassLoader s_classloader = TestMainGate.class.getClassLoader();

	public static void main(String[] args) throws Exception {
		ArrayList<URL> t_urls = new ArrayList<URL>();
		t_urls.add(TestMainGate.class.getProtectionDomain().getCodeSource().getLocation());
		Tool.init(false);
		File[] t_jars = new File(Tool.convert2Alias("$LIBDIR")).listFiles((dir, name) -> name.endsWith(".jar"));
		if(t_jars != null){
			for(File t_jar : t_jars) t_urls.add(t_jar.toURI().toURL());
		}
		File t_env = Tool._libfile("$LIBDIR\\tclenv*.json");
		if(t_env != null && t_env.exists()){
			EnvironmentData env = Tool.readEnvironment(false);
			ArrayList<String> t_dirs = new ArrayList<String>(env.rootDirs);
			t_dirs.add(env.fakedir);
			for(String t_dir : t_dirs){
				if(t_dir != null && t_dir.length() > 0) t_urls.add(new File(t_dir).toURI().toURL());
			}
		}
		URLClassLoader t_loader = new URLClassLoader(t_urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		// JDBC drivers and javassist's class pool look classes up through the context loader.
		Thread.currentThread().setContextClassLoader(t_loader);
		t_loader.loadClass("com.syrino.si.assist.run.TestSubMain").getMethod("main", String[].class).invoke(null, (Object)args);
	}
}
