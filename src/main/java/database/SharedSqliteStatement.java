/*
 * Lets several callers share one compiled statement. The acquire that wins the inUse flag gets the
 * cached statement, compiled lazily from createQuery. Callers that acquire while it is held each
 * get a fresh statement. release clears the flag only for the cached one.
 */
package database;

import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import sqlite.SqlStatement;

public abstract class SharedSqliteStatement {
    private final RoomDatabase database;
    private volatile SqlStatement stmt;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    public SharedSqliteStatement(RoomDatabase database) {
        this.database = database;
    }

    private SqlStatement createNewStatement() {
        String query = createQuery();
        return database.compileStatement(query);
    }

    private SqlStatement getStatement(boolean canUseCached) {
        SqlStatement statement;
        if(canUseCached) {
            if(stmt == null) {
                stmt = createNewStatement();
            }
            statement = stmt;

        }
        else {
            // the cached statement is in use, so a separate one is created
            statement = createNewStatement();
        }
        return statement;
    }

    public SqlStatement acquire() {
        assertNotMainThread();
        // compareAndSet succeeds only when no one holds the cached statement, and claims it in the
        // same step.
        return getStatement(inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        database.a();
    }

    protected abstract String createQuery();

    public void release(SqlStatement statement) {
        // Statements compiled for concurrent callers are not tracked, so passing one here leaves
        // the flag unchanged.
        if(statement == stmt) {
            inUse.set(false);
        }
    }
}
