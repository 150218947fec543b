/*
 * Checks and rewrites Java-like source snippets with regular expressions so that javassist, whose
 * CtClass and CtBehavior types it takes, can compile them, and infers the classes of the snippet's
 * expressions. preProcessMain is the pipeline. It runs checkSyntaxOfCode, hides string literals
 * with escDQStrings, then applies preProcess4Import, preProcess4Macro, preProcess4MemInfos and
 * preProcess4MemUse, and finally puts the literals back with restoreDQString. analyzeVarToClass
 * and the recursive analyzeMethod lift calls, field reads and casts into varN temporaries to build
 * a name-to-class map, which checkReturnType uses to judge return statements. The static maps
 * _importList and _memVars are cleared and refilled on every call that fills them, so each call
 * replaces what an earlier one left there.
 */
package com.syrino.si.assist.test;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * Holds no instance state: every member is static, and the two static maps carry data from one
 * pass to the next.
 */
public class CodeProcessor {
	/**
	 * Each rule below adds its matches to err_num or warning_num and appends them as "text@offset"
	 * lines to one message. A null result means no errors were found; any warnings are only
	 * logged.
	 */
	public static String checkSyntaxOfCode(String src) {
		String err_msg = "";
		String warning_msg = "";
		int err_num = 0;
		int warning_num = 0;
		String jst_version= Tool.getPackageVersion(javassist.CtClass.class);
		// Keeps only the leading "digits.digits" part of the reported version, so "12.34.5"
		// becomes "12.34" and parses as the float 12.34 for the comparison further down.
		jst_version = jst_version.replaceFirst("^(\\d+\\.\\d+)\\..*", "$1");
		Float n_version = Float.valueOf(jst_version);
		
		if(src == null){
			return "ERROR: Source is null.\n";
		}
		String t_src = src;
		// Adding braces lets patterns that need a "{" or ";" before a word match at the very
		// start. Offsets reported below are into t_src, so they are one higher than in src when
		// braces were added.
		if(t_src.startsWith("{") == false){
			t_src = "{"+ t_src + "}";
		}
		String str_break ="";
		// A break or continue followed by a word and ";" is a labeled jump; group 1 and group 2
		// together give the reported text.
		Pattern pat_break = Pattern.compile("(break|continue)(\\s*\\w+\\s*;)");
		Matcher t_m = pat_break.matcher(t_src);
		while(t_m.find()){
			if(str_break.length() > 0){
				str_break += "\n\t";
			}
			str_break +=t_m.group(1)+t_m.group(2)+"@"+t_m.start(1);
			err_num++;
		}
		if(str_break.length() > 0){
			err_msg += "label not supported>>"+ str_break + "\n";
		}

		String str_enum ="";
		Pattern pat_enum = Pattern.compile("enum\\s+[^\\s]+\\s*\\{");
		t_m = pat_enum.matcher(t_src);
		while(t_m.find()){
			if(str_enum.length() > 0){
				str_enum += "\n\t";
			}
			str_enum +=t_m.group()+"@"+t_m.start();
			err_num++;
		}
		if(str_enum.length() > 0){
			err_msg += "enum not supported.>>"+ str_enum + "\n";
		}

		String str_array ="";
		// Matches "= {{" or "new T[] {{", the opening of a nested array initializer.
		Pattern pat_array = Pattern.compile("(=|new\\s+[\\w\\.]+\\[\\])\\s*\\{\\s*\\{");
		t_m = pat_array.matcher(t_src);
		while(t_m.find()){
			if(str_array.length() > 0){
				str_array += "\n\t";
			}
			str_array +=t_m.group()+"@"+t_m.start();
			err_num++;
		}
		if(str_array.length() > 0){
			err_msg += "initialization of array with >1 dimension not supported.>>"+ str_array + "\n";
		}

		// The declaration check runs on the import-expanded text, where imported simple names have
		// already become qualified. Only if a capitalized type name still remains there are the
		// matches listed, and they are listed from the unexpanded text. This call also clears and
		// refills _importList.
		String t_src2 = preProcess4Import(t_src);
		String str_decl ="";
		// Matches a delimiter, a capitalized type of at least three characters, a variable name,
		// and either ";" or "= value;". For example "; String s = x;" matches.
		Pattern pat_decl = Pattern.compile("[\\s\\};\\{][A-Z]\\w+(\\[\\]|\\w)\\s+\\w[\\w\\[\\]]*\\s*(=[^;]+;|;)");
		t_m = pat_decl.matcher(t_src2);
		if(t_m.find()){
			t_m = pat_decl.matcher(t_src);
			while(t_m.find()){
				if(str_decl.length() > 0){
					str_decl += "\n\t";
				}
				str_decl +=t_m.group()+"@"+t_m.start();
				err_num++;
			}
			if(str_decl.length() > 0){
				err_msg += "FQN is required.>>"+ str_decl + "\n";
			}
		}

		String str_cast ="";
		// Flags an array-type cast applied directly to a VGET(...) call. This is only a warning,
		// so it never makes the method return an error.
		Pattern pat_cast = Pattern.compile("\\([^\\(\\)\\s]+\\[\\]\\s*\\)\\s*VGET\\([^\\)]*\\)");
		t_m = pat_cast.matcher(t_src);
		while(t_m.find()){
			if(str_cast.length() > 0){
				str_cast += "\n\t";
			}
			str_cast +=t_m.group()+"@"+t_m.start();
			warning_num++;
		}
		if(str_cast.length() > 0){
			warning_msg += "Trying to cast Object to Array>>"+ str_cast + "\n";
		}

		// The checks in this block run only when the parsed major.minor number is below 2.2.
		if(n_version < 2.2){
			String str_final ="";
			Pattern pat_final = Pattern.compile("\\}\\sfinally\\s*\\{");
			t_m = pat_final.matcher(t_src);
			while(t_m.find()){
				if(str_final.length() > 0){
					str_final += "\n\t";
				}
				str_final +=t_m.group()+"@"+t_m.start();
				warning_num++;
			}
			if(str_final.length() > 0){
				warning_msg += "'} finally{' was not supported.>>"+ str_final + "\n";
			}

			String str_array2 = "";
			Pattern pat_array2 = Pattern.compile("(=|new\\s+[\\w\\.]+\\[\\])\\s*\\{\\s*\\{[^\\{\\}]*\\}\\s*;");
			t_m = pat_array2.matcher(t_src);
			while(t_m.find()){
				if(str_array2.length() > 0){
					str_array2 += "\n\t";
				}
				str_array2 += t_m.group()+"@"+t_m.start();
				warning_num++;
			}
			if(str_array2.length() > 0){
				warning_msg += "initialization of array with 1 dimension not supported.>>"+ str_array2 + "\n";
			}

			String str_catch = "";
			Pattern pat_catch = Pattern.compile("\\}\\s*catch\\s+\\([^\\)+]\\)\\s*\\{");
			t_m = pat_catch.matcher(t_src);
			while(t_m.find()){
				if(str_catch.length() > 0){
					str_catch += "\n\t";
				}
				str_catch += t_m.group()+"@"+t_m.start();
				warning_num++;
			}
			if(str_catch.length() > 0){
				warning_msg += "'catch' was not supported.>>"+ str_catch + "\n";
			}

			String str_sync = "";
			Pattern pat_sync = Pattern.compile("^.*syncronized[^\\(]+");
			t_m = pat_sync.matcher(t_src);
			while(t_m.find()){
				if(str_sync.length() > 0){
					str_sync += "\n\t";
				}
				str_sync += t_m.group()+"@"+t_m.start();
				warning_num++;
			}
			if(str_sync.length() > 0){
				warning_msg += "'synchronized' was not supported.>>"+ str_sync + "\n";
			}
		}
		
		String msg = "";
		if(err_num > 0){
			msg += Integer.toString(err_num)+" errors found. "+err_msg;
		}
		if(warning_num > 0){
			msg += Integer.toString(warning_num)+" warnings found. "+warning_msg;
		}
		// The log gets both errors and warnings, while the returned text carries only the errors.
		if(msg.length() > 0){
			Tool.logForTesting(null, msg);
		}
		// With only warnings, the result is still null, so preProcessMain goes on.
		if(err_num == 0){
			return null;
		}
		return "ERROR:"+Integer.toString(err_num)+" errors found. "+err_msg + "(Warnings may be in log file.)";
	}

