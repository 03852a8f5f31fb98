/*
 * Wraps an Android Cursor so that columns can be read by name. The first named read builds a map
 * from lower-cased column name to index, so lookups ignore case. A name not in the map is logged
 * and read as 0, 0.0, false or null instead of throwing. The caller moves through rows with next,
 * which must be called before the first read because a cursor starts before its first row. The
 * caller also owns closing the reader.
 */
package com.fennevel.ssgen.commonobjc.utils.database;

import android.database.Cursor;
import android.util.Log;

import com.fennevel.ssgen.NumberUtils;

import java.util.Date;
import java.util.HashMap;

public class CursorReader {
    private Cursor cursor;
    private boolean initialized;
    private HashMap<String, Number> columnIndexes;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public void close() {
        cursor.close();
    }

    /**
     * If two column names differ only in case, the later index wins.
     */
    public void loadColumnIndexes() {
        if (columnIndexes == null) {
            setColumnIndexes(new HashMap<String, Number>());
        }
        int count = cursor.getColumnCount();
        for (int i = 0; i < count; i++) {
            String columnName = cursor.getColumnName(i);
            String key = columnName.toLowerCase();
            columnIndexes.put(key, new Integer(i));
        }
        initialized = true;
    }

    /**
     * Returns false once past the last row, which ends a typical while (reader.next()) loop.
     */
    public boolean next() {
        return cursor.moveToNext();
    }

    /**
     * Returns -1 for an unknown name, which the typed getters turn into their default value.
     */
    public int getColumnIndex(String columnName) {
        if (!initialized) {
            loadColumnIndexes();
        }
        String key = columnName.toLowerCase();
        Number index = columnIndexes.get(key);
        int result;
        if (index != null) {
            result = NumberUtils.toInt(index);
        } else {
            Log.i("StdLog", String.format("Warning: I could not find the column named '%s'.", key));
            result = -1;
        }
        return result;
    }

    public int getInt(String columnName) {
        if (!initialized) {
            loadColumnIndexes();
        }
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex == -1) {
            return 0;
        }
        return getInt(columnIndex);
    }

    public int getInt(int index) {
        return cursor.getInt(index);
    }

    public long getLong(String columnName) {
        if (!initialized) {
            loadColumnIndexes();
        }
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex == -1) {
            return 0;
        }
        return getLong(columnIndex);
    }

    public long getLong(int index) {
        return cursor.getLong(index);
    }

    public boolean getBoolean(String columnName) {
        return getInt(columnName) != 0;
    }

    public double getDouble(String columnName) {
        if (!initialized) {
            loadColumnIndexes();
        }
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex == -1) {
            return 0.0;
        }
        return getDouble(columnIndex);
    }

    public double getDouble(int index) {
        return cursor.getDouble(index);
    }

    public String getString(int index) {
        return cursor.getString(index);
    }

    public String getString(String columnName) {
        if (!initialized) {
            loadColumnIndexes();
        }
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex == -1) {
            return null;
        }
        return getString(columnIndex);
    }

    public Date getDate(String columnName) {
        if (!initialized) {
            loadColumnIndexes();
        }
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex == -1) {
            return null;
        }
        // Dates are read as epoch milliseconds, the same form DatabaseWrapper.toStrings gives Date
        // arguments. The name is looked up a second time inside getLong.
        return new Date(getLong(columnName));

    }

    public void setColumnIndexes(HashMap columnIndexes) {
        this.columnIndexes = columnIndexes;
    }
}
