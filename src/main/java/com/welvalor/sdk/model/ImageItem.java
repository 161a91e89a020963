package com.welvalor.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A picture picked from the album, travelling between the form and the picker in intents. Two
 * items are equal when they show the same file, so the picker and the form find it again.
 * Upload state: 0 waiting, 1 uploading, 2 uploaded, 3 failed.
 */
public class ImageItem implements Parcelable {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private long id;
    private String path;
    private int state;
    private int progress;
    private String compressPath;
    private String uploadUrl;

    /**
     * name and dateTime come from the album row; nothing reads them back.
     */
    public ImageItem(String path, String name, long dateTime, String uploadUrl) {
        this.id = NEXT_ID.incrementAndGet();
        this.path = path;
        this.uploadUrl = uploadUrl;
    }

    private ImageItem(Parcel in) {
        id = in.readLong();
        path = in.readString();
        state = in.readInt();
        progress = in.readInt();
        compressPath = in.readString();
        uploadUrl = in.readString();
    }

    /**
     * Takes over the other item's id and upload state, so an upload running for it still finds
     * this item.
     */
    public void copyFrom(ImageItem other) {
        id = other.id;
        state = other.state;
        progress = other.progress;
        compressPath = other.compressPath;
        uploadUrl = other.uploadUrl;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isWaitingUpload() {
        return state == 0;
    }

    public boolean isUploading() {
        return state == 1;
    }

    public boolean isUploadSuccess() {
        return state == 2;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageItem && TextUtils.equals(path, ((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeInt(state);
        dest.writeInt(progress);
        dest.writeString(compressPath);
        dest.writeString(uploadUrl);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