	/**
	 * Maps each simple class name taken from an import line to its qualified name. It is created
	 * on first use and cleared at the start of every preProcess4Import call.
	 */
	public static HashMap<String,String> _importList = null;

	/**
	 * @param src
	 * @return pre-porocessed src code
	 */
	public static String preProcess4Import(String src){
		// Import statements are removed from the text, and each simple name listed in _importList
		// is replaced by its qualified name. For "import java.util.List;" the map gets List →
		// java.util.List, and " List a" becomes " java.util.List a".
		if(_importList == null){
			_importList = new HashMap<String, String>();
		}
		_importList.clear();
		String t_src = src;
		//preprocess to add to the list against import spec
		Pattern t_importPT = Pattern.compile("import\\s+([a-z][\\w\\.]+)\\.([A-Z\\w\\[\\]]+);");
		Matcher t_m = t_importPT.matcher(src);
		while(t_m.find()){
			String w_str = t_m.group();
			String s_name = t_m.group(2);
			String c_name = t_m.group(1)+"."+s_name;
			_importList.put(s_name, c_name);
			// Pattern.quote is needed because the import text contains dots, which would otherwise
			// match any character.
			t_src=t_src.replaceFirst(Pattern.quote(w_str), "");
		}
		//preprocess to replace simple class def to FQN except primitives
		src = t_src;
		Pattern t_sclass = Pattern.compile("([\\{\\;\\s\\(])([A-Z][\\w\\[\\]]+)(\\s*[\\)\\(\\.\\[]?\\w?)");
		t_m = t_sclass.matcher(src);
		// Matches are found in the import-free copy src, while replacements go into t_src, which
		// keeps changing. Each replaceFirst therefore hits the first remaining occurrence of
		// exactly the matched text.
		while(t_m.find()){
			String w_str = t_m.group();
			String t_h = t_m.group(1);
			String s_class = t_m.group(2);
			String s_tail = t_m.group(3);
			if(_importList.containsKey(s_class) == true){
				// A "$$$" marker is appended after each expanded name and is stripped again by the
				// return statement below.
				t_src=t_src.replaceFirst(Pattern.quote(w_str), 
						Matcher.quoteReplacement(t_h+_importList.get(s_class) +"$$$"+s_tail));
			}
		}
		//preprocess to primitive class def like 'int' to 'Integer
		String prim_int = "^(\\{\\;[\\s\\(])int(\\s*[\\)\\(\\.\\[]*\\w?)$";
		t_src = t_src.replaceAll(prim_int, "$1 Integer $2");
		String prim_float = "^(\\{\\;[\\s\\(])float(\\s*[\\)\\(\\.\\[]*\\w?)$";
		t_src = t_src.replaceAll(prim_float, "$1 Float $2");
		String prim_double = "^(\\{\\;[\\s\\(])double(\\s*[\\)\\(\\.\\[]*\\w?)$";
		t_src = t_src.replaceAll(prim_double, "$1 Double $2");
		String prim_boolean = "^(\\{\\;[\\s\\(])boolean(\\s*[\\)\\(\\.\\[]*\\w?)$";
		t_src = t_src.replaceAll(prim_boolean, "$1 Boolean $2");
		// Pattern.quote is required because "$" is special in a regex.
		return t_src.replaceAll(Pattern.quote("$$$"), "");
	}
	
	/**
	 * Maps each variable declared as "field Type name" to its class name. preProcess4MemInfos
	 * fills it, and preProcess4MemUse and analyzeVarToClass read it.
	 */
	public static HashMap<String,String> _memVars = new HashMap<String,String>();
	/**
	 * set mem var info to be ready to replace to call of fields value
	 * @param src
	 */
	public static void preProcess4MemInfos(String src){
		// The first pattern takes undotted type names through Tool.primitiveToFQN. The second
		// takes dotted names that start lowercase and end in a capitalized class, such as "; field
		// com.x.Foo f =". A name found by both keeps the second entry, because put overwrites.
		_memVars.clear();
		//pattern for simple class 
		Pattern t_sclass0 = Pattern.compile("[\\{\\;\\s,\\(/]field\\s+([\\w]+)\\s+([\\w\\$]+)\\s*[;=,\\)\\[]");
		Matcher t_m = t_sclass0.matcher(src);
		while(t_m.find()){
			String c_name = t_m.group(1);
			String v_name = t_m.group(2);
			_memVars.put(v_name, Tool.primitiveToFQN(c_name));
		}
		//pattern for fully qualified class 
		Pattern t_sclass1 = Pattern.compile("[\\{;\\s/]field\\s+([a-z][\\w\\.]+\\.[A-Z][\\w\\[\\]]+)\\s+([\\w\\$]+)\\s*[;=,\\)\\[]");
		t_m = t_sclass1.matcher(src);
		while(t_m.find()){
			String c_name = t_m.group(1);
			String v_name = t_m.group(2);
			_memVars.put(v_name, c_name);
		}
	}
	
