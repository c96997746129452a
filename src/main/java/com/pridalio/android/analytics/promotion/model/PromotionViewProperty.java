/*
 * Holds the layout settings for one promotion image: pixel size, horizontal ratios for portrait
 * and landscape, a margin with its type, a background image URL and the four edges of a click
 * area. createWithMap fills the size, ratios and margin fields from a JSON object. The URL and
 * click-area fields are set only through their setters. A JSON read error is logged, and the
 * partly filled object is still returned.
 */
package com.pridalio.android.analytics.promotion.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionViewProperty {
	String mBackgroundImageUrl;
	float mMargin;
	String mMarginType;
	int mImageWidth;
	int mImageHeight;

	/**
	 * Separate ratios let the caller pick one by screen orientation; both stay 0 unless set.
	 */
	float mPortImgHorizontalRatio;
	float mLandImgHorizontalRatio;

	/**
	 * The click-area edges are floats, so they may be fractions rather than pixels; nothing here
	 * checks their range.
	 */
	float mTopOfClickArea;
	float mLeftOfClickArea;
	float mBottomOfClickArea;
	float mRightOfClickArea;

	public String getBackgroundImageUrl() {
		return mBackgroundImageUrl;
	}

	public float getPortImgHorizontalRatio() {
		return mPortImgHorizontalRatio;
	}

	public void setPortImgHorizontalRatio( float _portImgHorizontalRatio ) {
		mPortImgHorizontalRatio = _portImgHorizontalRatio;
	}

	public float getLandImgHorizontalRatio() {
		return mLandImgHorizontalRatio;
	}

	public void setLandImgHorizontalRatio( float mLandImgHorizontalRatio ) {
		this.mLandImgHorizontalRatio = mLandImgHorizontalRatio;
	}

	public float getMargin() {
		return mMargin;
	}

	public String getMarginType() {
		return mMarginType;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public float getTopOfClickArea() {
		return mTopOfClickArea;
	}

	public float getLeftOfClickArea() {
		return mLeftOfClickArea;
	}

	public float getBottomOfClickArea() {
		return mBottomOfClickArea;
	}

	public float getRightOfClickArea() {
		return mRightOfClickArea;
	}

	public void setBackgroundImageUrl( String _url ) {
		mBackgroundImageUrl = _url;
	}

	public void setMargin( float _margin ) {
		mMargin = _margin;
	}

	public void setMarginType( String mMarginType ) {
		this.mMarginType = mMarginType;
	}

	public void setImageWidth( int mImageWidth ) {
		this.mImageWidth = mImageWidth;
	}

	public void setImageHeight( int mImageHeight ) {
		this.mImageHeight = mImageHeight;
	}

	public void setTopOfClickArea( float mTopOfClickArea ) {
		this.mTopOfClickArea = mTopOfClickArea;
	}

	public void setLeftOfClickArea( float mLeftOfClickArea ) {
		this.mLeftOfClickArea = mLeftOfClickArea;
	}

	public void setBottomOfClickArea( float mBottomOfClickArea ) {
		this.mBottomOfClickArea = mBottomOfClickArea;
	}

	public void setRightOfClickArea( float mRightOfClickArea ) {
		this.mRightOfClickArea = mRightOfClickArea;
	}

	/**
	 * Keys are read in order, and the first missing or mistyped key stops the rest. For example,
	 * if "height" is absent, width is kept and height, both ratios and the margin stay 0, with
	 * marginType null. A "margin" value that is present but not numeric makes Float.parseFloat
	 * throw NumberFormatException, which the JSONException handler does not catch.
	 */
	public static PromotionViewProperty createWithMap( JSONObject map ) {
		final PromotionViewProperty viewProperty = new PromotionViewProperty();
		try {
			viewProperty.setImageWidth( map.getInt( "width" ) );
			viewProperty.setImageHeight( map.getInt( "height" ) );
			// getDouble is narrowed to float, so very precise ratios lose digits.
			viewProperty.setPortImgHorizontalRatio( (float) map.getDouble( "portImgHorizontalRatio" ) );
			viewProperty.setLandImgHorizontalRatio( (float) map.getDouble( "landImgHorizontalRatio" ) );
			// getString turns a JSON number into text, so the margin may arrive as a number or as
			// a numeric string.
			viewProperty.setMargin( Float.parseFloat(map.getString( "margin" ) ) );
			viewProperty.setMarginType( map.getString( "marginType" ) );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return viewProperty;
	}
}
