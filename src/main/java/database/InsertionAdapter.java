/*
 * Inserts one item through a shared statement. The subclass binds the item, and the finally block
 * releases the statement even when binding or executing throws.
 */
package database;

import androidx.room.RoomDatabase;

import sqlite.SqlStatement;

public abstract class InsertionAdapter extends SharedSqliteStatement {
    public InsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SqlStatement statement, Object item);

    public final void insert(Object item) {
        SqlStatement stmt = acquire();
        try {
            bind(stmt, item);
            stmt.executeInsert();
        }
        finally {
            release(stmt);
        }
    }
}
