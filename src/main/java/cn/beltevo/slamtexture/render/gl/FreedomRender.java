package cn.beltevo.slamtexture.render.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

import cn.beltevo.gpuimageplus.FilterGroup;
import cn.beltevo.slamtexture.render.BitmapSource;
import cn.beltevo.slamtexture.render.DoubleFrameBuffer;
import cn.beltevo.slamtexture.render.ExportConfig;
import cn.beltevo.slamtexture.render.ImageLoader;
import cn.beltevo.slamtexture.render.MyGl;
import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.RenderConfig;
import cn.beltevo.slamtexture.render.RenderThread;
import cn.beltevo.slamtexture.render.ViewTransform;
import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CenterFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ClearMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FilterToken;
import cn.beltevo.slamtexture.waaaaahhh.event.GlQueneEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.LineFocusProxy;
import cn.beltevo.slamtexture.waaaaahhh.event.MuscleEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.RCToken;
import cn.beltevo.slamtexture.waaaaahhh.event.ReshapeEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.SaveEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StretchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.UndoRedoBase;
import cn.beltevo.slamtexture.waaaaahhh.filter.BackgroundBlendFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.BaseFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.BaseFilter2;
import cn.beltevo.slamtexture.waaaaahhh.filter.BlurFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.ClearProgram;
import cn.beltevo.slamtexture.waaaaahhh.filter.ColorAdjustFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.ColorTextureFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.CopyPass;
import cn.beltevo.slamtexture.waaaaahhh.filter.EyeMaskProgram;
import cn.beltevo.slamtexture.waaaaahhh.filter.MaskEffectRenderer;
import cn.beltevo.slamtexture.waaaaahhh.filter.NegativeBlurFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.NegativeFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.PathBlendFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.PathBlendProgram;
import cn.beltevo.slamtexture.waaaaahhh.filter.RadialBlurFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.StickerFilter;
import cn.beltevo.slamtexture.waaaaahhh.filter.StrokeRenderer;
import cn.beltevo.slamtexture.waaaaahhh.filter.TexturePass;
import cn.beltevo.slamtexture.waaaaahhh.render.Renderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter;

/**
 * The editor's engine: one photo, its frames and passes, the list of edits (events) and the
 * global undo/redo. GL work runs on the render thread: postRunnable queues it, requestRender wakes
 * the thread, draw() runs the queue (runPending) and then drawFrame. The same object is the
 * Renderer of WaaaTextureView/RenderThread; SaveTask drives it offscreen.
 */
public class FreedomRender implements Renderer {

    /**
     * Told when a photo has been loaded as the background.
     */
    public interface SlamTextureListener {
        void onImageLoaded(int imageWidth, int imageHeight);
    }

    private final BitmapSource bitmapSource;
    private final RenderConfig renderConfig;
    private boolean editMode = true;
    private int screenWidth;
    private int screenHeight;
    private SlamTextureListener listener;
    private RenderThread renderThread;

    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final ArrayList<GlQueneEvent> events = new ArrayList<>();
    private final Stack<GlQueneEvent> redoEvents = new Stack<>();
    private GlQueneEvent editingEvent;
    private boolean maskMode;
    private boolean geometryEditing;

    private final ViewTransform transform = new ViewTransform();
    private final ViewTransform editingLayout = new ViewTransform();
    private final ImageLoader imageLoader = new ImageLoader();
    private float[] adjustParams = new float[8];

    private File backgroundFile;
    private Bitmap backgroundBitmap;
    private int imageWidth;
    private int imageHeight;
    private int renderWidth;
    private int renderHeight;
    private int outputWidth;
    private int outputHeight;
    private int viewportWidth;
    private int viewportHeight;

    private volatile boolean dirty = true;
    private volatile int frameCount;
    private volatile boolean replayNeeded = true;
    private volatile boolean cacheDirty = true;
    private final java.util.Map<String, Object> builtEffects = new java.util.HashMap<>();
    private final java.util.Map<String, FilterGroup> effectGroups = new java.util.HashMap<>();
    private volatile boolean glReady;
    private volatile boolean backgroundChanged;
    private int sourceTexture = -1;

    private final DoubleFrameBuffer sourceFrame = new DoubleFrameBuffer();
    private final DoubleFrameBuffer previewFrame = new DoubleFrameBuffer();
    private final DoubleFrameBuffer filterFrameSource = new DoubleFrameBuffer();
    private final DoubleFrameBuffer beautyFrame = new DoubleFrameBuffer();
    private final DoubleFrameBuffer polishingFrame = new DoubleFrameBuffer();
    private final DoubleFrameBuffer shadowFrame = new DoubleFrameBuffer();
    private final DoubleFrameBuffer finalFrame = new DoubleFrameBuffer();
    private final DoubleFrameBuffer workFrame = new DoubleFrameBuffer();
    private final List<GlQueneEvent> toBake = new ArrayList<>();
    private SaveEvent.ViewSizeListener ratioCallback;
    private volatile boolean editingInputNeeded;
    private FrameTexture halfTexture;
    private FrameTexture strokeTexture;
    private FrameTexture fullTexture;
    private FrameTexture scaledTexture;
    private FrameTexture blurPyramid;

