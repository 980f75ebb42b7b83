/*
 * Runs a shared landmark face detector on an image file and turns each detected face into geometry
 * divided by either a reference frame size or the image size. For each face, the line from
 * landmark 0 to landmark 16 gives an angle and one scale, and the distance from landmark 27 to
 * landmark 8 gives the other. These build a transform that places the detectFaceWidth by
 * detectFaceHeight reference frame over the face. The frame corners are mapped forward through it
 * and the landmarks backward, and the results go into one FaceDetEntity per face. selectLandmarks
 * separately picks a fixed 30-point subset from a 68-point list.
 */
package com.lorrelio.manly_pro.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.text.TextUtils;

import cn.beltevo.slamtexture.render.ImageLoader;
import cn.beltevo.slamtexture.render.RawBitmapFiles;

import com.lorrelio.dmodule.FaceDet;
import com.lorrelio.dmodule.VisionDetRet;
import com.lorrelio.manly_pro.entity.FaceDetEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceDetUtils {
    /**
     * Created on the first detection from the path FileUtils supplies, then reused by every later
     * call of either detectFaces overload.
     */
    public static FaceDet detector;

    // 从68个landmark中按固定顺序取出30个点
    public static List<PointF> selectLandmarks(List<PointF> tempLandmarks) {
        // Needs at least 68 points, otherwise returns null. The result has 30 entries in the
        // listed index order and holds the same PointF objects as the input, not copies.
        if (tempLandmarks == null || tempLandmarks.size() < 68)
            return null;
        List<PointF> landmarks = new ArrayList<>();
        landmarks.add(tempLandmarks.get(31));
        landmarks.add(tempLandmarks.get(32));
        landmarks.add(tempLandmarks.get(33));
        landmarks.add(tempLandmarks.get(34));
        landmarks.add(tempLandmarks.get(35));
        landmarks.add(tempLandmarks.get(2));
        landmarks.add(tempLandmarks.get(14));
        landmarks.add(tempLandmarks.get(3));
        landmarks.add(tempLandmarks.get(48));
        landmarks.add(tempLandmarks.get(49));
        landmarks.add(tempLandmarks.get(50));
        landmarks.add(tempLandmarks.get(51));
        landmarks.add(tempLandmarks.get(52));
        landmarks.add(tempLandmarks.get(53));

        landmarks.add(tempLandmarks.get(54));
        landmarks.add(tempLandmarks.get(13));
        landmarks.add(tempLandmarks.get(4));
        landmarks.add(tempLandmarks.get(59));
        landmarks.add(tempLandmarks.get(58));
        landmarks.add(tempLandmarks.get(57));

        landmarks.add(tempLandmarks.get(56));
        landmarks.add(tempLandmarks.get(55));
        landmarks.add(tempLandmarks.get(12));
        landmarks.add(tempLandmarks.get(5));
        landmarks.add(tempLandmarks.get(6));
        landmarks.add(tempLandmarks.get(7));
        landmarks.add(tempLandmarks.get(8));
        landmarks.add(tempLandmarks.get(9));
        landmarks.add(tempLandmarks.get(10));
        landmarks.add(tempLandmarks.get(11));
        return landmarks;
    }

    /**
     * Refuses the main thread because detection runs inline here, then uses a 1000 by 1000
     * reference frame.
     */
    public static List<FaceDetEntity> detectFaces(String path) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Method call should not happen from the main thread.");
        }

        return detectFaces(path, 1000f, 1000f);
    }

    /**
     * path 待检测图片的路径
     * detectFaceWidth 人脸检测图标定的宽度
     * detectFaceHeight 人脸检测图标定的高度
     * return List<FaceDetEntity> 一张图片可以检测多张脸，每张脸对应一个FaceDetEntity
     */
    public static List<FaceDetEntity> detectFaces(String path, float detectFaceWidth, float detectFaceHeight) {
        // A null or empty path returns null before the detector is created.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        if (detector == null) {
            detector = new FaceDet(FileUtils.getFaceNodeFilePath());
        }

        // 待检测图片的尺寸（宽/高）
        float[] imgSize;
        // 待检测图片检测到的人脸对应的矩形框和面部landmark点
        List<VisionDetRet> detProcessResult;

        // Files ending in .der are decoded as a raw bitmap and detected in memory. Any other path
        // is detected from the file that BitmapUtils.saveCompressedImage returns, so the landmarks
        // and imgSize both refer to that file rather than the original path.
        if (path.endsWith(".der")) {
            Bitmap bitmap = RawBitmapFiles.loadBitmap(new File(path));
            if (bitmap == null) {
                return null;
            }
            imgSize = new float[]{bitmap.getWidth(), bitmap.getHeight()};
            detProcessResult = detector.detect(bitmap);
        } else {
            File saved = BitmapUtils.getInstance()
                    .saveCompressedImage(path, "face_det_temp", 1000, 1000);
            if (saved == null) {
                return null;
            }
            String savePath = saved.getPath();

            imgSize = ImageLoader.getImageSize(null, savePath);
            detProcessResult = detector.detect(savePath);
        }

        // Finding no face at all gives null rather than an empty list; if faces are found but
        // every one lacks landmarks, the empty list below is returned instead.
        if (detProcessResult.size() == 0) {
            return null;
        }

        List<FaceDetEntity> faceDetEntities = new ArrayList<>();

        for (int i = 0; i < detProcessResult.size(); ++i) {
            // 用于对bbox的变换
            Matrix R = new Matrix();

            ArrayList<Point> landmarkPoints = detProcessResult.get(i).getFaceLandmarks();
            // Faces without landmarks are skipped. The rest must follow the 68-point layout, since
            // indices 0, 8, 16 and 27 are read below.
            if (landmarkPoints == null || landmarkPoints.size() == 0) {
                continue;
            }

            // bbox的四个点 顺序为左上 左下 右上 右下
            float[] source = new float[]{
                    0, 0,
                    0, detectFaceHeight,
                    detectFaceWidth, 0,
                    detectFaceWidth, detectFaceHeight
            };
            float[] destSource = new float[]{
                    0, 0,
                    0, detectFaceHeight,
                    detectFaceWidth, 0,
                    detectFaceWidth, detectFaceHeight
            };

            // landmarkSource is later mapped back through the inverse of R, while
            // landmarkDetSource keeps the detector's image coordinates.
            float[] landmarkSource = new float[landmarkPoints.size() * 2];
            float[] landmarkDetSource = new float[landmarkPoints.size() * 2];

            for (int j = 0; j < landmarkPoints.size(); ++j) {
                landmarkSource[j * 2] = landmarkPoints.get(j).x;
                landmarkDetSource[j * 2] = landmarkPoints.get(j).x;
                landmarkSource[j * 2 + 1] = landmarkPoints.get(j).y;
                landmarkDetSource[j * 2 + 1] = landmarkPoints.get(j).y;
            }

            float faceCenterBottomX = landmarkPoints.get(16).x;
            float faceCenterBottomY = landmarkPoints.get(16).y;
            float faceCenterTopX = landmarkPoints.get(0).x;
            float faceCenterTopY = landmarkPoints.get(0).y;
            float noseX = landmarkPoints.get(27).x;
            float noseY = landmarkPoints.get(27).y;
            float jawX = landmarkPoints.get(8).x;
            float jawY = landmarkPoints.get(8).y;
            // Angle of the line from point 0 to point 16, in radians and again in degrees; for
            // example, points (100,200) and (300,200) give 0.
            float faceRotation = (float) Math.atan2(faceCenterBottomY - faceCenterTopY, faceCenterBottomX - faceCenterTopX);
            float faceRotationAngle = (float) (Math.atan2(faceCenterBottomY - faceCenterTopY,
                    faceCenterBottomX - faceCenterTopX) * 180f / Math.PI);

            // faceHeightScale is the 0–16 length over the frame width, and faceWidthScale is the
            // 27–8 length over the frame height. With point 27 at (200,260), point 8 at (200,400)
            // and a 1000 frame, these are 200/1000 = 0.2 and 140/1000 = 0.14.
            float faceHeightScale = (float) (Math.sqrt(Math.pow(faceCenterBottomX - faceCenterTopX, 2) +
                    Math.pow(faceCenterBottomY - faceCenterTopY, 2)) / detectFaceWidth);
            float faceWidthScale = (float) (Math
                    .sqrt(Math.pow(noseX - jawX, 2) + Math.pow(noseY - jawY, 2)) / detectFaceHeight);

            // Pivot for scaling and rotation: the midpoint of the frame's top edge, which is (500,
            // 0) for a 1000-wide frame.
            PointF rotationCenter = new PointF(source[0] + (source[6] - source[0]) / 2, 0);

            // Midpoint of points 0 and 16, which is (200,200) in the example.
            PointF faceTranslation = new PointF(((faceCenterBottomX - faceCenterTopX) / 2 + faceCenterTopX),
                    (faceCenterBottomY - faceCenterTopY) / 2 + faceCenterTopY);
            PointF faceTranslationVector;

            float detX = landmarkDetSource[27 * 2];
            float detY = landmarkDetSource[27 * 2 + 1];

            // 点27到点0与点16连线的距离
            float dis = GeometryUtils.pointToLineDistance(detX,
                    detY,
                    faceCenterTopX,
                    faceCenterTopY,
                    faceCenterBottomX,
                    faceCenterBottomY);
            // y0 is the 0–16 line's y at point 27's x, and x0 is its x at point 27's y; the
            // general branch uses them only to tell which side of the line point 27 lies on. A
            // vertical or horizontal line makes one of them divide by zero, but those two cases
            // take branches that never read them.
            float y0 = (detX - faceCenterTopX) * (faceCenterBottomY-faceCenterTopY)/(faceCenterBottomX - faceCenterTopX) + faceCenterTopY;
            float x0 = (detY - faceCenterTopY) * (faceCenterBottomX-faceCenterTopX)/(faceCenterBottomY - faceCenterTopY) + faceCenterTopX;

            float yP;
            float xP;
            // xP, yP is the midpoint moved away from the 0–16 line toward point 27, perpendicular
            // to that line. In the horizontal example, point 27 at (200,260) gives (200, 200 + 60)
            // = (200,260). In the general case the move is split into |cos|·dis vertically and
            // |sin|·dis horizontally, each signed by the side test.
            if (faceCenterTopX == faceCenterBottomX) {
                // 垂直
                xP = faceTranslation.x + (detX - faceCenterTopX);
                yP = faceTranslation.y;
            } else if (faceCenterTopY == faceCenterBottomY) {
                // 水平
                xP = faceTranslation.x;
                yP = faceTranslation.y + (detY - faceCenterTopY);
            } else {
                if (detY < y0) {
                    yP = (float) (faceTranslation.y - Math.abs(Math.cos(faceRotation) * dis));
                } else {
                    yP = (float) (faceTranslation.y + Math.abs(Math.cos(faceRotation) * dis));
                }

                if (detX < x0) {
                    xP = (float) (faceTranslation.x - Math.abs(Math.sin(faceRotation) * dis));
                } else {
                    xP = (float) (faceTranslation.x + Math.abs(Math.sin(faceRotation) * dis));
                }
            }
            PointF pointF = new PointF(xP, yP);
            // Vector from the pivot to that point, (200 − 500, 260 − 0) = (−300, 260) in the
            // example, so the translation moves the pivot onto it.
            faceTranslationVector = new PointF(pointF.x - rotationCenter.x,
                    pointF.y - rotationCenter.y);

            // bbox的变换
            R.reset();
            R.postScale(1.5087719f * faceHeightScale, 1.0f * faceWidthScale, rotationCenter.x, rotationCenter.y);
            R.postRotate(faceRotationAngle, rotationCenter.x, rotationCenter.y);
            R.postTranslate(faceTranslationVector.x, faceTranslationVector.y);
            R.mapPoints(source);

            // 为了对landmark的反变换
            Matrix invertTemp = new Matrix();
            // When R is singular, for example because points 0 and 16 coincide and the scale is
            // zero, invert returns false and leaves invertTemp as the identity it was created as,
            // so the landmarks pass through unchanged.
            R.invert(invertTemp);
            invertTemp.mapPoints(landmarkSource);

            // Same transform as R without the 1.5087719 factor, so its box spans exactly the 0–16
            // length; in the example its x runs from 400 − 300 = 100 to 600 − 300 = 300.
            Matrix Wbest = new Matrix();
            Wbest.reset();
            Wbest.postScale(faceHeightScale, faceWidthScale, rotationCenter.x, rotationCenter.y);
            Wbest.postRotate(faceRotationAngle, rotationCenter.x, rotationCenter.y);
            Wbest.postTranslate(faceTranslationVector.x, faceTranslationVector.y);
            Wbest.mapPoints(destSource);

            ArrayList<PointF> landmarks = new ArrayList<>();
            ArrayList<PointF> realLandmarks = new ArrayList<>();
            // landmarks are divided by the frame size, so they are positions within the frame R
            // placed over the face; realLandmarks are divided by imgSize, so they are fractions of
            // the image the detector saw.
            for (int j = 0; j < landmarkSource.length / 2; ++j) {
                PointF point = new PointF();
                point.x = landmarkSource[j * 2] / detectFaceWidth;
                point.y = landmarkSource[j * 2 + 1] / detectFaceHeight;
                landmarks.add(point);

                PointF realPoint = new PointF();
                realPoint.x = landmarkDetSource[j * 2] / imgSize[0];
                realPoint.y = landmarkDetSource[j * 2 + 1] / imgSize[1];
                realLandmarks.add(realPoint);
            }
            float[] realDestBbox = new float[8];
            float[] realSourceBbox = new float[8];
            // Both boxes are divided by imgSize, and the entity receives the Wbest box first and
            // the R box second.
            for (int j = 0; j < destSource.length; j += 2) {
                realDestBbox[j] = destSource[j] / imgSize[0];
                realDestBbox[j + 1] = destSource[j + 1] / imgSize[1];
                realSourceBbox[j] = source[j] / imgSize[0];
                realSourceBbox[j + 1] = source[j + 1] / imgSize[1];
            }
            faceDetEntities.add(new FaceDetEntity(realDestBbox, realSourceBbox, landmarks, realLandmarks));
        }

        return faceDetEntities;
    }
}
