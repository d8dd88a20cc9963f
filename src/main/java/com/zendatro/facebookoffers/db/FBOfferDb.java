/*
 * An SQLiteOpenHelper for "offers.db" at schema version 15 that defines the table and column names
 * FBOfferAdapter uses, along with their create statements. onCreate builds three tables. onUpgrade
 * drops all three and rebuilds them, so any version bump discards every stored row. Each table has
 * an autoincrement OId key, and every data column is text not null.
 */
package com.zendatro.facebookoffers.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FBOfferDb extends SQLiteOpenHelper {

	public FBOfferDb(Context context) {
		// Raising 15 makes onUpgrade run on existing databases, which wipes them; with the default
		// helper behaviour, opening a database whose stored version is above 15 fails on
		// downgrade.
		super(context, dbName, null, 15);
	}

	// DB metadata
	private static final String dbName = "offers.db";

	// Offers
	public static final String TABLE_OFFERS = "offers";
	/**
	 * The only data column of the offers table.
	 */
	public static final String KEY_OFFERS = "FBid";

	// Offers details
	public static final String TABLE_OFFERS_DETAIL = "offers_detail";
	/**
	 * post_id has no unique constraint; the adapter's lookup before each insert is what keeps one
	 * row per post.
	 */
	public static final String KEY_ID = "post_id";
	public static final String KEY_O_NAME = "offer_name";
	public static final String KEY_O_CNAME = "offer_cname";
	public static final String KEY_EXP_TIME = "exp_time";
	public static final String KEY_EXP_STRING = "exp_string";
	public static final String KEY_IMAGE_URL = "image_url";
	public static final String KEY_C_TYPE = "coupon_type";
	public static final String KEY_TERMS = "terms";
	public static final String KEY_RLINK = "r_link";
	public static final String KEY_RCODE = "r_code";
	public static final String KEY_LINK = "link";
	public static final String KEY_ADD_DATE = "c_date";

	/**
	 * Uses the same column constants as the offer detail table, so createcontentvalues1 serves
	 * both tables.
	 */
	public static final String TABLE_NEARBY_OFFERS_DETAIL = "near_offers_detail";

	// Offer table
	public static final String DB_OFFERS = "create table if not exists "
			+ TABLE_OFFERS + " (OId integer not null primary key autoincrement,"
			+ KEY_OFFERS + " text not null );";

	// Offer details
	public static final String DB_OFFERS_DETAILS = "create table if not exists "
			+ TABLE_OFFERS_DETAIL
			+ " (OId integer not null primary key autoincrement,"
			+ KEY_ID
			+ " text not null,"
			+ KEY_O_NAME
			+ " text not null,"
			+ KEY_O_CNAME
			+ " text not null,"
			+ KEY_EXP_TIME
			+ " text not null,"
			+ KEY_EXP_STRING
			+ " text not null,"
			+ KEY_IMAGE_URL
			+ " text not null,"
			+ KEY_C_TYPE
			+ " text not null,"
			+ KEY_TERMS
			+ " text not null,"
			+ KEY_RLINK
			+ " text not null,"
			+ KEY_RCODE
			+ " text not null,"
			+ KEY_LINK
			+ " text not null,"
			+ KEY_ADD_DATE
			+ " text not null);";

	// Nearby offer details
	public static final String DB_NEAR_OFFERS_DETAILS = "create table if not exists "
			+ TABLE_NEARBY_OFFERS_DETAIL
			+ " (OId integer not null primary key autoincrement,"
			+ KEY_ID
			+ " text not null,"
			+ KEY_O_NAME
			+ " text not null,"
			+ KEY_O_CNAME
			+ " text not null,"
			+ KEY_EXP_TIME
			+ " text not null,"
			+ KEY_EXP_STRING
			+ " text not null,"
			+ KEY_IMAGE_URL
			+ " text not null,"
			+ KEY_C_TYPE
			+ " text not null,"
			+ KEY_TERMS
			+ " text not null,"
			+ KEY_RLINK
			+ " text not null,"
			+ KEY_RCODE
			+ " text not null,"
			+ KEY_LINK
			+ " text not null,"
			+ KEY_ADD_DATE
			+ " text not null);";

	/**
	 * "if not exists" lets these statements run against tables that already exist; onUpgrade calls
	 * this right after dropping them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_OFFERS);
		db.execSQL(DB_OFFERS_DETAILS);
		db.execSQL(DB_NEAR_OFFERS_DETAILS);
	}

	/**
	 * Ignores both version numbers: every upgrade drops and recreates all three tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFERS_DETAIL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEARBY_OFFERS_DETAIL);
		onCreate(db);
	}

}