	/**
	 * Rewrites every use of a member from _memVars into a Tool#fieldValue(_parent,"name",value)
	 * call. fValueStr is the call template: CNAME and VNAME are filled in, and each use appends
	 * its value and ")". For a read, the value is null.
	 */
	private static String preProcess4MemUse(String src){
		String t_src = src;
		String fValueStr="(CNAME)com.syrino.si.assist.test.Tool#fieldValue(_parent,\"VNAME\",";
		Pattern t_parent = Pattern.compile("/\\*\\s+parent=(\\$[0-9]+)\\s+\\*/");
		Matcher t_m = t_parent.matcher(t_src);
		if(t_m.find()){
			t_src = t_m.replaceFirst(Matcher.quoteReplacement("java.lang.Object _parent="
						+"com.syrino.si.assist.run."
						+"VCentral#getValue(\""+ t_m.group(1)+"\");"));
		}else if(_memVars.size() > 0){
			t_src = t_src.replaceFirst("\\s*\\{", Matcher.quoteReplacement("{java.lang.Object _parent=this;"));
		}
		//handing local variables
		Pattern t_pat0 = Pattern.compile("([\\{;\\s/])field\\s+([\\.\\w\\[\\]]+)\\s+(\\w+)\\s*;");
		t_m = t_pat0.matcher(t_src);
		if(t_m.find()){
			t_src = t_m.replaceAll("$1");
		}
		// A declaration with an initializer, such as "; field int n = 5;", becomes
		// ";(X)com.syrino.si.assist.test.Tool#fieldValue(_parent,"n",5);", where X is
		// Tool.primitiveToFQN("int"). The matcher is rebuilt after each rewrite because the text
		// changed, and the rewritten text no longer contains "field", so the loop ends.
		Pattern t_pat1 = Pattern.compile("([\\{;\\s/])field\\s+([\\.\\w\\[\\]]+)\\s+([\\w\\$]+)\\s*=\\s*(.+?)\\s*;");
		t_m = t_pat1.matcher(t_src);
		while(t_m.find()){
			String cname = Tool.primitiveToFQN(t_m.group(2));
			String vname = t_m.group(3);
			String repl = fValueStr.replace("CNAME", cname).replace("VNAME", vname);
			t_src = t_m.replaceFirst("$1"+Matcher.quoteReplacement(repl)+"$4);");
			t_m = t_pat1.matcher(t_src);
		}

		// The "[^=]" after "=" keeps "==" comparisons from being read as assignments. Only names
		// found in _memVars are rewritten. The matcher is rebuilt just after a rewrite, and
		// otherwise the search continues from the current match.
		String set_reg = "([;\\s\\}\\{/])(\\w+)\\s*=\\s*([^=].*?)\\s*;";//setter or pro-process parent 
		Pattern set_pat = Pattern.compile(set_reg);
		t_m = set_pat.matcher(t_src);
		while(t_m.find()){
			String t_key = t_m.group(2);
			if(_memVars.containsKey(t_key) == true){//for target of '=' (value: $3)
				String cname = _memVars.get(t_key);
				String target = t_m.group();
				String head = t_m.group(1);
				String repl = fValueStr.replace("CNAME", cname).replace("VNAME", t_key);
				String val = t_m.group(3);
				t_src = t_src.replaceFirst(Pattern.quote(target), 
						Matcher.quoteReplacement(head+repl+val +");"));
				t_m = set_pat.matcher(t_src);
			}
		}
		// Handles an assignment inside parentheses. The regex match stops at the first ")", so
		// getClosedBlock widens it to the balanced group: "(n = f(x))" first matches as "(n =
		// f(x)" and is widened to "(n = f(x))". set_pat3 then checks that the whole group is
		// "(name = value)".
		String set_reg2 = "\\(\\s*(\\w+)\\s*=\\s*([^=].*?)\\)"; //setter in if(A = B)
		Pattern set_pat2 = Pattern.compile(set_reg2);
		t_m = set_pat2.matcher(t_src);
		while(t_m.find()){
			int start = t_m.start();
			String	target = Tool.getClosedBlock(t_src, start, "(", ")");
			Pattern set_pat3 = Pattern.compile("^\\(\\s*(\\w+)\\s*=\\s*([^=].*?)\\s*\\)$");
			Matcher t_m2 = set_pat3.matcher(target);
			if(t_m2.find()){
				String t_key = t_m2.group(1);
				if(_memVars.containsKey(t_key) == true){//for target of '=' (value: $3)
					String cname = _memVars.get(t_key);
					String repl = fValueStr.replace("CNAME", cname).replace("VNAME", t_key);
					String val = t_m2.group(2);
					t_src = t_src.replaceFirst(Pattern.quote(target),
							Matcher.quoteReplacement("("+repl+val+"))"));
					t_m = set_pat2.matcher(t_src);
				}
			}
		}
		// Any remaining bare member name is treated as a read: fieldValue is called with null as
		// its value argument. The delimiters on both sides keep longer identifiers from matching;
		// the closing one is searched again as the opening one of the next name ("return n;").
		String ref_reg = "([\\s=\\+\\-\\*/\\(,\\)><=])(\\w+)([!\\s\\.\\+\\-\\*/<>\\);,\\[])";//getter or pre-process parent 
		Pattern ref_pat = Pattern.compile(ref_reg);
		t_m = ref_pat.matcher(t_src);
		int t_from = 0;
		while(t_m.find(t_from)){
			t_from = t_m.end() - 1;
			String t_key = t_m.group(2);
			if(_memVars.containsKey(t_key) == true){
				String cname = _memVars.get(t_key);
				String target = t_m.group();
				String head = t_m.group(1);
				String expr = t_m.group(3);
				String repl = fValueStr.replace("CNAME", cname).replace("VNAME", t_key);
				// For example, "return n;" becomes "return
				// ((CNAME)com.syrino.si.assist.test.Tool#fieldValue(_parent,"n",null));". The name
				// now sits after a quote, which is not a delimiter, so restarting at 0 does not
				// rewrite it again.
				t_src = t_src.replaceFirst(Pattern.quote(target), 
						Matcher.quoteReplacement(head +"(" +repl+ "null))"+expr));
				t_m = ref_pat.matcher(t_src);
				t_from = 0;
			}
		}
		return t_src;
	}
	