    private final CopyPass copyPass = new CopyPass();
    private final PathBlendProgram hairPass = new PathBlendProgram();
    private final ColorTextureFilter lightPass = new ColorTextureFilter();
    private final PathBlendFilter pathBlendPass = new PathBlendFilter();
    private final ClearProgram clearPass = new ClearProgram();
    private final EyeMaskProgram pointPass = new EyeMaskProgram();
    private final NegativeFilter teethFilter = new NegativeFilter();
    private final NegativeBlurFilter negativeBlurPass = new NegativeBlurFilter();
    private final RadialBlurFilter edgePass = new RadialBlurFilter();
    private final BlurFilter lineFocusPass = new BlurFilter();
    private final BackgroundBlendFilter guideRenderer = new BackgroundBlendFilter();
    private final ColorAdjustFilter facePass = new ColorAdjustFilter();
    private final TexturePass texturePass = new TexturePass();
    private final EyeMaskProgram hairPointPass = new EyeMaskProgram();
    private final MaskEffectRenderer normalFilter = new MaskEffectRenderer();
    private final StickerFilter stickerFilter = new StickerFilter();
    private final List<BaseFilter> passes = new ArrayList<>();

    private final UndoRedoBase announcer = new UndoRedoBase() {
        @Override
        public int getRedoCount() {
            return redoEvents.size();
        }

        @Override
        public int getUndoCount() {
            return events.size();
        }
    };

    public FreedomRender(BitmapSource bitmapSource, RenderConfig renderConfig) {
        this.bitmapSource = bitmapSource;
        this.renderConfig = renderConfig;
        passes.add(copyPass);
        passes.add(hairPass);
        passes.add(lightPass);
        passes.add(clearPass);
        passes.add(pointPass);
        passes.add(teethFilter);
        passes.add(negativeBlurPass);
        passes.add(edgePass);
        passes.add(texturePass);
        passes.add(hairPointPass);
        passes.add(normalFilter);
        passes.add(stickerFilter);
    }

    public FreedomRender(boolean editMode, int screenWidth, int screenHeight, BitmapSource bitmapSource,
                         RenderConfig renderConfig) {
        this(bitmapSource, renderConfig);
        this.editMode = editMode;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    // ---------------------------------------------------------------- queue and thread

    public void setListener(SlamTextureListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRenderThread(RenderThread renderThread) {
        this.renderThread = renderThread;
    }

    /**
     * The thread the views register their surfaces on.
     */
    public RenderThread getRenderThread() {
        return renderThread;
    }

    /**
     * Queues GL work for the render thread and wakes it.
     */
    public void postRunnable(Runnable runnable) {
        pending.add(runnable);
        requestRender();
    }

    public void requestRender() {
        dirty = true;
        if (renderThread != null) {
            renderThread.requestRender();
        }
    }

    /**
     * Runs the queued GL work on the calling (GL) thread, including work queued while running.
     */
    public void runPending() {
        glPrepare();
        Runnable runnable;
        while ((runnable = pending.poll()) != null) {
            runnable.run();
        }
    }

    /**
     * Counts the frames whose content changed (replays), so a second view knows when to redraw.
     */
    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Derived textures (blur, scaled, beauty...) are rebuilt from the preview before next use.
     */
    public void invalidateCache() {
        cacheDirty = true;
    }

    // ---------------------------------------------------------------- gl.Renderer

    @Override
    public void setSurfaceSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        transform.setSurfaceSize(width, height);
    }

    /**
     * Redraws every edit from the photo on the next frame.
     */
    @Override
    public void invalidate() {
        replayNeeded = true;
        requestRender();
    }

    @Override
    public void prepare() {
        glPrepare();
    }

    @Override
    public boolean isDirty() {
        return dirty || !pending.isEmpty();
    }

    @Override
    public int getViewportWidth() {
        return viewportWidth;
    }

    @Override
    public int getViewportHeight() {
        return viewportHeight;
    }

    @Override
    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    @Override
    public void draw() {
        dirty = false;
        runPending();
        drawFrame(false);
    }

    // ---------------------------------------------------------------- photo and sizes

    /**
     * Sets the photo. bitmap may be null, then the file is read (a ".der" raw file, else decoded)
     * when GL starts. width/height of 0 take the photo's own size.
     */
    public void setBackground(File file, Bitmap bitmap, int width, int height) {
        backgroundFile = file;
        backgroundBitmap = bitmap;
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        } else if (file != null) {
            float[] size = new float[2];
            File der = RawBitmapFiles.findDerFile(file);
            if (der != null) {
                size = RawBitmapFiles.readFloatPair(der);
            } else {
                ImageLoader.getImageSize(size, file.getAbsolutePath());
            }
            imageWidth = Math.round(size[0]);
            imageHeight = Math.round(size[1]);
        }
        if (width > 0 && height > 0) {
            imageWidth = width;
            imageHeight = height;
        }
        if (renderWidth == 0 || renderHeight == 0) {
            renderWidth = imageWidth;
            renderHeight = imageHeight;
        }
        if (outputWidth == 0 || outputHeight == 0) {
            outputWidth = renderWidth;
            outputHeight = renderHeight;
        }
        backgroundChanged = true;
        replayNeeded = true;
        requestRender();
    }

