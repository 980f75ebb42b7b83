/*
 * Keeps a four-corner sticker outline in view pixels, lets the user move, resize, reshape and
 * rotate it by touch, and reports changes to a StickerCallback as points relative to the content
 * rectangle. Setters such as setPointArray, setAspectRatio, setStickerPoint, setTransformPoints,
 * prepare and takeSnapshot only store their input, raise a flag and request layout. onLayout then
 * rebuilds the content frame, applies pending points and the two-point transform, and takes any
 * snapshot, in that order. Touch moves are built into transformMatrix as a per-event delta or
 * applied straight to single corners and edges. onDraw paints outline and handles only while
 * focused, picking what to paint from the shared StickerView.mode.
 */
package com.lorrelio.manly_pro.weight;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;

import com.lorrelio.manly_pro.sticker.Contract;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.GeometryUtils;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.widget.focus.FocusRedrawListener;
import com.lorrelio.manly_pro.widget.focus.FocusHelper;

/**
 * Custom view for displaying and manipulating a full-screen sticker overlay.
 *
 * <p>This view draws a quadrilateral-based sticker over the canvas and supports:
 * <ul>
 *   <li>Drawing the quad's edges, vertices, and edge handles for UI feedback (based on Mode)</li>
 *   <li>Dragging the entire sticker via a single-touch pan</li>
 *   <li>Corner and edge drags to move individual vertices</li>
 *   <li>Two-finger rotate & scale</li>
 * </ul>
 * </p>
 */
public class FullScreenStickerView extends View implements Contract, FocusRedrawListener {

    /**
     * Default inner ratio corner values (normalized 0..1) for the quad.
     */
    public static final float[] DEFAULT_INNER_POINTS = new float[]{
            0.25866666f, 0.444000f, 0.24266666f, 0.858000f,
            0.65600000f, 0.462000f, 0.59466666f, 0.834000f
    };

    /**
     * Default outer ratio corner values (normalized 0..1) for the quad.
     */
    public static final float[] DEFAULT_OUTER_POINTS = new float[]{
            0.17066666f, 0.374000f, 0.13066667f, 0.730000f,
            0.86400000f, 0.490000f, 0.8106667f, 0.824000f
    };
    /**
     * Identifier handed out through getUniqueID; nothing in this class reads it.
     */
    private int uniqueId;
    private FocusHelper focusHelper;
    /**
     * Holds only the delta of the current touch event: applyMatrix maps stickerPoints through it
     * and resets it at once, so no transform carries over to the next event.
     */
    private final Matrix transformMatrix = new Matrix();
    private float cacheMarker = -10000f;
    /**
     * Live quad in view pixels as four (x,y) pairs; applyPendingPoints lays them out as 0
     * top-left, 1 bottom-left, 2 top-right, 3 bottom-right, so pairs 0/3 and 1/2 are the diagonals
     * and 0-1, 0-2, 3-1, 3-2 are the edges.
     */
    private float[] stickerPoints = new float[8];
    /**
     * Same quad relative to the content rectangle's top-left corner; applyPendingPoints offsets it
     * by contentRect.left/top to fill stickerPoints.
     */
    private float[] basePoints = new float[8];
    /**
     * Output buffer that getDrawerPointArray overwrites on each call, so a caller that keeps the
     * values must copy them, as getPointArray does.
     */
    private float[] drawerPoints = new float[8];
    private MaterialsInfoEntity materialsInfo;
    /**
     * Zero means unset; onLayout then takes it from the padded view size on the first layout after
     * prepare().
     */
    private float contentRatio = 0f; // w/h
    private boolean needsSnapshot = false;
    private boolean needsPointsUpdate = true;
    private boolean needsFrameUpdate = true;
    private boolean needsInit = true;
    /**
     * Divisor applied to the content size before fitting an aspect request: with 2, the sticker
     * box is fitted to half the content width and height.
     */
    private float sizeRatio = 2f;
    private boolean attached = false;
    private boolean pendingFocus = false;
    /**
     * 1 at rest and up to 1.3 during the focus pulse; drawn and reported points are pushed away
     * from the diagonal midpoint by this factor.
     */
    private float scaleFactor = 1f;
    /**
     * Crossing point of the two lines joining opposite edge midpoints, refreshed on each
     * single-finger ACTION_DOWN and used as the fixed point of SIZE-mode corner drags.
     */
    private PointF rotationCenter = new PointF();
    private Matrix scaleMatrix = new Matrix();
    /**
     * -1 for none, 0-3 for a corner pair index in stickerPoints, 4-7 for edge midpoints: 4 is edge
     * 0-2, 5 is edge 1-3, 6 is edge 0-1, 7 is edge 2-3.
     */
    private int activeHandle = -1;
    private PointF downPosition = new PointF();
    private StickerCallback stickerCallback;
    private boolean dragging;
    /**
     * Both pointer slots hold the action index taken from the event, with -1 meaning the slot is
     * free.
     */
    private int primaryPointerId = -1;
    private int secondaryPointerId = -1;
    /**
     * Positions from the previous event, refreshed in onTouchEvent's finally block; each move is
     * measured as the difference from these.
     */
    private float[] primaryTouchPoint;
    private float[] secondaryTouchPoint;
    private ValueAnimator scaleAnimator;
    /**
     * Set on a single-finger down and cleared once the finger strays more than 5 px or a second
     * finger lands.
     */
    private boolean tapPending;
    /**
     * Makes enlarge and shrink alternate: a second enlarge before shrink, or a shrink without
     * enlarge, returns early.
     */
    private boolean enlarged;
    private float contentWidth;
    private float contentHeight;
    /**
     * A positive width and height are a one-shot request used by applyPendingPoints, which zeroes
     * both after laying out the centered box.
     */
    private float aspectWidth;
    private float aspectHeight;
    /**
     * Normalized 0..1 corners relative to the content rectangle, cleared once applied at layout.
     */
    private float[] pendingPoints;
    private float[] snapshotPoints;

    private float dragX0; // 相似变换 A 点 X 坐标
    private float dragY0; // 相似变换 A 点 Y 坐标
    private float dragX1; // 相似变换 B 点 X 坐标
    private float dragY1; // 相似变换 B 点 Y 坐标
    /**
     * Reference points on the sticker for applyTransform, read as fractions of the span from
     * corner 0 to corner 3.
     */
    private float dstX0;
    private float dstY0;
    private float dstX1;
    private float dstY1;

    /**
     * viewRect spans the padded content size from onLayout; contentFrame and contentRect receive
     * the same pixel rectangle, and contentRatioFrame its 0..1 fractions of viewRect.
     */
    private RectF viewRect;
    private RectF viewRectCopy;
    private RectF contentFrame;
    private RectF contentRect;
    private RectF contentRatioFrame;

    private String tag = "stickerView";

    private Paint paint = null;
    /**
     * Handle sizes are converted from dp once and divided by the parent zoom scale when drawn, so
     * handles keep the same on-screen size at any zoom.
     */
    private final int fillColor = Color.WHITE;
    private final int accentColor = 0xFF007DFE;
    private final float handleRadius;
    private final float handleStrokeWidth;
    private final float handleOuterRadius;
    private final float handleInnerRadius;
    private final float handleRingRadius;
    private final float activeHandleRadius;

