/*
 * Stores Facebook offer data in a SQLite database opened through FBOfferDb and reads it back,
 * across three tables: plain Facebook ids, offer details, and nearby offer details. open() must be
 * called first, since it creates the helper and sets db, which every other method uses; close()
 * closes the database through that helper. Both detail inserts first look up the post id and
 * insert only when no row matches, building their rows with the shared createcontentvalues1
 * mapping. Each read method returns a live Cursor, which the caller must close.
 */
package com.zendatro.facebookoffers.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class FBOfferAdapter {

	/**
	 * Stays null until open(), so calling any insert, read or delete before open() throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db = null;
	private Context context;
	/**
	 * Created fresh on each open(); close() relies on it, so close() before open() throws
	 * NullPointerException.
	 */
	private FBOfferDb gp;

	public FBOfferAdapter(Context context) {
		this.context = context;
	}

	public FBOfferAdapter open() throws SQLException {
		gp = new FBOfferDb(context);
		db = gp.getWritableDatabase();
		return this;
	}

	public void close() {
		gp.close();
	}

	// insert a Facebook id into the offers table
	public long Insert_Offer(String id) {
		ContentValues cv = createcontentvalues(id);
		// Returns the new row id, or -1 if the insert fails; nothing checks for duplicates here,
		// so the same id can be stored more than once.
		return db.insert(FBOfferDb.TABLE_OFFERS, null, cv);
	}

	// creating a ContentValues object
	public ContentValues createcontentvalues(String id) {
		ContentValues cv = new ContentValues();
		cv.put(FBOfferDb.KEY_OFFERS, id);
		return cv;
	}

	// select rows of the offers table by Facebook id
	public Cursor Read_Offer(String id) throws SQLException {
		String sql = "select * from " + FBOfferDb.TABLE_OFFERS + " where "
				+ FBOfferDb.KEY_OFFERS + "=?";
		// The id is bound as a query argument, so it needs no quoting.
		Cursor mCursor = db.rawQuery(sql, new String[] { id });
		return mCursor;
	}

	// inserts the offer only if its post id is not stored yet; returns -1 otherwise
	public long Insert_Offer_details(String id, String offername,
			String offercname, String exptime, String expstring,
			String imageurl, String ctype, String terms, String rlink,
			String rcode, String link, String cdate) {
		// The lookup cursor is closed on both branches before the method returns.
		Cursor c = Read_Offer_details(id);
		long rows = -1;
		// A first row means the post id is already stored; rows stays -1, so -1 stands both for a
		// duplicate and for a failed insert.
		if (c.moveToFirst()) {
			c.close();
		} else {
			ContentValues cv = createcontentvalues1(id, offername, offercname,
					exptime, expstring, imageurl, ctype, terms, rlink, rcode,
					link, cdate);
			c.close();
			rows = db.insert(FBOfferDb.TABLE_OFFERS_DETAIL, null, cv);
		}

		return rows;
	}

	/**
	 * Puts the twelve arguments into the twelve detail columns in order, with pId as post_id; both
	 * detail tables use these column names. The columns are NOT NULL, so a null argument makes the
	 * insert return -1.
	 */
	public ContentValues createcontentvalues1(String pId, String OName,
			String OCName, String ExTime, String ExString, String IURL,
			String ctype, String Terms, String rlink, String rcode,
			String link, String cdate) {
		ContentValues cv = new ContentValues();
		cv.put(FBOfferDb.KEY_ID, pId);
		cv.put(FBOfferDb.KEY_O_NAME, OName);
		cv.put(FBOfferDb.KEY_O_CNAME, OCName);
		cv.put(FBOfferDb.KEY_EXP_TIME, ExTime);
		cv.put(FBOfferDb.KEY_EXP_STRING, ExString);
		cv.put(FBOfferDb.KEY_IMAGE_URL, IURL);
		cv.put(FBOfferDb.KEY_C_TYPE, ctype);
		cv.put(FBOfferDb.KEY_TERMS, Terms);
		cv.put(FBOfferDb.KEY_RLINK, rlink);
		cv.put(FBOfferDb.KEY_RCODE, rcode);
		cv.put(FBOfferDb.KEY_LINK, link);
		cv.put(FBOfferDb.KEY_ADD_DATE, cdate);
		return cv;
	}

	// select offer details by post id
	public Cursor Read_Offer_details(String id) throws SQLException {
		String sql = "select * from " + FBOfferDb.TABLE_OFFERS_DETAIL
				+ " where " + FBOfferDb.KEY_ID + "=?";
		Cursor mCursor = db.rawQuery(sql, new String[] { id });
		return mCursor;
	}

	// all offer details ordered by expiry time
	public Cursor Read_Offer_list() throws SQLException {
		// exp_time is a text column holding millisecond strings, so rows sort as text; strings of
		// equal length still sort in numeric order.
		String sql = "select * from " + FBOfferDb.TABLE_OFFERS_DETAIL
				+ " order by " + FBOfferDb.KEY_EXP_TIME + " asc";
		Cursor mCursor = db.rawQuery(sql, new String[] {});
		return mCursor;
	}

	/**
	 * Keeps only offers with exp_time greater than millis; both sides compare as text, so
	 * "1700000000000" > "1600000000000" keeps that row.
	 */
	public Cursor Read_Offer_list_without_exp(long millis) throws SQLException {
		String sql = "select * from " + FBOfferDb.TABLE_OFFERS_DETAIL
				+ " where (" + FBOfferDb.KEY_EXP_TIME + " > ?)  order by "
				+ FBOfferDb.KEY_EXP_TIME + " asc";
		Cursor mCursor = db.rawQuery(sql,
				new String[] { String.valueOf(millis) });
		return mCursor;
	}

	/**
	 * Newest first by c_date; a row stored with c_date "0" (no created time) sorts after
	 * millisecond values such as "1359...".
	 */
	public Cursor Read_Offer_list_added() throws SQLException {
		String sql = "select * from " + FBOfferDb.TABLE_OFFERS_DETAIL
				+ " order by " + FBOfferDb.KEY_ADD_DATE + " desc";
		Cursor mCursor = db.rawQuery(sql, new String[] {});
		return mCursor;
	}

	/**
	 * Combines the expiry filter of Read_Offer_list_without_exp with the newest-first order of
	 * Read_Offer_list_added.
	 */
	public Cursor Read_Offer_list_without_exp_added(long millis)
			throws SQLException {
		String sql = "select * from " + FBOfferDb.TABLE_OFFERS_DETAIL
				+ " where (" + FBOfferDb.KEY_EXP_TIME + " > ?)  order by "
				+ FBOfferDb.KEY_ADD_DATE + " desc";
		Cursor mCursor = db.rawQuery(sql,
				new String[] { String.valueOf(millis) });
		return mCursor;
	}

	/**
	 * Empties all three tables but keeps their schema; each deleted-row count is printed to
	 * standard output.
	 */
	public void delete_all() {
		long rows = db.delete(FBOfferDb.TABLE_OFFERS, null, null);
		System.out.println("DELETED ROWS______________" + rows);
		rows = db.delete(FBOfferDb.TABLE_OFFERS_DETAIL, null, null);
		System.out.println("DELETED ROWS______________" + rows);
		rows = db.delete(FBOfferDb.TABLE_NEARBY_OFFERS_DETAIL, null, null);
		System.out.println("DELETED ROWS______________" + rows);
	}

	/**
	 * Same check-then-insert as Insert_Offer_details, but it checks for duplicates only in the
	 * nearby table and inserts only there.
	 */
	public long Insert_NearOffer_details(String id, String offername,
			String offercname, String exptime, String expstring,
			String imageurl, String ctype, String terms, String rlink,
			String rcode, String link, String cdate) {
		Cursor c = Read_NearOffer_details(id);
		long rows = -1;
		if (c.moveToFirst()) {
			c.close();
		} else {
			ContentValues cv = createcontentvalues1(id, offername, offercname,
					exptime, expstring, imageurl, ctype, terms, rlink, rcode,
					link, cdate);
			c.close();
			rows = db.insert(FBOfferDb.TABLE_NEARBY_OFFERS_DETAIL, null, cv);
		}

		return rows;
	}

	public Cursor Read_NearOffer_details(String id) throws SQLException {
		String sql = "select * from " + FBOfferDb.TABLE_NEARBY_OFFERS_DETAIL
				+ " where " + FBOfferDb.KEY_ID + "=?";
		Cursor mCursor = db.rawQuery(sql, new String[] { id });
		return mCursor;
	}
}
