/*
 * Hands VCentral.prepare a map from the jpath argument to the value argument, which must already
 * be a map of strings. No page element is located, since waitUntil returns null.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.VCentral;

import java.util.HashMap;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class DBSetter extends PageAction {
    @Override
    protected WebElement waitUntil(WebDriver drv) {
      return null;
    }
  @Override
  public void doCore(WebDriver drv,WebElement elm) {
  	HashMap<String, Object> t_map=new HashMap<String, Object>();
  	String t_jpath=getArg("jpath").toString();
  	@SuppressWarnings("unchecked")
	HashMap<String,String> t_val=(HashMap<String,String>)getArg("value");
  	t_map.put(t_jpath,t_val);
      VCentral.prepare(t_map); 
  }
}
