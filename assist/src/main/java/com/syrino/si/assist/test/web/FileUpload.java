/*
 * Uploads a file by typing its path into a file input element, followed by a newline. Without an
 * xpath it targets input elements of type file. getJsonElement rebuilds arg_map from a JSON member
 * list and records the path under file, where doCore and getLabelAndParams read it. The popup menu
 * offers a Select File item only while a path is set.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class FileUpload extends PageAction {
  @Override
  protected void doCore(WebDriver drv, WebElement elm) {
    if(elm!=null){
      Object t_file=arg_map.get("file");
      elm.sendKeys(t_file.toString()+"\n");
    }else{
      // A missing element is reported with the target rather than ignored.
      throw new NotFoundException("FileNotFound:"+this.getTarget());
    }
  }
  @Override
  protected ArrayList<String> getLabelAndParams() {
    //  {"label","data1","data2",...}
    final ArrayList<String> t_list2 = new ArrayList<String>();
    t_list2.add("File Name");
    Object t_file=arg_map.get("file");
    // Without a file entry, the list holds only the label.
    if(t_file!=null)t_list2.add(t_file.toString());
    return t_list2;
  }
  
  @Override
  protected String[] getFocussingXPaths(String xpath) {
    if(xpath!=null && xpath.length()>0){
      if(xpath.startsWith("//")){
        return new String[] {xpath};
      }else{
        // A relative path is prefixed with // so that it matches at any depth.
        return new String[] {"//"+xpath};
      }
    }else{
      return new String[] {"//input[@type='file']"};
    }
  }
  @Override
  protected String getJsonElement(String target,String arg){
    if(target!=null && arg!=null){
      // target must be JSON members without the surrounding braces; the parsed map replaces
      // arg_map entirely before the file path is added.
      this.arg_map = (HashMap<String, Object>)Tool.getObjectfromJSON(HashMap.class, "{"+target+"}");
      this.arg_map.put("file",arg);
    }
    // The superclass is called with nulls after arg_map has been rebuilt.
    return super.getJsonElement(null,null);
  }
  //---------- Get Menu -------
  @Override
  protected JPopupMenu getPopup(WebElementGetter wg,String cur_str){
      if(hasPath()){
          JPopupMenu t_pop=new JPopupMenu();
          t_pop.add(new JMenuItem(new InsertAction("Select File","SelectFile",wg,cur_str)));
          return t_pop;
      }else{
          return null;
      }
  }
}