	/**
	 * to escape within string on "..." or '...'
	 * @param src
	 * @param repl : 
	 * @return list of origin of escaped info stored by repl and escaped src.
	 */
	public static ArrayList<String> escDQStrings(String src,String repl){
		return escDQStrings2(src,repl,-1);
	}
	/**
	 * to escape within string on "..." or '...'
	 * @param src
	 * @param repl : 
	 * @param n : number of character that string next to exchanging
	 * @return list of origin of escaped info stored by repl and escaped src.
	 */
	public static ArrayList<String> escDQStrings2(String src,String repl,int n){
		// The alert is raised only when repl is exactly "!!" or "##", and processing goes on after
		// it.
		if(repl.matches("!!|##")){
			Tool.alertMSG(null, repl+" includes bad string!!");
		}
		// Escaped quotes and backslash sequences are swapped for markers first, so the lazy
		// "(.*?)" below ends at the real closing quote. restoreDQString swaps them back.
		src = Tool.regReplaceAll(src, "(?<!\\\\)"+Pattern.quote("\\\""), "_BACKDQT_");
		String t_src = Tool.replaceB(src, "\\\\", "$"+repl +"_BQ$");
		String dq_reg ="\"(.*?)\"";
		ArrayList<String> t_list = new ArrayList<>();
		Integer i = 1;
		Pattern t_p = Pattern.compile(dq_reg);
		Matcher t_m = t_p.matcher(t_src);
		// For example, with repl "|_%%_|", x("a","b") becomes x(!##!|_%%_|1!##!,!##!|_%%_|2!##!)
		// and the list gets "a" and "b". The matcher is rebuilt after each replacement because the
		// text changed.
		while(t_m.find()){
			String w_str = t_m.group(0);
			String w_str2 = Tool.replaceB(t_m.group(1), "$"+repl+"$", "\\\"");
			if(w_str2.indexOf("!##!") >= 0){
				Tool.alertMSG(null,w_str2+" is strange.");
			}
			// Only n above 1 shortens a literal, keeping its first n characters.
			if(n > 1 && w_str2.length() > n){
				w_str2 = w_str2.substring(0, n);
			}
			t_list.add(w_str2);
			t_src = Tool.replaceB(t_src, w_str, "!##!"+repl+i.toString()+"!##!");
			t_m = t_p.matcher(t_src);
			i++;
		}
		
		String sq_reg ="'(.*?)'";
		Pattern t_p2 = Pattern.compile(sq_reg);
		t_m = t_p2.matcher(t_src);
		while(t_m.find()){
			String w_str = t_m.group(0);
			String w_str2 = Tool.replaceB(t_m.group(1), "$"+repl+"$", "\\\"");
			// Double-quoted placeholders inside a single-quoted literal are expanded before it is
			// stored. The counter i continues from the double-quoted literals, so both kinds share
			// one numbering.
			w_str2 = restoreDQString(w_str2,repl,t_list);
			t_list.add(w_str2);
			t_src = Tool.replaceB(t_src, w_str, "!#%#!"+repl+i.toString()+"!#%#!");
			t_m = t_p2.matcher(t_src);
			i++;
		}
		// Turning the !##! markers into quotes leaves each placeholder as a quoted token, such as
		// "|_%%_|3". In code (n < 0) a char literal keeps its single quotes, such as '|_%%_|4'.
		t_src = Tool.replaceB(t_src, "!#%#!", n < 0 ? "'" : "!##!");
		t_src = Tool.replaceB(t_src, "!##!", "\"");
		// Putting the escaped text at index 0 moves literal number i to list index i, which is the
		// index restoreDQString looks up.
		t_list.add(0,t_src);
		return t_list;
	}
	/**
	 * byproduct of escDQStrings
	 * @param wstr
	 * @param repl
	 * @param list
	 * @return src restored
	 */
	public static String restoreDQString(String wstr,String repl,ArrayList<String> list){
		// Starts at 1 to skip the escaped source held at index 0.
		String t_str = wstr;
		for(int i=1;i<list.size();i++){
			String t_repl = list.get(i);
			// The backreference requires the same quote character on both sides, right after the
			// number. So "|_%%_|1" is matched as a whole placeholder and never inside "|_%%_|11".
			t_str  = Tool.regReplaceAll(t_str,"([\"'])"+Pattern.quote(repl)+Integer.toString(i)+"\\1", "$1"+Matcher.quoteReplacement(t_repl)+"$1");
		}
		t_str = Tool.replaceB(t_str, "$"+repl +"_BQ$","\\\\");
		t_str = Tool.replaceB(t_str, "_BACKDQT_", "\\\"");
		return t_str;
	}

	/**
	 * Returns null when checkSyntaxOfCode reports any error. Literals are hidden before the
	 * import, macro and member passes so that none of them rewrite string contents. Member info is
	 * gathered after macro expansion and before preProcess4MemUse, which reads _memVars.
	 */
	public static String preProcessMain(CtClass c, CtBehavior b, String src){
		String msg =checkSyntaxOfCode(src);
		if(msg != null){
			return null;
		}
		if(src.startsWith("{") == false){
			src = "{"+src+"}";
		}
		String str_q = "|_%%_|";
		ArrayList<String> t_list = escDQStrings(src,str_q);//to avoid replacing on " ", " "
		String t_src = t_list.get(0);
		
		t_src = preProcess4Import(t_src);
		t_src = preProcess4Macro(t_src);//replace with macro
		preProcess4MemInfos(t_src);//obtain member info 
		t_src = preProcess4MemUse(t_src);//handle member related
		return restoreDQString(t_src,str_q,t_list);
	}
	
