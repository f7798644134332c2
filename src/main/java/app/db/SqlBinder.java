/*
 * Binds optional values to a compiled SQLite statement, writing NULL at the 1-based index when the
 * value is absent.
 */
package app.db;

import android.database.sqlite.SQLiteStatement;

public abstract class SqlBinder
{
	public static void bindOptionalDouble(SQLiteStatement statement, int index, Double value)
	{
		if (value != null)
		{
			statement.bindDouble(index, value.doubleValue());
		} 
		else 
		{
			statement.bindNull(index);
		}
	}

	public static void bindOptionalInt(SQLiteStatement statement, int index, Integer value)
	{
		if (value != null)
		{
			// The Integer is widened to long, since bindLong is the statement's only integer bind.
			statement.bindLong(index, value.intValue());
		}
		else
		{
			statement.bindNull(index);
		}
	}

	public static void bindOptionalLong(SQLiteStatement statement, int index, Long value)
	{
		if (value != null)
		{
			statement.bindLong(index, value);
		}
		else
		{
			statement.bindNull(index);
		}
	}

	public static void bindOptionalString(SQLiteStatement statement, int index, String value)
	{
		// Blank strings count as absent, so "" or "   " is stored as NULL rather than as text.
		if (value != null && value.trim().length() > 0)
		{
			statement.bindString(index, value);
		}
		else
		{
			statement.bindNull(index);
		}
	}
}
