/*
 * Clicks a located element, optionally several times, and adapts the candidate XPaths, labels,
 * JSON building and editor popup to clickable inputs. doCore retries the first click until it
 * succeeds or getTimeout() expires, then repeats plain clicks for the rest of the 'count'
 * argument. getJsonElement stores that count, and getLabelAndParams displays it.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Click extends PageAction {

	/**
	 * 指定した要素のクリック
	 * 
	 * @param drv 操作対象
	 * @param elm 該当要素
	 */
	@Override
	protected void doCore(WebDriver drv, WebElement elm) {
		
		if(elm!=null){
			// count defaults to 1. A count of 3 gives one retried click plus two direct clicks in
			// the loop, while 0 or 1 clicks once. A non-numeric count makes Integer.valueOf throw
			// NumberFormatException.
			Object t_counts=arg_map.get("count");
			Integer i =1;
			if(t_counts!=null){
				i=Integer.valueOf(t_counts.toString());
			}
			//クリック
			waitUntil1stClick(drv,elm);
			
			for(int j=1;j<i;j++){
				elm.click();
			}			
		}else{
			// A missing element fails at once with NotFoundException, naming the XPath and any
			// itemID.
			String target=getXpath();
			
			if(arg_map.containsKey("itemID")){
				target+=" itemID="+arg_map.get("itemID").toString();
			}
			throw new NotFoundException(this.getClass().getSimpleName()+" "+Messages.getString("Click.1")+target);
		}
	}
	private void waitUntil1stClick(WebDriver drv,final WebElement elm){
		int t_sec = getTimeout();
		WebDriverWait wait = new WebDriverWait(drv, t_sec);
		// クリックが成功するまで繰り返し試行する
		ExpectedCondition<Boolean> t_ec= new ExpectedCondition<Boolean>(){
			@Override
			public Boolean apply(WebDriver drv) {
				// Any Throwable from click() counts as false, so the wait tries again. If no click
				// succeeds within getTimeout() seconds, until throws TimeoutException.
				try{		
					elm.click();
				}catch(Throwable e){
					return false;
				}
		        return true;
		    }			
		};
		
		wait.until(t_ec);
	}

	@Override
	protected ArrayList<String> getLabelAndParams() {
		// The label is followed by the click count, or '1' when no count is set.
		ArrayList<String> t_list2 = new ArrayList<String>();
		t_list2.add(Messages.getString("Click.0"));
		Object t_counts=arg_map.get("count");
		if(t_counts!=null){
			t_list2.add(t_counts.toString());
		}else{
			t_list2.add("1");
		}
		return t_list2;
	}


	@Override
	protected String[] getFocussingXPaths(String xpath){
		String[] t_list;
		if(xpath!=null && xpath.length()>0){
			// A bare 'input...' path is made absolute. Without an @type it expands to the four
			// clickable input types, e.g. 'input[@name='go']' gives
			// '//input[@name='go'][@type='button']' plus the submit, reset and image forms.
			if(xpath.startsWith("input")){
				xpath="//"+xpath;
				if(!xpath.contains("@type")){
					t_list= new String[4];
					t_list[0]=xpath+"[@type='button']";
					t_list[1]=xpath+"[@type='submit']";
					t_list[2]=xpath+"[@type='reset']";
					t_list[3]=xpath+"[@type='image']";
				}else{
					t_list = new String[1];
					t_list[0]=xpath;
				}
				return t_list;
			}else{
				return super.getFocussingXPaths(xpath);
			}
		}
		// With no XPath, the candidates are all button, submit, reset and image inputs.
		t_list = new String[4];
		t_list[0] = "//input[@type='button']";
		t_list[1] = "//input[@type='submit']";
		t_list[2] = "//input[@type='reset']";
		t_list[3] = "//input[@type='image']";
		return t_list;
	}




	@SuppressWarnings("unchecked")
	@Override
	protected String getJsonElement(String target, String arg) {
		//正常
		if (target!=null &&arg!=null){
			arg_map=(HashMap)Tool.getObjectfromJSON(HashMap.class, "{"+target+"}");			
			arg_map.put("count", arg);
			
			return super.getJsonElement(null, null);
		}
		return super.getJsonElement(null, null);
	}

	@Override
	protected JPopupMenu getPopup(WebElementGetter wg, String cur_str){
		if(hasPath()){
			JPopupMenu t_pop=new JPopupMenu();
			t_pop.add(new JMenuItem(new InsertAction("\"id\":\"\"","AddID",wg,cur_str)));
			t_pop.add(new JMenuItem(new InsertAction("\"xpath\":\"//*[@id='']\"","AddXpath",wg,cur_str)));
			JMenu t_menu=new JMenu(Messages.getString("Click.4"));
			// Matches when 'input' opens the text or follows a '::', e.g. 'x::input[@id]'. Inputs
			// get the '@' text variants, and other elements get the text variants plus the tag
			// variant.
			if(cur_str.matches("(^[\\s\\S]*::|^)input[\\s\\S]*$")){
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("Click.14"),"EqualsText@",wg,cur_str)));
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("Click.13"),"ContainsText@",wg,cur_str)));
			}else{
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("Click.12"),"EqualsText",wg,cur_str)));
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("Click.11"),"ContainsText",wg,cur_str)));
				t_menu.add(new JMenuItem(new InsertAction(Messages.getString("Click.10"),"HasTag",wg,cur_str)));
			}
			t_pop.add(t_menu);
			return t_pop;
		}
		return null;
	}

}
