/*
 * Declares the accessors through which an argument record exposes its test identifiers, and reads
 * or replaces its stored text fields and one boolean flag.
 */
package com.syrino.si.assist.test;

/**
 * Interface of {@code ArgumentRecord} class<br>
 * 引数[[ArgumentRecord]]クラスのインターフェイス。
 * 
 *
 */
public interface ArgumentIF {
	
	/**
	 * Unlike the members below, these three identifier getters have no matching setters here.
	 */
	public String getTestCase();
    
    public String getId();
    
    public int getTestID();
    
    public abstract String getStack();
    
    public abstract void setStack(String stack);
    
    public abstract String getClassName();
    
    public abstract void setClassName(String className);

    public abstract String getJSON();

    public abstract void setJSON(String json);
    
    public abstract boolean isPOJO();

    public abstract void setPOJO(boolean f);

}
