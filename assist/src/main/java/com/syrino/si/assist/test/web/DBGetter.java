/*
 * Hands VCentral.prepare a single pair: the jpath argument mapped to the value argument as text.
 * No page element is located, since waitUntil returns null. The action declares itself assertable.
 * Its expected pattern is the literal true when the value is a select statement, and otherwise the
 * value passed through convertReg.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.VCentral;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class DBGetter extends PageAction {
    @Override
    protected WebElement waitUntil(WebDriver drv) {
      return null;
    }
  @Override
  public void doCore(WebDriver drv,WebElement elm) {
  	HashMap<String, Object> t_map=new HashMap<String, Object>();
  	String t_jpath=getArg("jpath").toString();
  	String t_val=getArg("value").toString();
  	t_map.put(t_jpath,t_val);
      VCentral.prepare(t_map); 
    }
    @Override
    protected boolean assertable() {
      return true;
    }
    @Override
    protected ArrayList<String> getRegs(){
      if(!assertable())return null;
      if(arg_map.get("value")!=null){
          ArrayList<String> t_list = new ArrayList<String>();
          String t_reg=arg_map.get("value").toString();
          // Lower-casing makes the check case-insensitive; at least one whitespace character must
          // follow select, so "select *" counts as a query but "select*" does not.
          if(t_reg.toLowerCase().matches("^select\\s+.*$")){
              t_list.add("true");
          }else{
              t_list.add(convertReg(arg_map.get("value").toString()));
          }
          return t_list;
      }
      return null;
    }    
}
