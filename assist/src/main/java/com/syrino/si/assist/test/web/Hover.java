/*
 * Hovers over the located element by moving the pointer onto it. Input elements instead receive an
 * empty sendKeys. When no element was found, it raises NotFoundException with the target and any
 * itemID.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class Hover extends PageAction {
    @Override
    protected void doCore(WebDriver drv,WebElement elm) {
        if(elm != null){
            if("input".equals(elm.getTagName())){
                elm.sendKeys("");
            }else{
                Actions builder = new Actions(drv);
                builder.moveToElement(elm).perform();
            }
            return ;
        }
        String target=getTarget();
        if(this.arg_map.containsKey("itemID")){
            target+=" itemID="+this.arg_map.get("itemID").toString();
        }
        // The message text comes from the Click.1 resource entry.
        throw new NotFoundException("\t\t"+"hover "+Messages.getString("Click.1")+ target);
    }
}
