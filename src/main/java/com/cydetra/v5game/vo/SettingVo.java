/*
 * Fields only, with no parsing: the booleans start false and downUpperLimit starts at 0 until set.
 */
package com.cydetra.v5game.vo;

/** Settings kept in SharedPreferences (see SharedPreferencesUtils). */
public class SettingVo {
	public boolean versionUpate;
	public boolean softUpate;
	public boolean isPush;
	public int downUpperLimit;
}
