/*
 * Holds a SQL string plus typed argument values, and recycles instances through a static pool
 * keyed by capacity. acquire takes the smallest pooled instance whose capacity covers the argument
 * count, or builds a new one. Callers bind values by index, bindTo replays them onto another
 * program, and release returns the instance to the pool. Every access to the pool is synchronized
 * on it.
 */
package database;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.SqlProgram;
import sqlite.SqlQuery;

public class PooledQuery implements SqlQuery, SqlProgram {
    static final TreeMap pool = new TreeMap();
    final int capacity;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    private final int[] types;
    private volatile String sql;
    int argCount;

    private PooledQuery(int paramCount) {
        capacity = paramCount;
        // Arrays get one extra slot because bindTo reads indexes 1 through argCount and never
        // reads slot 0.
        int size = paramCount + 1;
        types = new int[size];
        longs = new long[size];
        doubles = new double[size];
        strings = new String[size];
        blobs = new byte[size][];
    }

    public static PooledQuery acquire(String query, int argCount) {
        synchronized(pool) {
            // ceilingEntry picks the smallest capacity that is at least argCount. For example,
            // with pooled capacities 2 and 8 and an argCount of 5, the one with capacity 8 is
            // taken.
            Map.Entry entry = pool.ceilingEntry(argCount);
            if(entry != null) {
                pool.remove(entry.getKey());
                PooledQuery query1 = (PooledQuery) entry.getValue();
                query1.init(query, argCount);
                return query1;
            }
        }
        PooledQuery pooledQuery = new PooledQuery(argCount);
        pooledQuery.init(query, argCount);
        return pooledQuery;
    }

    // when more than 15 queries are pooled, drop the largest ones until 10 remain
    private static void trimPool() {
        if(pool.size() > 15) {
            int surplus = pool.size() - 10;
            // Descending key order removes the largest capacities first; with 16 entries the
            // surplus is 6.
            Iterator iter = pool.descendingKeySet().iterator();
            while(true) {
                if(surplus-- <= 0) {
                    break;
                }

                iter.next();
                iter.remove();
            }

        }
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        // Type codes are 1 for null, 2 long, 3 double, 4 string and 5 blob. bindTo switches on
        // them, and a slot still at 0 matches no case and is skipped.
        types[index] = 5;
        blobs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        types[index] = 3;
        doubles[index] = value;
    }

    @Override
    public void bindLong(int index, long value) {
        types[index] = 2;
        longs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        types[index] = 1;
    }

    @Override
    public void bindString(int index, String value) {
        types[index] = 4;
        strings[index] = value;
    }

    @Override
    public void close() {
    }

    @Override
    public void bindTo(SqlProgram program) {
        for(int index = 1; index <= argCount; ++index) {
            switch(types[index]) {
                case 1: {
                    program.bindNull(index);
                    break;
                }
                case 2: {
                    program.bindLong(index, longs[index]);
                    break;
                }
                case 3: {
                    program.bindDouble(index, doubles[index]);
                    break;
                }
                case 4: {
                    program.bindString(index, strings[index]);
                    break;
                }
                case 5: {
                    program.bindBlob(index, blobs[index]);
                    break;
                }
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    void init(String query, int argCount) {
        sql = query;
        this.argCount = argCount;
    }

    public void release() {
        synchronized(pool) {
            // Keyed by capacity, so a released instance replaces any pooled one of the same
            // capacity, and the replaced one is dropped.
            pool.put(capacity, this);
            // trimPool has no lock of its own and is only called here, inside the synchronized
            // block.
            trimPool();
        }
    }
}
