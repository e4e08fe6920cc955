package com.dc3.db;

import com.dc3.db.msg.SQLStatus;

/**
 * Callbacks for an upload's progress, given as a float, and for its completion or error.
 */
public interface SQLDataUploadProgressListener {

	public void uploadProgress(float progress);

	public void uploadComplete(SQLTransaction trans, SQLStatus status);

	public void uploadError(SQLTransaction trans, SQLStatus status);
}
