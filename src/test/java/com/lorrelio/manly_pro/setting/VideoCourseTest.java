/*
 * Exercises the video course screens on Robolectric's MediaPlayer shadow. setUp makes every data
 * source report a 2000 ms video and records each created MediaPlayer in players, so a test can
 * find the one that started. VideoCourseActivity is built from an intent and the looper is idled
 * several times so the list binds and autoplay begins; row() returns the bound holder at a
 * position, or null when that row is off screen. SingleVideoCourseActivity is started through its
 * static start with a course id and checked for title, content, looping playback and tap to close.
 */
package com.lorrelio.manly_pro.setting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.autoplayvideos.BaseVideoViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video courses: the settings' courses row lists the courses of assets/video/config.json and
 * plays the first; the editor's hints open one course by its id. Robolectric's MediaPlayer shadow
 * stands in for the video device (every asset is a 2 s video to it).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCourseTest {

    /**
     * JUnit creates a new test object for each test, so this list starts empty every time;
     * unknownCourseIdLeavesTheScreenEmpty relies on that.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo(2000, 0) gives every source a duration of 2000 ms and no preparation delay, so
        // prepare completes without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // Every MediaPlayer the screens create is appended in creation order; lastStarted depends
        // on that order.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VideoCourseActivity openList(Intent intent) {
        VideoCourseActivity list = Robolectric.buildActivity(VideoCourseActivity.class, intent).setup().get();
        // Idles five times before returning, so work that is posted while other posted work runs
        // also gets a pass; the count is fixed and does not wait on a condition.
        for (int i = 0; i < 5; i++) idle();
        return list;
    }

    private static BaseVideoViewHolder row(VideoCourseActivity list, int position) {
        RecyclerView recyclerView = (RecyclerView) list.findViewById(R.id.AAH_recyclerView);
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder,
        // which is what the scrolled-away assertion checks.
        return (BaseVideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static MediaPlayer lastStarted(List<MediaPlayer> players) {
        MediaPlayer found = null;
        // Keeps overwriting found, so the result is the last player in creation order that is in
        // the STARTED state, or null if none started.
        for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) found = p;
        return found;
    }

    @Test
    public void coursesRowListsConfiguredCoursesAndPlaysTheFirst() {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.layout_course).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCourseActivity.class.getName(), next.getComponent().getClassName());

        VideoCourseActivity list = openList(next);
        RecyclerView recyclerView = (RecyclerView) list.findViewById(R.id.AAH_recyclerView);
        // config.json lists 15 courses, with "Chest" first and "Abs" second.
        assertEquals(15, recyclerView.getAdapter().getItemCount());

        BaseVideoViewHolder first = row(list, 0);
        assertEquals("Chest", ((TextView) first.itemView.findViewById(R.id.tv)).getText().toString());
        assertTrue("the first course plays by itself", first.isPlaying());
        BaseVideoViewHolder second = row(list, 1);
        assertEquals("Abs", ((TextView) second.itemView.findViewById(R.id.tv)).getText().toString());
        assertFalse("only the first course plays", second.isPlaying());
        MediaPlayer player = lastStarted(players);
        assertNotNull(player);

        // play / pause
        ImageView playback = (ImageView) first.itemView.findViewById(R.id.img_playback);
        // The first tap pauses and shows ic_play; the second resumes (after an idle) and shows
        // ic_pause.
        playback.performClick();
        assertFalse(first.isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(playback.getDrawable()).getCreatedFromResId());
        playback.performClick();
        idle();
        assertTrue(first.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(playback.getDrawable()).getCreatedFromResId());

        // mute / unmute
        ImageView volume = (ImageView) first.itemView.findViewById(R.id.img_vol);
        assertEquals(View.VISIBLE, volume.getVisibility());
        // The volume checks read the player found above, which is the last one started; mute sets
        // its left volume to 0 and shows ic_mute, and unmute sets it back to 1 with ic_unmute.
        volume.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.ic_mute, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.ic_unmute, shadowOf(volume.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listOpensAtTheGivenCourseClampedToTheList() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 4 opens on "Slim" with row 0 scrolled out of view; 99 is past the last index, 14,
        // and is clamped to it, so "Hair" plays.
        VideoCourseActivity.start(caller, 4);
        VideoCourseActivity list = openList(shadowOf(caller).getNextStartedActivity());
        assertEquals("Slim", ((TextView) row(list, 4).itemView.findViewById(R.id.tv)).getText().toString());
        assertTrue(row(list, 4).isPlaying());
        assertNull("row 0 is scrolled away", row(list, 0));

        VideoCourseActivity.start(caller, 99);
        list = openList(shadowOf(caller).getNextStartedActivity());
        assertEquals("Hair", ((TextView) row(list, 14).itemView.findViewById(R.id.tv)).getText().toString());
        assertTrue(row(list, 14).isPlaying());
    }

    @Test
    public void singleCourseChosenByIdPlaysLoopedAndClosesOnTap() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Id "006" selects the "Muscles" course, which must start a looping player and close on a
        // tap anywhere on the root.
        SingleVideoCourseActivity.start(caller, "006");
        Intent next = shadowOf(caller).getNextStartedActivity();
        SingleVideoCourseActivity course = Robolectric.buildActivity(SingleVideoCourseActivity.class, next).setup().get();
        idle();

        assertEquals("Muscles", ((TextView) course.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Choose muscles, place them on the arm and blend the edges.",
                ((TextView) course.findViewById(R.id.tv_content)).getText().toString());
        MediaPlayer player = lastStarted(players);
        assertNotNull("the course plays", player);
        assertTrue(player.isLooping());

        course.findViewById(R.id.layout_root).performClick();
        assertTrue(course.isFinishing());
    }

    @Test
    public void unknownCourseIdLeavesTheScreenEmpty() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // For an unknown id the title stays empty, no MediaPlayer is ever created, and a tap on
        // the root does not finish the screen.
        SingleVideoCourseActivity.start(caller, "404");
        SingleVideoCourseActivity course = Robolectric.buildActivity(SingleVideoCourseActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        idle();

        assertEquals("", ((TextView) course.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(players.isEmpty());
        course.findViewById(R.id.layout_root).performClick();
        assertFalse(course.isFinishing());
    }
}
