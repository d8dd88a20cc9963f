/*
 * Holds a parent page and a local page string through plain getters and setters.
 */
package com.zendatro.facebookoffers;

public class FBOfferPage {
	String parentPage;
	String localPage;
	
	public String getParentPage() {
		return parentPage;
	}
	public void setParentPage(String parentPage) {
		this.parentPage = parentPage;
	}
	public String getLocalPage() {
		return localPage;
	}
	public void setLocalPage(String localPage) {
		this.localPage = localPage;
	}	
}
