/*
 * Checked exception that carries only a message.
 */
package com.syrino.si.assist.test.web;

public class EndlessException extends Exception {
  public EndlessException(String msg){
    super(msg);
  }
}
