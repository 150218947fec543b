/*
 * Base step for Selenium-driven web tests. Each step keeps its parameters in arg_map and falls
 * back to a referred-to action for any key it lacks. doAction calls waitUntil, which builds a
 * locator from id or xpath (filling the $KEY and $VAR placeholders), waits for the element,
 * resolves a $POSITION index against the live match count, rewrites and pins the xpath, and
 * scrolls the element into view. It then passes the element to doCore, which subclasses override.
 * The rest of the class formats targets and assertion options, and builds a Swing popup whose
 * InsertAction items edit a target string that a WebElementGetter shows.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.openqa.selenium.By;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class PageAction {
	/**
	 * JavaScript source that defines _elementAtXpath, which returns the first node matching an
	 * XPath in the current document through document.evaluate.
	 */
	protected static String s_elmGetter = "function _elementAtXpath(path){return document.evaluate(path,document,null,XPathResult.FIRST_ORDERED_NODE_TYPE,null).singleNodeValue;}";
	/**
	 * Shared by all instances: the first constructor sets it from the webtest.timeout property,
	 * and only a digits-only value is accepted; otherwise it becomes s_localTimeout.
	 */
	protected static int s_defaultTimeout = -1; // not yet set
	protected static int s_localTimeout = 20;            // second
	protected HashMap<String, Object> arg_map = new HashMap<String, Object>();
	protected String     options    = "";
	protected static String s_win_id     = null;
	protected PageAction refer_to;
	/**
	 * Once true, waitUntil skips position resolution and getXpath stops stripping a trailing [1],
	 * so the stored xpath is used as it stands.
	 */
	private boolean   m_fixed;
	protected void setReferTo(PageAction act) { refer_to = act; }
	/**
	 * A "timeout" argument, found here or through refer_to, overrides the shared default; it is
	 * parsed from its toString value, in seconds.
	 */
	protected int getTimeout() { 
		if (getArg("timeout")!=null){
			return Integer.valueOf(getArg("timeout").toString());
		}
		else {
			return s_defaultTimeout;
		}
	}
	protected PageAction(){
		if (s_defaultTimeout<0){
			String str_n = PagePlayer.getProperty("webtest.timeout");	
			if (str_n.length()>0 && str_n.matches("^[0-9]+$")){ s_defaultTimeout =  Integer.valueOf(str_n); }
		}
		if (s_defaultTimeout<0){ s_defaultTimeout = s_localTimeout; }
		m_fixed = false;
	}
	public void initAction(){
	}
	public boolean isAutomatic(){ return true; }
	/**
	 * Always returns null when it succeeds. Timeouts inside waitUntil already become
	 * NotFoundException there, so this catch turns timeouts from doCore into a NotFoundException
	 * that names the step class and target.
	 */
	public ArrayList<String> doAction(WebDriver drv) {
		WebElement elm = null;
		try{ 
			elm = waitUntil(drv);
			doCore(drv, elm);
			return null;
		}
		catch(TimeoutException e){
			throw new NotFoundException( "\t\ttimeout at " + this.getClass().getSimpleName() + " [" + e.getMessage() + "] ,where location = " + getTarget());
		}
	}
	/**
	 * num_prev, num_hit, pre_hit and req_pos carry state from one poll of the position condition
	 * to the next.
	 */
	private Integer num_prev = null; 
	private Integer num_hit  = null;
	private WebElement pre_hit = null;
	private Integer req_pos = 0;

	/**
	 * Returns null when there is neither id nor xpath, and doCore then gets a null element. The
	 * m_fixed check runs after getLocator, which calls getXpath for xpath locators, so an xpath
	 * without $KEY is already marked fixed and skips position resolution.
	 */
	protected WebElement waitUntil(WebDriver drv){
		By t_loc  = getLocator(); 
		if (t_loc != null){
		    int          t_sec  = getTimeout();
			WebDriverWait   wait = new WebDriverWait (drv , t_sec);
			try{
				wait.until(ExpectedConditions.presenceOfElementLocated(t_loc));
				if(!m_fixed){
					String t_path = getXpath();
					String position = (String)getArg("$POSITION");
					if (position != null && position.length()>0 && !position.equals("[1]")) {
						// A literal index such as "[3]" sets req_pos to 3; forms like "[last()]"
						// leave req_pos at 0, so the poll uses count stability instead.
						if (position.matches("^\\[\\d+\\]$")){
							req_pos = Integer.valueOf(position.replaceFirst("^\\[(\\d+)\\]$", "$1"));
						}
						// Short second wait, 2 s polling every 500 ms, used only to settle how
						// many elements match.
						WebDriverWait wait2 = new WebDriverWait (drv , 2L , 500L);
						try{
							ExpectedCondition<Boolean> t_ec = new ExpectedCondition<Boolean>() 
							{
								@Override          
								public Boolean apply(WebDriver drv) {
									List<WebElement> t_list = drv.findElements(getLocator());
									// With an explicit index, success needs the element at that
									// index to be the same on two polls in a row, so a list that
									// is still re-rendering is not trusted.
									if (req_pos>0 && t_list.size() >= req_pos){
										if (pre_hit == null){
											pre_hit = t_list.get(req_pos-1);
											// confirm the same element on the next poll
	                                        try{ Thread.sleep(200L);	} catch (InterruptedException e) { e.printStackTrace();	}
										}
										else {
											if (pre_hit.equals(t_list.get(req_pos-1))){
												num_hit = req_pos;
												return true;
											}
											pre_hit = t_list.get(req_pos-1);
	                                        try{ Thread.sleep(200L);	} catch (InterruptedException e) { e.printStackTrace();	}
										}
									}
									else if (t_list.size()>1){
										if (num_prev == null){
											num_prev = t_list.size();
										}
										else {
											if (num_prev == t_list.size()){
												num_hit = t_list.size();
												return true;
											}
											num_prev = t_list.size();
										}
									}	
									else {
                                        try{ Thread.sleep(500L);	} catch (InterruptedException e) { e.printStackTrace();	}
									}
									return false;
								}
							};
							wait2.until(t_ec);
						}
						catch (Exception e){
							// When the short wait expires or the condition fails, the step
							// proceeds as if exactly one element matched.
							num_hit = 1; //found only	
						}
						// Example: with 5 matches, "[last()]" becomes "[5]".
						if (num_hit>1 && position.equals("[last()]")) {
							position = "[" + num_hit.toString() + "]";
						}
						else if (num_hit>1 && position.indexOf("last()")>0) {
							String exp = position.replaceFirst("\\[(.*)\\]", "$1");
							exp = exp.replace("last()", num_hit.toString());
							Integer t_n = Fson.numberByExpression(exp);
							if (t_n != null){
								position = "[" + t_n.toString() + "]";
							}
							else {
								position = "[" + num_hit.toString() + "]";
							}
						}
						else if (num_hit<2){
							if (!"[1]".equals("[" + num_hit.toString() + "]")){
								Tool.logIfDebug(null, t_path + Messages.getString("PageAction.9") + position); //$NON-NLS-1$
							}
							position = "[" + num_hit.toString() + "]";
						}
						else if (num_hit>=req_pos && req_pos>0) {
							position = "[" + req_pos.toString() + "]";
						}
						// Wraps the path in parentheses so the index picks from all matches, e.g.
						// "//tr" with "[3]" becomes "(//tr)[3]". The result is stored so later
						// calls reuse it.
						if(!t_path.matches("^\\(.*\\)\\[\\d+\\]$")){ t_path = "(" + t_path + ")"; }
						t_path = t_path + position;
						setArg("xpath", t_path );
					}
				}
				m_fixed = true;
				return scrollToView(drv);
			}
			catch(Exception e){
				// The error message carries the xpath and, when present, the itemID argument so
				// the failing step can be identified.
				String target = "xpath=" + getXpath();
				if (arg_map.containsKey("itemID")) {
					target += " itemID=" + arg_map.get("itemID").toString(); //$NON-NLS-1$ //$NON-NLS-2$
				}
				throw new NotFoundException( "\t\tPageAction msg=" + e.getMessage() + target  );
			}
		}
		//no locator
		return null;			
	}
	protected void  doCore(WebDriver drv, WebElement elm){
	}
	protected WebElement scrollToView(WebDriver drv){
		return scrollToViewByXpath(drv, getXpath());
	}
	/**
	 * The xpath argument only guards against null; the element itself is found through getLocator.
	 * A visible element is returned at once; otherwise the mouse is moved to it, which scrolls it
	 * into view, and the method waits up to the timeout for it to be clickable.
	 */
	private WebElement scrollToViewByXpath(WebDriver drv, String xpath){
		if (xpath != null){
		    int          t_sec  = getTimeout();
			WebDriverWait   wait = new WebDriverWait (drv , t_sec);
			WebElement elm = drv.findElement(this.getLocator());
			if (ExpectedConditions.visibilityOf(elm).apply(drv) == elm){
				return elm;
			}
		    Actions t_acts = new Actions(drv);
			t_acts.moveToElement(elm).perform();
			elm = wait.until(ExpectedConditions.elementToBeClickable(elm));
			return elm;
		}
		return null;
	}
	/**
	 * An id argument takes precedence over xpath here, while getTarget checks xpath first.
	 */
	protected final By getLocator(){
		if (arg_map.containsKey("id")) {
			return By.id((String)arg_map.get("id"));
		}
		else if (arg_map.containsKey("xpath")) {
			return By.xpath(getXpath());
		}
		return null;
	}
	protected String getXpath(){
		String t_path = (String)getArg("xpath"); //$NON-NLS-1$
		if (t_path != null) {
			if (t_path.contains("$KEY")) { //$NON-NLS-1$
				String t_key = (String)getArg("$KEY"); //$NON-NLS-1$
				if (t_key!=null && t_key.length()>0){
					t_path = t_path.replaceAll(Pattern.quote("$KEY"), Matcher.quoteReplacement(t_key)); //$NON-NLS-1$
				}
				else {
					Tool.logForTesting(null, Messages.getString("PageAction.7") + t_path + "."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else {
				m_fixed = true;
			}
			// A path that marks its end with "$)[1]" pins the first match: the marker becomes
			// ")[1]", the path is stored, and position resolution is skipped.
			if (t_path.indexOf("$)[1]")>0) {
				m_fixed = true;
				t_path = t_path.replace("$)[1]", ")[1]");
				setArg("xpath", t_path );
			}
			// drop a default [1] when another position is requested
			if (!m_fixed){
				String position = (String)getArg("$POSITION");
				if (position != null && !position.equals("[1]") && t_path.endsWith("[1]")) {
					t_path = t_path.replaceFirst("^\\((.*)\\)\\[1\\]$", "$1");
				}
			}
			if (t_path.contains("$VAR")) { //$NON-NLS-1$
				Object t_var = getArg("$VAR"); //$NON-NLS-1$
				if (t_var!= null && t_var.toString().length()>0){
					t_path = t_path.replaceAll(Pattern.quote("$VAR"), Matcher.quoteReplacement(t_var.toString())); //$NON-NLS-1$
				}
				else {
					Tool.logForTesting(null, Messages.getString("PageAction.13") + t_path + "."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// A substituted $VAR is stored only once the path is fixed; otherwise the raw path
				// stays so that later lookups substitute again.
				if (m_fixed){ setArg("xpath", t_path );} //$NON-NLS-1$
			}
			return t_path;
		}
		String t_id = (String)getArg("id");
		if (t_id != null) {
			return "//*[@id='" + t_id + "']";
		}
		return null;
	}
	/**
	 * Lookup order is this action's map, then "value" as a fallback for $VAR, then the refer_to
	 * chain, recursively.
	 */
	protected Object getArg(String key){
		if (arg_map.containsKey(key)) {
			return arg_map.get(key);
		}
		else if (key.equals("$VAR") && arg_map.containsKey("value")) { //$NON-NLS-1$ //$NON-NLS-2$
			return arg_map.get("value"); //$NON-NLS-1$
		}
		else if (refer_to != null){
			return refer_to.getArg(key);
		}
		return null;
	}
	protected void  setArg(String key, Object value){
		arg_map.put(key, value);
		// Keys starting with "$" are also written up the refer_to chain, so other actions that
		// share that referent see the same $KEY, $POSITION or $VAR.
		if (key.startsWith("$") && refer_to != null) { //$NON-NLS-1$
			refer_to.setArg(key, value);
		}
	}
	/**
	 * Builds a quoted key/value fragment for messages, with xpath taking precedence over id and id
	 * over title; returns null if none is set.
	 */
	protected String getTarget(){
		if (arg_map.containsKey("xpath")) {
			return "\"xpath\":\"" + getXpath() + "\"";
		}
		else if (arg_map.containsKey("id")) { //$NON-NLS-1$
			return "\"id\":\"" + (String)arg_map.get("id") + "\"";
		}
		else if (arg_map.containsKey("title")) { //$NON-NLS-1$
			return "\"title\":\"" + (String)arg_map.get("title") + "\"";
		}
		return null;
	}
	protected  boolean hasPath(){ return true; }

	/**
	 * With no target and no arg, serialises this object with a name pattern that matches anything
	 * not starting with "s_". It then strips the outer braces and puts a newline after every
	 * comma. A target is returned as is only if it begins with a quoted "key":"value" pair; any
	 * other input gives "".
	 */
	protected String getJsonElement(String target, String arg){
		String t_result = "";
		if (target == null && arg==null){
			t_result = Tool.getJSONfromObject(this, "^(?!s_).+");
			t_result = t_result.replaceAll("(\\A\\s*\\{|\\}\\s*\\z)", ""); 
			t_result = t_result.replaceAll(",", ",\n"); 
		}
		else if (target != null && target.matches("^\\s*\".+\":\"" + ".+\"\\s*[\\s\\S]*$")){ //$NON-NLS-1$ //$NON-NLS-2$
			t_result = target;
		}
		return t_result;
	}
	protected boolean assertable(){ return false; }
	/**
	 * Assertion choices offered by assertable subclasses; the base class returns an empty list.
	 */
	protected ArrayList<String> getLabelAndParams(){
		ArrayList<String> t_list = new ArrayList<String>();
		if (assertable()) {
			t_list.add(Messages.getString("PageAction.6")); //$NON-NLS-1$
			t_list.add("visible=true"); //$NON-NLS-1$
			t_list.add("visible=false"); //$NON-NLS-1$
			t_list.add("enabled=true"); //$NON-NLS-1$
			t_list.add("enabled=false"); //$NON-NLS-1$
			t_list.add(":SKIP"); //$NON-NLS-1$
		}
		return t_list;
	}
 	/**
 	 * Drops the first "=~", turns the first "==" into "=", then prefixes "$" when the text starts
 	 * with |, >, < or =. Example: "== 5" becomes "$= 5", and "=~abc" becomes "abc". Null gives "".
 	 */
 	protected String convertReg(String str){
		if (str != null){
			str = str.replaceFirst("=~", "").trim();
			str = str.replaceFirst("==", "=").trim();
			if (str.length() > 0 && ("|>|<|=|").contains(str.substring(0, 1))){
				return "$" + str;
			}
		}
		else {
			str = "";
		}
		return str;
	}
	/**
	 * Returns null unless the step is assertable and has a "value" argument.
	 */
	protected ArrayList<String> getRegs(){
		if (assertable() && arg_map.get("value") != null ) { //$NON-NLS-1$
			ArrayList<String> t_list = new ArrayList<String>();
			t_list.add(convertReg(arg_map.get("value").toString())); //$NON-NLS-1$
			return t_list;
		}
		return null;
	}
	/**
	 * A bare path gets a "//" prefix, so "div" becomes "//div"; null or empty input gives null.
	 */
	protected String[] getFocussingXPaths(String xpath){
		if (xpath!=null && xpath.length()>0) {
			if (!xpath.startsWith("(") && !xpath.startsWith("//")) {
				xpath = "//" + xpath;
			}
			return new String[]{xpath};
		}
		return null;
	}
	/**
	 * Several matches are each added with an indexed path, e.g. "(//div)[2]"; a single match keeps
	 * the plain path; no match adds nothing. The return value is true in every case.
	 */
	protected boolean getFocussingElements(WebDriver drv, ArrayList<WebElement> el_list, ArrayList<String> xp_list, String xpath){
		if (drv != null) {
			String[] t_xpaths = getFocussingXPaths(xpath);
			if (t_xpaths != null){
				for (int i=0; i< t_xpaths.length; i++){
					List<WebElement>    t_elms1 =   drv.findElements( By.xpath(t_xpaths[i]));
					int                 t_num   =   t_elms1.size();
					if (t_num>1){
						for (int j=0; j<t_elms1.size(); j++){
							el_list.add(t_elms1.get(j));
							String str_num = "";
							if (t_xpaths.length>0){
								str_num = "["+Integer.toString(j+1)+"]";
							}
							xp_list.add("("+t_xpaths[i]+")"+str_num);
						}
					}
					else if (t_elms1.size() == 1){
						el_list.add(t_elms1.get(0));
						xp_list.add(t_xpaths[i]);
					}
				}
				return true;
			}
		}
		return true;
	}
	protected String  getTemplateString(){
		return null;
	}
	protected boolean modifyByKeyInput(KeyEvent e, StringBuilder targetView){
		return false;
	}
	/**
	 * The AddID and AddXpath items fall to the default branch of actionPerformed and insert their
	 * fixed template text. The submenu items prompt for text and add a predicate to the current
	 * target.
	 */
	protected JPopupMenu  getPopup(WebElementGetter wg, String cur_str){
		if (hasPath()){
			JPopupMenu t_pop = new JPopupMenu();
			t_pop.add(new JMenuItem(new InsertAction(InsertAction.ADD_ID, "AddID"           , wg, cur_str)));
			t_pop.add(new JMenuItem(new InsertAction(InsertAction.ADD_XP, "AddXpath"        , wg, cur_str)));
			JMenu t_menu = new JMenu(Messages.getString("PageAction.21"));
			t_menu.add(new JMenuItem(new InsertAction(Messages.getString("PageAction.22"), "EqualsText"  , wg, cur_str))); //$NON-NLS-1$
			t_menu.add(new JMenuItem(new InsertAction(Messages.getString("PageAction.24"), "ContainsText", wg, cur_str))); //$NON-NLS-1$
			t_menu.add(new JMenuItem(new InsertAction(Messages.getString("PageAction.26"), "HasTag"       , wg, cur_str))); //$NON-NLS-1$
			t_pop.add(t_menu);
			return t_pop;
		}
		return null;
	}
	/**
	 * Popup command whose act_name picks the behaviour: predicate names edit the xpath in
	 * m_target, "SelectFile" inserts a chosen file path, and any other name inserts m_string
	 * itself.
	 */
	class InsertAction extends AbstractAction {
		static final String ADD_ID = "\"id\":\"\"";
		static final String ADD_XP = "\"xpath\":\"//*[@id='']\"";

		String              m_string;
		String              act_name;
		String              m_target;
		WebElementGetter    m_master;
		/**
		 * Predicate templates in which "$" marks where the user's text goes.
		 */
		HashMap<String, String> m_dic = new HashMap<String, String>();

		InsertAction(String str, String a_name, WebElementGetter master, String cstr){
			this.putValue(AbstractAction.NAME, str);
			m_string = str;
			act_name = a_name;
			m_master = master;
			m_target = cstr;
			if (m_dic.size()==0) {
				m_dic.put("ContainsText",  "[contains(.,'" + "$" + "')]");
				m_dic.put("EqualsText",    "[.='" + "$" + "']");
				m_dic.put("HasTag",        "[.//" + "$" + "]");
				m_dic.put("ContainsText@", "[contains(@value,'$')]");
				m_dic.put("EqualsText@",   "[@value='$']");
			}
		}
		public void actionPerformed(ActionEvent e) {
			switch (act_name){
				case "EqualsText":
				case "ContainsText":
				case "HasTag":
				case "ContainsText@":
				case "EqualsText@":
					m_master.setTargetFromPopup(addingStringToTarget());
					break;
				case "SelectFile":
					// The chooser starts in the last used folder and records the new choice for
					// next time.
					JFileChooser t_fc = new JFileChooser(Tool.getPrevPath());
					if (t_fc.showOpenDialog(m_master) == JFileChooser.APPROVE_OPTION) {
						File t_file   = t_fc.getSelectedFile();
						m_master.setTargetFromPopup(t_file.getAbsolutePath());
						Tool.setPrevPath(t_file.getAbsolutePath());
					}
					break;
				default: 
					m_master.setTargetFromPopup(m_string);
					break;
			}
		}
		/**
		 * If the prompt is cancelled or left empty, the target comes back unchanged. Otherwise the
		 * filled predicate replaces a trailing [n] index or is put before the closing quote, in
		 * either the "xpath":"..." or the (xpath="..." form. Example: "xpath":"//td[2]" with
		 * ContainsText "ab" gives "xpath":"//td[contains(.,'ab')]". Greedy matching edits the last
		 * such xpath, and text with no xpath gets the predicate appended.
		 */
		private String addingStringToTarget(){
			String t_data = JOptionPane.showInputDialog(m_master, m_string, "");
			String t_result = m_target;
			if (t_data != null && t_data.length() > 0) {
				String tail = m_dic.get(act_name);
				tail = tail.replaceAll("\\$", Matcher.quoteReplacement(t_data));
				if (t_result.matches("\\A[\\s\\S]*\"xpath\":\"[^\"]+\\[[0-9]+\\]\"[\\s\\S]*\\z")) {
					// quoteReplacement stops "$" or "\" in the user's text from being read as
					// group references by replaceFirst.
					tail= Matcher.quoteReplacement(tail + "\"");
					t_result = t_result.replaceFirst("^([\\s\\S]*\"xpath\":\"[^\"]+)\\[[0-9]+\\]\"([\\s\\S]*)\\z", "$1" + tail + "$2");
				}
				else if (t_result.matches("\\A[\\s\\S]*\"xpath\":\"[^\"]+\"[\\s\\S]*\\z")){
					tail= Matcher.quoteReplacement(tail + "\"");
					t_result = t_result.replaceFirst("^([\\s\\S]*\"xpath\":\"[^\"]+)\"([\\s\\S]*)\\z", "$1" + tail + "$2");
				}
				else if (t_result.matches("\\A[\\s\\S]*\\(xpath=\"[^\"]+\\[[0-9]+\\][\\s\\S]*\\z")) {
					tail= Matcher.quoteReplacement(tail + "\"");
					t_result = t_result.replaceFirst("\\A([\\s\\S]*\\(xpath=\"[^\"]+)\\[[0-9]+\\]\"([\\s\\S]*)\\z", "$1" + tail + "$2");
				}
				else if (t_result.matches("\\A[\\s\\S]*\\(xpath=\"[^\"]+\"[\\s\\S]*\\z")){
					tail= Matcher.quoteReplacement(tail + "\"");
					t_result = t_result.replaceFirst("\\A([\\s\\S]*\\(xpath=\"[^\"]+)\"([\\s\\S]*)\\z", "$1" + tail + "$2");
				}
				else {
					t_result += tail;
				}
			}
			return t_result;
		}
	}

}
