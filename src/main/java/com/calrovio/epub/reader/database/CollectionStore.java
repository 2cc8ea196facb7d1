/*
 * Reads and writes user book collections in two tables: BOOK_COLLECTION_LIST holds one row per
 * collection, and BOOK_COLLECTION_REF_LIST links a collection ID to a book ID. Each method gets
 * the shared database from DbHelper, runs its own queries, closes its cursor in finally and
 * reports a ResultCode, a count or null instead of throwing. Every write runs in its own
 * transaction, ended in finally, and a failure leaves it unmarked, so its changes roll back.
 * loadCollections and searchCollections order rows by the sort option and direction kept in
 * PreferenceStore, and updateCollectionOrder writes USER_SEQ to match that same direction.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.calrovio.epub.reader.model.ResourceInfo;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class CollectionStore {
	
	private Context context;

	public CollectionStore(Context context) {
		this.context = context;
	}

	/**
	 * Any failure leaves the count at 0, the same value as an empty table.
	 */
	public int getCollectionCount()
	{
		int cnt = 0;

		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;

		try
		{
			String query = "SELECT COUNT(*) AS COLLECTION_COUNT "
					+ "FROM BOOK_COLLECTION_LIST";

			cs = db.rawQuery(query, null);
			cs.moveToFirst();

			cnt = cs.getInt(cs.getColumnIndex("COLLECTION_COUNT"));
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}
		}

		return cnt;
	}
	
	/**
	 * The duplicate check and the insert are separate steps, and only the insert runs in a
	 * transaction. A failed count query returns FAIL without inserting.
	 */
	public ResultCode addCollection(String name) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		if (name == null || name.isEmpty())
		{
			return ResultCode.ERR_INVALID_NAME;
		}
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;
		DatabaseUtils.InsertHelper inserter = null;
		
		String query = "SELECT COUNT(*) AS CNT "
				+ "FROM BOOK_COLLECTION_LIST "
				+ "WHERE COLLECTION_NAME = " + DatabaseUtils.sqlEscapeString(name) + " ";
		long cnt = 0;
		
		try
		{						
			cs = db.rawQuery(query, null);
			cs.moveToFirst();			
				
			if (!cs.isAfterLast())
			{
				cnt = cs.getInt(cs.getColumnIndex("CNT"));
			}
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}			
		}
				
		if (result != ResultCode.FAIL)
		{
			if (cnt != 0)
			{
				result = ResultCode.ERR_DUPLICATED_NAME;
			}
			else
			{
				// 콜렉션에 추가한다.
				inserter = new DatabaseUtils.InsertHelper(db, "BOOK_COLLECTION_LIST");				
				
				String ct = ReaderUtil.currentTimestampUtc();
				// The new ID is the fixed prefix followed by the same UTC timestamp that is stored
				// as CREATION_DATE.
				String id = "CALROVIO_CID_" + ct;
				
				try
				{
					db.beginTransaction();
					
					int id_idx = inserter.getColumnIndex("COLLECTION_ID");
					int name_idx = inserter.getColumnIndex("COLLECTION_NAME");
					int date_idx = inserter.getColumnIndex("CREATION_DATE");
					
					inserter.prepareForInsert();

					inserter.bind(id_idx, id);
					inserter.bind(name_idx, name);
					inserter.bind(date_idx, ct);
					
					// execute returns the new row ID, or -1 on failure. Without
					// setTransactionSuccessful, endTransaction rolls the insert back.
					if (inserter.execute() < 1) {
						result = ResultCode.FAIL;
					} 
					else {
						db.setTransactionSuccessful();
					}
				}
				catch (Exception e)
				{
					result = ResultCode.FAIL;
				}
				finally  
				{
					if (inserter != null)
					{
						inserter.close();
						inserter = null;
					}
								
					if (db != null)
					{
						db.endTransaction();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns SUCCESS without inserting when the link already exists, so adding the same book
	 * twice has no further effect.
	 */
	public ResultCode addBookToCollection(String collectionID, String bookID) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;
		DatabaseUtils.InsertHelper inserter = null;
		
		// The link key is the plain concatenation of both IDs, e.g. collection "C1" and book "B7"
		// give "C1B7".
		String refID = collectionID + bookID;
		
		String query = "SELECT COUNT(*) AS CNT "
				+ "FROM BOOK_COLLECTION_REF_LIST "
				+ "WHERE REF_ID = ? ";
		long cnt = 0;
		
		try
		{						
			cs = db.rawQuery(query, new String[] { refID });
			cs.moveToFirst();			
				
			if (!cs.isAfterLast())
			{
				cnt = cs.getInt(cs.getColumnIndex("CNT"));
			}
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}			
		}
				
		if (result != ResultCode.FAIL)
		{
			if (cnt == 0)
			{
				// 콜렉션에 도서를 추가한다.
				inserter = new DatabaseUtils.InsertHelper(db, "BOOK_COLLECTION_REF_LIST");				
				
				String ct = ReaderUtil.currentTimestampUtc();
				
				try
				{
					db.beginTransaction();
					
					int ref_idx = inserter.getColumnIndex("REF_ID");
					int cid_idx = inserter.getColumnIndex("COLLECTION_ID");
					int bid_idx = inserter.getColumnIndex("BOOK_ID");
					int date_idx = inserter.getColumnIndex("REF_DATE");
					
					inserter.prepareForInsert();

					inserter.bind(ref_idx, refID);
					inserter.bind(cid_idx, collectionID);
					inserter.bind(bid_idx, bookID);
					inserter.bind(date_idx, ct);
					
					if (inserter.execute() < 1) {
						result = ResultCode.FAIL;
					} 
					else {
						db.setTransactionSuccessful();
					}
				}
				catch (Exception e)
				{
					result = ResultCode.FAIL;
				}
				finally  
				{
					if (inserter != null)
					{
						inserter.close();
						inserter = null;
					}
								
					if (db != null)
					{
						db.endTransaction();
					}
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Appends to rows without clearing it, and a failure part way leaves the rows already added.
	 * PRIORITY_LEVEL DESC always comes first, so higher-priority collections stay on top whichever
	 * option is chosen.
	 */
	public ResultCode loadCollections(ArrayList rows) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;
		// A sort option other than 1, 2 or 3 leaves this empty, so the query has no ORDER BY and
		// SQLite's row order applies.
		String order = "";
		
		int sortOpt = PreferenceStore.getCollectionSortOpt(this.context);
		boolean isAsc = PreferenceStore.getCollectionSortAsc(this.context);			
		
		if (sortOpt == 1)	// 순서지정
		{
			order = " ORDER BY PRIORITY_LEVEL DESC, USER_SEQ " + ((isAsc) ? "ASC" : "DESC");
		}
		else if (sortOpt == 2)	// 이름
		{
			order = " ORDER BY PRIORITY_LEVEL DESC, UPPER(COLLECTION_NAME) " + ((isAsc) ? "ASC" : "DESC") + ", CREATION_DATE DESC";
		}
		else if (sortOpt == 3)	// 생성일
		{
			order = " ORDER BY PRIORITY_LEVEL DESC, CREATION_DATE " + ((isAsc) ? "ASC" : "DESC") + ", UPPER(COLLECTION_NAME)";
		}
		
		String query = "SELECT A.COLLECTION_ID, A.COLLECTION_NAME, A.DEFAULT_YN, A.USER_SEQ, "
						+ " \t(SELECT COUNT(*) FROM BOOK_COLLECTION_REF_LIST B"
						+ " \t\tWHERE B.COLLECTION_ID = A.COLLECTION_ID) AS BOOK_COUNT "
						+ " FROM BOOK_COLLECTION_LIST A "
						+ order;
		
		try
		{			
			cs = db.rawQuery(query, null);
			cs.moveToFirst();			
				
			while (!cs.isAfterLast())
			{
				ResourceInfo r = new ResourceInfo();
				r.id = cs.getString(cs.getColumnIndex("COLLECTION_ID"));
				r.name = cs.getString(cs.getColumnIndex("COLLECTION_NAME"));
				// ResourceInfo fields are reused: path carries the DEFAULT_YN flag and order
				// carries USER_SEQ.
				r.path = cs.getString(cs.getColumnIndex("DEFAULT_YN"));
				r.order = cs.getInt(cs.getColumnIndex("USER_SEQ"));
				r.type = cs.getInt(cs.getColumnIndex("BOOK_COUNT"));	// type 필드에 BOOK_COUNT를 넣음
				
				rows.add(r);
					
				cs.moveToNext();
			}
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}			
		}
				
		return result;		
	}
	
	/**
	 * Matches a collection when its name or any of its books' title, creator or publisher contains
	 * the keyword. Matching ignores case because both sides are uppercased. BOOK_COUNT is not
	 * selected, so type is left unset on these rows.
	 */
	public ResultCode searchCollections(ArrayList rows, String keyword) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;		
		
		String[] columns = new String[] {
				"A.COLLECTION_ID", "A.COLLECTION_NAME", "A.DEFAULT_YN", "A.USER_SEQ"
		};
		
		String joinQuery = "BOOK_COLLECTION_LIST" + " A "
						+ " LEFT OUTER JOIN " + "BOOK_COLLECTION_REF_LIST" + " B "
						+ " ON B.COLLECTION_ID = A.COLLECTION_ID "
						+ " LEFT OUTER JOIN " + "BOOK_LIST" + " C "
						+ " ON C.BOOK_ID = B.BOOK_ID";
		
		String companyID = PreferenceStore.getCompanyId(this.context);
		
		// 이스케이프한 뒤 앞뒤의 따옴표를 떼어 LIKE 패턴에 넣는다.
		keyword = DatabaseUtils.sqlEscapeString(keyword.toUpperCase());
		// Dropping the outer quotes keeps the doubled inner quotes, e.g. "it's" becomes 'IT''S'
		// and then IT''S. % and _ in the keyword still act as LIKE wildcards.
		keyword = keyword.substring(1, keyword.length() - 1);
		
		// AND binds tighter than OR, so the company filter applies only to the book fields and a
		// collection-name match counts for any company. With the left joins, a collection that has
		// no books can match only by its name.
		String qString = 	"(C.COMPANY_ID = ?"
							+ " AND "
							+ "(UPPER(C.TITLE) LIKE '%" + keyword + "%'" 
							+ " OR UPPER(C.CREATOR) LIKE '%" + keyword + "%'"
							+ " OR UPPER(C.PUBLISHER) LIKE '%" + keyword + "%' ))"
							+ " OR UPPER(A.COLLECTION_NAME) LIKE '%" + keyword + "%' ";
		
		// Grouping by collection ID, plus DISTINCT below, collapses several matching books into
		// one row per collection.
		String group = "A.COLLECTION_ID";
		
		String order = null;
		
		int sortOpt = PreferenceStore.getCollectionSortOpt(this.context);
		boolean isAsc = PreferenceStore.getCollectionSortAsc(this.context);		
		
		if (sortOpt == 1)	// 순서지정
		{
			order = "PRIORITY_LEVEL DESC, USER_SEQ " + ((isAsc) ? "ASC" : "DESC");
		}
		else if (sortOpt == 2)	// 이름
		{
			order = "PRIORITY_LEVEL DESC, UPPER(COLLECTION_NAME) " + ((isAsc) ? "ASC" : "DESC") + ", CREATION_DATE DESC";
		}
		else if (sortOpt == 3)	// 생성일
		{
			order = "PRIORITY_LEVEL DESC, CREATION_DATE " + ((isAsc) ? "ASC" : "DESC") + ", UPPER(COLLECTION_NAME)";
		}
		
		// The arguments are distinct = true, the table clause, columns, WHERE, GROUP BY, no
		// HAVING, the ORDER BY clause (null adds none) and no LIMIT.
		String query = SQLiteQueryBuilder.buildQueryString(true, joinQuery, columns, qString, group, null, order, null);
		
		try
		{			
			cs = db.rawQuery(query, new String[] { companyID });
			cs.moveToFirst();			
				
			while (!cs.isAfterLast())
			{
				ResourceInfo r = new ResourceInfo();
				r.id = cs.getString(cs.getColumnIndex("COLLECTION_ID"));
				r.name = cs.getString(cs.getColumnIndex("COLLECTION_NAME"));
				r.path = cs.getString(cs.getColumnIndex("DEFAULT_YN"));
				r.order = cs.getInt(cs.getColumnIndex("USER_SEQ"));
				
				rows.add(r);
					
				cs.moveToNext();
			}
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}			
		}
				
		return result;		
	}
	
	/**
	 * Returns null both when no collection has this ID and when the query fails. Otherwise the
	 * fields are filled as in loadCollections, including the book count in type.
	 */
	public ResourceInfo getCollection(String id) {
		
		ResourceInfo r = null;
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;
		
		String query = "SELECT A.COLLECTION_ID, A.COLLECTION_NAME, A.DEFAULT_YN, A.USER_SEQ, "
						+ " \t(SELECT COUNT(*) FROM BOOK_COLLECTION_REF_LIST B"
						+ " \t\tWHERE B.COLLECTION_ID = A.COLLECTION_ID) AS BOOK_COUNT "
						+ " FROM BOOK_COLLECTION_LIST A "
						+ " WHERE COLLECTION_ID = ? ";		
		
		try
		{						
			cs = db.rawQuery(query, new String[] { id });
			cs.moveToFirst();			
				
			if (cs.getCount() > 0)
			{
				r = new ResourceInfo();
				r.id = cs.getString(cs.getColumnIndex("COLLECTION_ID"));
				r.name = cs.getString(cs.getColumnIndex("COLLECTION_NAME"));
				r.path = cs.getString(cs.getColumnIndex("DEFAULT_YN"));
				r.order = cs.getInt(cs.getColumnIndex("USER_SEQ"));
				r.type = cs.getInt(cs.getColumnIndex("BOOK_COUNT"));	// type 필드에 BOOK_COUNT를 넣음
			}					
		}
		catch (Exception e)
		{
						
		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}			
		}
				
		return r;		
	}
	
	/**
	 * The duplicate check covers every collection, including this one, so renaming a collection to
	 * its current name returns ERR_DUPLICATED_NAME. An unknown ID updates no row and still returns
	 * SUCCESS.
	 */
	public ResultCode renameCollection(String id, String name) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		if (name == null || name.isEmpty())
		{
			return ResultCode.ERR_INVALID_NAME;
		}
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		Cursor cs = null;		
		
		String query = "SELECT COUNT(*) AS CNT "
				+ "FROM BOOK_COLLECTION_LIST "
				+ "WHERE COLLECTION_NAME = " + DatabaseUtils.sqlEscapeString(name) + " ";
		long cnt = 0;
		
		try
		{						
			cs = db.rawQuery(query, null);
			cs.moveToFirst();			
				
			if (!cs.isAfterLast())
			{
				cnt = cs.getInt(cs.getColumnIndex("CNT"));
			}
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (cs != null) {
				cs.close();
				cs = null;
			}			
		}
				
		if (result != ResultCode.FAIL)
		{
			if (cnt != 0)
			{
				result = ResultCode.ERR_DUPLICATED_NAME;
			}
			else
			{
				try
				{
					db.beginTransaction();
					
					String query2 = "UPDATE BOOK_COLLECTION_LIST "
									+ " SET COLLECTION_NAME = " + DatabaseUtils.sqlEscapeString(name) + " "
									+ " WHERE COLLECTION_ID = ? ";
					 
					db.execSQL(query2, new Object[] { id });					
					
					db.setTransactionSuccessful();
				}
				catch (Exception e) {
					result = ResultCode.FAIL;
				} finally {
					if (db != null)
					{
						db.endTransaction();
					}			
				}
			}
		}
		
		return result;		
	}
	
	/**
	 * Removes the book links first, then the collection row, each in its own transaction. If the
	 * second delete fails, the links stay deleted. An ID that matches nothing still returns
	 * SUCCESS.
	 */
	public ResultCode deleteCollection(String id) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		
		String query = "DELETE FROM BOOK_COLLECTION_REF_LIST WHERE COLLECTION_ID = ? ";				
		
		try
		{
			db.beginTransaction();
			db.execSQL(query, new Object[] { id });
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (db != null)
			{
				db.endTransaction();
			}
		}

		// The collection row is deleted only if removing its links succeeded.
		if (result != ResultCode.FAIL)
		{
			query = "DELETE FROM BOOK_COLLECTION_LIST WHERE COLLECTION_ID = ? ";
			
			try
			{
				db.beginTransaction();
				db.execSQL(query, new Object[] { id });
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				result = ResultCode.FAIL;
			}
			finally
			{
				if (db != null)
				{
					db.endTransaction();
				}
			}			
		}
		
		return result;		
	}
		
	/**
	 * USER_SEQ becomes the 1-based list position, e.g. the third entry gets 3, counted from the
	 * bottom while the collection sort is descending, so the list reloads as given. All updates share
	 * one transaction, so any failure keeps the previous order. Entries must be ResourceInfo, or
	 * the cast throws and FAIL is returned.
	 */
	public ResultCode updateCollectionOrder(ArrayList order) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		SQLiteDatabase db = DbHelper.getInstance(context);	
		
		try
		{
			db.beginTransaction();
			
			for (int i=0; i<order.size(); i++)
			{
				ResourceInfo r = (ResourceInfo) order.get(i);
				
				String query = " UPDATE BOOK_COLLECTION_LIST "
							+ " SET USER_SEQ = " + (PreferenceStore.getCollectionSortAsc(context) ? i + 1 : order.size() - i)
							+ " WHERE COLLECTION_ID = ?";
				
				db.execSQL(query, new Object[] { r.id });
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			result = ResultCode.FAIL;
		}
		finally
		{
			if (db != null)
			{
				db.endTransaction();
			}
		}
				
		return result;
	}	
	
	/**
	 * Deletes by collection and book columns rather than by REF_ID, and returns SUCCESS even when
	 * no link matched.
	 */
	public ResultCode removeBookFromCollection(String cID, String bID) {
		ResultCode result = ResultCode.SUCCESS;
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		
		String query = "DELETE FROM BOOK_COLLECTION_REF_LIST "
						+ "WHERE COLLECTION_ID = ? "
						+ "AND BOOK_ID = ? ";
		
		try {
			db.beginTransaction();
			db.execSQL(query, new Object[] { cID, bID });
			db.setTransactionSuccessful();
		} catch(Exception e) {
			result = ResultCode.FAIL;
		} finally {
			if(db != null) {
				db.endTransaction();
			}
		}
		
		return result;
	}
}
