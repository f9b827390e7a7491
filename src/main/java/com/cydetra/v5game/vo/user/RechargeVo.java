/*
 * Plain fields with no parsing; the date is left as text.
 */
package com.cydetra.v5game.vo.user;

/** A recharge record. */
public class RechargeVo {
	public String rechargeDate;//yyyyMMddHHmmss
	public String chargeInfo;
}
