/*
 * Receives an upload's total size and its running byte count.
 */
package app.upload;

public abstract interface UploadProgressListener {
	public abstract void onTotal(long total);

	public abstract void onProgress(long progress);

}
