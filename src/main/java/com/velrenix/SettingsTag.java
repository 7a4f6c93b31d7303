/*
 * Holds app settings and converts them to and from a compact string. getBase64String writes the
 * fields in a fixed order with DataOutputStream, gzip-compresses them and Base64-encodes the
 * result without line wraps, and the constructor reverses those steps. Field defaults apply to
 * anything the string does not supply. The read order in the constructor must match the write
 * order exactly. New fields can only be appended at the end, so that shorter strings still decode
 * their leading fields.
 */
package com.velrenix;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SettingsTag {
    private long trialStartTime = 0;
    private int slideshowDuration = 5;
    private boolean randomizeSlideshow = false;
    /**
     * A value of -1 remains only when decoding fails before the first field, because a decoded
     * value is clamped to at least 0.
     */
    private int versionId = -1;
    private boolean hidePassword = true;
    private String passwords = "";
    private String albumThumbnails = "";
    private boolean showAllItems = true;
    private boolean syncRequireWifi = true;
    private boolean askPasswordWhenHidingItems = true;
    private long timeout = 5000;
    private boolean useDefaultMediaPlayer = true;

    public SettingsTag(String base64String) {
        try {
            // Invalid Base64 throws IllegalArgumentException, and bad gzip or a short stream
            // throws IOException. The catch below swallows both, keeping the fields already read
            // and the defaults for the rest. Example: a string that ends after
            // askPasswordWhenHidingItems leaves timeout at 5000 and useDefaultMediaPlayer at true.
            final byte[] rawData = Base64.decode(base64String, Base64.NO_WRAP);
            ByteArrayInputStream bin = new ByteArrayInputStream(rawData);
            GZIPInputStream gin = new GZIPInputStream(bin);
            DataInputStream din = new DataInputStream(gin);

            // A stored -1 reads back as 0, so a round trip does not preserve negative version ids.
            versionId = Math.max(din.readInt(), 0);
            hidePassword = din.readBoolean();
            passwords = din.readUTF();
            showAllItems = din.readBoolean();
            randomizeSlideshow = din.readBoolean();
            slideshowDuration = din.readInt();
            albumThumbnails = din.readUTF();
            trialStartTime = din.readLong();
            syncRequireWifi = din.readBoolean();
            askPasswordWhenHidingItems = din.readBoolean();
            timeout = din.readLong();
            useDefaultMediaPlayer = din.readBoolean();

            din.close();
            gin.close();
            bin.close();
        }
        catch(Exception ignored) { }
    }

    public String getPasswords() {
        return passwords;
    }

    public void setHidePassword(boolean value) {
        hidePassword = value;
    }

    public String getBase64String() {
        String result;

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(bout);
            DataOutputStream dout = new DataOutputStream(gout);

            dout.writeInt(versionId);
            dout.writeBoolean(hidePassword);
            // writeUTF throws UTFDataFormatException, an IOException, when the encoded string
            // exceeds 65535 bytes, and this method then returns null.
            dout.writeUTF(passwords);
            dout.writeBoolean(showAllItems);
            dout.writeBoolean(randomizeSlideshow);
            dout.writeInt(slideshowDuration);
            dout.writeUTF(albumThumbnails);
            dout.writeLong(trialStartTime);
            dout.writeBoolean(syncRequireWifi);
            dout.writeBoolean(askPasswordWhenHidingItems);
            dout.writeLong(timeout);
            dout.writeBoolean(useDefaultMediaPlayer);

            dout.flush();
            dout.close();
            gout.finish();
            gout.close();

            // Encoded only after the gzip stream is closed, so the compressed bytes are complete.
            result = Base64.encodeToString(bout.toByteArray(), Base64.NO_WRAP);
            bout.close();
        } catch(IOException e) {
            result = null;
        }

        return result;
    }


    public void setTrialStartTime(long value) {
        trialStartTime = value;
    }

    public String getAlbumThumbnails() {
        return albumThumbnails;
    }

    public void setSlideshowDuration(int value) {
        slideshowDuration = value;
    }

    public void setRandomizeSlideshow(boolean value) {
        randomizeSlideshow = value;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public void setPasswords(String passwords) {
        this.passwords = passwords;
    }

    public void setAlbumThumbnails(String albumThumbnails) {
        this.albumThumbnails = albumThumbnails;
    }

    public void setShowAllItems(boolean value) {
        showAllItems = value;
    }

    /**
     * These getters box primitive fields, so they never return null.
     */
    public Boolean getShowAllItems() { return showAllItems; }
    public Boolean getRandomizeSlideshow() {
        return randomizeSlideshow;
    }
    public Integer getSlideshowDuration() {
        return slideshowDuration;
    }
    public Long getTrialStartTime() {
        return trialStartTime;
    }
    public Integer getVersionId() {
        return versionId;
    }
    public Boolean getHidePassword() {
        return hidePassword;
    }

    public boolean getSyncRequireWifi() {
        return syncRequireWifi;
    }

    public void setSyncRequireWifi(boolean value) {
        syncRequireWifi = value;
    }

    public void setAskPasswordWhenHidingItems(boolean value) { askPasswordWhenHidingItems = value; }
    public boolean getAskPasswordWhenHidingItems() { return askPasswordWhenHidingItems; }

    public void setTimeout(long value) {
        timeout = value;
    }
    public long getTimeout() {
        return timeout;
    }
    public void setUseDefaultMediaPlayer(boolean value) { useDefaultMediaPlayer = value; }
    public boolean getUseDefaultMediaPlayer() {
        return useDefaultMediaPlayer;
    }
}
