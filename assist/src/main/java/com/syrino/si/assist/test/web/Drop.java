/*
 * Finishes a pointer drag. It locates the drop target with waitUntil, moves the pointer onto it
 * and releases the button there. A timeout while locating becomes a NotFoundException naming the
 * xpath and any itemID.
 */
package com.syrino.si.assist.test.web;

import java.util.ArrayList;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Action;
import org.openqa.selenium.interactions.Actions;

public class Drop extends PageAction {
  @Override
  public ArrayList<String> doAction(WebDriver drv) {
    try{
      WebElement toElm=waitUntil(drv);
      Actions xactions;
      xactions = new Actions(drv);
      // 解放
      xactions = new Actions(drv);
      // The move and the release are built into one composite Action and performed together.
      Action t_drop=xactions.moveToElement(toElm)
      	  			.release(toElm)
      	  			.build();
      t_drop.perform();
      return null;
    }catch(TimeoutException e){
        String target=this.getXpath();
        if(this.arg_map.containsKey("itemID")){
            target+=" itemID="+this.arg_map.get("itemID").toString();
        }
        throw new NotFoundException("\t\t"+"drop "+e.getMessage()+" ,where "+ target);
    }
  }
}
