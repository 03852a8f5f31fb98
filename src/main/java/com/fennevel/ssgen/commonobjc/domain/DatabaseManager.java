/*
 * Opens the app's SQLite database through an SQLiteOpenHelper subclass, wraps the handle in a
 * DatabaseWrapper and serves it through one lazily built, process-wide instance. getInstance
 * creates the manager, calls init to open the database, then marks the wrapper transactional;
 * getDb returns null until init has run. The nested helper builds the whole schema for a new file
 * at version 19000. For older stored versions it adds the trade table and the split columns.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

public class DatabaseManager {
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	private DatabaseWrapper db;
	private static DatabaseManager instance;
	
	/**
	 * Opens nothing, so init must run before getDb is usable.
	 */
	public DatabaseManager() {}

	public void init() {
		db = openDatabase();
		if (!getDb().isTransactional())
			Log.i("StdLog", String.format("Could not open db."));
	}

	/**
	 * Each call makes a new helper and replaces the stored handle. Turning synchronous off lets
	 * SQLite skip waiting for disk syncs, which gives faster writes but less durability after a
	 * crash or power loss.
	 */
	public DatabaseWrapper openDatabase() {
	    helper = new DatabaseHelper(StockSpyApp.getInstance());
		database = helper.getWritableDatabase();
		database.execSQL("PRAGMA synchronous = OFF;");
		return new DatabaseWrapper(database);
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Creation, init and the transactional flag all happen inside the class lock, so concurrent
	 * first calls share one fully prepared instance.
	 */
	public static DatabaseManager getInstance() {
		synchronized (DatabaseManager.class) {
			if (instance == null) {
				instance = new DatabaseManager();
				instance.init();
				instance.getDb().setTransactional(true);
			}
		}
		return instance;
	}

	public DatabaseWrapper getDb() {
		return db;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when
			// its stored version is below 19000.
			super(context, "stockspydb.sqlite", null, 19000);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates every table and index for a fresh install. The trade table and split columns
			// at the end repeat the upgrade step, so new and upgraded databases end with the same
			// schema.
			db.execSQL("CREATE TABLE feed (   feedid INTEGER PRIMARY KEY AUTOINCREMENT,   version int(10) NOT NULL default '0',   createdtime INTEGER,   lastUpdated INTEGER,   feedTemplateId INTEGER,   name varchar(100),   pubDate INTEGER,   color INTEGER default '0',   feedurl text NOT NULL,   feedImageUrl text )");
			db.execSQL("CREATE TABLE IF NOT EXISTS feedTemplate (  feedTemplateId INTEGER PRIMARY KEY AUTOINCREMENT,   template,  activeExchanges NOT NULL default '',  name NOT NULL default '0',  color INTEGER default '0');");
			db.execSQL("CREATE TABLE IF NOT EXISTS linkTemplate (  linkTemplateId INTEGER PRIMARY KEY AUTOINCREMENT,   ordinal INTEGER,   template,  activeExchanges NOT NULL default '',  name NOT NULL default '0');");
			db.execSQL("CREATE TABLE IF NOT EXISTS link ( linkId INTEGER PRIMARY KEY AUTOINCREMENT,  ordinal INTEGER,  symbolId INTEGER,  name, url );");
			db.execSQL("CREATE TABLE feednewsitems (   feednewsid INTEGER PRIMARY KEY AUTOINCREMENT,    feedid int(11) NOT NULL default '0',   version int(10) NOT NULL default '0',   newsitemid int(11) NOT NULL default '0',   duplicateid int(11) NOT NULL default '0' )");
			db.execSQL("CREATE TABLE newsitem (   newsItemId INTEGER PRIMARY KEY AUTOINCREMENT,   newsdesc text,   title varchar(255) NOT NULL default '',   pubdate INTEGER NOT NULL,   url text NOT NULL,   read BOOL default FALSE )");
			// The UNIQUE ON CONFLICT REPLACE on name lets a plain INSERT overwrite an existing
			// property.
			db.execSQL("CREATE TABLE ssProperties (  name varchar(255) NOT NULL default '' CONSTRAINT ssProperties_name_unique UNIQUE ON CONFLICT REPLACE,  value varchar(255) NOT NULL default '');");
			db.execSQL("CREATE TABLE symbol (   symbolid INTEGER PRIMARY KEY AUTOINCREMENT,   symbol varchar(100) NOT NULL default '',   companyname varchar(100) default '',   exchangeName varchar(100) default '',   price REAL,   change REAL,   volume INTEGER,   avgVolume INTEGER,   lastUpdated INTEGER,   open REAL,   high REAL,   low REAL,   lastTradeDate INTEGER , companyWebsite varchar(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS symbolgroup (  groupid INTEGER PRIMARY KEY AUTOINCREMENT,   name NOT NULL default '',   symbolorder,  seqno INTEGER);");
			db.execSQL("CREATE TABLE symbolfeed (   symbolid int(11) NOT NULL default '0',   feedid int(11) NOT NULL default '0' )");
			// Unique indexes on the feed URL, the feed/news pair, the news URL and the symbol text
			// make duplicate inserts of those keys fail with a constraint error.
			db.execSQL("CREATE UNIQUE INDEX feed_feedurl ON feed (feedurl)");
			db.execSQL("CREATE INDEX feedidIndex ON feednewsitems (feedid)");
			db.execSQL("CREATE UNIQUE INDEX feednewsitems_compkey ON feednewsitems (feedid,newsitemid)");
			db.execSQL("CREATE UNIQUE INDEX newsitem_urlindex ON newsitem (url)");
			db.execSQL("CREATE INDEX newsitemidIndex ON feednewsitems (newsitemid)");
			db.execSQL("CREATE UNIQUE INDEX symbol_key ON symbol (symbol)");
			db.execSQL("CREATE UNIQUE INDEX symbolfeed_key ON symbolfeed (symbolid,feedid)");
			db.execSQL("CREATE INDEX symbolfeed_newsitemid ON symbolfeed (feedid)");
			db.execSQL("CREATE INDEX symbolfeed_version ON symbolfeed (symbolid)");
			db.execSQL("CREATE INDEX versionIndex ON feednewsitems (version)");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS trade (  tradeid INTEGER PRIMARY KEY AUTOINCREMENT,   groupid INTEGER ,   symbolid INTEGER '',   date INTEGER,   type,  quantity,  price,  commission,  notes);");
			db.execSQL("CREATE INDEX IF NOT EXISTS groupidIndex ON trade (groupid);");
			db.execSQL("CREATE INDEX IF NOT EXISTS symbolidIndex ON trade (symbolid);");
			db.execSQL("ALTER TABLE symbol ADD COLUMN splits;");
			db.execSQL("ALTER TABLE symbol ADD COLUMN splitscachetime;");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("STD", "Upgrading database from version " + oldVersion + " to " + newVersion);
			if (oldVersion < 19000) {
				db.execSQL("CREATE TABLE IF NOT EXISTS trade (  tradeid INTEGER PRIMARY KEY AUTOINCREMENT,   groupid INTEGER ,   symbolid INTEGER '',   date INTEGER,   type,  quantity,  price,  commission,  notes);");
				db.execSQL("CREATE INDEX IF NOT EXISTS groupidIndex ON trade (groupid);");
				db.execSQL("CREATE INDEX IF NOT EXISTS symbolidIndex ON trade (symbolid);");
				db.execSQL("ALTER TABLE symbol ADD COLUMN splits;");
				db.execSQL("ALTER TABLE symbol ADD COLUMN splitscachetime;");
			}
		}

	}
}