	/**
	 * Pairs of a regex and its replacement, applied in array order by preProcess4Macro.
	 */
	private static final String[][] reg_macros = {
			{"VGET\\(","com.syrino.si.assist.run.VCentral#getValue("},//#alias
			{"VSET\\(","com.syrino.si.assist.test.Tool#fieldValue("},//#alias
			{"MOCK\\(","com.syrino.si.assist.run.VCentral#getFakeObject(new java.lang.String[]{"},//#alias, closed in preProcess4Macro
			{"XROOT\\(","com.syrino.si.assist.run.VCentral#loadXML("},//#alias
			{"XELM\\(","com.syrino.si.assist.run.VCentral#xmlContent("},//#alias
			{"OUT\\(","com.syrino.si.assist.run.VCentral#logging("},//#alias
			{"ASSERTING\\(","asserting("},//#alias
	};
	/**
	 * Matches "$name(" macro calls. Tool.convert2Alias maps the name, and the call is rewritten
	 * only when the alias differs from the name.
	 */
	private static final Pattern s_aliasMacro = Pattern.compile("\\$([^\\(]+)\\(");
	private static String preProcess4Macro(String src){
		String t_src = src;
		for(int i=0; i<reg_macros.length;i++){
			String[] t_macro = reg_macros[i];
			src = t_src;
			Pattern dec_pat = Pattern.compile(t_macro[0]);
			Matcher t_m = dec_pat.matcher(src);	
			// replaceAll resets the matcher, so it expands every occurrence of the macro, not only
			// the one find located.
			if(t_m.find()){
				t_src = t_m.replaceAll(Matcher.quoteReplacement(t_macro[1]));
			}	
		}
		// javassist calls no varargs method, so the String[] of each MOCK( is closed before its ")"
		int t_pos = t_src.indexOf("#getFakeObject(");
		while(t_pos >= 0){
			String t_call = Tool.getClosedBlock(t_src, t_pos, "(", ")");
			if(t_call == null) break;
			// For "MOCK(a,b)", the text is now "#getFakeObject(new java.lang.String[]{a,b)".
			// getClosedBlock returns the balanced group, so t_end points at its ")", and inserting
			// "}" gives "...{a,b})".
			int t_end = t_src.indexOf("(", t_pos) + t_call.length() - 1;
			t_src = t_src.substring(0, t_end) + "}" + t_src.substring(t_end);
			t_pos = t_src.indexOf("#getFakeObject(", t_end);
		}
		
		src = t_src;
		Matcher t_m = s_aliasMacro.matcher(src);	
		// Matches are searched in the unchanged copy src, while each replaceFirst edits t_src.
		while(t_m.find()){
			String w_str = t_m.group();
			String t_repl = Tool.convert2Alias(t_m.group(1));
			if(t_m.group(1).equals(t_repl) == false){
				t_src=t_src.replaceFirst(Pattern.quote(w_str), 
						Matcher.quoteReplacement(t_repl+"("));
			}
		}
		return t_src;
	}
	
	/**
	 * set var name and its type by module
	 * @param sb_src : enclosed method part only
	 * @param map : objects given by caller from out of scope
	 * @return map of var name and its type(FQN) returned
	 * @exception: when not valid yet
	 * @exception: when it'd be not supported one
	 */
	public static HashMap<String,Class<?>> analyzeVarToClass(StringBuilder sb_src,HashMap<String,Class<?>> map)
					throws ClassNotFoundException,SecurityException,NoSuchFieldException,NoSuchMethodException,
								NotFoundException,InstantiationException,IllegalArgumentException,
								IllegalAccessException,InvocationTargetException,ParseException,
								Fson.NotSupportedClassException{
		// Works on a shallow copy of map, so the caller's map is not changed. sb_src is
		// overwritten with the rewritten code, which carries the inserted varN declarations.
		String src = sb_src.toString();
		src = src.replaceAll("^//.*?\n$","");
		if(src.startsWith("{") == false){
			src = "{"+src+"}";
		}
		HashMap<String,Class<?>> t_res = (HashMap<String,Class<?>>)map.clone();//copy all mem objects
		int num = 0;
		// The key is the raw call text, such as VGET("$1"), because this runs before literals are
		// escaped. XELM calls are mapped to String in the same way below.
		Matcher t_m = _atPat.matcher(src);
		while(t_m.find()){
			String at_str = t_m.group();
			//can't specify actual class by VGET,MOCK,but will be done on running
			t_res.put(at_str, Object.class);
		}
		t_m = _atStrFnPat.matcher(src);
		while(t_m.find()){
			t_res.put(t_m.group(), String.class);
		}
		// String literals are set aside, so that no pattern below reads into them.
		ArrayList<String> t_esqlist = escDQStrings(src, "@ANL");
		src = t_esqlist.get(0);
		preProcess4MemInfos(src);
		HashMap<String,String> var_dic = new HashMap<String,String>();
		// Each member gets a varN alias plus a self entry in var_dic. Array types like
		// "com.x.Foo[]" are resolved through a zero-length array of the component class. A class
		// that cannot be loaded is logged and skipped, and num advances only on success.
		for(Map.Entry<String,String> entry:_memVars.entrySet()){
			String cname = entry.getValue();
			String vname = entry.getKey();
			if(var_dic.containsKey(vname) == false){
				String t_var = "var"+Integer.toString(num);
				try{
					Class<?> t_c=null;
					if(cname.endsWith("[]") == true){
						Class<?> comp_c = Tool.forName(cname.replaceFirst(Pattern.quote("[]"),""));
						t_c = Array.newInstance(comp_c,0).getClass();
					}else{
						t_c = Tool.forName(cname);
					}
					num++;
					var_dic.put(t_var, vname);
					var_dic.put(vname, vname);
					t_res.put(vname, t_c);
				}catch(ClassNotFoundException e){
					Tool.logIfDebug(e,"@CodeProcessot#checkReturnType");
				}
			}
		}
		ArrayList<String> t_declared = new ArrayList<>();
		// Placeholder k is replaced by declaration k in list order, which holds because
		// insertDeclaredPartToSrc numbers each one by the list size.
		String t_src = analyzeMethod(src,num,var_dic,t_res,t_declared);
		for(int i=0;i<t_declared.size();i++){
			t_src = t_src.replaceFirst("__DECLARED__"+Integer.toString(i)+"__", 
										Matcher.quoteReplacement(t_declared.get(i)));
		}
		// A call on a receiver of unknown type got a varN but no declaration: its text goes back.
		Matcher t_mv = Pattern.compile("\\bvar[0-9]+\\b").matcher(t_src);
		while(t_mv.find()){
			String t_var = t_mv.group();
			// A varN that has no " varN=" declaration gets its original text back. The matcher is
			// rebuilt because the text changed.
			if(var_dic.containsKey(t_var) && !t_src.contains(" "+t_var+"=")){
				t_src = t_src.replaceAll("\\b"+t_var+"\\b", Matcher.quoteReplacement(var_dic.get(t_var)));
				t_mv = Pattern.compile("\\bvar[0-9]+\\b").matcher(t_src);
			}
		}
		t_src = restoreDQString(t_src, "@ANL", t_esqlist);
		sb_src.replace(0, sb_src.length(), t_src);
		// Expands nested varN names back to source text, so each original expression also maps to
		// its class. For example, var0 → "a.b()" and var1 → "var0.c()" make "a.b().c()" map to
		// var1's class, which lets checkReturnType look up "return a.b().c();" by its text.
		for(Map.Entry<String,String> entry:var_dic.entrySet()){
			String t_var = entry.getKey();
			if(t_var.matches("^var[0-9]+$") == true){
				String t_value = restoreDQString(restoreSymbol(entry.getValue(),var_dic), "@ANL", t_esqlist);
				if(t_value != null
						&& t_res.containsKey(t_value) != true){
					t_res.put(t_value, t_res.get(t_var));
				}
			}
		}
		return t_res;
	}

