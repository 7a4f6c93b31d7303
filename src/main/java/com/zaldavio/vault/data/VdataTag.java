/*
 * Packs a video's restore path, orientation, collection id and version into a gzip-compressed
 * Base64 string with no line wraps, and parses such a string back. Both directions use one fixed
 * field order: the path as modified UTF, then orientation, collection id and version as ints.
 */
package com.zaldavio.vault.data;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Tag class that stores the information in the video files.
 *
 * For schema changes, check if the existing tag version is supported. If not,
 * make sure to implement the behavior that supports it.
 */
public class VdataTag {
  public static final int CURRENT_TAG_VERSION = 5;

  private int versionId = 0;
  private String path = null;
  private int collectionId = 0;
  private int orientation = 0;

  /**
   * Fields are read in the order getBase64String writes them. Any failure, such as bad Base64, a
   * bad gzip header or a short stream, is swallowed. Fields read before the failure keep their
   * values, and the rest keep their defaults, so path may stay null.
   */
  public VdataTag(String data) {
    try {
      byte[] base64DecodedData = Base64.decode(data, Base64.NO_WRAP);
      ByteArrayInputStream bais = new ByteArrayInputStream(base64DecodedData);
      GZIPInputStream gzipInputStream = new GZIPInputStream(bais);
      DataInputStream dataInputStream = new DataInputStream(gzipInputStream);

      path = dataInputStream.readUTF();
      orientation = dataInputStream.readInt();
      // Negative ids are clamped, so a stored -3 becomes 0.
      collectionId = Math.max(dataInputStream.readInt(), 0);
      versionId = Math.max(dataInputStream.readInt(), 0);
      dataInputStream.close();
      gzipInputStream.close();
      bais.close();
    } catch (Exception ex) {
      // The tag is malformed. Just ignore.
    }
  }

  public VdataTag(String path, int collectionId, int orientation, int versionId) {
    this.path = path;
    this.collectionId = collectionId;
    this.orientation = orientation;
    this.versionId = versionId;
  }
  public String getBase64String() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gz = new GZIPOutputStream(bos);
      DataOutputStream out = new DataOutputStream(gz);

      out.writeUTF(path);
      out.writeInt(orientation);
      out.writeInt(collectionId);
      out.writeInt(versionId);
      out.flush();
      out.close();
      // The gzip trailer must be complete before bos.toByteArray is read, or the decoder would see
      // a truncated stream.
      gz.finish();
      gz.close();
      String data = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
      bos.close();
      return data;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The getters box the int fields, so they never return null.
   */
  public Integer getCollectionId() {
    return collectionId;
  }
  public Integer getOrientation() {
    return orientation;
  }
  public String getRestorePath() {
    return path;
  }

  public Integer getVersionId() {
    return versionId;
  }
}
