/*
 * Supplies internal and temp file directories plus a settable internal-file version code.
 */
package com.lanrobex.office;

import java.io.File;

public interface FileStorageProvider {

	int getInternalFileVersionCode();

	void setInternalFileVersionCode(int versionCode);

	File getInternalFileDir();

	File getTempFileDir();
}
