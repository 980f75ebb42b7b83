package com.lorrelio.manly_pro.entity;

/**
 * One pose template of assets pose/config.json. The file names are relative to the pose/ asset
 * folder. groupIndex, itemIndex and groupSize are filled in after loading: the pose's sub type
 * group, its place in that group and the group's size.
 */
public class PoseResEntity {
    public String subType;
    public String originFile;
    public String originFileThumbSmall;

    public transient int groupIndex;
    public transient int itemIndex;
    public transient int groupSize;
}
