/*
 * Drives each face-menu tool of MainActivity under Robolectric on a synthetic 300 x 400 photo, and
 * checks the GL event each tool installs against the landmarks of the detected face. setUp opens
 * the editor, checks that the face menu is shown and blocks until detection has filled the
 * editor's face list, so every test starts with one face. Tests act through tab clicks, simulated
 * slider drags and the touch view's move callback, then read private state of the editor, its
 * renderer and its events by reflection through the field helper. Asynchronous work is awaited by
 * polling: pause runs the main looper and sleeps 20 ms, at most 200 times per wait.
 */
package com.lorrelio.manly_pro.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrelio.debug.TouchView;
import com.lorrelio.manly_pro.R;
import com.lorrelio.dmodule.ESInpaintNode;
import com.lorrelio.manly_pro.entity.FaceDetEntity;
import com.lorrelio.manly_pro.testing.Editors;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.main.activity.MainActivity;
import com.lorrelio.manly_pro.main.fragment.BeautyFragment;
import com.lorrelio.manly_pro.main.fragment.FaceFragment;
import com.lorrelio.manly_pro.main.fragment.FeatureDetailFragment;
import com.lorrelio.manly_pro.main.fragment.SkinFragment;
import com.lorrelio.manly_pro.main.fragment.double_list.MaterialsListFragment;
import com.lorrelio.manly_pro.main.service.TempSaverService;
import com.lorrelio.manly_pro.utils.FaceDetUtils;
import com.lorrelio.manly_pro.weight.FullScreenStickerView;
import com.lorrelio.manly_pro.widget.BeardFrameView;
import com.lorrelio.manly_pro.widget.ColorlensView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lorrelio.manly_pro.facereshape.MeshTransform;

import cn.beltevo.slamtexture.render.RawBitmapFiles;
import cn.beltevo.slamtexture.render.gl.FreedomRender;
import cn.beltevo.slamtexture.waaaaahhh.event.BeardEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.BrushEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.CleanerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.ColorMaskEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.FaceLiteEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.PouchEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.StickerEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.TeethAutoEvent;
import cn.beltevo.slamtexture.waaaaahhh.event.model.BeardArrayPair;
import cn.beltevo.slamtexture.waaaaahhh.event.model.FaceLiteVertexProxy;