	/**
	 * Matches only VGET or MOCK calls without nested parentheses.
	 */
	private static final Pattern _atPat = Pattern.compile("(MOCK|VGET)\\([^\\)\\(]+?\\)");
	private static final Pattern _atStrFnPat = Pattern.compile("XELM\\(.+?\\)");
	/**
	 * Matches a lowercase-started dotted type after "{", "}" or ";", followed by a name and ";" or
	 * "=", such as "{java.util.List l=".
	 */
	private static final Pattern _declarePat = Pattern.compile("([\\}\\{;]\\s*)([a-z_]\\w+\\.[\\w\\.\\$\\[\\]]+)(\\s+[\\w\\$]+[;=])");
	/**
	 * The character after the field name cannot be "(", so method calls are left to _methodBraPat.
	 */
	private static final Pattern _fieldPat = Pattern.compile("([\\}\\{\\s,\\+\\-\\*/\\(])([\\$\\w]+)\\.([a-z_]\\w+)([\\.;=\\-\\+\\*/\\s\\[])");
	/**
	 * Matches "receiver.method(" where the receiver starts lowercase, "_" or "$". The match ends
	 * at the "(", so end()-1 is its index.
	 */
	private static final Pattern _methodBraPat = Pattern.compile("([\\{\\};\\s\\(,=\\+\\-\\*/])([a-z_\\$][_\\w]*)\\.([a-z_]\\w+)\\(");
	private static final Pattern _cast1Pat = Pattern.compile("(?<!\\()\\(([a-z][\\w\\.]+\\.[A-Z][\\w_\\[\\]]+)\\)(.*?)[\\s;\\+\\-\\*]");//a cast in parentheses is _cast2Pat's
	private static final Pattern _cast2Pat = Pattern.compile("\\(\\(([a-z][\\w\\.]+\\.[A-Z][\\w_\\[\\]]+)\\).*\\)");
	
