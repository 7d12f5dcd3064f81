// Stand-in for the eG agent's com.eg.EgDateInfo; the agent itself can't be had here.
package com.eg;

import java.util.Date;

public class EgDateInfo {

	/**
	 * @return the current date and time as text.
	 */
	public String egetDate() {
		return new Date().toString();
	}
}
