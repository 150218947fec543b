package com.syrino.si.assist.test;

/**
 *  Interface of {@code AssertRecord} class<br>
 *  検査[AssertRecord]クラスのインターフェイス。
 * 
 * 
 *
 */
public interface AssertIF {
}