	/**
	 * analyze the snippet in braket with method,field,cast of array,..
	 * @param src
	 * @param num
	 * @param var_map
	 * @param cmap
	 * @param declared_list
	 * @return replaced src
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws NotFoundException
	 * @throws InstantiationException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws ParseException
	 * @throws Fson.NotSupportedClassException
	 */
	private static String analyzeMethod(String src,int num,HashMap<String,String> var_map,HashMap<String,Class<?>> cmap,
			ArrayList<String> declared_list)
			throws ClassNotFoundException,NoSuchMethodException,SecurityException,NotFoundException,
				InstantiationException,IllegalArgumentException,IllegalAccessException,
					InvocationTargetException,ParseException,Fson.NotSupportedClassException{
		// Each call handles the first match of each kind: a typed declaration, a method call, a
		// field read and the two kinds of cast. Each match is replaced by a varN, with var_map
		// holding its text and cmap its class, and the method recurses until a pass changes
		// nothing. Because num is passed by value, every branch first skips names already present
		// in var_map.
		if(src == null || src.length() == 0){
			return src;
		}
		String t_src = src;
		// The first typed declaration becomes a placeholder, so that, for example,
		// "{java.util.List l=x;" turns into "{__DECLARED__0__ l=x;" with "java.util.List" stored.
		// analyzeVarToClass restores it at the end.
		if(declared_list.size()==0){//will be done once for OnlyOnce
			Matcher t_m2 = _declarePat.matcher(src);
			if(t_m2.find()){
				String i_src = t_m2.group(2);
				src=t_m2.replaceFirst("$1__DECLARED__"+Integer.toString(declared_list.size())+"__$3");
				declared_list.add(i_src);
				t_m2 = _declarePat.matcher(src);
			}
		}
		Matcher t_m = _methodBraPat.matcher(src);
		if(t_m.find()){
			String t_obj = t_m.group(2);
			String t_methodName = t_m.group(3);
			int begin = t_m.end()-1;
			String w_str = Tool.getClosedBlock(src, begin,"(",")");
			// The arguments are analyzed first, so that nested calls become varN names, and
			// var_map stores the call with those rewritten arguments.
			String w_str2 = w_str.substring(1, w_str.length()-1).replaceAll("\\s", "");
			String t_repl = t_obj+"."+t_methodName+w_str;
			String z_str = "";
			if(w_str2.length() > 0){
				z_str = analyzeMethod(w_str2,num,var_map,cmap,declared_list);//setter in args 
			}
			while(var_map.containsKey("var"+Integer.toString(num))) num++;//num is a copy: skip names the recursion used
			String t_var = "var"+Integer.toString(num);
			num++;
			src = src.replaceFirst(Pattern.quote(t_repl), t_var);
			var_map.put(t_var,t_obj+"."+t_methodName+"("+z_str+")");
			Class[] a_clist = new Class[0];
			if(z_str.length() > 0){
				// The arguments are split on commas after Fson.escapeBraket, and each piece is
				// restored before lookup. A piece is typed from cmap, or else by parsing it with
				// Fson.fromJson. A piece with neither is left out, so a_clist can be shorter than
				// the argument count.
				ArrayList<String> t_4restore = Fson.escapeBraket(z_str, null);
				String[] t_args = t_4restore.get(0).split(",");
				if(t_args.length > 0){
					ArrayList<Class<?>> c_list = new ArrayList<Class<?>>();
					for(int j=0;j<t_args.length;j++){
						Class<?> a_c = cmap.get(Fson.restoreBraket(t_args[j], t_4restore));
						if(a_c != null){
							c_list.add(a_c);
						}else{
							Object t_literal = Fson.fromJson(Fson.restore(t_args[j]), null);
							if(t_literal != null){
								c_list.add(t_literal.getClass());
							}
						}
					}
					a_clist = c_list.toArray(new Class[c_list.size()]);
				}
			}
			Class<?> t_c = cmap.get(t_obj);
			// Only a receiver of known class gets a declaration. For example, with s mapped to
			// java.lang.String, "s.trim()" gets "java.lang.String var2=s.trim()". An unknown
			// receiver leaves varN undeclared, and analyzeVarToClass then puts the text back.
			if(t_c != null){
				Method ms = Tool.getMethod(t_c, t_methodName, a_clist);
				if(ms != null){
					Class<?> t_class = ms.getReturnType();
					cmap.put(t_var,t_class);
					String t_cname = t_class.getName();
					if(t_class.isArray() == true){
						t_cname = t_class.getComponentType().getName()+"[]";
					}
					src = insertDeclaredPartToSrc(src,t_cname,t_var,t_obj+"."+t_methodName+"("+z_str+")",declared_list);
				}
			}
			src = analyzeMethod(src,num,var_map,cmap,declared_list);
		}
		
		t_m = _fieldPat.matcher(src);
		if(t_m.find()){
			String o_str = t_m.group();
			String head_str = t_m.group(1);
			String obj_str = t_m.group(2);
			String f_str = t_m.group(3);
			String last_str = t_m.group(4);
			// Only a known variable whose class is not Object is lifted, so otherwise this branch
			// changes nothing.
			if(var_map.containsKey(obj_str) && cmap.containsKey(obj_str)){
				Class<?> t_c = cmap.get(obj_str);
				String t_cname = t_c.getName();
				if(t_c.equals(Object.class) != true){//decide the field can not be handle by mock is same result with this module
					while(var_map.containsKey("var"+Integer.toString(num))) num++;
					String t_var = "var"+Integer.toString(num);
					num++;
					var_map.put(t_var,obj_str+"."+f_str);
					src=src.replaceFirst(
							Pattern.quote(o_str),
							Matcher.quoteReplacement(
								head_str+t_var+last_str));
					// For example, "a.count;", with count an int field of a's class, becomes
					// "varN;" with a declaration casting Tool.getFieldValue(a,"count") to
					// Tool.primitiveToFQN("int"). cmap, however, keeps the field's own type.
					Field t_f = Tool.getField(t_c, f_str);
					if(t_f != null){
						Class<?> r_c = t_f.getType();
						t_cname = Tool.primitiveToFQN(r_c.getName());//the value comes as an Object
						if(r_c.isArray() == true){
							Class<?> comp_c = r_c.getComponentType();
							t_cname = comp_c.getName()+"[]";
						}
						cmap.put(t_var,r_c);
						String i_src = "("+t_cname+")com.syrino.si.assist.test."
									+"Tool.getFieldValue("+obj_str +",\""+ f_str+"\")";
						src = insertDeclaredPartToSrc(src,t_cname,t_var,i_src,declared_list);
					}else{
						// Without a real field, the type is taken from the fake-method records of
						// the class, and an alert is raised when they name no such field.
						ArrayList<FakeMethodRecord> fakes = Tool._db().getFakeMethods(t_c.getName(),Tool.version);
						if(fakes.size()>0){
							t_cname = Tool.getFieldTypeNameForFake(t_c.getName(), f_str);
							if(t_cname == null){
								Tool.alertMSG(null, t_c.getName()+" has not field of "+f_str);
							}else{
								cmap.put(t_var,Tool.forName(t_cname));
								String i_src = "("+t_cname+")com.syrino.si.assist.test."
										+"Tool.getFieldValue("+obj_str +",\""+ f_str+"\")";
						  src = insertDeclaredPartToSrc(src,t_cname,t_var,i_src,declared_list);
							}
						}
					}
					src = analyzeMethod(src,num,var_map,cmap,declared_list);
				}
			}
		}
		//cast object to its class
		t_m = _cast1Pat.matcher(src);
		// For example, "(com.x.Foo)obj;" lifts "(com.x.Foo)obj" into varN, declared as "com.x.Foo
		// varN=(com.x.Foo)obj". The class must load, or Tool.forName's exception propagates.
		if(t_m.find()){
			String c_name = t_m.group(1);
			String w_str = "("+c_name+")"+t_m.group(2);
			while(var_map.containsKey("var"+Integer.toString(num))) num++;
			String t_var = "var"+Integer.toString(num);
			num++;
			Class<?> t_c = null;
			if(c_name.endsWith("[]") == true){
				Class<?> comp_c = Tool.forName(c_name.replaceFirst(Pattern.quote("[]"),""));
				t_c = Array.newInstance(comp_c,0).getClass();
			}else{
				t_c = Tool.forName(c_name);
			}
			src = src.replaceFirst(Pattern.quote(w_str), t_var);
			var_map.put(t_var,w_str);
			if(cmap.containsKey(t_var) == false){
				cmap.put(t_var,t_c);
				src = insertDeclaredPartToSrc(src,c_name,t_var,w_str,declared_list);
			}
		}
		//handle cast enclosed in parentheses
		t_m = _cast2Pat.matcher(src);
		if(t_m.find()){
			String w_str =  t_m.group();
			String c_name = t_m.group(1);
			// The greedy ".*\\)" can run past the cast, so the balanced outer group is taken
			// instead: "((com.x.Foo)o).m()" narrows to "((com.x.Foo)o)".
			w_str = Tool.getClosedBlock(w_str, 0, "(", ")");
			while(var_map.containsKey("var"+Integer.toString(num))) num++;
			String t_var = "var"+Integer.toString(num);
			num++;
			Class<?> t_c = null;
			if(c_name.endsWith("[]") == true){
				Class<?> comp_c = Tool.forName(c_name.replaceFirst(Pattern.quote("[]"),""));
				t_c = Array.newInstance(comp_c,0).getClass();
			}else{
				t_c = Tool.forName(c_name);
			}
			src = src.replaceFirst(Pattern.quote(w_str), t_var);
			var_map.put(t_var,w_str);
			if(cmap.containsKey(t_var) != true){
				cmap.put(t_var,t_c);
				src = insertDeclaredPartToSrc(src,c_name,t_var,w_str,declared_list);
			}
		}
		// Recursion stops once a pass leaves the text unchanged, and the unchanged text is then
		// returned.
		if(src.equals(t_src) == false){
			t_src = analyzeMethod(src,num,var_map,cmap,declared_list);
		}
		return t_src;
	}
	private static String insertDeclaredPartToSrc(String src,String cname,String var,String val,ArrayList<String> declared_list){
		// The greedy group 1 ends at the last "{", "}" or ";" before the statement that holds var.
		// The "[^0-9]" after var keeps var1 from matching inside var12.
		Pattern _forInsert = Pattern.compile("([\\s\\S]*[\\{\\};]\\n*?)([^;\\}\\{]*?"+var+"[^0-9])");
		Matcher t_m = _forInsert.matcher(src);
		if(t_m.find()){
			String i_src = cname+" "+var+"="+val;
			String num = Integer.toString(declared_list.size());
			// For example, "{return var0;}" becomes "{__DECLARED__0__;\nreturn var0;}", with
			// "java.lang.String var0=s.trim()" stored at index 0. If var is not found, nothing is
			// inserted or stored.
			src=t_m.replaceFirst("$1__DECLARED__"+num+"__;\n$2");
			declared_list.add(i_src);
		}
		return src;
	}
	private static Pattern p_symbol = Pattern.compile("var[0-9]+");
	/**
	 * Replaces the first varN with its var_map text and recurses until none is left, so var1 →
	 * "var0.c()" → "a.b().c()".
	 */
	private static String restoreSymbol(String vname,HashMap<String,String> var_map){
		Matcher t_m = p_symbol.matcher( vname);
		if(t_m.find()){
			String w_str = t_m.group();
			String l_name = var_map.get(w_str);
			vname = vname.replaceFirst(w_str, Matcher.quoteReplacement(l_name));
			return restoreSymbol(vname,var_map);
		}else{
			return vname;
		}
	}

