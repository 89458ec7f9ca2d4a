/*
 * Holds a single shared int, -1, that marks an integer value as not set.
 */
package com.teltavel.redmine.consts;

public class NumberConsts {
	// 未設定値
	public static final int DEFAULT_INTEGER = -1;

}
