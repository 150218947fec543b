package com.syrino.si.assist.test;

/**
 * Pseudo class for any constructor class
 * 任意のコンストラクタクラス用の擬似クラス。
 * 
 *
 */
public class AnyConstructor {
	/**
	 * Returns null as a constructed object;
	 * 生成オブジェクトとしてNullを返す。
	 * 
	 * @return Object obj {@code null}
	 */
    public Object create(){
    	// Always returns null, so callers get no instance from this placeholder.
    	return null;
    }
}