	/**
	 * check return type of code against rtype
	 * @param rtype : return type name of method
	 * @return null -> valid or not checkable, message -> missing return-statement or wrong return-type error.
	 */
	public static String checkReturnType(String rtype,String src,HashMap<String,Class<?>> map){
		// Returns null for void and when the class map cannot be built. Otherwise the return
		// statements are checked in order, and the message for the first mismatch is returned. The
		// original src is searched, so its expressions match the source-text keys added by
		// analyzeVarToClass.
		if("void".equals(rtype)){
			return null;
		}
		HashMap<String,Class<?>> t_cmap = null;
		try {
			t_cmap = analyzeVarToClass(new StringBuilder(src),map);
		} catch (ClassNotFoundException | SecurityException | NoSuchFieldException | NoSuchMethodException
				| NotFoundException | InstantiationException | IllegalArgumentException | IllegalAccessException
				| InvocationTargetException | ParseException | Fson.NotSupportedClassException e) {
			Tool.logIfDebug(e,"@CodeProcessot#checkReturnType");
			return null;
		}
		String rtype2 = Tool.primitiveToFQN(rtype);
		boolean t_found = false;
		Pattern t_pat = Pattern.compile("[\\s\\}\\{;]?return\\s+([@\\w\\$#\\.,\\+\\-\\*/\"\\(\\)\\s\\[\\]!<>=&\\|]+);");
  	Matcher t_m = t_pat.matcher(src);
  	while(t_m.find()){
			t_found = true;
  		String w_str = t_m.group(1);
  		// Whitespace is removed before lookup, because the map keys were built from
  		// whitespace-stripped call arguments.
  		Class<?> t_c = t_cmap.get(w_str.replaceAll("\\s",""));
  		if(t_c != null){
  			String tc_name = t_c.getName();
  			if(rtype2.equals(tc_name) != true){
  				return w_str+" : WRONG RETURN TYPE.EXPECTED"+tc_name;
  			}
  		}else if("null".equals(w_str) == true
  				|| ((w_str.startsWith("\"") == true || w_str.endsWith(".toString()") == true )
  						&& rtype.equals("java.lang.String")==true)){
  			//ok
			}else if(w_str.matches("(?s)^!.*|.*([<>]|==|!=|&&|\\|\\|).*")){
				// A comparison, a negation or their logical join gives a boolean.
				if(rtype2.equals("java.lang.Boolean") != true){
	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
				}
			}else{
				// Only the first operand decides the type of a compound expression: "a + 1" splits
				// into "a", "", "", "1", so the class of a is checked.
				String[] t_operands = w_str.split("[\\-\\s\\*\\+/]");
				if(t_operands.length ==1){
					if(w_str.matches("^[0-9]+$|^-[0-9]+$")){
						if(rtype2.equals("java.lang.Integer") != true){
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else if(w_str.matches("^[0-9]+\\.[0-9]+$|^-[0-9]+\\.[0-9]+$")){
						if(rtype2.equals("java.lang.Float") != true){
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else if(w_str.matches("^true$|^false$")){
						if(rtype2.equals("java.lang.Boolean") != true){
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else if(w_str.matches("^\"[^\"]+\"$")){
						if(rtype2.equals("java.lang.String") != true){
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else{
	  				return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
					}
				}

				String oname = t_operands[0];
				Class<?> _c = t_cmap.get(oname);
				if(_c != null){
		  		if(rtype2.equals(_c.getName()) == true
		  				|| rtype.equals(_c.getName()) == true){
		  			//ok
		  		}else if(rtype2.endsWith("[]")
		  				&& _c.isArray() == true ){
		  			Class<?> a_c = _c.getComponentType();
		  			if(rtype2.startsWith(a_c.getName()) == true){
		  				//ok
		  			}else{
		  				return w_str+" : WRONG RETURN TYPE.";
		  			}
		  		}else{
		  			return w_str+" : WRONG RETURN TYPE.";
		  		}
				}else{
					// An integer literal is accepted for Integer, Long or BigInteger, and a
					// decimal literal for Float, Double or BigDecimal.
					if(oname.matches("^[0-9]+$|^-[0-9]+$")){
						if(rtype2.equals("java.lang.Integer") == true
								|| rtype2.equals("java.lang.Long") == true
								|| rtype2.equals("java.math.BigInteger") == true){
		  			//ok
	  	  		}else{
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else if(oname.matches("^[0-9]+\\.[0-9]+$|^-[0-9]+\\.[0-9]+$")){
						if(rtype2.equals("java.lang.Float") == true
								|| rtype2.equals("java.lang.Double") == true
								|| rtype2.equals("java.math.BigDecimal") == true){
		  			//ok
	  	  		}else{
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else if(oname.matches("^true$|^false$")){
						if(rtype2.equals("java.lang.Boolean") == true){
		  			//ok
	  	  		}else{
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else if(oname.matches("^\"[^\"]+\"$")){
						if(rtype2.equals("java.lang.String") == true){
		  			//ok
	  	  		}else{
	  	  			return w_str+" : WRONG RETURN TYPE.(not "+rtype +")";
						}
					}else{
	  	  		// An operand that is neither known nor a literal cannot be typed, so the message
	  	  		// only suggests a mismatch.
	  	  		return w_str+" : MAYBE WRONG RETURN TYPE.(not "+rtype +"?)";
					}
				}
			}
  	}
  	// A non-void method with no matching return statement is reported even when every other check
  	// passed.
  	if(t_found == false){
  		return "RETURN STATEMENT not found.";
  	}
  	return null;
	}
}
