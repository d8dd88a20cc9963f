/*
 * Mutable holder for one offer, keeping eleven string fields with a getter and a setter for each
 * and no parsing or checks; every field stays null until it is set.
 */
package com.zendatro.facebookoffers;

public class FacebookOffer {
	/**
	 * The fields are package-private, so code in the same package can read or write them without
	 * the accessors.
	 */
	String localPage;
	String offerId;
	String ownerId;
	String offerTitle;
	/**
	 * Expiry is kept as raw text; no date handling happens in this class.
	 */
	String expTime;
	String imageUrl;
	String couponType;
	String terms;
	String rLink;
	String rCode;
	String fbLink;
	
	public String getLocalPage() {
		return localPage;
	}
	public void setLocalPage(String localPage) {
		this.localPage = localPage;
	}
	public String getOfferId() {
		return offerId;
	}
	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getOfferTitle() {
		return offerTitle;
	}
	public void setOfferTitle(String offerTitle) {
		this.offerTitle = offerTitle;
	}
	public String getExpTime() {
		return expTime;
	}
	public void setExpTime(String expTime) {
		this.expTime = expTime;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getCouponType() {
		return couponType;
	}
	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}
	public String getTerms() {
		return terms;
	}
	public void setTerms(String terms) {
		this.terms = terms;
	}
	/**
	 * Accessor names keep the field's lower-case r, as in getrLink and getrCode.
	 */
	public String getrLink() {
		return rLink;
	}
	public void setrLink(String rLink) {
		this.rLink = rLink;
	}
	public String getrCode() {
		return rCode;
	}
	public void setrCode(String rCode) {
		this.rCode = rCode;
	}
	public String getFbLink() {
		return fbLink;
	}
	public void setFbLink(String fbLink) {
		this.fbLink = fbLink;
	}
}
