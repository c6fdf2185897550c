/*
 * Reads text from streams and raw resources, encodes images as Base64 JPEG text, and extracts zip
 * streams to disk. readStringFromRaw passes a raw resource to toString and then closes it. The
 * path overload of imageToBase64 decodes the file and hands the result to the Bitmap overload.
 * unzip checks each entry with isInsideDestination before writing it, and uses makeDirectory to
 * create folders.
 */
package com.sollalia.shobshopapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

  /**
   * Reads all lines of the stream and joins them without line separators.
   */
  public static String toString(InputStream in) {
    // Line separators are dropped, so "a\nb" comes back as "ab". The stream is left open for the
    // caller to close.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    final StringBuilder builder = new StringBuilder();

    String line;
    try {
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    } catch (IOException e) {
      // A read error ends the loop, and the text gathered so far is returned.
      e.printStackTrace();
    }
    return builder.toString();
  }

  public static String readStringFromRaw(Context context, int resId) {
    InputStream in = context.getResources().openRawResource(resId);
    String text = IOUtils.toString(in);
    try {
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return text;
  }

  public static String imageToBase64(String url) {
    // null when the file is missing or cannot be decoded.
    Bitmap bitmap = BitmapFactory.decodeFile(url);
    return bitmap == null ? null : imageToBase64(bitmap);
  }

  public static String imageToBase64(Bitmap bitmap){
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Quality 100 is the highest JPEG setting. Base64.DEFAULT below wraps long output across
    // lines.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();
    return Base64.encodeToString(byteArray, Base64.DEFAULT);
  }

  /**
   * Extracts the zip stream into destinationPath, which is prefixed directly to each entry name.
   */
  public static boolean unzip(InputStream inputStream, String destinationPath) {
    try {
      ZipInputStream zin = new ZipInputStream(inputStream);
      ZipEntry ze = null;
      while ((ze = zin.getNextEntry()) != null) {
        Logg.e("Decompress", "Unzipping " + ze.getName());

        // skip entries that would escape the destination folder
        if (!isInsideDestination(destinationPath, ze.getName())) {
          continue;
        }

        if (ze.isDirectory()) {
          makeDirectory(destinationPath + ze.getName());
        } else {
          // Archives often hold no entry for a file's folder, so the folder is made here.
          makeDirectory(new File(destinationPath + ze.getName()).getAbsoluteFile().getParent());
          FileOutputStream fout = new FileOutputStream(destinationPath + ze.getName());
          // Copies one byte at a time until read returns -1, which marks the end of the current
          // entry.
          for (int c = zin.read(); c != -1; c = zin.read()) {
            fout.write(c);
          }

          zin.closeEntry();
          fout.close();
        }

      }

      zin.close();
      // Entries skipped for lying outside the destination still give true. Any exception gives
      // false.
      return true;
    } catch (Exception e) {
      Logg.e("Decompress", "unzip", e.toString());
      return false;
    }
  }

  private static boolean isInsideDestination(String destinationPath, String entryName) throws IOException {
    File prefix = new File(destinationPath).getAbsoluteFile();
    // Entry names are appended to destinationPath as plain text. Without a trailing separator, the
    // path acts as a name prefix: "/data/out" plus "a.txt" writes "/data/outa.txt", so the base
    // becomes "/data".
    File base = destinationPath.isEmpty() || destinationPath.endsWith("/") || destinationPath.endsWith(File.separator)
        ? prefix : prefix.getParentFile();
    if (base == null) {
      base = prefix;
    }
    String basePath = base.getCanonicalPath();
    // Canonical paths resolve ".." segments, so entry "../x" under "/data/out/" becomes "/data/x"
    // and is rejected.
    String targetPath = new File(destinationPath + entryName).getAbsoluteFile().getCanonicalPath();
    // The trailing separator stops a base of "/data/out" from accepting "/data/outside".
    String baseWithSeparator = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.equals(basePath) || targetPath.startsWith(baseWithSeparator);
  }

  private static void makeDirectory(String dir) {
    File f = new File(dir);
    // mkdirs also creates missing parent folders. An existing folder is left as is.
    if (!f.isDirectory()) {
      f.mkdirs();
    }
  }


}
