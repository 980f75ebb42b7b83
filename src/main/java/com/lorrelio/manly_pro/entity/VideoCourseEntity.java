/*
 * Parcelable value object for a video's name, ID, info and path, with equals and hashCode
 * comparing all four fields null-safely. writeToParcel and the Parcel constructor must use the
 * same order, name, ID, info, path, because the strings are read back by position. CREATOR
 * rebuilds instances from a Parcel.
 */
package com.lorrelio.manly_pro.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoCourseEntity implements Parcelable {

    private String videoName;
    private String videoID;
    private String videoInfo;
    private String videoPath;

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoID() {
        return videoID;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

    public String getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(String videoInfo) {
        this.videoInfo = videoInfo;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public String toString() {
        return "VideoCourseEntity{" +
                "videoName='" + videoName + '\'' +
                ", videoID='" + videoID + '\'' +
                ", videoInfo='" + videoInfo + '\'' +
                ", videoPath='" + videoPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoCourseEntity that = (VideoCourseEntity) o;

        // Two fields match when both are null or the strings are equal; the first mismatch returns
        // false.
        if (videoName != null ? !videoName.equals(that.videoName) : that.videoName != null)
            return false;
        if (videoID != null ? !videoID.equals(that.videoID) : that.videoID != null) return false;
        if (videoInfo != null ? !videoInfo.equals(that.videoInfo) : that.videoInfo != null)
            return false;
        return videoPath != null ? videoPath.equals(that.videoPath) : that.videoPath == null;

    }

    @Override
    public int hashCode() {
        // Combines the four field hashes with a multiplier of 31, counting null as 0, over the
        // same fields equals compares, so equal objects hash alike.
        int result = videoName != null ? videoName.hashCode() : 0;
        result = 31 * result + (videoID != null ? videoID.hashCode() : 0);
        result = 31 * result + (videoInfo != null ? videoInfo.hashCode() : 0);
        result = 31 * result + (videoPath != null ? videoPath.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoName);
        dest.writeString(this.videoID);
        dest.writeString(this.videoInfo);
        dest.writeString(this.videoPath);
    }

    public VideoCourseEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote; a new field must be added at the same
     * position in both.
     */
    protected VideoCourseEntity(Parcel in) {
        this.videoName = in.readString();
        this.videoID = in.readString();
        this.videoInfo = in.readString();
        this.videoPath = in.readString();
    }

    public static final Creator<VideoCourseEntity> CREATOR = new Creator<VideoCourseEntity>() {
        @Override
        public VideoCourseEntity createFromParcel(Parcel source) {
            return new VideoCourseEntity(source);
        }

        @Override
        public VideoCourseEntity[] newArray(int size) {
            // Allocates an array of the given size with every slot null.
            return new VideoCourseEntity[size];
        }
    };
}