    /**
     * Loads the photo (blocking the calling worker thread), sized to fit width x height, then
     * tells the listener.
     */
    public void loadImage(File file, SlamTextureListener listener, int width, int height) {
        if (listener != null) {
            this.listener = listener;
        }
        float[] size = new float[2];
        ImageLoader.getImageSize(size, file.getAbsolutePath());
        float scale = Math.min(1f, Math.min(width / Math.max(1f, size[0]), height / Math.max(1f, size[1])));
        setViewSize(Math.max(1, Math.round(size[0] * scale)), Math.max(1, Math.round(size[1] * scale)));
        setBackground(file, null, 0, 0);
        if (this.listener != null) {
            this.listener.onImageLoaded(imageWidth, imageHeight);
        }
    }

    /**
     * The size the frames are rendered at.
     */
    public void setViewSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
        transform.setViewSize(new float[]{width, height});
        if (outputWidth == 0 || outputHeight == 0) {
            outputWidth = width;
            outputHeight = height;
        }
        glReady = false;
        replayNeeded = true;
        requestRender();
    }

    /**
     * The size of the final (saved) picture.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getRenderWidth() {
        return renderWidth;
    }

    public int getRenderHeight() {
        return renderHeight;
    }

    public int getWidth() {
        return renderWidth;
    }

    public int getHeight() {
        return renderHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public float[] getAdjustParams() {
        return adjustParams;
    }

    public void setAdjustParams(float[] adjustParams) {
        this.adjustParams = adjustParams == null ? new float[8] : adjustParams.clone();
        replayNeeded = true;
        requestRender();
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    public ViewTransform getLayoutHelper() {
        return transform;
    }

    public ViewTransform getTransform() {
        return transform;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public BitmapSource getBitmapSource() {
        return bitmapSource;
    }

    // ---------------------------------------------------------------- events and undo

    public List<GlQueneEvent> getEvents() {
        return events;
    }

    /**
     * Appends an edit, drops the redo history and draws the edit over the frame on the next frame.
     */
    public void addEvent(GlQueneEvent event) {
        synchronized (events) {
            event.setFreedomRender(this);
            events.add(event);
            redoEvents.clear();
            toBake.add(event);
        }
        announcer.notifyListener();
        requestRender();
    }

    /**
     * Takes one edit out of the list (a deleted sticker, say) and redraws. It cannot be redone.
     */
    public void removeEvent(GlQueneEvent event) {
        boolean removed;
        synchronized (events) {
            removed = events.remove(event);
        }
        if (editingEvent == event) {
            editingEvent = null;
        }
        if (removed) {
            announcer.notifyListener();
        }
        invalidate();
    }

    /**
     * The edit under way (a tool that is open): drawn live over the other edits on every frame
     * until commitEditing adds it to the list. Its source frame holds the image before it.
     */
    public void setEditingEvent(GlQueneEvent event) {
        if (event != null) {
            event.setFreedomRender(this);
        }
        editingEvent = event;
        editingInputNeeded = true;
        requestRender();
    }

    public GlQueneEvent getEditingEvent() {
        return editingEvent;
    }

    public boolean isEditing() {
        return editingEvent != null;
    }

    /**
     * Adds the edit under way to the list and ends editing.
     */
    public void commitEditing() {
        GlQueneEvent event = editingEvent;
        editingEvent = null;
        setGeometryEditing(false);
        if (event != null && !events.contains(event)) {
            addEvent(event);
        }
    }

    public void cancelEditing() {
        editingEvent = null;
        setGeometryEditing(false);
        invalidate();
    }

    @SuppressWarnings("unchecked")
    public <T extends GlQueneEvent> T findEvent(Class<T> type) {
        if (editingEvent != null && type.isInstance(editingEvent)) {
            return (T) editingEvent;
        }
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return (T) events.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Replaces the edits with copies of the given ones (parceled events come back without their
     * engine) and replays them from the photo.
     */
    public void restoreEvents(ArrayList<GlQueneEvent> restored) {
        synchronized (events) {
            events.clear();
            redoEvents.clear();
            if (restored != null) {
                for (GlQueneEvent event : restored) {
                    event.setFreedomRender(this);
                    events.add(event);
                }
            }
        }
        announcer.notifyListener();
        replayNeeded = true;
        requestRender();
    }

    public void clearEvents() {
        synchronized (events) {
            events.clear();
            redoEvents.clear();
        }
        editingEvent = null;
        announcer.notifyListener();
        replayNeeded = true;
        requestRender();
    }

    public UndoRedoBase getRedoUndoAnnouncer() {
        return announcer;
    }

    /**
     * Takes the last edit off and replays the rest. Once replayed (GL thread), the callback gets
     * the view ratio, which a checkpoint (SaveEvent) in the list may have changed.
     */
    public void undo(SaveEvent.ViewSizeListener callback) {
        synchronized (events) {
            if (events.isEmpty()) {
                return;
            }
            redoEvents.push(events.remove(events.size() - 1));
            ratioCallback = callback;
        }
        announcer.notifyListener();
        replayNeeded = true;
        requestRender();
    }

    public void redo(SaveEvent.ViewSizeListener callback) {
        synchronized (events) {
            if (redoEvents.isEmpty()) {
                return;
            }
            GlQueneEvent event = redoEvents.pop();
            event.setFreedomRender(this);
            events.add(event);
            ratioCallback = callback;
        }
        announcer.notifyListener();
        replayNeeded = true;
        requestRender();
    }

    /**
     * Folds the edits so far into one checkpoint (a screenshot of the preview plus the layout), on
     * the GL thread. The list then holds the checkpoint only, which one undo takes off whole.
     */
    public void checkpoint(final File saveDirectory) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                SaveEvent saveEvent;
                synchronized (events) {
                    for (GlQueneEvent event : toBake) {
                        apply(event);
                        frameCount++;
                    }
                    toBake.clear();
                    saveEvent = SaveEvent.glCreateSaveEvent(FreedomRender.this, events, previewFrame.getRenderTexture(), saveDirectory);
                    if (saveEvent == null) {
                        return;
                    }
                    events.clear();
                    redoEvents.clear();
                    events.add(saveEvent);
                }
                announcer.notifyListener();
            }
        });
    }

    /**
     * The latest checkpoint: its screen capture (getScreenFile) and the file the full-size save
     * goes to (getSavedFile). Null before the first checkpoint.
     */
    public SaveEvent getSaveTarget() {
        return findEvent(SaveEvent.class);
    }

    /**
     * The saved picture already carries the rotation, the crop and every edit (drawFrame(true)),
     * so the export crops no further: no ratio, the whole picture.
     */
    public ExportConfig getExportConfig() {
        return new ExportConfig(-1f, new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    }

    // ---------------------------------------------------------------- factories

    public StickerEvent createStickerEvent(float[] points, int type, int bmpId) {
        return new StickerEvent(this, type, bmpId, points);
    }

    public ClearMaskEvent createClearEvent() {
        return new ClearMaskEvent(this);
    }

    public ColorMaskEvent createColorMaskEvent() {
        return new ColorMaskEvent(this);
    }

    public ColorMaskEvent createColorMaskEvent(int color) {
        ColorMaskEvent event = new ColorMaskEvent(this);
        event.setColor(color);
        return event;
    }

    public BrushEvent createBrushEvent() {
        return new BrushEvent(this);
    }

    public ReshapeEvent createReshapeEvent() {
        return new ReshapeEvent(this, transform.getViewRatio());
    }

    public MuscleEvent createMuscleEvent() {
        return new MuscleEvent(this, transform.getViewRatio());
    }

    public StretchEvent createStretchEvent(float[] posVertex, float[] textureVertex) {
        return new StretchEvent(this, posVertex, textureVertex);
    }

    public BeardEvent createBeardEvent(int bmpId, int width, int height, float[] beardPoints) {
        return new BeardEvent(this, bmpId, width, height, beardPoints);
    }

    public CleanerEvent createCleanerEvent(File path) {
        return new CleanerEvent(this, path);
    }

    public FilterToken createFilterToken(int filterId, Bitmap lut) {
        return lut == null ? new FilterToken(this, filterId) : new FilterToken(this, filterId, lut);
    }

    public FilterToken createFilter(int filterId, float progress) {
        FilterToken token = new FilterToken(this, filterId);
        token.setCurrentFilterProgress(progress);
        return token;
    }

    public RCToken createRotateCropToken(float degree, float[] rect) {
        return new RCToken(degree, rect);
    }

    public CenterFocusProxy createCenterFocus(float t, float[] centerPoint, float[] radiusPoint) {
        return new CenterFocusProxy(this, t, centerPoint, radiusPoint, transform);
    }

    public LineFocusProxy createLineFocus(float k, float[] firstPoint, float[] secondPoint, float[] radiusPoint) {
        return new LineFocusProxy(this, k, firstPoint, secondPoint, radiusPoint, transform);
    }

    /**
     * Clears the brush mask (the half texture brush strokes are drawn into) to transparent, on the
     * GL thread.
     */
    public void clearMask() {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                if (halfTexture != null) {
                    clearPass.draw(halfTexture.getFrameBufferId(), halfTexture.getViewPort(), new float[]{0f, 0f, 0f, 0f});
                }
            }
        });
    }

    public boolean isMaskMode() {
        return maskMode;
    }

    public void setMaskMode(boolean maskMode) {
        this.maskMode = maskMode;
        requestRender();
    }

    public boolean isGeometryEditing() {
        return geometryEditing;
    }

    public void setGeometryEditing(boolean geometryEditing) {
        this.geometryEditing = geometryEditing;
        transform.setWholeFrame(geometryEditing);
        requestRender();
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Makes the frames and passes for the current render size (GL thread).
     */
    private void glPrepare() {
        if (glReady || renderWidth <= 0 || renderHeight <= 0) {
            return;
        }
        for (BaseFilter pass : passes) {
            pass.create();
        }
        pathBlendPass.createProgram();
        lineFocusPass.createProgram();
        guideRenderer.createProgram();
        facePass.initProgram();
        sourceFrame.resize(renderWidth, renderHeight);
        previewFrame.resize(renderWidth, renderHeight);
        filterFrameSource.resize(renderWidth, renderHeight);
        beautyFrame.resize(renderWidth, renderHeight);
        polishingFrame.resize(renderWidth, renderHeight);
        shadowFrame.resize(renderWidth, renderHeight);
        finalFrame.resize(renderWidth, renderHeight);
        workFrame.resize(renderWidth, renderHeight);
        halfTexture = resized(halfTexture, Math.max(1, renderWidth / 2), Math.max(1, renderHeight / 2));
        strokeTexture = resized(strokeTexture, renderWidth, renderHeight);
        fullTexture = resized(fullTexture, renderWidth, renderHeight);
        scaledTexture = resized(scaledTexture, renderWidth, renderHeight);
        blurPyramid = resized(blurPyramid, renderWidth, renderHeight);
        glReady = true;
        replayNeeded = true;
        cacheDirty = true;
    }

    private static FrameTexture resized(FrameTexture old, int width, int height) {
        if (old != null) {
            old.glRelease();
        }
        FrameTexture texture = FrameTexture.newInstance(width, height);
        texture.glInit();
        return texture;
    }

    private void releaseSourceTexture() {
        if (sourceTexture != -1) {
            sourceTexture = MyGl.deleteTextures(sourceTexture);
        }
    }

    private Bitmap readBackground() {
        if (backgroundBitmap != null) {
            return backgroundBitmap;
        }
        if (backgroundFile == null) {
            return null;
        }
        File der = RawBitmapFiles.findDerFile(backgroundFile);
        if (der != null) {
            return RawBitmapFiles.loadBitmap(der);
        }
        return BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
    }

    /**
     * Draws the photo into the source frame and the preview, then applies every edit of the list
     * over the preview.
     */
    private void replay() {
        if (backgroundChanged) {
            backgroundChanged = false;
            releaseSourceTexture();
        }
        if (sourceTexture == -1) {
            Bitmap bitmap = readBackground();
            if (bitmap != null) {
                sourceTexture = MyGl.createTexture(bitmap);
            }
        }
        if (sourceTexture != -1) {
            copyPass.draw(sourceFrame.getRenderTexture().getFrameBufferId(), sourceTexture,
                    sourceFrame.getRenderTexture().getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.flippedYTexCoords));
        }
        DoubleFrameBuffer.drawTexture(copyPass, sourceFrame.getRenderTexture(), filterFrameSource.getRenderTexture());
        DoubleFrameBuffer.drawTexture(copyPass, sourceFrame.getRenderTexture(), previewFrame.getRenderTexture());
        List<GlQueneEvent> snapshot;
        synchronized (events) {
            snapshot = new ArrayList<>(events);
            toBake.clear();
        }
        // The layout starts from the whole, upright photo; a crop or rotation (RCToken) or a
        // checkpoint in the list sets it again.
        transform.setDegree(0f);
        transform.setClipRect(null);
        for (GlQueneEvent event : snapshot) {
            apply(event);
        }
    }

    /**
     * Applies one edit over the preview: the preview is its source (input), it draws into a work
     * frame, and the work frame becomes the preview.
     */
    private void apply(GlQueneEvent event) {
        if (event.getFreedomRender() != this) {
            event.setFreedomRender(this);
        }
        DoubleFrameBuffer.drawTexture(copyPass, previewFrame.getRenderTexture(), sourceFrame.getRenderTexture());
        DoubleFrameBuffer.drawTexture(copyPass, previewFrame.getRenderTexture(), workFrame.getRenderTexture());
        if (event instanceof SaveEvent) {
            drawCheckpoint((SaveEvent) event, workFrame.getRenderTexture());
        } else if (event instanceof RCToken) {
            // A committed crop or rotation is not drawn: it is the layout the frame is drawn and
            // saved with.
            transform.setDegree(((RCToken) event).getAfterDegree());
            transform.setClipRect(((RCToken) event).getAfterRect());
        } else {
            event.glDuel(workFrame);
        }
        DoubleFrameBuffer.drawTexture(copyPass, workFrame.getRenderTexture(), previewFrame.getRenderTexture());
        invalidateCache();
    }

    /**
     * A checkpoint is its screen capture (read back from GL, so rows bottom-up) with the layout
     * it recorded.
     */
    private void drawCheckpoint(SaveEvent checkpoint, FrameTexture target) {
        Bitmap screen = BitmapFactory.decodeFile(checkpoint.getScreenFile().getAbsolutePath());
        if (screen != null) {
            int texture = MyGl.createTexture(screen);
            copyPass.draw(target.getFrameBufferId(), texture, target.getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
            MyGl.deleteTextures(texture);
        }
        checkpoint.restoreGlobal();
    }

    /**
     * One frame: the list is replayed from the photo when it changed (undo, redo, restore...),
     * new edits are applied over the preview, the edit under way is drawn live over it, and the
     * result goes to the current surface: the view (into the viewport) or, with output, the
     * offscreen surface of the output size.
     */
    public void drawFrame(boolean output) {
        glPrepare();
        if (!glReady) {
            return;
        }
        if (replayNeeded) {
            replayNeeded = false;
            replay();
            frameCount++;
            SaveEvent.ViewSizeListener callback = ratioCallback;
            ratioCallback = null;
            if (callback != null) {
                callback.onViewSizeChanged(transform.getViewRatio());
            }
            editingInputNeeded = true;
        } else {
            List<GlQueneEvent> baking;
            synchronized (events) {
                baking = new ArrayList<>(toBake);
                toBake.clear();
            }
            for (GlQueneEvent event : baking) {
                apply(event);
                frameCount++;
            }
        }
        FrameTexture result = previewFrame.getRenderTexture();
        GlQueneEvent editing = editingEvent;
        boolean listed;
        synchronized (events) {
            listed = editing != null && events.contains(editing);
        }
        if (editing != null && !listed) {
            if (editingInputNeeded) {
                editingInputNeeded = false;
                DoubleFrameBuffer.drawTexture(copyPass, previewFrame.getRenderTexture(), sourceFrame.getRenderTexture());
            }
            DoubleFrameBuffer.drawTexture(copyPass, previewFrame.getRenderTexture(), workFrame.getRenderTexture());
            editing.glDuel(workFrame);
            result = workFrame.getRenderTexture();
            frameCount++;
        }
        int[] viewport = output ? new int[]{0, 0, outputWidth, outputHeight}
                : new int[]{0, 0, viewportWidth, viewportHeight};
        // A crop or rotation under way is drawn with its own layout: the whole frame, turned and flipped.
        ViewTransform layout = transform;
        if (editing instanceof RCToken) {
            layout = editingLayout;
            layout.setViewSize(new float[]{renderWidth, renderHeight});
            layout.setDegree(((RCToken) editing).getAfterDegree());
            float[] rect = ((RCToken) editing).getAfterRect();
            // the token's flip is on top of the layout's: a mirrored photo shows mirrored until flipped
            layout.setClipRect(transform.isMirrored() ? new float[]{1 - rect[0], rect[1], 1 - rect[2], rect[3]} : rect);
        }
        copyPass.draw(0, result.getTextureId(), viewport,
                MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                MyGl.createFloatBuffer(layoutTexCoords(layout)));
        GLES20.glFinish();
    }

    /**
     * Texture coordinates of the full-screen quad's corners (bottom-left, bottom-right, top-left,
     * top-right): the view's corners mapped into the photo, whose rows run bottom-up.
     */
    private static float[] layoutTexCoords(ViewTransform layout) {
        return MyGl.flipYCoords(layout.mapPosition(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f}));
    }

    /**
     * Drops every GL object of the engine (GL thread).
     */
    public void releaseRenderers() {
        for (BaseFilter pass : passes) {
            pass.release();
        }
        pathBlendPass.destroy();
        lineFocusPass.destroyProgram();
        guideRenderer.destroyProgram();
        facePass.destroyProgram();
        sourceFrame.releaseAll();
        previewFrame.releaseAll();
        filterFrameSource.releaseAll();
        beautyFrame.releaseAll();
        polishingFrame.releaseAll();
        shadowFrame.releaseAll();
        finalFrame.releaseAll();
        workFrame.releaseAll();
        for (FrameTexture texture : new FrameTexture[]{halfTexture, strokeTexture, fullTexture, scaledTexture, blurPyramid}) {
            if (texture != null) {
                texture.glRelease();
            }
        }
        for (FilterGroup group : effectGroups.values()) {
            group.destroy();
        }
        effectGroups.clear();
        builtEffects.clear();
        releaseSourceTexture();
        glReady = false;
    }

    // ---------------------------------------------------------------- frames

    public DoubleFrameBuffer getSourceFrame() {
        return sourceFrame;
    }

    public DoubleFrameBuffer getPreviewFrame() {
        return previewFrame;
    }

    public DoubleFrameBuffer getFilterFrameSource() {
        return filterFrameSource;
    }

    public DoubleFrameBuffer getBeautyFrame() {
        return beautyFrame;
    }

    public DoubleFrameBuffer getPolishingFrame() {
        return polishingFrame;
    }

    public DoubleFrameBuffer getShadowFrame() {
        return shadowFrame;
    }

    public DoubleFrameBuffer getFinalFrame() {
        return finalFrame;
    }

    public FrameTexture getHalfTexture() {
        return halfTexture;
    }

    public FrameTexture getStrokeTexture() {
        return strokeTexture;
    }

    public FrameTexture getFullTexture() {
        return fullTexture;
    }

    public FrameTexture getScaledTexture() {
        return scaledTexture;
    }

    public FrameTexture getBlurPyramid() {
        return blurPyramid;
    }

    // ---------------------------------------------------------------- effects (GL thread)

    /**
     * Runs a gpuimage filter over a texture into target's framebuffer. Each effect keeps its
     * filter group; it is rebuilt only when the cache was invalidated or its input changed.
     */
    private void filterInto(String effect, Object input, GPUImageFilter filter, int textureId, FrameTexture target) {
        if (target == null || !glReady) {
            return;
        }
        if (cacheDirty) {
            builtEffects.clear();
            cacheDirty = false;
        }
        if (input.equals(builtEffects.get(effect))) {
            return;
        }
        FilterGroup old = effectGroups.remove(effect);
        if (old != null) {
            old.destroy();
        }
        if (filter == null) {
            copyPass.draw(target.getFrameBufferId(), textureId, target.getViewPort(),
                    MyGl.createFloatBuffer(MyGl.fullScreenVertices), MyGl.createFloatBuffer(MyGl.standardTexCoords));
        } else {
            FilterGroup group = new FilterGroup();
            group.addFilter(filter);
            group.ifNeedInit();
            group.onOutputSizeChanged(target.getWidth(), target.getHeight());
            group.setFrameBuffer(target.getFrameBufferId());
            group.onDraw(textureId, MyGl.createFloatBuffer(MyGl.fullScreenVertices),
                    MyGl.createFloatBuffer(MyGl.standardTexCoords));
            effectGroups.put(effect, group);
        }
        builtEffects.put(effect, input);
    }

    private GPUImageFilter configFilter(String name) {
        return renderConfig == null ? null : renderConfig.getFilter(name.hashCode());
    }

    /**
     * Blurs textureId (radius in [0,1] of the brush) into the blur pyramid.
     */
    public void applyBlur(float radius, int textureId) {
        filterInto("blur", radius + "@" + textureId, new GPUImageGaussianBlurFilter(1f + radius * 10f), textureId, blurPyramid);
    }

    /**
     * textureId zoomed about the centre by 1 + scale into the scaled texture.
     */
    public void buildScaledTexture(float scale, int textureId) {
        float[] zoom = new float[16];
        android.opengl.Matrix.setIdentityM(zoom, 0);
        android.opengl.Matrix.scaleM(zoom, 0, 1f + scale, 1f + scale, 1f);
        GPUImageTransformFilter zoomFilter = new GPUImageTransformFilter();
        zoomFilter.setTransform3D(zoom);
        filterInto("scale", scale + "@" + textureId, zoomFilter, textureId, scaledTexture);
    }

    /**
     * A soft copy of the preview (blurred) in the final frame, read as the smoothing input.
     */
    public void buildShadowMap() {
        filterInto("shadowmap", previewFrame.getRenderTexture().getTextureId(), new GPUImageGaussianBlurFilter(4f),
                previewFrame.getRenderTexture().getTextureId(), finalFrame.getRenderTexture());
    }

    public void applyBeauty(float level) {
        filterInto("beauty", level, configFilter("beauty"), previewFrame.getRenderTexture().getTextureId(),
                beautyFrame.getRenderTexture());
    }

    /**
     * No teeth whitening filter is in the sources: the preview as it is.
     */
    public void applyTeethAuto() {
        filterInto("teeth", 0, null, previewFrame.getRenderTexture().getTextureId(), beautyFrame.getRenderTexture());
    }

    /**
     * No eye bag filter is in the sources: the preview as it is.
     */
    public void applyPouch() {
        filterInto("pouch", 0, null, previewFrame.getRenderTexture().getTextureId(), beautyFrame.getRenderTexture());
    }

    public void applyPolishing() {
        filterInto("polishing", 0, configFilter("Polishing"), previewFrame.getRenderTexture().getTextureId(),
                polishingFrame.getRenderTexture());
    }

    public void applyShadow() {
        filterInto("shadow", 0, configFilter("shadow"), previewFrame.getRenderTexture().getTextureId(),
                shadowFrame.getRenderTexture());
    }

    // ---------------------------------------------------------------- passes

    public CopyPass getCopyPass() {
        return copyPass;
    }

    public NegativeBlurFilter getNegativeBlurPass() {
        return negativeBlurPass;
    }

    public ClearProgram getClearPass() {
        return clearPass;
    }

    public EyeMaskProgram getPointPass() {
        return pointPass;
    }

    public EyeMaskProgram getRectDrawer() {
        return pointPass;
    }

    public StrokeRenderer getHairPointPass() {
        return hairPointPass;
    }

    public PathBlendFilter getPathBlendPass() {
        return pathBlendPass;
    }

    public TexturePass getWarpPass() {
        return texturePass;
    }

    public TexturePass getWarpFilter() {
        return texturePass;
    }

    public TexturePass getBlendRenderer() {
        return texturePass;
    }

    public TexturePass getBeardPass() {
        return texturePass;
    }

    public TexturePass getMeshRenderer() {
        return texturePass;
    }

    public TexturePass getEraserPass() {
        return texturePass;
    }

    public PathBlendProgram getHairPass() {
        return hairPass;
    }

    public ColorTextureFilter getLightPass() {
        return lightPass;
    }

    public RadialBlurFilter getEdgePass() {
        return edgePass;
    }

    public BlurFilter getLineFocusPass() {
        return lineFocusPass;
    }

    public NegativeFilter getTeethFilter() {
        return teethFilter;
    }

    public ColorAdjustFilter getFacePass() {
        return facePass;
    }

    public BackgroundBlendFilter getGuideRenderer() {
        return guideRenderer;
    }

    public BaseFilter2 getNormalFilter() {
        return normalFilter;
    }

    public BaseFilter2 getTattooBlackFilter() {
        return normalFilter;
    }

    public BaseFilter2 getTattooColourFilter() {
        return normalFilter;
    }

    public BaseFilter2 getMuscleFilter() {
        return normalFilter;
    }

    public BaseFilter2 getTattoo3Filter() {
        return normalFilter;
    }

    public BaseFilter2 getScreenFilter() {
        return normalFilter;
    }

    public BaseFilter2 getHairFilter() {
        return stickerFilter;
    }

    // ---------------------------------------------------------------- coordinates

    /**
     * [0,1] coordinates to clip space [-1,1], in place; returns the same array.
     */
    public static float[] toClipSpace(float[] points) {
        for (int i = 0; i < points.length; i++) {
            points[i] = points[i] * 2f - 1f;
        }
        return points;
    }

    /**
     * Clip space back to [0,1], in place; returns the same array.
     */
    public static float[] toNormalized(float[] points) {
        for (int i = 0; i < points.length; i++) {
            points[i] = (points[i] + 1f) / 2f;
        }
        return points;
    }

    /**
     * Clip space to [0,1] with y pointing down, in place; returns the same array.
     */
    public static float[] toNormalizedFlipY(float[] points) {
        toNormalized(points);
        return flipVertical(points);
    }

    /**
     * y to 1 - y for every x,y pair, in place; returns the same array.
     */
    public static float[] flipVertical(float[] points) {
        for (int i = 1; i < points.length; i += 2) {
            points[i] = 1f - points[i];
        }
        return points;
    }
}
