/*
 * Waits for a page condition named by the step's expected value and returns what it observed,
 * throwing TimeoutException or NotFoundException when the wait runs out. doAction picks a branch:
 * the 'Alert' option reads and accepts an alert, and 'ToWindow' switches to a window whose title
 * matches. Keyword values such as visible=true or enabled=false poll element state, and any other
 * value polls an element's text, an attribute or the page title against a regular expression or a
 * numeric comparison. The anonymous wait conditions share the fields cur_reg and temp_result with
 * doAction, so the last observed value can go into the failure message. The other overrides adapt
 * the parent's element search, labels, JSON building and popup menu to the Alert and ToWindow
 * options.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.run.VCentral;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPopupMenu;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class CheckFor extends PageAction {
	/**
	 * Last value a wait condition saw, such as a window title, element text or the active element.
	 * It is reset to null on each doAction call and then written into failure messages.
	 */
	private String temp_result;
	/**
	 * Expected value after convertReg. It is a field because the anonymous wait conditions read it
	 * on every poll.
	 */
	private String  cur_reg;



/**
 * テスト対象ページからの応答を取得する。
 * 取得出来るまで繰り返し試行し、未取得の場合例外を投げる。
 * ただし、指定の正規表現が、":SKIP"だった場合、ダミーを返し、処理しない。
 */
	@Override
	public final ArrayList<String>  doAction(WebDriver drv){
		
		// This wait uses getTimeout() and serves the alert, focus and text checks. The
		// element-state checks and the window search build their own waits on s_localTimeout.
		Wait<WebDriver> wait = new WebDriverWait(drv, getTimeout());		
		ArrayList<String> result=new ArrayList<String>();
		cur_reg=convertReg(java.util.Objects.toString(arg_map.get("value"), null));
		
		//<SKIP>指定時は処理しない
		if(":SKIP".equals(cur_reg)){
			// A single empty entry stands for a skipped check, so callers still get a one-element
			// result.
			result.add("");
			return result;
		}
		// Cleared so that a value left from an earlier call cannot reach this call's error
		// message.
		temp_result=null;

		
		if("Alert".equals(options)){
			// alertの確認（メッセージを取得し、アラートを閉じる）
			try{
				if("(?!.+)".equals(cur_reg)){
					// prohibitedのアラートだった場合、タイムオーバー正常、アサートは期待されているのでここで終わり。
					try{
						Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
						wait2.until(ExpectedConditions.alertIsPresent());	
					}catch (TimeoutException e) {
						result.add("");
						return result;
					}
				}else{
					wait.until(ExpectedConditions.alertIsPresent());
				}
			}catch (TimeoutException e) {
				// The original wait message is kept inside a two-tab-prefixed text, like the other
				// failure messages here.
				throw new TimeoutException("\t\tAlert not found: msg="+e.getMessage());
			}
			// Accepting the alert closes it, so a later step does not meet the same alert. Its
			// text becomes the single result entry.
			Alert t_alert=drv.switchTo().alert();
			String t_str=t_alert.getText();
			t_alert.accept(); //確認済み
			result.add(t_str);
		}else if("ToWindow".equals(options)){
			// Windowの確認（タイトルが期待値に一致するものがあるか？）
			if(getArg("title")!=null){
				// For ToWindow the expected title comes from the 'title' argument and replaces the
				// converted value.
				cur_reg=getArg("title").toString();
			}else{
				throw new NotFoundException("\t\tWindow Title not found:");
			}
			// The starting handle lets the condition switch back after each window whose title
			// does not match.
			final String wid=drv.getWindowHandle();
			final Pattern w_pat=Pattern.compile(cur_reg);
			// Tries each open window in turn. Returning null makes WebDriverWait poll again, just
			// as false would, so the search repeats until a title matches or s_localTimeout runs
			// out. find() accepts a partial match, e.g. title 'Order list - Shop' passes for
			// pattern 'Order list'.
			ExpectedCondition<Boolean> t_ec= new ExpectedCondition<Boolean>(){
				@Override
				public Boolean apply(WebDriver drv){
					Set<String> w_ids=drv.getWindowHandles();
					for(String s:w_ids){
						drv.switchTo().window(s);
						temp_result=drv.getTitle();
						Matcher t_m=w_pat.matcher(temp_result);
						if(t_m.find()){
							// 指定ウインドウが選択済みの状態を保持するためここでは戻さない。
							return true;
						}
						drv.switchTo().window(wid);
					}
					return null;
				}
			};	
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				wait2.until(t_ec);
				// Returns null rather than a list, and the matched window stays the current one
				// for the following steps.
				return null;
			} catch (TimeoutException e) {
				throw new TimeoutException("\t\tWindow not found:msg="+e.getMessage());
			}
				
			
		// 可視状態が期待値か否かを調べる
		}else if("visible=true".equals(cur_reg.toLowerCase())){
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				// Passes once an element found by the locator is displayed. The result then holds
				// the keyword itself.
				wait2.until(ExpectedConditions.visibilityOfElementLocated(getLocator()));
				result.add("visible=true");
				return result;
			} catch (TimeoutException e) {
				// In these branches, failure messages append itemID when the argument map holds
				// one.
				String target=getTarget();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new TimeoutException("\t\tcheckfor "+target+" : "+Messages.getString("CheckFor.7"));

			}
		}else if("visible=false".equals(cur_reg.toLowerCase())){
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				// invisibilityOfElementLocated also passes when no element matches the locator at
				// all.
				wait2.until(ExpectedConditions.invisibilityOfElementLocated(getLocator()));
				result.add("visible=false");
				return result;
			} catch (TimeoutException e) {
				String target=getXpath();
				
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new TimeoutException("\t\tcheckfor "+target+" : "+Messages.getString("CheckFor.2"));
			}
		// イネーブル状態が期待値か否かを調べる
		}else if("enabled=true".equals(cur_reg.toLowerCase())){
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				ExpectedCondition<Boolean>t_ec=new ExpectedCondition<Boolean>(){
					@Override
					public Boolean apply(WebDriver drv){
						// Passes as soon as any located element is enabled. An empty match list
						// returns false, so polling goes on.
						for(WebElement elm:drv.findElements(getLocator())){
							if(elm.isEnabled()){
								return true;
							}
						}
						return false;
					}
				};
				wait2.until(t_ec);
				result.add("enabled=true");
				return result;
			} catch (TimeoutException e) {
				String target=getXpath();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new TimeoutException("\t\tcheckfor "+target+" : "+Messages.getString("CheckFor.3"));
			}
		}else if("enabled=false".equals(cur_reg.toLowerCase())){
			// イネーブル状態が期待値か否かを調べる
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				ExpectedCondition<Boolean>t_ec=new ExpectedCondition<Boolean>(){
					@Override
					public Boolean apply(WebDriver drv){
						// Inverse rule: fails while any located element is enabled and passes when
						// none is. Zero matches therefore returns true at once.
						for(WebElement elm:drv.findElements(getLocator())){
							if(elm.isEnabled()){
								return false;
							}
						}
						return true;
					}
				};
				wait2.until(t_ec);
				result.add("enabled=false");
				return result;
			} catch (TimeoutException e) {
				String target=getXpath();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new TimeoutException("\t\tcheckfor "+target+" : "+Messages.getString("CheckFor.4"));
			}
		// セレクション状態が期待値か否かを調べる
		}else if("selected=true".equals(cur_reg.toLowerCase())){
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				// elementToBeSelected waits until the located element reports isSelected().
				wait2.until(ExpectedConditions.elementToBeSelected(getLocator()));
				result.add("selected=true");
				return result;
			} catch (TimeoutException e) {
				String target=getXpath();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new TimeoutException("\t\tcheckfor "+target+" : "+Messages.getString("CheckFor.7"));
			}
		}else if("selected=false".equals(cur_reg.toLowerCase())){
			try {
				Wait<WebDriver> wait2 = new WebDriverWait(drv, s_localTimeout);
				ExpectedCondition<Boolean>t_ec=new ExpectedCondition<Boolean>(){
					@Override
					public Boolean apply(WebDriver drv){
						// Passes only when no located element is selected. As with enabled=false,
						// zero matches passes.
						for(WebElement elm:drv.findElements(getLocator())){
							if(elm.isSelected()){
								return false;
							}
						}
						return true;
					}
				};
				wait2.until(t_ec);
				result.add("selected=false");
				return result;
			} catch (TimeoutException e) {
				String target=getXpath();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new TimeoutException("\t\tcheckfor "+target+"is selected.");
			}
			// フォーカス状態が期待値か否かを調べる
		}else if("focused=true".equals(cur_reg.toLowerCase())){
			ExpectedCondition<Boolean> t_ec=new ExpectedCondition<Boolean>(){
				@Override
				public Boolean apply(WebDriver drv){
					// An element counts as focused when it equals the driver's current active
					// element.
					for(WebElement elm:drv.findElements(getLocator())){
						if(elm.equals(drv.switchTo().activeElement())){
							return true;
						}
					}
					// On a miss, the active element's string form is kept for the
					// NotFoundException message.
					temp_result=drv.switchTo().activeElement().toString();
					return false;
				}
			};
			try {
				// Uses the getTimeout() wait rather than s_localTimeout, and a timeout is rethrown
				// as NotFoundException.
				wait.until(t_ec);
				result.add("focused=true");
				return result;
			} catch (TimeoutException e) {
				String target=getXpath();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new NotFoundException("\t\tcheckfor "+target+" msg="+e.getMessage()+" >>"+temp_result+Messages.getString("CheckFor.10"));
			}
		//基本動作（テキストが期待値に一致するか）
		}else{
			// Compiled once, outside the condition, because the condition runs again on every
			// poll.
			final Pattern r_pat=Pattern.compile(cur_reg);
			ExpectedCondition<Boolean> t_ec= new ExpectedCondition<Boolean>(){
				@Override
				public Boolean apply(WebDriver drv){
					String t_str=null;
					//タイトルの取得
					if("//title".equals(getXpath())){
						t_str=drv.getTitle();
					}else{
						// findElement throws when nothing matches. WebDriverWait ignores
						// NotFoundException by default, so a missing element only leads to another
						// poll.
						WebElement elm=drv.findElement(getLocator());
						String t_getter=(String)arg_map.get("getter");						

						// A getter such as '@value' reads the 'value' attribute. Without a getter,
						// or with one not starting with '@', the element's visible text is used.
						if(t_getter!=null&&t_getter.startsWith("@")){
							String t_attr=t_getter.substring(1);
							t_str =elm.getAttribute(t_attr);
						}else{
							t_str =elm.getText();
						}
					}
					
					temp_result=t_str;
					if(t_str!=null){
						// Exact numeric form: '$=12.5' passes only when the text is exactly
						// '12.5', compared as strings, so '12.50' fails.
						if(cur_reg.matches("^\\$=+[0-9\\.]+$")){
							return cur_reg.equals("$="+temp_result);
						}else if(cur_reg.matches("^\\$[<>=]+[0-9\\.]+$")){
							//大小関係
							if(cur_reg.startsWith("$<")){
								// '$<=' is tested inside the '$<' case. Both call lessThan with
								// the number taken by pickNumber, and the third argument is true
								// only for '$<='.
								if(cur_reg.startsWith("$<=")){
									return VCentral.lessThan(t_str,VCentral.pickNumber(cur_reg),true,false);
								}else{
									return VCentral.lessThan(t_str,VCentral.pickNumber(cur_reg),false,false);
								}
							}else{
								if(cur_reg.startsWith("$>")){
									if(cur_reg.startsWith("$>=")){
										return VCentral.greaterThan(t_str,VCentral.pickNumber(cur_reg),true,false);
									}else{
										return VCentral.greaterThan(t_str,VCentral.pickNumber(cur_reg),false,false);
									}
								}else{
									// Other operator mixes that still fit the pattern, such as
									// '$=>5' or '$=<5', reach equalN.
									return VCentral.equalN(t_str,VCentral.pickNumber(cur_reg),false);
								}
							}
						}else{
							// Any other value is a regular expression searched with find(), so a
							// match anywhere in the text passes.
							Matcher t_m=r_pat.matcher(t_str);
							if(t_m.find()){
								return true;
							}
						}
					}
					// The suffix is added only when the check fails, so the final message shows
					// what was seen. A null text gives 'null' followed by the suffix.
					temp_result+=Messages.getString("CheckFor.11");
					
					return false;
				}
			};
			try {
				wait.until(t_ec);
			} catch (TimeoutException e) {
				String target=getXpath();
				if(arg_map.containsKey("itemID")){
					target+=" itemID="+arg_map.get("itemID").toString();
				}
				throw new NotFoundException("\t\tcheckfor "+target+" msg="+e.getMessage()+" >> "+temp_result+Messages.getString("CheckFor.13")+getXpath());
			}
			// On success the single result entry is the matching text, attribute value or title.
			result.add(temp_result);
	
		}
		return result;
	}

	
	@Override
	protected final String getXpath(){
		// Strips placeholder predicates from the parent's XPath. For example,
		// '//input[@name='$VAR']' and '//div[contains(@class,'$VAR')]' both lose the bracketed
		// part, so the returned path no longer carries '$VAR'.
		String t_path=super.getXpath();
		Pattern t_pat=Pattern.compile("\\[contains\\([@\\w\\-\\.]+?,'\\$VAR'\\)\\]");
		Matcher t_m=t_pat.matcher(t_path);
		if(t_m.find()){
			t_path=t_m.replaceAll("");
		}
		Pattern t_pat2=Pattern.compile("\\[[@\\w\\-\\.]+?='\\$VAR'\\]");
		t_m=t_pat2.matcher(t_path);
		if(t_m.find()){
			t_path=t_m.replaceAll("");
		}
		return t_path;
	}
	@Override
	protected String getTarget(){
		if("Alert".equals(options)){
			arg_map.get("message");
		}
		return super.getTarget();
	}
	@Override
	protected boolean assertable(){
		// Window switching is not asserted, and its doAction result is null.
		if("ToWindow".equals(options)){
			return false;
		}
		return true;
	}
	@Override
	protected boolean hasPath(){
		//対象のxpath に対し、この動作が適応可？
		if("Alert".equals(options)){
			//ターゲットを持たない
			return false;
		}
		return true;
	}
	@Override
	protected boolean getFocussingElements(WebDriver drv,ArrayList<WebElement> el_list,ArrayList<String> xp_list,String xpath){
 		if("ToWindow".equals(options)){
			if(drv!=null){
				//Window判別用処理の時
				Set<String>w_ids=drv.getWindowHandles();
				for(String s:w_ids){
					xp_list.add(s);
				}
			}
			return true;
		// アラート表示時はtrueを返す。そのうえで、メッセージを取得し、ウインドウハンドルを要素リストに加える。
		}else if("Alert".equals(options)){
			if(drv!=null){
				try{
					// switchTo().alert() throws NoAlertPresentException when no alert is open,
					// which leaves xp_list and arg_map unchanged.
					Alert t_alert=drv.switchTo().alert();
					xp_list.add(drv.getWindowHandle());
					arg_map.put("message", t_alert.getText());
				}catch(NoAlertPresentException npa){
					// アラートが無い場合は何もしない
				}
			}
			return true;
		}
		return super.getFocussingElements(drv, el_list, xp_list, xpath);
	}
	
	@Override
	 protected String[] getFocussingXPaths(String xpath){
		if ("ToWindow".equals(options) || "Alert".equals(options)) {
			super.getFocussingXPaths(xpath);
		}
		if (xpath != null && xpath.length() > 0) {
			// '//title' is returned as it is, so the text check can recognise it and read the page
			// title instead.
			if ("//title".equals(xpath)) {
				// タイトルの取得用xpath。判別ようにリテラルのみが返る。
				return new String[]{xpath};
			} else {
				// 対象のxpath についてのみに絞ったフィルタ。
				return super.getFocussingXPaths(xpath);
			}
		}
		// With no XPath, the candidates are elements with an id plus elements that have a name but
		// no id, so no element is listed twice.
		return new String[]{
				"//*[@id]",
				"//*[@name][not(@id)]"
		};
	}
	
	
	@Override
	protected ArrayList<String> getLabelAndParams(){
		// ToWindow gets a fixed label only, and plain CheckFor appends the expected value to the
		// parent's list. Alert and any other option yield null.
		switch(options){
		case "ToWindow":
			ArrayList<String> t_list=new ArrayList<String>();
			t_list.add(Messages.getString("CheckFor.8"));
			return t_list;
		case "Alert":
			return null;
		case "CheckFor":
			ArrayList<String> t_list2=super.getLabelAndParams();

			t_list2.add((String)arg_map.get("value"));
			return t_list2;
		default:
			return null;
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	protected String getJsonElement(String target,String arg){
		// The old title is read before arg_map is replaced by the parsed target, so it still
		// reaches 'value' for ToWindow.
		Object t_title=arg_map.get("title");
		//正常系
		if(target!=null&&target.length()>0){
			// target is a JSON body without braces, so it is wrapped before parsing, e.g.
			// '"id":"name"' becomes a map with key id.
			arg_map=(HashMap)Tool.getObjectfromJSON(HashMap.class, "{"+target+"}");			
		}
		if("ToWindow".equals(options)&& t_title!=null){
			arg_map.put("value", t_title.toString());
		}else if("Alert".equals(options)){
			// For Alert the raw target text is stored as the message.
			arg_map.put("message", target);
		}
		if(arg!=null){
			// A non-null arg is written last, so it overrides any value set above.
			arg_map.put("value",arg);
		}
		// The parent is called with null arguments after arg_map has been rebuilt here.
		return super.getJsonElement(null,null);
	}
	@Override
	protected JPopupMenu getPopup(WebElementGetter wg, String target){
		// Only plain CheckFor steps with a target path get the parent's popup. Alert and ToWindow
		// get none.
		if (hasPath()&&"CheckFor".equals(options)) {
			return super.getPopup(wg, target);
		}
		return null;
	}
}
