// Stand-in for the eG agent's com.eg.EgConfigInfo; the agent itself can't be had here.
package com.eg;

public class EgConfigInfo {

	private String component = null;

	public EgConfigInfo(String component) {
		this.component = component;
	}
}
