/*
 * One no-argument, no-result callback that implementers supply for sync-finish notification.
 */
package com.telrovik.fuga.sync;

public interface SyncFinishListener {
    public void onSyncFinish();
}
