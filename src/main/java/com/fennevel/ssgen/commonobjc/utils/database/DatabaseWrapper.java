/*
 * Wraps an SQLiteDatabase so that statements take positional arguments as plain Java objects.
 * Writes through execute and insert reuse one compiled statement per distinct SQL string and
 * rebind the arguments on each call. query turns its arguments into strings for rawQuery and hands
 * the cursor back inside a CursorReader. Every method that touches the database synchronises on
 * the database object, which also guards the shared statement cache. Transactions are driven by
 * raw BEGIN, COMMIT and ROLLBACK statements that callers must pair themselves.
 */
package com.fennevel.ssgen.commonobjc.utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

public class DatabaseWrapper {
    private SQLiteDatabase database;
    private HashMap<String, SQLiteStatement> statementCache;

    public DatabaseWrapper(SQLiteDatabase db) {
        database = db;
    }


    /**
     * Exceptions from preparing or running the statement propagate; a true result only means no
     * exception occurred.
     */
    public boolean execute(String query, Object... objects) {
        synchronized (database) {
            SQLiteStatement statement = prepareStatement(query, objects);
            statement.execute();
            return true;
        }
    }



    /**
     * The lock covers only issuing the query. Rows are read later through the returned
     * CursorReader, outside the lock, and the caller must close that reader.
     */
    public CursorReader query(String query, Object... objects) {
        String[] args;
        synchronized (database) {
            args = toStrings(objects);
            Cursor cursor = database.rawQuery(query, args);
            return new CursorReader(cursor);
        }
    }



    /**
     * Callers must hold the database lock, because every call with the same SQL text shares the
     * cached statement object. Clearing the bindings first stops values from a previous call from
     * leaking into positions this call leaves unbound.
     */
    private SQLiteStatement prepareStatement(String query,Object...objects) {
        HashMap<String, SQLiteStatement> cache = getStatementCache();
        SQLiteStatement statement = cache.get(query);
        if (statement == null) {
            statement = database.compileStatement(query);
            cache.put(query, statement);
        }
        statement.clearBindings();
        bindArgs(statement,objects);
        return statement;
    }

    private void bindArgs(SQLiteStatement statement,Object[] objects) {
        if (objects != null) {
            int length = objects.length;
            for (int index = 0; index < length; index++) {
                Object each = objects[index];
                // SQLite bind positions are 1-based
                int bindIndex = index + 1;
                if (each == null) {
                    statement.bindNull(bindIndex);
                } else if (each instanceof String) {
                    statement.bindString(bindIndex, (String) each);
                } else if (each instanceof Double || each instanceof Float) {
                    statement.bindDouble(bindIndex, ((Number)each).doubleValue());
                } else if (each instanceof Integer || each instanceof Long) {
                    statement.bindDouble(bindIndex, ((Number)each).longValue());
                } else {
                    // Any other type, such as Boolean, is bound as its toString text, so true
                    // becomes "true".
                    statement.bindString(bindIndex, each.toString());
                }
            }
        }

    }

    public long insert(String query, Object... objects) {
        synchronized (database) {
            long retval = 0;
            SQLiteStatement statement = prepareStatement(query, objects);
            try {
                // Returns the new row id; on any failure the exception is logged and 0 is returned
                // instead.
                retval = statement.executeInsert();
            } catch (Exception e) {
                Log.i("STD", "No Rows inserted", e);
            }
            return retval;
        }
    }

    private HashMap<String, SQLiteStatement> getStatementCache() {
        if (statementCache == null) {
            statementCache = new HashMap<String, SQLiteStatement>();
        }
        return statementCache;
    }

    public String[] toStrings(Object... objects)
    {
        String[] strings = new String[objects.length];

        for(int i=0;i<objects.length;i++) {
            Object o = objects[i];
            // Unlike bindArgs, a null argument becomes an empty string rather than SQL NULL, and a
            // Boolean becomes "TRUE" or "FALSE". A Date becomes its epoch milliseconds, so a time
            // 1000 ms after the epoch is passed as "1000".
            if (o instanceof Date) {
                strings[i] = Long.toString(((Date)o).getTime());
            }
            else if (o instanceof Boolean) {
                strings[i] = ((Boolean) o) ? "TRUE" : "FALSE";
            }
            else {
                strings[i] = objects[i]==null?"":o.toString();
            }
        }

        return strings;
    }


    public boolean rollback() {
        synchronized (database) {
            database.execSQL("ROLLBACK;");
            return true;
        }
    }

    public boolean commit() {
        synchronized (database) {
            database.execSQL("COMMIT;");
            return true;
        }
    }

    public boolean beginTransaction() {
        synchronized (database) {
            // DEFERRED takes no lock until the first read or write inside the transaction.
            database.execSQL("BEGIN DEFERRED TRANSACTION;");
            return true;
        }
    }

    public boolean isTransactional() {
        return true;
    }

    public void setTransactional(boolean b) {

    }
}
