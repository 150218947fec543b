/*
 * Registers the step's 'value' list with VCentral.prepare under the key 'exec before'. No page
 * element is needed, so waitUntil returns null and doCore ignores drv and elm.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.VCentral;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class BeforeAction extends PageAction {

	@Override
	protected WebElement waitUntil(WebDriver drv){
		//不使用
		return null;
	}

	@Override
	public void doCore(WebDriver drv, WebElement elm) {
		HashMap<String,Object> t_map=new HashMap<String,Object>();
		@SuppressWarnings("unchecked")
		ArrayList<String> t_val = (ArrayList<String>)getArg("value"); 
		t_map.put("exec before",t_val );
		VCentral.prepare(t_map);
	}

}
