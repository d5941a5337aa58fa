/*
 * Creates temp files under the provider's temp directory, either directly or in a named
 * subdirectory, and records each one in a list so they can be deleted later, all at once or per
 * subdirectory.
 */
package com.lanrobex.office;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFileManager {

	private FileStorageProvider fileStorageProvider;

	protected List tempFiles;

	public TempFileManager(FileStorageProvider fileStorageProvider) {
		this.fileStorageProvider = fileStorageProvider;
		initTempFiles();
	}

	private void initTempFiles() {
		tempFiles = new ArrayList();
	}

	public void clearPackage(final String package_name) {
		File f = new File(fileStorageProvider.getTempFileDir(), package_name);
		for (Object obj : tempFiles) {
			File tmp_f = (File) obj;
			// A file matches only if its direct parent equals tempDir/package_name, so files in
			// deeper folders are skipped; deleted entries remain in the list.
			if (f.equals(tmp_f.getParentFile())) {
				tmp_f.delete();
			}
		}
	}

	public void clearTempFiles() {
		for (Object obj : tempFiles) {
			File f = (File) obj;
			f.delete();
		}
	}

	public File createTempFile(String prefix, String suffix) throws IOException {
		File f = File.createTempFile(prefix, suffix, fileStorageProvider.getTempFileDir());
		tempFiles.add(f);
		return f;
	}
	
	/**
	 * Create temp file in directory specified by package_name.
	 */
	public File createTempFile(String package_name, String prefix, String suffix)
			throws IOException {
		File dir = new File(fileStorageProvider.getTempFileDir(), package_name);
		// mkdir creates just one level, so the provider's temp directory must already exist.
		if (!dir.exists())
			dir.mkdir();
		
		File f = File.createTempFile(prefix, suffix, dir);
		tempFiles.add(f);
		return f;
	}
	
	public FileStorageProvider getFileStorageProvider()
	{
		return fileStorageProvider;
	}

}
