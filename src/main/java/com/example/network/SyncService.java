/*
 * A worker thread named for syncing that handles only the base start and stop messages.
 */
package com.example.network;

/** The sync worker. */
public class SyncService extends WorkerThread {
	public SyncService() {
		super("同步");
	}
}
