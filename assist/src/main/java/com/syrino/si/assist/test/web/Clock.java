/*
 * Measures elapsed time between two actions. With empty options it records the current time, and
 * with options end it logs the milliseconds since then as an ftClock element, named by the value
 * argument or else the message argument.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.test.Tool;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

  public class Clock extends PageAction {
  /**
   * Static, so the start mark is shared by all instances; it is zero until a start action runs.
   */
  private static long s_start_time=0;
    @Override
    protected WebElement waitUntil(WebDriver drv) {
      return null;
    }
    @Override
    protected void doCore(WebDriver drv,WebElement elm) {
    	if(this.options.length()==0){
    		s_start_time=System.currentTimeMillis();
    	}else if("end".equals(this.options)){
    		long t_end=System.currentTimeMillis();
    		String t_msg=(String)this.arg_map.get("value");
    		if(t_msg==null){
    			t_msg=(String)this.arg_map.get("message");
    		}
    		if(t_msg==null){
    			t_msg="";
    		}else{
    			t_msg = new StringBuilder(" name=\"").append(t_msg).append("\"").toString();
    		}
	    	Tool.logForTesting(null, new StringBuilder("<ftClock millisecs=\"").append(Long.toString(t_end-s_start_time)).append("\"").append(t_msg).append("/>").toString());
	    }
    }
}