import static com.lorrelio.manly_pro.testing.Editors.field;
import static com.lorrelio.manly_pro.testing.Editors.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The face menu's tools, each tried from its tab on a photo opened as the home screen opens it
 * (start type 8855: the face menu), over the face the stand-in detector answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceToolsTest {

    /**
     * Reassigned by the grey-photo test; every helper reads this field, so they all act on the
     * editor opened last.
     */
    private MainActivity editor;

    @Before
    public void setUp() throws IOException {
        // Sets the secure Android ID before the editor opens, so any code reading it at start-up
        // gets a set value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        editor = open();
        // The tests click face-menu tabs directly, so the face menu must already fill the main
        // container.
        assertTrue(shownIn(R.id.fragment_container) instanceof FaceFragment);
        // Leaves faces() non-null with one entry, so tests may use faces().get(0) without checks.
        waitForFaces();
    }

    @Test
    public void faceliftMovesTheFeatureOfTheDetectedFaceAndUndoRedoStepThroughIt() {
        click(R.id.face_facelift);
        assertTrue(shownIn(R.id.fragment_container) instanceof FeatureDetailFragment);
        assertEquals(editor.getString(R.string.facelift), title());
        // The cast fails if the tab installed a different kind of event than the facelift one.
        FaceLiteEvent event = (FaceLiteEvent) glEvent();

        click(R.id.tv_face_jaw);
        // The slider sits at 50 by default (undo shows 50 again); moving it to 100 is the
        // strongest setting and must bend the mesh away from identity.
        drag(100);
        FaceLiteVertexProxy face = faceMesh(event);
        assertFalse(isIdentity(face));
        // A snapshot, so the check after undo and redo compares values and not the array the event
        // keeps reading.
        float[] widened = face.vertices.clone();
        // A selected undo button marks that the step was recorded.
        assertTrue(editor.findViewById(R.id.undo).isSelected());

        click(R.id.undo);
        // Undo brings the mesh back to identity and the slider back to its neutral 50.
        assertTrue(isIdentity(faceMesh(event)));
        assertEquals(50, slider().getProgress());
        click(R.id.redo);
        assertArrayEquals(widened, faceMesh(event).vertices, 1e-6f);
        assertEquals(100, slider().getProgress());

        // Each feature tab keeps its own slider value: width is still at 50 and jaw returns at
        // 100.
        click(R.id.tv_face_width);
        assertEquals(50, slider().getProgress());
        click(R.id.tv_face_jaw);
        assertEquals(100, slider().getProgress());

        // The mouth's width spreads it along its corners and leaves the lips' middles (51, 57).
        click(R.id.face_mouth);
        click(R.id.tv_mouth_width);
        // mouth() gives [x48, y48, x51, y51, x57, y57]; indices 2 to 5 are the two lip middles,
        // index 0 the corner's x.
        float[] lips = mouth();
        drag(100);
        float[] wider = mouth();
        assertArrayEquals(Arrays.copyOfRange(lips, 2, 6), Arrays.copyOfRange(wider, 2, 6), 1e-6f);
        assertTrue(Math.abs(lips[0] - wider[0]) > 1e-4f);

        click(R.id.confirm);
        assertTrue(shownIn(R.id.fragment_container) instanceof FaceFragment);
    }

    @Test
    public void teethWhitenTheLipsOfTheFaceAndTheEraserPaintsWithTheTeethBrush() {
        click(R.id.face_teeth);
        assertTrue(shownIn(R.id.fragment_container) instanceof BeautyFragment);
        assertEquals(editor.getString(R.string.teeth), title());
        TeethAutoEvent event = (TeethAutoEvent) glEvent();
        // The first fan, one per face; the list type is only known by the unchecked cast.
        float[] fan = ((List<float[]>) field(event, "mTeethFloatList")).get(0);
        // centre (between landmarks 51 and 57), the 12 outer lip points and the first again to close
        // the fan, y up, in clip space
        assertEquals(28, fan.length);
        List<PointF> face = faces().get(0).getFaceDetParentList();
        // Clip x of the centre is 2 * (x51 + x57) / 2 - 1 = x51 + x57 - 1; with both at 0.5 it is
        // 0, the middle of the clip range.
        assertEquals((face.get(51).x + face.get(57).x) - 1f, fan[0], 1e-5f);
        // Same centre in y, flipped for y up: 1 - 2 * (y51 + y57) / 2.
        assertEquals(1f - (face.get(51).y + face.get(57).y), fan[1], 1e-5f);
        // The fan's second point is outer-lip corner 48, mapped to clip space as 2 * x - 1.
        assertEquals(face.get(48).x * 2f - 1f, fan[2], 1e-5f);

        drag(40);
        // A drag to 40 gives an intensity of 0.4, so the slider's full range is 0 to 100.
        assertEquals(0.4f, event.getCurrentFilterProgress(), 1e-6f);

        brushStroke();
        // The panel's brush paints paths of type 8 for teeth; pouch and smooth expect 9 and 5.
        assertEquals(8, ((BrushEvent) glEvent()).getCurrentPath().getType());
    }

    @Test
    public void pouchShadesUnderBothEyesOfTheFace() {
        click(R.id.face_pouch);
        assertTrue(shownIn(R.id.fragment_container) instanceof BeautyFragment);
        assertEquals(editor.getString(R.string.pouch), title());
        PouchEvent event = (PouchEvent) glEvent();
        List<float[]> left = (List<float[]>) field(event, "mLeftEyesFloats");
        List<float[]> right = (List<float[]>) field(event, "mRightEyesFloats");
        // One detected face gives one float array per eye.
        assertEquals(1, left.size());
        assertEquals(1, right.size());
        List<PointF> face = faces().get(0).getFaceDetParentList();
        // after the fan centre: the lower lid from corner 36 to corner 39, and from 42 to 45
        assertEquals(face.get(36).x * 2f - 1f, left.get(0)[2], 1e-5f);
        // Index 8 is the x of the fourth point after the centre pair; only x values are checked.
        assertEquals(face.get(39).x * 2f - 1f, left.get(0)[8], 1e-5f);
        assertEquals(face.get(45).x * 2f - 1f, right.get(0)[8], 1e-5f);
        // Without eye shapes the pouch starts from the whole-picture shape and can be reset.
        PouchEvent bare = new PouchEvent(glEngine(), 1f, new ArrayList<float[]>());
        assertEquals(1, ((List<float[]>) field(bare, "mLeftEyesFloats")).size());
        bare.resetPouchContent();

        brushStroke();
        assertEquals(9, ((BrushEvent) glEvent()).getCurrentPath().getType());
        // Cancel leaves the tool and returns to the face menu.
        click(R.id.cancel);
        assertTrue(shownIn(R.id.fragment_container) instanceof FaceFragment);
    }

    @Test
    public void smoothAppliesTheBeautyFilterAtTheSliderStrength() {
        click(R.id.face_smooth);
        assertTrue(shownIn(R.id.fragment_container) instanceof BeautyFragment);
        assertEquals(editor.getString(R.string.beauty), title());
        drag(30);
        // The editor keeps the smoothing strength itself, as progress over 100.
        assertEquals(0.3f, (float) field(editor, "beautyProgress"), 1e-6f);
        brushStroke();
        assertEquals(5, ((BrushEvent) glEvent()).getCurrentPath().getType());
    }

    @Test
    public void aBeardIsFittedToTheDetectedFace() throws IOException {
        click(R.id.face_beard);
        assertTrue(shownIn(R.id.fragment_container) instanceof MaterialsListFragment);
        // the list applies its first downloaded beard as it loads
        editor.onMaterialChosen(material("beard"), png("beard.png"), false, new int[]{0, 0});
        // The beard's frame view appears asynchronously among the ratio layout's children.
        BeardFrameView frame = waitFor(BeardFrameView.class);
        FaceDetEntity face = faces().get(0);
        // The frame gets landmarks equal to the detected face's, compared with List.equals.
        assertEquals(face.getFaceDetParentList(), frame.getFaceDetParentList());
        BeardEvent beard = (BeardEvent) glEvent();
        // the beard's points from the 4th on follow the face's chosen landmarks, y up
        List<PointF> landmarks = FaceDetUtils.selectLandmarks(face.getFaceDetParentList());
        BeardArrayPair pair = (BeardArrayPair) field(beard, "mBeardArrayPair");
        List<BeardArrayPair.BeardPointWapper> points = pair.getPoints();
        assertEquals(landmarks.get(0).x, points.get(3).getPoint().x, 1e-6f);
        // The beard stores y up, so a landmark at y 0.2 is expected at 0.8.
        assertEquals(1f - landmarks.get(0).y, points.get(3).getPoint().y, 1e-6f);

        // Mirrored, a new beard of the same size keeps the texture turned left for right.
        float[] uv = pair.getUvCoords().clone();
        pair.toggleMirror();
        // Resizing to its current width and height rebuilds the beard at the same size with the
        // mirror state applied.
        pair.resize((float) field(pair, "width"), (float) field(pair, "height"));
        for (int i = 0; i < uv.length; i++) {
            // Even indices are u and must flip (0.2 becomes 0.8); odd indices are v and stay.
            assertEquals(i % 2 == 0 ? 1f - uv[i] : uv[i], pair.getUvCoords()[i], 1e-6f);
        }
    }

    @Test
    public void eyeColourLaysALensPairOverBothEyesOfTheFace() throws IOException {
        click(R.id.face_eye_color);
        assertTrue(shownIn(R.id.fragment_container) instanceof MaterialsListFragment);
        editor.onMaterialChosen(material("ColorLens"), png("lens.png"), false, new int[]{0, 0});
        ColorlensView lens = waitFor(ColorlensView.class);
        assertNotNull(field(editor, "colorLensEvent"));
        // Choosing a lens creates both the lens event and its eraser event.
        assertNotNull(field(editor, "colorLensEraseEvent"));
        // the eye contours (landmarks 36-47) and the centre of each eye
        List<PointF> face = faces().get(0).getFaceDetParentList();
        // Twelve contour points, landmarks 36 to 47 as x, y pairs, give 24 floats: [0] is x of 36
        // and [23] is y of 47, copied without change (zero tolerance).
        float[] eyes = lens.getEyesFloats();
        assertEquals(face.get(36).x, eyes[0], 0f);
        assertEquals(face.get(47).y, eyes[23], 0f);
        float[] right = (float[]) field(lens, "rightCenter");
        // The right eye's centre is the midpoint of landmarks 43 and 46.
        assertEquals((face.get(43).x + face.get(46).x) / 2f, right[0], 1e-6f);
        assertEquals((face.get(43).y + face.get(46).y) / 2f, right[1], 1e-6f);
    }

    @Test
    public void hairIsLaidOverThePhotoAsASticker() throws IOException {
        click(R.id.face_hair);
        assertTrue(shownIn(R.id.fragment_container) instanceof MaterialsListFragment);
        assertEquals(editor.getString(R.string.hair), title());
        editor.onMaterialChosen(material("hair"), png("hair.png"), false, new int[]{0, 0});
        waitUntil(() -> glEvent() instanceof StickerEvent);
        // The hair material becomes a full-screen sticker, the first child of the sticker
        // container.
        assertTrue(((ViewGroup) field(editor, "stickerContainer")).getChildAt(0) instanceof FullScreenStickerView);
        // The seek bar shows so the sticker's strength can be set.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.seek_bar).getVisibility());
    }

    @Test
    public void anAccessoryOpensWithTheStickerToolbar() throws IOException {
        click(R.id.face_accessories);
        // Accessories open the sticker browser in its own container, not the main one.
        assertTrue(shownIn(R.id.sticker_fragment_container)
                instanceof com.lorrelio.manly_pro.main.fragment.sticker.StickerFragment);
        // a downloaded cell of the browser
        editor.onStickerReady(material("accessories"), png("glasses.png"), 0, "accessories");
        waitUntil(() -> ((ViewGroup) field(editor, "stickerContainer")).getChildCount() > 0);
        assertTrue(((ViewGroup) field(editor, "stickerContainer")).getChildAt(0) instanceof FullScreenStickerView);
        // Once a sticker is placed, the main container shows the sticker toolbar fragment, a
        // different class with the same simple name.
        assertTrue(shownIn(R.id.fragment_container) instanceof com.lorrelio.manly_pro.main.fragment.StickerFragment);
    }

    @Test
    public void hairColourPaintsWithTheCoolTones() {
        click(R.id.face_hair_color);
        assertTrue(shownIn(R.id.fragment_container) instanceof SkinFragment);
        assertEquals(editor.getString(R.string.hair_color), title());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.color_choose_recycler).getVisibility());
        ColorMaskEvent mask = (ColorMaskEvent) glEvent();
        // The mask starts with the first colour of the cool-tone strip.
        assertEquals(Color.parseColor(ColorPalettes.coolTones[0]), mask.getContentColor());
        // a swatch of the strip
        editor.onColorChosen(Color.parseColor(ColorPalettes.coolTones[3]), 3);
        assertEquals(Color.parseColor(ColorPalettes.coolTones[3]), mask.getContentColor());
        // the finger paints the colour in
        TouchView.MoveCallback finger = (TouchView.MoveCallback) field(touchView(), "moveCallback");
        finger.onMove(0.5f, 0.7f);
        // One move of the finger starts a path of thickness 1.
        assertEquals(1f, mask.getCurrentPath().getThickness(), 0f);
    }

    @Test
    public void theCleanerInpaintsWhereTheFingerIsLiftedAndUndoRedoStepThroughTheSpots() {
        // the picture as shown: the temp save of the opened photo
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the temp save synchronously in the test thread: create, then one start command with
        // start id 1.
        Robolectric.buildService(TempSaverService.class, save).create().startCommand(0, 1);
        // The temp save has finished once its raw data file exists next to the editor's temp save
        // file.
        waitUntil(() -> RawBitmapFiles.findDerFile((File) field(editor, "tempSaveFile")) != null);
        click(R.id.face_cleaner);
        assertEquals(editor.getString(R.string.cleaner), title());
        // the picture is loaded off the UI thread, then the finger is handed to the cleaner
        waitUntil(() -> field(touchView(), "moveCallback").getClass().getEnclosingClass() != TouchView.class);
        TouchView.MoveCallback finger = (TouchView.MoveCallback) field(touchView(), "moveCallback");

        // the magnifier follows the finger; lifting it inpaints a spot there (y up, as the view reports it)
        finger.onMove(0.5f, 0.375f);
        // A move shows the magnifier but adds no spot yet.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.cleaner_point_parent).getVisibility());
        finger.onRelease(0.5f, 0.375f);
        CleanerEvent cleaner = (CleanerEvent) glEvent();
        waitUntil(() -> field(cleaner, "bitmap") != null);
        List<ESInpaintNode> nodes = (List<ESInpaintNode>) field(editor, "cleanerNodes");
        assertEquals(1, nodes.size());
        Bitmap picture = (Bitmap) field(cleaner, "bitmap");
        assertEquals(0.5f * picture.getWidth(), nodes.get(0).getPoint().x, 1e-3f);
        // The spot lands at the same fractions of the picture: for a 300 x 400 picture, (150,
        // 150).
        assertEquals(0.375f * picture.getHeight(), nodes.get(0).getPoint().y, 1e-3f);
        // the brush: 30 view pixels, in the picture's pixels
        float[] brush = glEngine().getLayoutHelper().transform(new float[]{30, 0, 0, 0});
        assertEquals((brush[0] - brush[2]) * picture.getWidth(), nodes.get(0).getRadio(), 1e-3f);

        click(R.id.undo);
        // Undo removes the spot from the editor's list, which leaves nothing to undo.
        assertEquals(0, nodes.size());
        assertFalse(cleaner.getRedoUndoAnnouncer().canUndo());
        click(R.id.redo);
        // Redo puts the same spot back and undo becomes possible again.
        assertEquals(1, nodes.size());
        assertTrue(cleaner.getRedoUndoAnnouncer().canUndo());
    }

    @Test
    public void aFlatGreyPhotoHasNoFaceAndTheFaceToolsSaySo() throws IOException {
        Bitmap grey = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        // A new editor on a flat photo replaces the one setUp opened.
        editor = Editors.open(grey, 8855);
        // Detection ends with no face, so the wait is on the ready flag rather than on faces().
        waitUntil(() -> (boolean) field(editor, "faceDataReady"));
        assertNull(faces());
        View notice = editor.findViewById(R.id.layout_no_face);
        // The no-face notice stays hidden until a face tool is tapped.
        assertEquals(View.GONE, notice.getVisibility());

        click(R.id.face_facelift);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // Tapping the notice dismisses it.
        click(R.id.layout_no_face);
        assertEquals(View.GONE, notice.getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity open() throws IOException {
        // A skin-like fill gives detection a face-coloured photo.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 130));
        // a dark spot, its pixels set directly (Robolectric's canvas draws none)
        int[] spot = new int[12 * 12];
        Arrays.fill(spot, Color.rgb(120, 40, 40));
        // Stride 12 writes the 12 x 12 block with its top-left corner at (144, 244), so it covers
        // x 144 to 155 and y 244 to 255.
        bitmap.setPixels(spot, 0, 12, 144, 244, 12, 12);
        return Editors.open(bitmap, 8855);
    }

    private File png(String name) throws IOException {
        // Written into the app's cache directory under the given name, replacing any earlier file
        // of that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 60 x 30 image; the stream is closed by try-with-resources even if
            // compression fails.
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static MaterialsInfoEntity material(String type) {
        // Only the type is set; the tested code reads it to pick the tool.
        MaterialsInfoEntity entity = new MaterialsInfoEntity();
        entity.type = type;
        return entity;
    }

    private void waitForFaces() {
        // At most 200 rounds of looper work and 20 ms sleeps, leaving as soon as the face list
        // appears.
        for (int i = 0; i < 200 && faces() == null; i++) {
            pause();
        }
        assertEquals(1, faces().size());
    }

    /**
     * Looks only at the ratio layout's direct children, once per round, for up to 200 rounds.
     */
    private <T extends View> T waitFor(Class<T> type) {
        ViewGroup layout = (ViewGroup) field(editor, "ratioLayout");
        for (int i = 0; i < 200; i++) {
            for (int c = 0; c < layout.getChildCount(); c++) {
                if (type.isInstance(layout.getChildAt(c))) {
                    return type.cast(layout.getChildAt(c));
                }
            }
            pause();
        }
        // Reached when no such child appeared in time.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void waitUntil(java.util.concurrent.Callable<Boolean> condition) {
        try {
            // The condition is called once more for the assertion after the loop ends.
            for (int i = 0; i < 200 && !condition.call(); i++) {
                pause();
            }
            assertTrue(condition.call());
        } catch (Exception e) {
            // Checked exceptions from the condition are rethrown unchecked; assertion failures are
            // Errors and pass through as they are.
            throw new RuntimeException(e);
        }
    }

    private static void pause() {
        // Main-looper work runs first, then the sleep gives background threads time.
        idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt is turned into an unchecked exception so helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private List<FaceDetEntity> faces() {
        // Null until face detection has run.
        return (List<FaceDetEntity>) field(editor, "faceEntities");
    }

    private FreedomRender glEngine() {
        // The renderer and the current event both hang off the editor's inner object held in its
        // field named editor.
        return (FreedomRender) field(field(editor, "editor"), "glRenderer");
    }

    private Object glEvent() {
        return field(field(editor, "editor"), "glEvent");
    }

    /** The facelift's shape at the mouth: corner 48 and the lips' middles 51 and 57, x and y. */
    private float[] mouth() {
        Object filter = field(field(editor, "meshController"), "filter");
        // The first shape of the mesh controller's filter; vertex indices follow the face
        // landmarks.
        MeshTransform shape = ((List<MeshTransform>) field(filter, "shapes")).get(0);
        float[] points = new float[6];
        int[] indices = {48, 51, 57};
        for (int i = 0; i < 3; i++) {
            points[2 * i] = shape.getVertex(indices[i]).vertexPoint.x;
            points[2 * i + 1] = shape.getVertex(indices[i]).vertexPoint.y;
        }
        return points;
    }

    private static FaceLiteVertexProxy faceMesh(FaceLiteEvent event) {
        List<FaceLiteVertexProxy> faces = (List<FaceLiteVertexProxy>) field(event, "mFaceVertexList");
        // One face in the photo must give exactly one face mesh.
        assertEquals(1, faces.size());
        return faces.get(0);
    }

    /**
     * Every vertex drawn where it samples: clip position = 2 * texture coordinate - 1.
     */
    private static boolean isIdentity(FaceLiteVertexProxy mesh) {
        for (int i = 0; i < mesh.vertices.length; i++) {
            // For u = 0.25 an untouched vertex sits at -0.5; any difference above 1e-5 counts as
            // moved.
            if (Math.abs(mesh.vertices[i] - (mesh.uvs[i] * 2f - 1f)) > 1e-5f) {
                return false;
            }
        }
        return true;
    }

    private String title() {
        return ((TextView) editor.findViewById(R.id.bottom_button_title)).getText().toString();
    }

    private SeekBar slider() {
        // The plain SeekBar inside the editor's seek bar view.
        return (SeekBar) editor.findViewById(R.id.seek_bar).findViewById(R.id.bc_temp_seekbar);
    }

    /**
     * A user's drag of the tool slider to the given progress.
     */
    private void drag(int progress) {
        SeekBar bar = slider();
        // The listener the editor registered, read through Robolectric's shadow.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress alone reports a change not made by the user, so the listener is also called
        // with fromUser true, between start and stop tracking as a finger drag would be.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    /**
     * The panel's brush (the eraser view's first icon), then a finger stroke over the photo.
     */
    private void brushStroke() {
        ViewGroup eraser = editor.findViewById(R.id.beauty_eraser);
        ((ViewGroup) eraser.getChildAt(0)).getChildAt(0).performClick();
        idle();
        // Read after the click, since choosing the brush can install a new callback.
        TouchView.MoveCallback stroke = (TouchView.MoveCallback) field(touchView(), "moveCallback");
        stroke.onMove(0.4f, 0.5f);
        stroke.onMove(0.5f, 0.5f);
        // Two moves along y 0.5 from x 0.4 to 0.5, then the lift that ends the path.
        stroke.onRelease(0.5f, 0.5f);
        idle();
    }

    private TouchView touchView() {
        // The touch view is reached through the same inner editor object as the renderer.
        return (TouchView) field(field(editor, "editor"), "touchView");
    }

    private void click(int id) {
        Editors.click(editor, id);
    }

    private Fragment shownIn(int containerId) {
        return Editors.shownIn(editor, containerId);
    }
}
