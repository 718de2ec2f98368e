/*
 * Abstract ContentProvider base with a private ThreadLocal Boolean, one flag per thread.
 */
package com.zenbetro.jibrilwahab;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
