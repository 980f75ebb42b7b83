/*
 * Holds one face detection result: two float arrays and two point lists supplied by the caller,
 * plus a FaceInfo mesh built from the parent list. When that list has exactly 68 points, the
 * constructor calls addModulePoints. That method seeds a FaceInfo with the points, adds ten fixed
 * border points, and then adds a long sequence of derived entries. Each entry is a
 * MeshInterpolation between two indices or a local MeshRelation subclass that computes a point
 * from a PointSource. Several add calls return an int that later entries take in place of a point
 * index, so those adds must come first.
 */
package com.lorrelio.manly_pro.entity;

import android.graphics.PointF;
import android.util.Log;

import com.lorrelio.manly_pro.facereshape.FaceInfo;
import com.lorrelio.manly_pro.facereshape.MeshRelation;
import com.lorrelio.manly_pro.facereshape.MeshInterpolation;
import com.lorrelio.manly_pro.facereshape.PointSource;

import java.util.ArrayList;
import java.util.Arrays;

public class FaceDetEntity {

    private ArrayList<PointF> faceDetList;
    /**
     * Base points for the mesh; addModulePoints and the private helpers read from it by index.
     */
    private ArrayList<PointF> faceDetParentList;
    private float[] floats;
    private float[] originalFloats;
    /**
     * Null unless the constructor received a parent list of exactly 68 points.
     */
    private FaceInfo faceInfo;

    public float[] getOriginalFloats() {
        return originalFloats;
    }

    public float[] getFloats() {
        return floats;
    }

    /**
     * Keeps the caller's arrays and lists by reference, so later changes made by the caller show
     * through the getters.
     */
    public FaceDetEntity(float[] originalFloats, float[] floats, ArrayList<PointF> faceDetList, ArrayList<PointF> faceDetParentList) {
        this.originalFloats = originalFloats;
        this.floats = floats;
        this.faceDetList = faceDetList;
        this.faceDetParentList = faceDetParentList;
        // A null list or any size other than 68 skips mesh building entirely, and getFaceInfo then
        // returns null.
        if (faceDetParentList != null && faceDetParentList.size() == 68) {
            addModulePoints(faceDetParentList);
        }
    }

