/*
 * Computes display sizes for images. It scales a width and height to fit inside a bounding box
 * while keeping the aspect ratio and never enlarging. When the stored size is missing, it reads
 * the real size from the image file's header.
 */
package com.lorrelio.manly_pro.home;

import android.graphics.BitmapFactory;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.DensityUtils;

public class ImageSizes {
    public static final int[] MAX_SIZE = {2048, 2048};

    /**
     * @param maxSize  the max width and height to fit the image in.
     * @return new width and height.
     */
    public static int[] fitSize(final int[] maxSize, final int imgWidth, final int imgHeight) {
        // Non-positive dimensions return {0, 0}.
        int[] result = new int[2];
        if (imgWidth <= 0 || imgHeight <= 0)
            return result;
        // Cross-multiplying compares the aspect ratios without division: if the image is
        // relatively taller than the box, its height limits the scale, otherwise its width does.
        // With a box of {2048, 2048} and an image of 4000x3000, 2048*4000 is not less than
        // 2048*3000, so scale = 2048/4000 = 0.512, giving 2048x1536.
        float scale = maxSize[1] * imgWidth < maxSize[0] * imgHeight ?
                (float) maxSize[1] / imgHeight :
                (float) maxSize[0] / imgWidth;
        // Capping at 1 means images smaller than the box keep their own size.
        scale = scale > 1 ? 1 : scale;
        result[0] = (int) ((float) imgWidth * scale);
        result[1] = (int) ((float) imgHeight * scale);
        return result;
    }

    /**
     * A null image gives {0, 0}. A null maxSize defaults to a 140dp square, and a zero stored
     * width or height triggers a header decode.
     */
    public static int[] thumbnailSize(ImageEntity image, int[] maxSize) {
        int[] result;
        if (image == null)
            result = new int[]{0, 0};
        else {

            if (maxSize == null)
                // default to a 140dp square
                maxSize = new int[] {DensityUtils.dpToPx(140f), DensityUtils.dpToPx(140f)};

            boolean reload = false;
            int width = image.getWidth();
            int height = image.getHeight();
            if (width == 0 || height == 0)
                reload = true;
            if (reload) {
                int[] size = ImageSizes.decodeImageSize(image.getUrl());
                width = size[0];
                height = size[1];

            }
            result = fitSize(maxSize, width, height);
        }
        return result;
    }

    /**
     * inJustDecodeBounds reads only the header, without allocating pixels. If decoding fails,
     * BitmapFactory sets outWidth to -1, which fitSize then turns into {0, 0}. A null url gives
     * {0, 0}.
     */
    public static int[] decodeImageSize(String url) {
        int[] result = new int[2];
        if (url != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            result[0] = options.outWidth;
            result[1] = options.outHeight;
        }
        return result;
    }

    public static int getScreenWidth() {
        return ManlyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }


}
