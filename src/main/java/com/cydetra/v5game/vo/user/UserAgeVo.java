/*
 * Plain holder with no parsing; age is 0 until it is set.
 */
package com.cydetra.v5game.vo.user;

/** An age range choice: its string resource id. */
public class UserAgeVo {
	public int age;
}
