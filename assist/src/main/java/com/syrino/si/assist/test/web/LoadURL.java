/*
 * Opens the page named by the "url" argument, optionally puts "auth" credentials after the URL
 * scheme, then blocks until the page reports it has finished loading. getJsonElement rebuilds the
 * arguments from a target URL and auth text, and getFocussingElements fills "url" from the page
 * the driver is on. getTarget and getLabelAndParams expose those same two arguments for display.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class LoadURL extends PageAction {
	@Override
	protected void doCore(final WebDriver drv, WebElement elm) {
		String t_url=(String)this.arg_map.get("url");
		if (t_url==null){
			return;
		}
		// An alias that resolves to an empty string loads nothing.
		t_url = Tool.convert2Alias(t_url);
		if (t_url.length()==0){
			return;
		}
		String t_auth=(String)this.arg_map.get("auth");
		if (t_auth !=null && t_auth.length()>0){
			// Auth is applied only in the form word:word@; anything else is silently ignored and
			// the URL loads without it.
			if (t_auth.matches("^\\w+:\\w+@$")){
				Pattern t_pat = Pattern.compile("^(https?://)(.+)$");
				Matcher t_m = t_pat.matcher(t_url);
				if (t_m.find()){
					t_url = t_m.replaceFirst("$1" + Matcher.quoteReplacement(t_auth) +"$2");
				}
				Tool.logIfDebug(null, "Trying to add auth to URL." );
			}
		}
		drv.get(t_url);
		// Waits for document.readyState "complete"; any failure while waiting, timeout included,
		// is rethrown as TimeoutException.
		Wait<WebDriver> wait=new WebDriverWait(drv,this.getTimeout());
		ExpectedCondition<Boolean> u_ec = new ExpectedCondition<Boolean>(){
			public Boolean apply(WebDriver drv){
				JavascriptExecutor exe = (JavascriptExecutor) drv;
				Object t_state = exe.executeScript("return document.readyState");
				if (t_state.equals("complete")){
					return true;
				}else{
					return false;
				}
			}
		};
		try {
			wait.until(u_ec);
		}catch(Exception e){
			throw new TimeoutException(Messages.getString("LoadURL.1")  + e.getMessage());
		}
		return;
	}

	@Override
	protected String getTarget(){
		return (String)this.arg_map.get("url");
	}
	
	@Override
	protected ArrayList<String> getLabelAndParams() {
		// Yields the label, then the stored auth or "" when unset, then the expected auth format
		// as a hint.
		ArrayList<String> t_list2 = new ArrayList<String>();
		t_list2.add(Messages.getString("LoadURL.0"));
		Object t_auth = this.arg_map.get("auth");
		if (t_auth !=null){
			t_list2.add(t_auth.toString());
		}else{
			t_list2.add("");
		}
		t_list2.add("user:password@");
		return t_list2;
	}


	@Override
	protected String getJsonElement(String target, String arg) {
		if (target!=null && target.length()>0){
			// Replaces all earlier arguments; arg must be non-null whenever target is non-empty.
			arg_map = new HashMap<String,Object>();
			arg_map.put("url",target);
			// Auth is stored only when non-empty, so it is left out of the arguments rather than
			// kept blank.
			if (arg.length()>0){
				arg_map.put("auth",arg);
			}
		}
		return super.getJsonElement(null, null);
	}

	@Override
	protected boolean hasPath(){
		return false;
	}
	@Override
	protected boolean getFocussingElements(WebDriver drv, ArrayList<WebElement> el_list, ArrayList<String> xp_list,String xpaths) {
		// Records whatever page the driver shows now as the URL; with no driver the URL stays as
		// it was, and true is returned either way.
		if (drv !=null){
			arg_map.put("url", drv.getCurrentUrl());
		}
		return true;
	}

}