    /**
     * 创建贴纸视图。
     *
     * @param context 应用程序上下文
     */
    public FullScreenStickerView(Context context) {
        super(context);
        // The four constructors assign the same final sizes; Java requires each final field to be
        // set in every constructor, so a change here must be repeated in all four.
        handleRadius = DensityUtils.dpToPx(2f);
        handleStrokeWidth = DensityUtils.dpToPx(4f);
        handleOuterRadius = DensityUtils.dpToPx(5f);
        handleInnerRadius = DensityUtils.dpToPx(6f);
        handleRingRadius = DensityUtils.dpToPx(7f);
        activeHandleRadius = DensityUtils.dpToPx(17f);
        initViews();
    }

    /**
     * 创建贴纸视图。
     *
     * @param context 应用程序上下文
     * @param attrs   从XML读取的属性
     */
    public FullScreenStickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        handleRadius = DensityUtils.dpToPx(2f);
        handleStrokeWidth = DensityUtils.dpToPx(4f);
        handleOuterRadius = DensityUtils.dpToPx(5f);
        handleInnerRadius = DensityUtils.dpToPx(6f);
        handleRingRadius = DensityUtils.dpToPx(7f);
        activeHandleRadius = DensityUtils.dpToPx(17f);
        initViews();
    }

    /**
     * 创建贴纸视图。
     *
     * @param context  应用程序上下文
     * @param attrs    从XML读取的属性
     * @param defStyle 初始化期间应用的默认样式资源
     */
    public FullScreenStickerView(Context context, @Nullable AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        handleRadius = DensityUtils.dpToPx(2f);
        handleStrokeWidth = DensityUtils.dpToPx(4f);
        handleOuterRadius = DensityUtils.dpToPx(5f);
        handleInnerRadius = DensityUtils.dpToPx(6f);
        handleRingRadius = DensityUtils.dpToPx(7f);
        activeHandleRadius = DensityUtils.dpToPx(17f);
        initViews();
    }

    /**
     * 创建贴纸视图。
     *
     * @param context  应用程序上下文
     * @param attrs    从XML读取的属性
     * @param defStyle 初始化期间应用的默认样式资源
     * @param defStyleRes 初始化期间应用的默认样式资源ID
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FullScreenStickerView(Context context, @Nullable AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        handleRadius = DensityUtils.dpToPx(2f);
        handleStrokeWidth = DensityUtils.dpToPx(4f);
        handleOuterRadius = DensityUtils.dpToPx(5f);
        handleInnerRadius = DensityUtils.dpToPx(6f);
        handleRingRadius = DensityUtils.dpToPx(7f);
        activeHandleRadius = DensityUtils.dpToPx(17f);
        initViews();
    }

    /**
     * A focus request made before attachment is only recorded; it is carried out here once the
     * view has a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (pendingFocus) {
            this.focusHelper.requestFocus();
            pendingFocus = false;
        }
        // Registration is undone in onDetachedFromWindow, so the view and its FocusHelper receive
        // bus events only while attached.
        EventBus.getInstance().register(focusHelper);
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared first so that requestStickerFocus calls made during or after
        // detachment are deferred again.
        attached = false;
        EventBus.getInstance().unregister(focusHelper);
        EventBus.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * 请求贴纸焦点；若视图尚未附加到窗口，则在附加时再请求。
     */
    public void requestStickerFocus() {
        // When detached, the request is only remembered and onAttachedToWindow carries it out
        // later.
        if (attached) {
            this.focusHelper.requestFocus();
            pendingFocus = false;
        } else {
            pendingFocus = true;
        }
    }

    /**
     * Creates the frame rectangles, the FocusHelper and the focus pulse; called from every
     * constructor before any layout.
     */
    private void initViews() {
        contentRatioFrame = new RectF(0, 0, 1, 1);
        viewRect = new RectF();
        viewRectCopy = new RectF();
        contentFrame = new RectF();
        contentRect = new RectF();
        focusHelper = new FocusHelper(this);

        // Values run 0 to 1 and back to 0 over 200 ms, so scaleFactor goes 1 to 1.3 and back to 1
        // and the drawn quad swells and settles.
        scaleAnimator = ValueAnimator.ofFloat(0,1,0);
        scaleAnimator.setDuration(200);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cv = (float) animation.getAnimatedValue();
                scaleFactor = 1f + 0.3f * cv;
                // The result of getStickerCallback() is used without a null check, so a callback
                // has to be set before the pulse runs.
                getStickerCallback().onPointsChanged(getPointArray());
                invalidate();
            }
        });


    }

    /**
     * Rejects null, a length other than 8, and any quad whose diagonal corners 0 and 3 share an x
     * or a y; for example (10,10) and (10,50) is rejected. The negated comparison also rejects NaN
     * differences, since NaN > 0 is false.
     */
    private boolean isInvalidQuad(float[] points) {
        return points == null ||
                points.length != 8 ||
                !(Math.abs(points[0] - points[6]) > 0) ||
                !(Math.abs(points[1]- points[7]) > 0);
    }

    /**
     * Builds stickerPoints from whichever input is pending: normalized pendingPoints first, then
     * an aspect request that overrides them, then the content offset. Needs contentRect from
     * updateContentFrame, which is why onLayout calls it after the frame update.
     */
    private void applyPendingPoints() {
        // Normalized corners are scaled by the content size: with a 600x800 content rectangle,
        // (0.5, 0.25) becomes (300, 200).
        if (!isInvalidQuad(pendingPoints)) {
            for (int index = 0; index < pendingPoints.length; index +=2) {
                basePoints[index] = pendingPoints[index] * contentRect.width();
                basePoints[index + 1] = pendingPoints[index + 1] * contentRect.height();
            }
            pendingPoints = null;
        }
        // sizes[0] and sizes[1] are used as the box width and height, centered on the content
        // center: with sizes (300,300) and a 600x800 content rectangle, corner 0 is (150,250) and
        // corner 3 is (450,550).
        if (aspectHeight > 0 && aspectWidth > 0) {
            float cw = contentRect.width();
            float ch = contentRect.height();
            float ocx = cw / 2f;
            float ocy = ch / 2f;

            Log.e("msc", aspectWidth + "  " + aspectHeight + "  " + cw + "  " + ch);

            float[] sizes;
            // A ratio above 1 fits the aspect box inside the reduced area; 1 or below uses
            // fitOutside on an area that is the content size or larger.
            if (sizeRatio > 1) {
                sizes = GeometryUtils.fitInside(aspectWidth, aspectHeight, cw / sizeRatio,
                        ch / sizeRatio);
            } else {
                sizes = GeometryUtils.fitOutside(aspectWidth, aspectHeight, cw / sizeRatio,
                        ch / sizeRatio);
            }
            basePoints[0] = ocx - sizes[0] / 2f;
            basePoints[1] = ocy - sizes[1] / 2f;
            basePoints[2] = ocx - sizes[0] / 2f;
            basePoints[3] = ocy + sizes[1] / 2f;
            basePoints[4] = ocx + sizes[0] / 2f;
            basePoints[5] = ocy - sizes[1] / 2f;
            basePoints[6] = ocx + sizes[0] / 2f;
            basePoints[7] = ocy + sizes[1] / 2f;
            aspectHeight = 0;
            aspectWidth = 0;
        }

        // An invalid basePoints leaves stickerPoints as they were instead of copying a degenerate
        // quad.
        if (!isInvalidQuad(basePoints)) {
            for (int i = 0; i < basePoints.length; i+=2) {
                stickerPoints[i] = basePoints[i] + contentRect.left;
                stickerPoints[i + 1] = basePoints[i + 1] + contentRect.top;
            }
        }
        cacheMarker = -11000f;
        if (stickerCallback != null) {
            if (!isInvalidQuad(stickerPoints)) {
                stickerCallback.onPointsChanged(getPointArray());
            }
        }
    }

    /**
     * viewRect and viewRectCopy start at the origin because the sizes passed in are already net of
     * padding.
     */
    private void setViewSize(int width, int height) {
        viewRect.set(0,0,width,height);
        viewRectCopy.set(0,0,width,height);
        updateContentFrame(width, height);
    }

    private void updateContentFrame(float width, float height) {
        // A zero or negative size leaves the previous frames untouched.
        if (width > 0 && height > 0) {
            float ratio = width / height;
            // Letterboxes the content aspect inside the view. With a 1000x1000 view and
            // contentRatio 0.5, the ratio is 1, so the half-width fraction is 0.25 and content
            // spans x 250..750 at full height. With contentRatio 2 the else branch gives y
            // 250..750 at full width.
            if (contentRatio <= ratio) {
                contentRatioFrame.set(0.5f - contentRatio / ratio / 2f,
                        0,
                        0.5f + contentRatio / ratio / 2f,
                        1);
                contentFrame.set((0.5f - contentRatio / ratio / 2f) * width,
                        0,
                        (0.5f + contentRatio / ratio / 2f) * width,
                        height);
                contentRect.set((0.5f - contentRatio / ratio / 2f) * width,
                        0,
                        (0.5f + contentRatio / ratio / 2f) * width,
                        height);
            } else {
                contentRatioFrame.set(0f,
                        0.5f - ratio / contentRatio / 2f,
                        1f,
                        0.5f + ratio / contentRatio / 2f);
                contentFrame.set(0,
                        (0.5f - ratio / contentRatio / 2f) * height,
                        width,
                        (0.5f + ratio / contentRatio / 2f) * height);
                contentRect.set(0,
                        (0.5f - ratio / contentRatio / 2f) * height,
                        width,
                        (0.5f + ratio / contentRatio / 2f) * height);
            }
        }
    }

    /**
     * 开始缩放动画效果（当贴纸获得焦点时使用）。
     * 通过放大-缩小动画提供获得焦点的视觉反馈。
     */
    private void startScaleAnimation() {
        // Cancelling first makes a repeated focus restart the pulse from the beginning.
        if (scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }
        scaleAnimator.start();
    }

    /**
     * 设置尺寸比率，用于自动大小调整。
     * 贴纸将按指定宽高适配到内容框架除以该比率后的区域中。
     *
     * @param ratio 尺寸比率（值越大，贴纸越小）
     */
    public void setSizeRatio(float ratio) {
        this.sizeRatio = ratio;
    }

    /**
     * 设置贴纸的唯一ID。
     *
     * @param uniqueID 唯一标识符
     */
    public void setUniqueID(int uniqueID) {
        this.uniqueId = uniqueID;
    }

    /**
     * 获取贴纸的唯一ID。
     *
     * @return 贴纸的唯一标识符
     */
    public int getUniqueID() {
        return uniqueId;
    }

    /**
     * 获取贴纸的焦点助手，用于管理焦点状态。
     *
     * @return FocusHelper 实例
     */
    public FocusHelper getStickerFocusHelper() {
        return this.focusHelper;
    }

    /**
     * 获取贴纸视图本身。
     *
     * @return 此视图实例
     */
    public View getStickerView() {
        return this;
    }

    /**
     * 刷新视图，触发重绘。
     */
    @Override
    public void refresh() {
        invalidate();
    }

    /**
     * 检查给定点是否位于贴纸的多边形区域内。
     *
     * @param x X坐标
     * @param y Y坐标
     * @return 如果点在多边形内则返回true，否则返回false
     */
    public boolean containsPoint(float x, float y) {
        // Vertices are passed in perimeter order 0, 1, 3, 2; the index order 0, 1, 2, 3 would
        // cross the diagonals into a bow-tie. The test uses stickerPoints, not the pulse-scaled
        // drawn points.
        return GeometryUtils.isPointInPolygonVarargs(x, y,
                stickerPoints[0], stickerPoints[1],
                stickerPoints[2], stickerPoints[3],
                stickerPoints[6], stickerPoints[7],
                stickerPoints[4], stickerPoints[5]);
    }


    /**
     * 设置内容框架的宽高比。
     *
     * @param ratio 宽高比 (W/H)。
     */
    public void setContentFrameRatio(float ratio) {
        // Zero or negative ratios are ignored and the current frame stays.
        if (ratio > 0) {
            this.contentRatio = ratio;
            needsFrameUpdate = true;
            requestLayout();
        }
    }

    /**
     * 获取已计算的内容框架，作为此视图宽度和高度的归一化百分比（例如 0.5 表示中心位置）。
     *
     * @return 归一化的内容框架矩形。
     */
    public RectF getContentRatioFrame() {
        // Recomputes from the current padded size on each call and returns the field itself, so a
        // caller that edits it edits this view's frame.
        updateContentFrame(getActualWidth(), getActualHeight());
        return contentRatioFrame;
    }

    public RectF getContentFrame() {
        updateContentFrame(getActualWidth(), getActualHeight());
        return contentFrame;
    }

    public int getActualWidth() {
        // Same width that onLayout stores in contentWidth.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getActualHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * 设置贴纸回调，用于监听点位变化和获取GL事件
     *
     * @param callback 贴纸回调实例
     */
    public void setStickerCallback(StickerCallback callback) {
        this.stickerCallback = callback;
    }

    /**
     * 获取当前的贴纸回调
     *
     * @return 贴纸回调实例，如果未设置则返回 null
     */
    public StickerCallback getStickerCallback() {
        return stickerCallback;
    }

    /**
     * 返回贴纸当前绘制的四个角点（像素坐标），坐标相对于内容区域的左上角。
     *
     * @return 包含四个点坐标的 float 数组 [x0,y0, ..., x3,y3]。
     */
    public float[] getPointArray() {
        // Returns null only when stickerPoints is not an 8-element array.
        float[] points = null;
        if (stickerPoints != null && stickerPoints.length == 8) {
            // Uses the drawn points, so during the focus pulse callers receive the enlarged quad;
            // the clone keeps the returned array apart from the shared drawerPoints buffer.
            points = getDrawerPointArray().clone();
            float left = contentRect.left;
            float top = contentRect.top;
            // Shifts into content coordinates: with contentRect.left 250, a view x of 400 is
            // reported as 150.
            for (int i = 0; i < points.length; i += 2) {
                points[i] = points[i] - left;
                points[i + 1] = points[i + 1] - top;
            }
        }
        return points;
    }

    /**
     * 设置贴纸的四个角点，在下一次布局时生效。
     *
     * @param pointArray 包含四个点的数组 [x0,y0, ..., x3,y3]，
     *                   为相对内容区域的归一化坐标（会按内容宽度/高度缩放）。
     */
    public void setPointArray(float[] pointArray) {
        // The array reference is kept until the next layout, so changes the caller makes before
        // then are what gets applied.
        this.pendingPoints = pointArray;
        this.needsPointsUpdate = true;
        requestLayout();
    }

    /**
     * 设置相似变换的输入点。在下一次布局时，贴纸上的两个参考点会被移动到内容区域中的两个目标点。
     *
     * @param x0 目标点 A 的 X 坐标（相对内容区域）
     * @param y0 目标点 A 的 Y 坐标（相对内容区域）
     * @param x1 目标点 B 的 X 坐标（相对内容区域）
     * @param y1 目标点 B 的 Y 坐标（相对内容区域）
     * @param tx0 贴纸上参考点 A 的 X 坐标（相对贴纸）
     * @param ty0 贴纸上参考点 A 的 Y 坐标（相对贴纸）
     * @param tx1 贴纸上参考点 B 的 X 坐标（相对贴纸）
     * @param ty1 贴纸上参考点 B 的 Y 坐标（相对贴纸）
     */
    public void setTransformPoints(float x0, float y0, float x1, float y1,
                                    float tx0, float ty0, float tx1, float ty1) {

        // Coincident target or reference points are ignored, since applyTransform divides by the
        // distance between them.
        if (GeometryUtils.distance(x0, y0, x1, y1) == 0 || GeometryUtils.distance(tx0, ty0, tx1, ty1) == 0) {
            return;
        }

        this.dragX0 = x0;
        this.dragY0 = y0;
        this.dragX1 = x1;
        this.dragY1 = y1;

        this.dstX0 = tx0;
        this.dstY0 = ty0;
        this.dstX1 = tx1;
        this.dstY1 = ty1;

        this.needsPointsUpdate = true;
        this.requestLayout();
    }

    /**
     * Runs after applyPendingPoints on each points update and reuses the stored drag and dst
     * values, which are not cleared, so they are applied again at every later points update.
     */
    private void applyTransform() {
        if (GeometryUtils.distance(dragX0, dragY0, dragX1, dragY1) == 0 || GeometryUtils.distance(dstX0, dstY0, dstX1, dstY1) == 0) {
            return;
        }

        // Work is done in 0..1 fractions of the view so that the normalized targets and the
        // sticker can be compared.
        float rw = viewRect.width();
        float rh = viewRect.height();
        float cw = contentRect.width();
        float ch = contentRect.height();


        // Reference point A lies at sticker corner 0 plus dstX0/dstY0 of the corner 0 to corner 3
        // span: with a width of 1000, corner 0 at x 200 and corner 3 at x 600, dstX0 0.5 gives
        // srx0 0.4.
        float sx0 = stickerPoints[0] / rw;
        float sy0 = stickerPoints[1] / rh;

        float srx0 = sx0 + dstX0 * ((stickerPoints[6] - stickerPoints[0]) / rw);
        float sry0 = sy0 + dstY0 * ((stickerPoints[7] - stickerPoints[1]) / rh);

        float srx1 = sx0 + dstX1 * ((stickerPoints[6] - stickerPoints[0]) / rw);
        float sry1 = sy0 + dstY1 * ((stickerPoints[7] - stickerPoints[1]) / rh);


        // Targets are 0..1 fractions of the content, converted to view fractions: with
        // contentRatioFrame.left 0.25, cw 500 and rw 1000, dragX0 0.5 gives 0.5.
        float x0 = contentRatioFrame.left + dragX0 * cw / rw;
        float y0 = contentRatioFrame.top + dragY0 * ch / rh;
        float x1 = contentRatioFrame.left + dragX1 * cw / rw;
        float y1 = contentRatioFrame.top + dragY1 * ch / rh;

        // This local Matrix shadows the field, so the shared per-event transformMatrix is not
        // touched here.
        Matrix transformMatrix = new Matrix();
        transformMatrix.reset();
        // Scale, rotation and translation all pivot on reference A in pixels, so after scaling and
        // turning, the final translation lands A exactly on target A and B lies in the target
        // direction at the target distance.
        float scale = GeometryUtils.distance(x0, y0, x1, y1) / GeometryUtils.distance(srx0, sry0, srx1, sry1);
        transformMatrix.postScale(scale, scale, srx0 * rw, sry0 * rh);

        float angle = (float) Math.toDegrees(Math.atan2((y1 - y0), (x1 - x0))) -
                (float) Math.toDegrees(Math.atan2((sry1 - sry0), (srx1 - srx0)));
        transformMatrix.postRotate(angle, srx0 * rw, sry0 * rh);

        transformMatrix.postTranslate((x0 - srx0) * rw, (y0 - sry0) * rh);
        transformMatrix.mapPoints(stickerPoints);
    }

    /**
     * Both values are only stored; applyPendingPoints lays out the centered box at the next layout
     * and then zeroes them.
     */
    public void setAspectRatio(float ow, float oh) {
        this.aspectWidth = ow;
        this.aspectHeight = oh;
        this.needsPointsUpdate = true;
        requestLayout();
    }

    /**
     * Starts the sticker over: the content frame and the points are worked out again at the next
     * layout.
     */
    public void prepare() {
        // All three flags make the next onLayout recompute contentRatio, the frames and the points
        // in sequence.
        this.needsInit = true;
        this.needsFrameUpdate = true;
        this.needsPointsUpdate = true;
        requestLayout();
    }

    public void setStickerPoint(float[] points) {
        if (isInvalidQuad(points)) {
            return;
        }
        // The array is kept by reference as content-relative pixel corners; invalid quads are
        // ignored.
        this.basePoints = points;
        this.needsPointsUpdate = true;
        requestLayout();
    }

    /**
     * Enlarges the sticker outward from its center by a factor of 1.2. Only applies once
     * until {@code shrink()} is called.
     */
    public void enlarge() {
        if (enlarged) {
            return;
        }
        enlarged = true;
        // The midpoint of diagonal 0-3 stays fixed under a scale about itself, so shrink finds the
        // same center and 1/1.2 undoes 1.2 up to float rounding.
        float cx = stickerPoints[0] + (stickerPoints[6] - stickerPoints[0]) / 2f;
        float cy = stickerPoints[1] + (stickerPoints[7] - stickerPoints[1]) / 2f;
        scaleMatrix.setScale(1.2f, 1.2f, cx, cy);
        scaleMatrix.mapPoints(stickerPoints);
        // The snapshot is scaled as well so that restoreSnapshot brings back a quad of the current
        // size.
        if (snapshotPoints != null) {
            scaleMatrix.mapPoints(snapshotPoints);
        }

        cacheMarker = -1000f;
        if (stickerCallback != null) {
            if (!isInvalidQuad(stickerPoints)) {
                stickerCallback.onPointsChanged(getPointArray());
            }
        }
    }

    /**
     * Shrinks the previously enlarged sticker back to its original size.
     * Only applies if {@code enlarge()} was called before.
     */
    public void shrink() {
        if (!enlarged) {
            return;
        }
        enlarged = false;
        // Same diagonal midpoint as enlarge, which scaling did not move.
        float cx = stickerPoints[0] + (stickerPoints[6] - stickerPoints[0]) / 2f;
        float cy = stickerPoints[1] + (stickerPoints[7] - stickerPoints[1]) / 2f;
        float scale = 1f / 1.2f;
        scaleMatrix.setScale(scale, scale, cx, cy);
        scaleMatrix.mapPoints(stickerPoints);
        if (snapshotPoints != null) {
            scaleMatrix.mapPoints(snapshotPoints);
        }
        cacheMarker = -1000f;
        if (stickerCallback != null) {
            if (!isInvalidQuad(stickerPoints)) {
                stickerCallback.onPointsChanged(getPointArray());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In both eraser modes touches are declined, so the event can go to other views.
        if (StickerView.mode == StickerView.Mode.ERASER ||
                StickerView.mode == StickerView.Mode.REERASER) {
            return false;
        }

        // Returning false here declines the whole gesture.
        if (stickerPoints == null || basePoints == null) {
            return false;
        }
        // The finally block runs on every return below, so the reference touch positions are
        // refreshed even when a case returns early.
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Hit radii are divided by the parent zoom: at zoom 2, the 50 px radius
                    // becomes 25 view pixels, about the same size on screen.
                    float scale = getParentScale();
                    float ax;
                    float ay;
                    // A down event with more than one pointer is accepted without changing any
                    // state.
                    if (event.getPointerCount() == 1) {
                        ax = toLocalX(event.getX());
                        ay = toLocalY(event.getY());
                        primaryTouchPoint = null;
                        secondaryTouchPoint = null;
                        primaryPointerId = event.getActionIndex();
                        downPosition.set(ax, ay);
                        secondaryPointerId = -1;
                        activeHandle = -1;
                        tapPending = true;
                        // Computed once per gesture so that SIZE-mode corner drags keep one fixed
                        // point while the quad changes.
                        updateRotationCenter();

                        // Edge midpoints are tested one by one and a later match overwrites an
                        // earlier one; corners are tested afterwards, so a nearby corner wins over
                        // an edge.
                        if (StickerView.mode == StickerView.Mode.SIZE) {
                            float midx;
                            float midy;
                            float hs = 50f / scale;
                            midx = midpoint(stickerPoints[0], stickerPoints[4]);
                            midy = midpoint(stickerPoints[1], stickerPoints[5]);
                            if (Math.hypot(midx - ax, midy - ay) < hs) {
                                activeHandle = 4;
                            }
                            midx = midpoint(stickerPoints[2], stickerPoints[6]);
                            midy = midpoint(stickerPoints[3], stickerPoints[7]);
                            if (Math.hypot(midx - ax, midy - ay) < hs) {
                                activeHandle = 5;
                            }
                            midx = midpoint(stickerPoints[0], stickerPoints[2]);
                            midy = midpoint(stickerPoints[1], stickerPoints[3]);
                            if (Math.hypot(midx - ax, midy - ay) < hs) {
                                activeHandle = 6;
                            }
                            midx = midpoint(stickerPoints[4], stickerPoints[6]);
                            midy = midpoint(stickerPoints[5], stickerPoints[7]);
                            if (Math.hypot(midx - ax, midy - ay) < hs) {
                                activeHandle = 7;
                            }
                        }

                        float radius = 50f / scale;
                        for (int i = 0; i < 4; i++) {
                            if (Math.hypot(stickerPoints[i * 2] - ax, stickerPoints[i * 2 + 1] - ay) <
                                    radius) {
                                activeHandle = i;
                            }
                        }
                    } else {
                        return true;
                    }

                    // A focused sticker with a handle under the finger starts a handle drag.
                    // Otherwise a touch inside the quad brings the view forward and, if unfocused,
                    // takes focus with a pulse, while a touch outside declines the gesture.
                    if (getStickerFocusHelper().hasFocus() && activeHandle != -1) {
                        dragging = true;
                        invalidate();
                    } else {
                        if (containsPoint(event.getX(), event.getY())) {
                            bringToFront();
                            if (!getStickerFocusHelper().hasFocus()) {
                                getStickerFocusHelper().requestFocus();
                                // Trigger scale animation to provide visual feedback
                                // that this sticker manipulator has gained focus
                                startScaleAnimation();
                            }
                        } else {
                            return false;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    tapPending = false;
                    // Only the first extra finger is tracked; further fingers are ignored until
                    // the secondary slot frees up.
                    if (secondaryPointerId == -1) {
                        secondaryTouchPoint = null;
                        secondaryPointerId = event.getActionIndex();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Single/Two finger pan & rotate/scale

                    if (primaryPointerId == -1) {
                        return false;
                    }
                    // Movement beyond 5 px on either axis from the down point ends tap status for
                    // the rest of the gesture.
                    if (tapPending) {
                        float lx = toLocalX(event.getX());
                        float ly = toLocalY(event.getY());
                        if (Math.abs(lx - downPosition.x) > 5f ||
                                Math.abs(ly - downPosition.y) > 5f) {
                            tapPending = false;
                        }
                    }
                    // A handle grabbed at down takes priority over pan and two-finger moves for
                    // the whole gesture, even if a second finger lands.
                    if (activeHandle != -1) {
                        // Corner or edge handle drag
                        onHandleDrag(event);
                    } else if (secondaryPointerId == -1) {
                        // Single finger drag
                        onPanDrag(event);
                    } else {
                        // Two finger rotate & scale
                        onTwoFingerDrag(event);
                    }
                    break;
                }
                // Cancel clears every tracked pointer so that a later move returns false until a
                // new down.
                case MotionEvent.ACTION_CANCEL: {
                    dragging = false;
                    activeHandle = -1;
                    primaryPointerId = -1;
                    primaryTouchPoint = null;
                    secondaryPointerId = -1;
                    secondaryTouchPoint = null;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {

                    // On ACTION_UP the action index is 0, which matches a primary taken at down,
                    // so the gesture state is cleared and false is returned.
                    dragging = false;
                    invalidate();
                    if (primaryPointerId == event.getActionIndex()) {
                        primaryPointerId = -1;
                        primaryTouchPoint = null;
                        activeHandle = -1;
                        return false;
                    } else if (secondaryPointerId == event.getActionIndex()) {
                        secondaryPointerId = -1;
                        secondaryTouchPoint = null;
                    }
                    // Lifting the pointer at index 1 also declines the event after its slot has
                    // been cleared.
                    if (event.getActionIndex() == 1) {
                        return false;
                    }

                    break;
                }
                default:
                    break;
            }
            return true;
        } finally {
            // Remember the current pointer positions as the reference for the next move event
            if (primaryPointerId != -1) {
                // An index beyond the current pointer count means that pointer is gone, so its
                // slot is freed instead of being read out of range.
                if (primaryPointerId < event.getPointerCount()) {
                    primaryTouchPoint = new float[]{toLocalX(event.getX(primaryPointerId)),
                            toLocalY(event.getY(primaryPointerId))};
                } else {
                    primaryPointerId = -1;
                    primaryTouchPoint = null;
                }
            }
            if (secondaryPointerId != -1) {
                if (secondaryPointerId < event.getPointerCount()) {
                    secondaryTouchPoint = new float[]{toLocalX(event.getX(secondaryPointerId)),
                            toLocalY(event.getY(secondaryPointerId))};
                } else {
                    secondaryPointerId = -1;
                    secondaryTouchPoint = null;
                }
            }
        }
    }

    /**
     * Returns its input unchanged: event coordinates are used as view coordinates.
     */
    private float toLocalX(float ax) {
        return ax;
    }

    private float toLocalY(float ay) {
        return ay;
    }

    /**
     * Takes the midpoints of the left (0-1), right (2-3), top (0-2) and bottom (1-3) edges and
     * intersects the left-right line with the top-bottom line. For the rectangle
     * (0,0),(0,100),(200,0),(200,100) the midpoints are (0,50),(200,50),(100,0),(100,100) and the
     * result is (100,50).
     */
    private void updateRotationCenter() {
        float tlx = stickerPoints[0] + (stickerPoints[2] - stickerPoints[0]) / 2f;
        float tly = stickerPoints[1] + (stickerPoints[3] - stickerPoints[1]) / 2f;
        float brx = stickerPoints[4] + (stickerPoints[6] - stickerPoints[4]) / 2f;
        float bry = stickerPoints[5] + (stickerPoints[7] - stickerPoints[5]) / 2f;
        float trx = stickerPoints[0] + (stickerPoints[4] - stickerPoints[0]) / 2f;
        float tuy = stickerPoints[1] + (stickerPoints[5] - stickerPoints[1]) / 2f;
        float blx = stickerPoints[2] + (stickerPoints[6] - stickerPoints[2]) / 2f;
        float bly = stickerPoints[3] + (stickerPoints[7] - stickerPoints[3]) / 2f;
        rotationCenter.x =
                ((tlx - brx) * (trx * bly - blx * tuy) - (trx - blx) * (tlx * bry - brx * tly)) /
                        ((trx - blx) * (tly - bry) - (tlx - brx) * (tuy - bly));
        rotationCenter.y =
                ((tly - bry) * (trx * bly - blx * tuy) - (tlx * bry - brx * tly) * (tuy - bly)) /
                        ((tly - bry) * (trx - blx) - (tlx - brx) * (tuy - bly));
    }

    private float[] getDrawerPointArray() {
        // Points are scaled from the midpoint of diagonal 0-3 with scaleFactor as the MyGl.lerp
        // weight; this is how the focus pulse changes the drawn and reported quad while
        // stickerPoints stays put.
        float cx = (stickerPoints[0] + stickerPoints[6]) / 2f;
        float cy = (stickerPoints[1] + stickerPoints[7]) / 2f;
        cacheMarker = scaleFactor;
        for (int i = 0; i < stickerPoints.length; i += 2) {
            drawerPoints[i] = MyGl.lerp(cx, stickerPoints[i], scaleFactor);
            drawerPoints[i + 1] = MyGl.lerp(cy, stickerPoints[i + 1], scaleFactor);
        }
        return drawerPoints;
    }

    private void applyMatrix() {
        // Mapping and then resetting makes each event's matrix a delta from the positions recorded
        // after the previous event.
        transformMatrix.mapPoints(stickerPoints);
        cacheMarker = -10000f;
        transformMatrix.reset();
        if (stickerCallback != null) {
            if (!isInvalidQuad(stickerPoints)) {
                stickerCallback.onPointsChanged(getPointArray());
            }
        }
        invalidate();
    }

    /**
     * Walks up the parent chain to the nearest ZoomRelativeLayout and uses its current scale, or 1
     * when there is none.
     */
    private float findZoomScale(ViewParent parent) {
        if (parent == null) {
            return 1f;
        } else if (parent instanceof ZoomRelativeLayout) {
            return ((ZoomRelativeLayout) parent).getCurrentScale();
        } else {
            return findZoomScale(parent.getParent());
        }
    }

    private float getParentScale() {
        return findZoomScale(getParent());
    }

    /**
     * Moves are measured from event.getX()/getY() against the stored primary position, and only
     * when the action index matches the primary slot.
     */
    private void onHandleDrag(MotionEvent event) {
        if (primaryPointerId == -1 || activeHandle < 0 ||
                event.getActionIndex() != primaryPointerId) {
            return;
        }
        if (primaryTouchPoint != null) {
            float dx = toLocalX(event.getX());
            float dy = toLocalY(event.getY());
            float mx = dx - primaryTouchPoint[0];
            float my = dy - primaryTouchPoint[1];
            if (activeHandle >= 0 && activeHandle < 4) {
                if (StickerView.mode == StickerView.Mode.SIZE) {
                    // Scale/rotate about the quad center: the partner point is mirrored through it
                    float ax = rotationCenter.x * 2f;
                    float ay = rotationCenter.y * 2f;
                    computeSimilarityMatrix(transformMatrix, primaryTouchPoint[0],
                            primaryTouchPoint[1], ax - primaryTouchPoint[0], ay - primaryTouchPoint[1], dx,
                            dy, ax - dx, ay - dy);
                    applyMatrix();
                } else if (StickerView.mode == StickerView.Mode.SHAPE ||
                        StickerView.mode == StickerView.Mode.PREVIEW) {
                    // In SHAPE and PREVIEW only the grabbed corner moves, by the raw finger delta,
                    // which can make the quad non-rectangular.
                    stickerPoints[activeHandle * 2] += mx;
                    stickerPoints[activeHandle * 2 + 1] += my;
                }

            } else {
                // Vertices of the opposite edge (x0, x1) and of the dragged edge (y0, y1)
                int x0 = 0;
                int x1 = 3;
                int y0 = 1;
                int y1 = 2;
                // Resulting pairs: handle 4 drags edge 0-2 against edge 1-3, 5 drags 1-3 against
                // 0-2, 6 drags 0-1 against 2-3, and 7 drags 2-3 against 0-1.
                if (activeHandle == 4) {
                    x0 = 1;
                    y0 = 0;
                } else if (activeHandle == 5) {
                    x1 = 2;
                    y1 = 3;
                } else if (activeHandle == 6) {
                    x0 = 2;
                    y0 = 0;
                    y1 = 1;
                } else {
                    x1 = 1;
                    y0 = 2;
                    y1 = 3;
                }
                // Edge drag: move both vertices of the dragged edge along the axis
                // between the two edge midpoints

                float sx = midpoint(stickerPoints[x0 * 2], stickerPoints[x1 * 2]);
                float sy = midpoint(stickerPoints[x0 * 2 + 1], stickerPoints[x1 * 2 + 1]);
                float idx = midpoint(stickerPoints[y0 * 2], stickerPoints[y1 * 2]) - sx;
                float idy = midpoint(stickerPoints[y0 * 2 + 1], stickerPoints[y1 * 2 + 1]) - sy;
                // A zero length means both edge midpoints coincide, leaving no axis, so the drag
                // is dropped.
                float length2 = (float) Math.pow(Math.hypot(idx, idy), 2);
                if (length2 == 0) {
                    return;
                }
                // Only the part of the finger move along the axis is kept, so the edge slides
                // parallel to itself. With axis (0,-100) and a move of (30,-20), the projection is
                // 2000/10000 = 0.2, giving a shift of (0,-20); the sideways 30 is dropped.
                float projection = (mx * idx + my * idy) / length2;
                idx *= projection;
                idy *= projection;
                stickerPoints[y0 * 2] += idx;
                stickerPoints[y0 * 2 + 1] += idy;
                stickerPoints[y1 * 2] += idx;
                stickerPoints[y1 * 2 + 1] += idy;
                cacheMarker = -10000f;
            }

            if (stickerCallback != null) {
                if (!isInvalidQuad(stickerPoints)) {
                    stickerCallback.onPointsChanged(getPointArray());
                }
            }
            invalidate();
        }
    }

    /**
     * Single-finger move of the whole quad by the finger delta since the last event.
     */
    private void onPanDrag(MotionEvent event) {
        if (primaryPointerId == -1 || event.getActionIndex() != primaryPointerId) {
            return;
        }
        if (primaryTouchPoint != null) {
            float dx = toLocalX(event.getX());
            float dy = toLocalY(event.getY());
            float mx = dx - primaryTouchPoint[0];
            float my = dy - primaryTouchPoint[1];
            transformMatrix.postTranslate(mx, my);
            applyMatrix();
        }
    }

    /**
     * Maps the previous two-finger positions onto the current ones, so the quad follows both
     * fingers in position, rotation and scale.
     */
    private void onTwoFingerDrag(MotionEvent event) {
        if (primaryPointerId != -1 && secondaryPointerId != -1 &&
                primaryTouchPoint != null && secondaryTouchPoint != null) {
            // Two-finger rotate & scale
            computeSimilarityMatrix(transformMatrix, primaryTouchPoint[0], primaryTouchPoint[1],
                    secondaryTouchPoint[0], secondaryTouchPoint[1],
                    toLocalX(event.getX(primaryPointerId)),
                    toLocalY(event.getY(primaryPointerId)),
                    toLocalX(event.getX(secondaryPointerId)),
                    toLocalY(event.getY(secondaryPointerId))
            );
            applyMatrix();
        }
    }

    /**
     * Returns the uniform scale-plus-rotation matrix [a b; -b a] with the translation that carries
     * start point 1 to end point 1 and start point 2 to end point 2. Identical start points give
     * the identity. Example: start (0,0),(10,0) and end (0,0),(0,10) give m11 0, m12 -1 and zero
     * translation, a quarter turn.
     */
    private static Matrix computeSimilarityMatrix(Matrix out,
            float startX1, float startY1, float startX2, float startY2,
            float endX1, float endY1, float endX2, float endY2) {
        out.reset();
        if (startX1 == startX2 && startY1 == startY2) {
            return out;
        } else {
            float dsx = startX1 - startX2;
            float dsy = startY1 - startY2;
            float dex = endX1 - endX2;
            float dey = endY1 - endY2;
            float denom = dsy * dsy + dsx * dsx;
            float m11 = (dsy * dey + dsx * dex) / denom;
            float m12 = (dsy * dex - dsx * dey) / denom;
            float m13 = (-(startY1 * startX2 - startX1 * startY2) * (endY1 - endY2) -
                    (startX1 * startX2 + startY1 * startY2) * (endX1 + endX2) +
                    (startY2 * startY2 + startX2 * startX2) * endX1 +
                    (startY1 * startY1 + startX1 * startX1) * endX2) / denom;
            float m23 = (-(startX1 * startX2 + startY1 * startY2) * (endY1 + endY2) +
                    (startY1 * startX2 - startX1 * startY2) * (endX1 - endX2) +
                    (startY2 * startY2 + startX2 * startX2) * endY1 +
                    (startY1 * startY1 + startX1 * startX1) * endY2) / denom;
            out.setValues(new float[]{
                    m11, m12, m13,
                    -m12, m11, m23,
                    0, 0, 1});
            return out;
        }
    }

    private Paint getPaint(int color) {
        // A single Paint is shared and recolored on every call, so each draw call must use it
        // before the next getPaint call; FILL style fills circles and squares, while lines are
        // stroked at 2 px divided by the zoom.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setStrokeWidth(2f / getParentScale());
        paint.setColor(color);
        return paint;
    }

    /**
     * The canvas is turned by the edge angle around the edge midpoint so the square lines up with
     * the edge; save/restore keeps the rotation from reaching later draws. size is half the
     * square's side.
     */
    private void drawEdgeHandle(Canvas c, float x0, float y0, float x1, float y1,
            int color, int size) {
        c.save();
        c.rotate((float) (180f * Math.atan2(y1 - y0, x1 - x0) / Math.PI),
                midpoint(x0, x1), midpoint(y0, y1));
        c.drawRect(midpoint(x0, x1) - size, midpoint(y0, y1) - size,
                midpoint(x0, x1) + size, midpoint(y0, y1) + size, getPaint(color));
        c.restore();
    }

    private float midpoint(float a, float b) {
        return (a + b) / 2f;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Order matters: contentRatio must exist before the frame, the frame before the points
        // that read contentRect, and the transform and snapshot after the points they use.
        contentWidth = right - left - getPaddingLeft() - getPaddingRight();
        contentHeight = bottom - top - getPaddingBottom() - getPaddingTop();

        if (needsInit) {
            needsInit = false;
            if (contentRatio <= 0f) {
                // Only fills the ratio when none was set, so a ratio from setContentFrameRatio
                // survives prepare().
                contentRatio = contentWidth / contentHeight;
            }
        }
        if (needsFrameUpdate) {
            needsFrameUpdate = false;
            setViewSize((int) contentWidth, (int) contentHeight);
        }

        if (needsPointsUpdate) {
            needsPointsUpdate = false;
            applyPendingPoints();
            applyTransform();
        }

        if (needsSnapshot) {
            needsSnapshot = false;
            // The snapshot is taken after this layout's point updates, so it records their result.
            snapshotPoints = stickerPoints.clone();
        }

        // Reports the points on every layout, even when nothing changed.
        if (stickerCallback != null) {
            if (!isInvalidQuad(stickerPoints)) {
                stickerCallback.onPointsChanged(getPointArray());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without focus. While a drag is under way in SIZE, SHAPE or PREVIEW the
        // drag overlay replaces the normal handles.
        if (getStickerFocusHelper().hasFocus()) {
            if (dragging &&
                    (StickerView.mode == StickerView.Mode.SIZE ||
                            StickerView.mode == StickerView.Mode.SHAPE ||
                            StickerView.mode == StickerView.Mode.PREVIEW)) {
                drawFocusOverlay(canvas);
            } else {
                switch (StickerView.mode) {
                    case SIZE:
                        drawEdges(canvas);
                        drawHandles(canvas);
                        break;
                    case SHAPE:
                        drawEdges(canvas);
                        drawCornerDots(canvas);
                        break;
                    case PREVIEW:
                        drawCornerDots(canvas);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void drawEdges(Canvas canvas) {
        // Edges 0-1, 0-2, 3-1 and 3-2 trace the outline without crossing a diagonal.
        float[] p = getDrawerPointArray();
        drawLine(canvas, p[0], p[1], p[2], p[3], Color.WHITE);
        drawLine(canvas, p[0], p[1], p[4], p[5], Color.WHITE);
        drawLine(canvas, p[6], p[7], p[2], p[3], Color.WHITE);
        drawLine(canvas, p[6], p[7], p[4], p[5], Color.WHITE);
    }

    private void drawHandles(Canvas canvas) {
        float[] p = getDrawerPointArray();
        float scale = getParentScale();
        // The int cast truncates after dividing by zoom: 5 dp at 3 px per dp is 15 px, which
        // becomes 7 at zoom 2.
        int size = (int) (handleOuterRadius / scale);
        int size2 = (int) (handleStrokeWidth / scale);
        canvas.drawCircle(p[0], p[1], size, getPaint(Color.WHITE));
        canvas.drawCircle(p[2], p[3], size, getPaint(Color.WHITE));

        canvas.drawCircle(p[4], p[5], size, getPaint(Color.WHITE));
        canvas.drawCircle(p[6], p[7], size, getPaint(Color.WHITE));

        // White squares at half-size 5 dp are drawn first and accent squares at 4 dp on top,
        // leaving a white border around each edge handle.
        drawEdgeHandle(canvas, p[0], p[1], p[2], p[3], Color.WHITE, size);
        drawEdgeHandle(canvas, p[0], p[1], p[4], p[5], Color.WHITE, size);
        drawEdgeHandle(canvas, p[6], p[7], p[2], p[3], Color.WHITE, size);
        drawEdgeHandle(canvas, p[6], p[7], p[4], p[5], Color.WHITE, size);

        drawEdgeHandle(canvas, p[0], p[1], p[2], p[3], accentColor, size2);
        drawEdgeHandle(canvas, p[0], p[1], p[4], p[5], accentColor, size2);
        drawEdgeHandle(canvas, p[6], p[7], p[2], p[3], accentColor, size2);
        drawEdgeHandle(canvas, p[6], p[7], p[4], p[5], accentColor, size2);
    }

    private void drawCornerDots(Canvas canvas) {
        float[] p = getDrawerPointArray();
        float scale = getParentScale();
        // The 7 dp white circle under the 6 dp accent circle leaves a thin white ring round each
        // corner dot.
        float ringR = (int) (handleRingRadius / scale);
        float dotR = (int) (handleInnerRadius / scale);

        canvas.drawCircle(p[0], p[1], ringR, getPaint(Color.WHITE));
        canvas.drawCircle(p[2], p[3], ringR, getPaint(Color.WHITE));
        canvas.drawCircle(p[4], p[5], ringR, getPaint(Color.WHITE));
        canvas.drawCircle(p[6], p[7], ringR, getPaint(Color.WHITE));

        canvas.drawCircle(p[0], p[1], dotR, getPaint(accentColor));
        canvas.drawCircle(p[2], p[3], dotR, getPaint(accentColor));
        canvas.drawCircle(p[4], p[5], dotR, getPaint(accentColor));
        canvas.drawCircle(p[6], p[7], dotR, getPaint(accentColor));
    }

    private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, int color) {
        canvas.drawLine(x0, y0, x1, y1, getPaint(color));
    }

    /**
     * Small dots mark every corner, and in SIZE every edge midpoint; the large circle marks the
     * grabbed handle using the same 0-7 numbering as onTouchEvent.
     */
    private void drawFocusOverlay(Canvas canvas) {
        drawEdges(canvas);

        float[] p = getDrawerPointArray();
        float scale = getParentScale();
        int dotRadius = (int) (handleRadius / scale);
        int focusRadius = (int) (activeHandleRadius / scale);
        canvas.drawCircle(p[0], p[1], dotRadius, getPaint(Color.WHITE));
        canvas.drawCircle(p[2], p[3], dotRadius, getPaint(Color.WHITE));
        canvas.drawCircle(p[4], p[5], dotRadius, getPaint(Color.WHITE));
        canvas.drawCircle(p[6], p[7], dotRadius, getPaint(Color.WHITE));
        if (StickerView.mode == StickerView.Mode.SIZE) {
            canvas.drawCircle(midpoint(p[0], p[2]), midpoint(p[1], p[3]), dotRadius, getPaint(Color.WHITE));
            canvas.drawCircle(midpoint(p[0], p[4]), midpoint(p[1], p[5]), dotRadius, getPaint(Color.WHITE));
            canvas.drawCircle(midpoint(p[6], p[4]), midpoint(p[7], p[5]), dotRadius, getPaint(Color.WHITE));
            canvas.drawCircle(midpoint(p[6], p[2]), midpoint(p[7], p[3]), dotRadius, getPaint(Color.WHITE));
        }

        switch (activeHandle) {
            case 0:
                canvas.drawCircle(p[0], p[1], focusRadius, getPaint(Color.WHITE));
                break;
            case 1:
                canvas.drawCircle(p[2], p[3], focusRadius, getPaint(Color.WHITE));
                break;
            case 2:
                canvas.drawCircle(p[4], p[5], focusRadius, getPaint(Color.WHITE));
                break;
            case 3:
                canvas.drawCircle(p[6], p[7], focusRadius, getPaint(Color.WHITE));
                break;
            case 4:
                canvas.drawCircle(midpoint(p[0], p[4]), midpoint(p[1], p[5]), focusRadius, getPaint(
                        Color.WHITE));
                break;
            case 5:
                canvas.drawCircle(midpoint(p[6], p[2]), midpoint(p[7], p[3]), focusRadius, getPaint(
                        Color.WHITE));
                break;
            case 6:
                canvas.drawCircle(midpoint(p[0], p[2]), midpoint(p[1], p[3]), focusRadius, getPaint(
                        Color.WHITE));
                break;
            case 7:
                canvas.drawCircle(midpoint(p[6], p[4]), midpoint(p[7], p[5]), focusRadius, getPaint(
                        Color.WHITE));
                break;
            default:
        }
    }

    /**
     * 获取贴纸相关的素材信息实体
     */
    public MaterialsInfoEntity getMaterialsInfoEntity() {
        return materialsInfo;
    }

    /**
     * 设置贴纸相关的素材信息实体
     *
     * @param materialsInfoEntity 素材信息实体
     */
    public void setMaterialsInfoEntity(MaterialsInfoEntity materialsInfoEntity) {
        this.materialsInfo = materialsInfoEntity;
    }

    /**
     * 在下一次布局时保存当前贴纸点位的快照。
     * 使用 takeSnapshot() 保存当前状态，使用 restoreSnapshot() 恢复快照。
     */
    public void takeSnapshot() {
        // Only flags the request; the copy is made in onLayout after pending point updates.
        needsSnapshot = true;
        requestLayout();
    }

    public void setVisibility(boolean isVisible) {
        // false uses INVISIBLE, which keeps the view's place in the layout, rather than GONE.
        if (isVisible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    public void restoreSnapshot() {
        // The snapshot is dropped after use, so each snapshot can be restored once; the clone
        // keeps later edits of stickerPoints out of the stored copy.
        if (snapshotPoints != null) {
            stickerPoints = snapshotPoints.clone();
            cacheMarker = -10000f;
            snapshotPoints = null;
            if (stickerCallback != null) {
                if (!isInvalidQuad(stickerPoints)) {
                    stickerCallback.onPointsChanged(getPointArray());
                }
            }
            invalidate();
        }
    }

    /**
     * 用于接收贴纸变化事件的接口。
     * 实现此接口可监听贴纸点位变化并提供 GL 事件。
     */
    public interface StickerCallback {

        /**
         * 当贴纸点位发生变化时调用此方法。
         *
         * @param points 四个点的数组 [x1,y1,x2,y2,x3,y3,x4,y4]（相对内容区域的像素坐标）
         */
        void onPointsChanged(float[] points);

        /**
         * 获取贴纸对应的 GL 事件。
         *
         * @return GL 事件
         */
        GlQueneEvent getGlEvent();
    }
}
