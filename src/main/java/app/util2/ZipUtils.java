package app.util2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtils {

  /**
   * Returns the text after the last slash, so a/b/c.txt gives c.txt. split drops trailing empty
   * strings, so a/b/ gives b and a lone slash gives an empty string.
   */
  public static String getFileName(String path) {
    String[] ret = path.split("/");
    if (ret.length == 0) {
      return "";
    }
    return ret[ret.length - 1];
  }

  /**
   * @param sourcePath 想要壓縮的檔案或資料夾
   * @param outputFile 壓縮後的檔案(.zip)
   * @return 是否壓縮成功
   */
  public static boolean zipFiles(String sourcePath, String outputFile) {
    File file;
    int BUFFER = 2048;

    file = new File(sourcePath);

    try {
      BufferedInputStream origin = null;

      FileOutputStream dest = new FileOutputStream(outputFile);

      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
          dest));
      byte data[] = new byte[BUFFER];

      if (file.isDirectory()) {
        // The parent path's length is the cut point. For source /data/logs the parent /data has
        // length 5, so the file /data/logs/x.txt becomes the entry /logs/x.txt.
        addFolderToZip(out, file, file.getParent().length());
      } else {
        FileInputStream fi = new FileInputStream(sourcePath);
        origin = new BufferedInputStream(fi, BUFFER);

        ZipEntry entry = new ZipEntry(getFileName(sourcePath));
        out.putNextEntry(entry);
        int count;

        while ((count = origin.read(data, 0, BUFFER)) != -1) {
          out.write(data, 0, count);
        }
      }

      // Closing the zip stream finishes the archive and also closes the file stream beneath it.
      out.close();

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  // Entry names are the file paths with the first basePathLength characters cut off.
  private static void addFolderToZip(ZipOutputStream zos, File folder,
                                     int basePathLength) throws IOException {
    // Only files get entries, so empty directories are not recorded. listFiles returns null for an
    // unreadable folder, which throws NullPointerException here, and zipFiles then returns false.
    for (File file : folder.listFiles()) {
      if (file.isDirectory()) {
        addFolderToZip(zos, file, basePathLength);
      } else {
        String unmodifiedFilePath = file.getPath();
        String relativePath = unmodifiedFilePath.substring(basePathLength);
        FileInputStream fis = new FileInputStream(unmodifiedFilePath);
        ZipEntry ze = new ZipEntry(relativePath);
        zos.putNextEntry(ze);
        BufferedInputStream origin;

        int BUFFER = 2048;
        byte[] buffer = new byte[BUFFER];
        int byteRead;
        origin = new BufferedInputStream(fis,
            BUFFER);
        while ((byteRead = origin.read(buffer, 0, BUFFER)) != -1) {
          zos.write(buffer, 0, byteRead);
        }
        // Each input file is closed after its bytes are copied, before the next entry begins.
        origin.close();
      }
    }
  }
}
