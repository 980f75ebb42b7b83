/*
 * Describes a video course by name, ID, info text and path, and can be passed between Android
 * components as a Parcelable. equals and hashCode use all four strings and treat null as a value,
 * so entities with the same fields match in sets and maps. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because CREATOR rebuilds instances through
 * that constructor.
 */
package com.lorrelio.manly.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoCourseEntity implements Parcelable {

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

        // Each check counts two nulls as equal and counts a null against a non-null as different,
        // so equals never throws on null fields.
        if (videoName != null ? !videoName.equals(that.videoName) : that.videoName != null) return false;
        if (videoID != null ? !videoID.equals(that.videoID) : that.videoID != null) return false;
        if (videoInfo != null ? !videoInfo.equals(that.videoInfo) : that.videoInfo != null) return false;
        return videoPath != null ? videoPath.equals(that.videoPath) : that.videoPath == null;

    }

    @Override
    public int hashCode() {
        // Chains the four field hashes by multiplying by 31, using 0 for null. For example, with
        // only videoName set, the result is its hash times 31 cubed.
        int result = videoName != null ? videoName.hashCode() : 0;
        result = 31 * result + (videoID != null ? videoID.hashCode() : 0);
        result = 31 * result + (videoInfo != null ? videoInfo.hashCode() : 0);
        result = 31 * result + (videoPath != null ? videoPath.hashCode() : 0);
        return result;
    }

    private String videoName;  //视频名字
    private String videoID;    //视频ID
    private String videoInfo;  //视频信息
    private String videoPath;  //视频网址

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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writes the fields in the order name, ID, info, path. The Parcel constructor reads them
        // back in exactly this order, so changing the order on only one side would swap field
        // values.
        dest.writeString(videoName);
        dest.writeString(videoID);
        dest.writeString(videoInfo);
        dest.writeString(videoPath);
    }

    public VideoCourseEntity() {
    }

    protected VideoCourseEntity(Parcel in) {
        this.videoName = in.readString();
        this.videoID = in.readString();
        this.videoInfo = in.readString();
        this.videoPath = in.readString();
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel, for example when the
     * entity travels in an Intent or Bundle.
     */
    public static final Parcelable.Creator<VideoCourseEntity> CREATOR = new Parcelable.Creator<VideoCourseEntity>() {
        @Override
        public VideoCourseEntity createFromParcel(Parcel source) {
            return new VideoCourseEntity(source);
        }

        @Override
        public VideoCourseEntity[] newArray(int size) {
            return new VideoCourseEntity[size];
        }
    };
}
