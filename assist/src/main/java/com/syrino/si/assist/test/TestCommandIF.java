/*
 * Defines one test command: an id and its test case, a target class and method with a static flag
 * and varargs position, return and argument type tables with per-argument status flags, plus
 * preExec and a log name.
 */
package com.syrino.si.assist.test;

public interface TestCommandIF {

	public int getId();
	
	public String getTestCase();
	
	public String getSubject();
	
	public void setSubject(String subject);
	
	public String getClassName();
	
	public void setClassName(String cls);
	
	public String getMethodName();
	
	public void setMethod(String methodName, boolean is_static, int varargspos);
	
	public int varArgsPos();
	
	public boolean isStatic();
	
	public String getReturnType();
	
	public void setReturnType(String atype);
		
	public String[][] getArgTypes();
	
	public void	setArgTypes(String[][] atypes);
	
	public boolean getArgStatus(int i);
	
	public void setArgStatus(int i, boolean newState);
	
	public boolean isAutomatic();
	
	public void preExec();
	
	public String getName4Log();
}