    private void addModulePoints(ArrayList<PointF> pointFArrayList) {
        Log.e("msc", "size = " + pointFArrayList.size());

        // The detected points seed FaceInfo before any add call, so the plain indices in the
        // entries below resolve against them.
        faceInfo = new FaceInfo(pointFArrayList);
        // 图像边框上的固定点
        faceInfo.add(new PointF(0f, 0f));
        faceInfo.add(new PointF(0.5f, 0f));
        faceInfo.add(new PointF(1f, 0f));
        faceInfo.add(new PointF(1f, 0.5f));
        faceInfo.add(new PointF(1f, 1f));
        faceInfo.add(new PointF(0.5f, 1f));
        faceInfo.add(new PointF(0f, 1f));
        faceInfo.add(new PointF(0f, 0.5f));
        // These two put an extra point at y 0.75 on the left (x 0) and right (x 1) edges, besides
        // the corners and edge midpoints above.
        faceInfo.add(new PointF(0f, 0.75f));
        faceInfo.add(new PointF(1f, 0.75f));

        // Blend ratios for the groups below; innerRatio is also used squared, 0.8 × 0.8 = 0.64,
        // for the pairs 2–36 and 14–45.
        float profieRadio = 0.65f;
        float innerRatio = 0.8f;
        float eyeRatio = 0.3f;

        float noseRatio = 0.85f;
        float centerRatio = 0.94f;
        // Positions 0 and 1 both hold 0, and positions 2 to 14 hold their own position, so from i
        // = 2 on get(i) is just i; positions 0 and 1 match no branch in either loop and add
        // nothing.
        ArrayList<Integer> profieIntList = new ArrayList<Integer>();
        profieIntList.add(0);
        profieIntList.add(0);
        profieIntList.add(2);
        profieIntList.add(3);
        profieIntList.add(4);
        profieIntList.add(5);
        profieIntList.add(6);
        profieIntList.add(7);
        profieIntList.add(8);
        profieIntList.add(9);
        profieIntList.add(10);

        profieIntList.add(11);
        profieIntList.add(12);
        profieIntList.add(13);
        profieIntList.add(14);
        // Adds 13 group-0 entries at ratio 0.65: points 2–5 pair with 48; points 6 to 10 pair with
        // 59, 58, 57, 56 and 55 in turn; points 11–14 pair with 54.
        for (int i = 0; i < profieIntList.size(); i++) {
            if (i == 2 || i == 3 || i == 4 || i == 5) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 48, profieRadio));
            } else if (i == 6) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 59, profieRadio));
            } else if (i == 7) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 58, profieRadio));
            } else if (i == 8) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 57, profieRadio));
            } else if (i == 9) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 56, profieRadio));
            } else if (i == 10) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 55, profieRadio));
            } else if (i == 11 || i == 12 || i == 13 || i == 14) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 54, profieRadio));
            }

        }

        // Same pairs at ratio -0.35, but only for points 3 to 13, giving 11 entries; points 2 and
        // 14 get no negative-ratio partner.
        for (int i = 0; i < profieIntList.size(); i++) {
            if (i == 3 || i == 4 || i == 5) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 48, -0.35f));
            } else if (i == 6) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 59, -0.35f));
            } else if (i == 7) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 58, -0.35f));
            } else if (i == 8) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 57, -0.35f));
            } else if (i == 9) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 56, -0.35f));
            } else if (i == 10) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 55, -0.35f));
            } else if (i == 11 || i == 12 || i == 13) {
                faceInfo.add(new MeshInterpolation(0, profieIntList.get(i), 54, -0.35f));
            }
        }

        ArrayList<Integer> eyeBrowList = new ArrayList<Integer>();
        eyeBrowList.add(0);
        eyeBrowList.add(18);
        eyeBrowList.add(19);
        eyeBrowList.add(20);
        eyeBrowList.add(21);
        eyeBrowList.add(27);

        // Pairs points 0, 18, 19, 20, 21 and 27 with 36, 36, 37, 38, 39 and 39 respectively, all
        // group 1 at ratio 0.3.
        for (int i = 0; i < eyeBrowList.size(); i++) {
            if (i == 0 || i == 1) {
                faceInfo.add(new MeshInterpolation(1, eyeBrowList.get(i), 36, eyeRatio));
            } else if (i == 2) {
                faceInfo.add(new MeshInterpolation(1, eyeBrowList.get(i), 37, eyeRatio));
            } else if (i == 3) {
                faceInfo.add(new MeshInterpolation(1, eyeBrowList.get(i), 38, eyeRatio));
            } else if (i == 4) {
                faceInfo.add(new MeshInterpolation(1, eyeBrowList.get(i), 39, eyeRatio));
            } else if (i == 5) {
                faceInfo.add(new MeshInterpolation(1, eyeBrowList.get(i), 39, eyeRatio));
            }

        }
        // Four group-1 pairs: 2–36 at 0.64, then 48–41, 32–40 and 30–39 at 0.8.
        faceInfo.add(new MeshInterpolation(1, 2, 36, innerRatio * innerRatio));
        faceInfo.add(new MeshInterpolation(1, 48, 41, innerRatio));
        faceInfo.add(new MeshInterpolation(1, 32, 40, innerRatio));
        faceInfo.add(new MeshInterpolation(1, 30, 39, innerRatio));

        ArrayList<Integer> eyebrowRigthList = new ArrayList<Integer>();
        eyebrowRigthList.add(27);
        eyebrowRigthList.add(22);
        eyebrowRigthList.add(23);
        eyebrowRigthList.add(24);
        eyebrowRigthList.add(25);
        eyebrowRigthList.add(16);

        // Mirror of the loop above: 27, 22, 23, 24, 25 and 16 pair with 42, 42, 43, 44, 45 and 45
        // at ratio 0.3.
        for (int i = 0; i < eyebrowRigthList.size(); i++) {
            if (i == 0 || i == 1) {
                faceInfo.add(new MeshInterpolation(1, eyebrowRigthList.get(i), 42, eyeRatio));
            } else if (i == 2) {
                faceInfo.add(new MeshInterpolation(1, eyebrowRigthList.get(i), 43, eyeRatio));
            } else if (i == 3) {
                faceInfo.add(new MeshInterpolation(1, eyebrowRigthList.get(i), 44, eyeRatio));
            } else if (i == 4 || i == 5) {
                faceInfo.add(new MeshInterpolation(1, eyebrowRigthList.get(i), 45, eyeRatio));
            }
        }
        // Mirror of the four inner pairs above: 14–45 at 0.64, then 54–46, 34–47 and 30–42 at 0.8.
        faceInfo.add(new MeshInterpolation(1, 14, 45, innerRatio * innerRatio));
        faceInfo.add(new MeshInterpolation(1, 54, 46, innerRatio));
        faceInfo.add(new MeshInterpolation(1, 34, 47, innerRatio));
        faceInfo.add(new MeshInterpolation(1, 30, 42, innerRatio));

        // Repeats the list pairs at 0.85 and the inner pairs at 0.94 (omitting the squared ratio),
        // first for the 36–39 side and then, from the 27–42 entry on, for the 42–45 side.
        faceInfo.add(new MeshInterpolation(1, 0, 36, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 18, 36, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 19, 37, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 20, 38, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 21, 39, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 27, 39, noseRatio));

        faceInfo.add(new MeshInterpolation(1, 2, 36, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 48, 41, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 32, 40, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 30, 39, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 27, 42, noseRatio));

        faceInfo.add(new MeshInterpolation(1, 22, 42, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 23, 43, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 24, 44, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 25, 45, noseRatio));
        faceInfo.add(new MeshInterpolation(1, 16, 45, noseRatio));

        faceInfo.add(new MeshInterpolation(1, 14, 45, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 54, 46, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 34, 47, centerRatio));
        faceInfo.add(new MeshInterpolation(1, 30, 42, centerRatio));

        // Difference of point 22 minus point 21, read through copies from getPointInFeatureList;
        // Nose27Relation computes the same difference from its PointSource each time it runs.
        PointF eyebrowDispatch = new PointF(getPointInFeatureList(22).x - getPointInFeatureList(21).x,
                getPointInFeatureList(22).y - getPointInFeatureList(21).y);

        class Nose27Relation extends MeshRelation {
            int level = 2;
            int indexEyebowDisLeft = 22;
            int indexEyebowDisRight = 21;
            int indexNoseBridgeTopCenter = 27;
            float indexPercent = 0.6f;
            boolean isLeft = false;

            public Nose27Relation(int paramLevel, boolean isLeftParam) {
                isLeft = isLeftParam;
                level = paramLevel;
            }

            /**
             * Starts from MeshInterpolation.lerp of point 27 toward 22 (isLeft) or toward 21
             * (otherwise) at 0.6, then shifts the result by one eighth of the 22-minus-21
             * difference: subtracted for isLeft, added otherwise. For a difference of (8, 0), the
             * isLeft point moves by (-1, 0) and the other by (+1, 0).
             */
            @Override
            public PointF caculate(PointSource param) {
                PointF pointf27 = param.pointAt(indexNoseBridgeTopCenter);
                PointF pointfEyebrowLeft = param.pointAt(indexEyebowDisLeft);
                PointF pointfEyebrowRight = param.pointAt(indexEyebowDisRight);

                PointF pointEyebrowDispatch = new PointF((pointfEyebrowLeft.x - pointfEyebrowRight.x), pointfEyebrowLeft.y - pointfEyebrowRight.y);

                PointF pointf27Left = MeshInterpolation.lerp(pointf27, pointfEyebrowLeft, indexPercent);
                PointF pointf27Right = MeshInterpolation.lerp(pointf27, pointfEyebrowRight, indexPercent);

                if (isLeft) {
                    return new PointF(pointf27Left.x - pointEyebrowDispatch.x / 8f, pointf27Left.y - pointEyebrowDispatch.y / 8f);
                } else {
                    return new PointF(pointf27Right.x + pointEyebrowDispatch.x / 8f, pointf27Right.y + pointEyebrowDispatch.y / 8f);
                }
            }
        }

        faceInfo.add(new Nose27Relation(2, false));
        faceInfo.add(new Nose27Relation(2, true));

        class NoseCenterRelation extends MeshRelation {
            int level = 2;
            boolean isLeft = false;
            int indexLeft = 39;
            int indexRight = 42;
            int indexCenter = 27;

            /**
             * Places a point on the line from 39 toward 42 using the distance() values of 39 and
             * 42 from 27: ratio = 0.5·d39/(d39+d42). isLeft lerps at that ratio and the other
             * instance at ratio + 0.5. With distances 3 and 1, the ratio is 0.375, giving factors
             * 0.375 and 0.875. If both distances are zero, the ratio is NaN.
             */
            @Override
            public PointF caculate(PointSource param) {
                PointF pointCenter = param.pointAt(indexCenter);
                PointF pointLeft = param.pointAt(indexLeft);
                PointF pointRight = param.pointAt(indexRight);

                float disLeft = distance(pointLeft, pointCenter);
                float disRight = distance(pointRight, pointCenter);

                // This local float shadows the int field indexLeft only from here on, so the
                // pointAt call above still used the field value 39.
                float indexLeft = 0.5f * disLeft / (disLeft + disRight);

                if (isLeft) {
                    return MeshInterpolation.lerp(pointLeft, pointRight, indexLeft);
                } else {
                    return MeshInterpolation.lerp(pointLeft, pointRight, indexLeft + 0.5f);
                }
            }

            public NoseCenterRelation(int paramLevel, boolean isLeftParam) {
                level = paramLevel;
                isLeft = isLeftParam;
            }
        }

        // Both indices are kept because group 6 blends from these entries toward points 31 and 35.
        int index31_40 = faceInfo.add(new NoseCenterRelation(3, true));
        int index35_41 = faceInfo.add(new NoseCenterRelation(3, false));

        //27-28-29-30
        class NoseBridgeRelation extends MeshRelation {
            int level = 2;
            int offsetCenterIndex = 27;
            int offsetSideIndex;
            int currentCenter;

            /**
             * Takes the lerp midpoint of offsetCenterIndex and offsetSideIndex and adds half of
             * its offset from offsetCenterIndex to currentCenter. With center (0, 0) and midpoint
             * (4, 2), the offset is (2, 1), so a current point at (10, 10) becomes (12, 11). The
             * constructor overwrites the field initializer 27.
             */
            @Override
            public PointF caculate(PointSource param) {
                PointF pointCurrent = param.pointAt(currentCenter);
                PointF pointOffsetCenter = param.pointAt(offsetCenterIndex);
                PointF pointOffsetside = param.pointAt(offsetSideIndex);
                PointF pointOffsetCenterResult = MeshInterpolation.lerp(pointOffsetCenter, pointOffsetside, 0.5f);

                PointF pointOffset = new PointF((pointOffsetCenterResult.x - pointOffsetCenter.x) / 2f, (pointOffsetCenterResult.y - pointOffsetCenter.y) / 2f);
                return new PointF(pointCurrent.x + pointOffset.x, pointCurrent.y + pointOffset.y);
            }

            public NoseBridgeRelation(int paramLevel, int paramCurrentCenter, int paramOffsetCenterIndex, int paramOffsetSideIndex) {
                level = paramLevel;
                offsetCenterIndex = paramOffsetCenterIndex;
                offsetSideIndex = paramOffsetSideIndex;
                currentCenter = paramCurrentCenter;
            }
        }

        // Eight entries: each of points 27 to 30 shifted toward the 39 side and toward the 42
        // side, always measured from 27; indices are kept only for the 29 and 30 entries, which
        // group 7 uses.
        faceInfo.add(new NoseBridgeRelation(4, 27, 27, 39));
        faceInfo.add(new NoseBridgeRelation(4, 27, 27, 42));
        faceInfo.add(new NoseBridgeRelation(4, 28, 27, 39));
        faceInfo.add(new NoseBridgeRelation(4, 28, 27, 42));

        int index29_27_31 = faceInfo.add(new NoseBridgeRelation(4, 29, 27, 39));
        int index29_27_35 = faceInfo.add(new NoseBridgeRelation(4, 29, 27, 42));

        int index30_27_31 = faceInfo.add(new NoseBridgeRelation(4, 30, 27, 39));
        int index30_27_35 = faceInfo.add(new NoseBridgeRelation(4, 30, 27, 42));


        class NoseExpandRelation extends MeshRelation {
            int centerIndex = 30;
            int leftIndex = 31;
            int rightIndex = 35;
            int level;
            boolean isLeft;
            float percent;

            /**
             * Returns a point on the line from 31 (isLeft) or 35 toward 33 at factor 1 − percent.
             * The side whose point is nearer to 30 has its percent scaled by the fourth root of
             * the smaller-over-larger distance ratio, which is at most 1. For distances 1 and 16,
             * the root is 0.5, so with percent 1.8 the left factor is 1 − 0.9 = 0.1 and the right
             * stays 1 − 1.8 = -0.8. Equal distances leave both sides unscaled.
             */
            @Override
            public PointF caculate(PointSource param) {
                PointF pointfLeft = param.pointAt(leftIndex);
                PointF pointfRight = param.pointAt(rightIndex);

                PointF pointfCenter = param.pointAt(centerIndex);
                PointF pointfNose = param.pointAt(33);

                float disLeftCenter = distance(pointfLeft, pointfCenter);
                float disRightCenter = distance(pointfRight, pointfCenter);

                float _percentLeft = percent;
                float _percentRight = percent;

                if (disLeftCenter < disRightCenter) {
                    // The compound assignment narrows the double product back to float.
                    _percentLeft *= Math.sqrt(Math.sqrt(disLeftCenter / disRightCenter));
                } else {
                    _percentRight *= Math.sqrt(Math.sqrt(disRightCenter / disLeftCenter));
                }

                if (isLeft) {
                    return MeshInterpolation.lerp(pointfLeft, pointfNose, 1 - _percentLeft);
                } else {
                    return MeshInterpolation.lerp(pointfRight, pointfNose, 1 - _percentRight);
                }
            }

            public NoseExpandRelation(int paramLevel, boolean paramIsLeft, float paramPercent) {
                level = paramLevel;
                isLeft = paramIsLeft;
                percent = paramPercent;
            }
        }

        //鼻翼
        int index39Tmp = faceInfo.add(new NoseExpandRelation(5, true, 1.8f));
        // With percent 1.8, the unscaled factor is 1 − 1.8 = -0.8; these two indices anchor
        // entries in groups 5, 6 and 7.
        int index42Tmp = faceInfo.add(new NoseExpandRelation(5, false, 1.8f));
        Log.e("msc", "noseLeft = " + index39Tmp + " noseRight = " + index42Tmp);

        {
            // Group 5: points 48 and 54 blend toward the two expand entries at 0.75; 49 and 53
            // blend toward 31 and 35 at 0.62; 50 to 52 blend toward 32 to 34 at 0.55.
            faceInfo.add(new MeshInterpolation(5, 48, index39Tmp, 0.75f));

            float percent1 = 0.62f;
            faceInfo.add(new MeshInterpolation(5, 49, 31, percent1));


            float percent2 = 0.55f;

            faceInfo.add(new MeshInterpolation(5, 50, 32, percent2));

            faceInfo.add(new MeshInterpolation(5, 51, 33, percent2));

            faceInfo.add(new MeshInterpolation(5, 52, 34, percent2));

            faceInfo.add(new MeshInterpolation(5, 53, 35, percent1));


            faceInfo.add(new MeshInterpolation(5, 54, index42Tmp, 0.75f));
        }

        //鼻翼高亮穿透 //
        {
            float percent1 = 0.55f;
            int index1 = faceInfo.add(new MeshInterpolation(6, index31_40, 31, percent1));
            int index2 = faceInfo.add(new MeshInterpolation(6, index35_41, 35, percent1));

            int index3 = faceInfo.add(new NoseExpandRelation(6, true, 3.0f));
            int index4 = faceInfo.add(new NoseExpandRelation(6, false, 3.0f));
            faceInfo.add(new MeshInterpolation(6, index3, index1, 0.7f));
            faceInfo.add(new MeshInterpolation(6, index4, index2, 0.7f));


            int index5 = faceInfo.add(new MeshInterpolation(6, 3, 48, 0.6f));
            int index6 = faceInfo.add(new MeshInterpolation(6, 13, 54, 0.6f));

            // The 3.0 expand entries also blend toward the 1.8 ones at 0.6.
            faceInfo.add(new MeshInterpolation(6, index3, index39Tmp, 0.6f));
            faceInfo.add(new MeshInterpolation(6, index4, index42Tmp, 0.6f));
        }


        {
            float percent5 = 0.35000002f;
            int groupId7 = 7;
            // Group 7 works from the shifted point-30 entries: first toward the 1.8 expand entries
            // at 0.35, then those results back toward the shifted 30 entries at 0.5.
            int index7_40Inside = faceInfo.add(new MeshInterpolation(groupId7, index30_27_31, index39Tmp, percent5));
            int index7_41Inside = faceInfo.add(new MeshInterpolation(groupId7, index30_27_35, index42Tmp, percent5));

            float percent6 = 0.5f;
            int index8_40Inside = faceInfo.add(new MeshInterpolation(groupId7, index7_40Inside, index30_27_31, percent6));
            int index8_41Inside = faceInfo.add(new MeshInterpolation(groupId7, index7_41Inside, index30_27_35, percent6));

            // Blends at 0.5 between the shifted 30 and 29 entries on each side, with an entry for
            // the plain points 30 and 29 between them.
            int index9_40Inside = faceInfo.add(new MeshInterpolation(groupId7, index30_27_31, index29_27_31, percent6));

            float percentTmp = 0.5f;
            int index10_40Inside = faceInfo.add(new MeshInterpolation(groupId7, 30, 29, percentTmp));

            int index11_40Inside = faceInfo.add(new MeshInterpolation(groupId7, index30_27_35, index29_27_35, percent6));


            //鼻尖
            int indexTmp6Left = faceInfo.add(new MeshInterpolation(groupId7, index30_27_31, 32, percent6));
            int indexTmp6Right = faceInfo.add(new MeshInterpolation(groupId7, index30_27_35, 34, percent6));

            // Blends the two entries just above with each other at 0.5, so both must already have
            // been added.
            int index11_40 = faceInfo.add(new MeshInterpolation(groupId7, indexTmp6Left, indexTmp6Right, percent6));
        }

        Log.e("msc", "size = " + pointFArrayList.size());

    }

    /**
     * Unlike the int overload below, percent weights the first point here: 0 returns pointF2 and 1
     * returns pointF1. For (0, 0), (10, 0) and 0.3, it gives 10 + (0 − 10)·0.3 = 7, so (7, 0),
     * computed in double and narrowed to float.
     */
    private PointF getMidPointWithPercent(PointF pointF1, PointF pointF2, double _percent) {
        double pX = pointF2.x+(pointF1.x-pointF2.x)*_percent;
        double pY = pointF2.y+(pointF1.y-pointF2.y)*_percent;
        return new PointF((float)pX, (float) pY);
    }


    /**
     * Returns a new PointF copied from the parent list, so callers can change it without touching
     * the list; an index outside the list throws.
     */
    private PointF getPointInFeatureList(int index) {
        PointF pointf = new PointF(faceDetParentList.get(index).x, faceDetParentList.get(index).y);

        return pointf;
    }

    /**
     * Solves p1 = x·(1 − percent) + p2·percent for x, the point on the far side of p1 from p2,
     * then clamps each coordinate to 0..1. For coordinates 0.6 and 0.8 with percent 0.5, this
     * gives (0.6 − 0.4)/0.5 = 0.4. A percent of 1 divides by zero.
     */
    private PointF getExtendPointWithPercent(int p1, int p2, float _percent) {
        PointF pointF1 = faceDetParentList.get(p1);
        PointF pointF2 = faceDetParentList.get(p2);
        float pX = Math.min(1, Math.max(0, (pointF1.x - (pointF2.x * _percent)) / (1 - _percent)));
        float pY = Math.min(1, Math.max(0, (pointF1.y - (pointF2.y * _percent)) / (1 - _percent)));
        return new PointF(pX, pY);
    }

    /**
     * Percent weights the second point here: 0 gives p1 and 1 gives p2; values outside 0..1
     * extrapolate without clamping.
     */
    private PointF getMidPointWithPercent(int p1, int p2, float _percent) {
        PointF pointF1 = faceDetParentList.get(p1);
        PointF pointF2 = faceDetParentList.get(p2);
        float pX = pointF1.x + (pointF2.x - pointF1.x) * _percent;
        float pY = pointF1.y + (pointF2.y - pointF1.y) * _percent;

        return new PointF(pX, pY);
    }


    /**
     * Null when the constructor skipped addModulePoints.
     */
    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public ArrayList<PointF> getFaceDetList() {
        return faceDetList;
    }

    public ArrayList<PointF> getFaceDetParentList() {
        return faceDetParentList;
    }

    @Override
    public String toString() {
        // Prints both float arrays and both point lists in full, but not faceInfo.
        return "FaceDetEntity{" +
                "floats=" + Arrays.toString(floats) +
                "originalFloats=" + Arrays.toString(originalFloats) +

                ", faceDetList=" + faceDetList +
                ", faceDetParentList=" + faceDetParentList +

                '}';
    }
}
