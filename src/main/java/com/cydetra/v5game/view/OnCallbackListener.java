/*
 * Lets a caller hand a map of named values to a listener.
 */
package com.cydetra.v5game.view;

import java.util.Map;

public interface OnCallbackListener {
	public void onCallback(Map<String,Object> parm);
}
