package com.dc3.db;

import com.dc3.db.msg.SQLStatus;

/**
 * Callbacks for a download's progress, given as a float, and for its completion or error.
 */
public interface SQLDataDownloadProgressListener {

	public void downloadProgress(float progress);

	public void downloadComplete(SQLTransaction trans, SQLStatus status);

	public void downloadError(SQLTransaction trans, SQLStatus status);
}
