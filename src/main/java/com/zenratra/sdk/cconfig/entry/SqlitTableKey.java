/*
 * Plain holder whose fields mirror the __cc columns; all stay null when no row is found.
 */
package com.zenratra.sdk.cconfig.entry;

/**
 * One row of the __cc table: __ts the update time, __c the config data, __a "1" when active.
 */
public class SqlitTableKey {
    public String __a;
    public String __c;
    public String __ts;
}
