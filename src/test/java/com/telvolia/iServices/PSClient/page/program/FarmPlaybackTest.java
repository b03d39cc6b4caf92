/*
 * Writes schedules, programs and playlists as XML under the CMS path, plays them through the
 * program and checks what the farm layout shows. The builders compose the XML: pg for schedule
 * entries, program for a 1920 x 1080 program, part for partitions, label and media for their
 * contents, and playlist and put for the files. play() starts the activity, moves it to the
 * programs page and runs for real time; shown() flattens a view tree into a bracketed string,
 * which assertShown() and the equality checks compare. Schedule timers run on the main looper, so
 * fastForward() jumps them ahead, while the wall-clock tests first wait so that their windows end
 * before midnight.
 */
package com.telvolia.iServices.PSClient.page.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvolia.iServices.PSClient.ProgramRig;
import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.utils.AppPreference;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.config.SystemConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Playback and local control: a schedule the test writes to disk plays through
 * MainActivity, TransformerFragment (moved to PROGRAMS by the test: the licence check stays in
 * force), FarmFragment, ScheduleDirector and ScheduleHandler, with the CMS stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class FarmPlaybackTest extends ProgramRig {
    /** Two empty pages; the host has no PDF renderer, so it shows them as empty images. */
    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>> endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>> endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>> endobj\n"
            + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>> endobj\n"
            + "xref\n0 5\n0000000000 65535 f \n0000000009 00000 n \n0000000053 00000 n \n"
            + "0000000109 00000 n \n0000000173 00000 n \ntrailer<</Size 5/Root 1 0 R>>\nstartxref\n237\n%%EOF\n";

    /**
     * Every test gets an 8 x 8 PNG, whose width is what the image checks look for (PNG is
     * lossless, so the quality of 100 changes nothing), and the two-page PDF as ASCII bytes.
     */
    @Before
    public void writeMedia() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        put("Dispatch/file/photo.png", png.toByteArray());
        put("Dispatch/file/doc.pdf", PDF.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void everyPartitionTypeShowsItsPlaylist() throws Exception {
        // Counts the background-music threads before playing, so the end of the test can check
        // that the player page's thread has ended.
        long bgmThreads = bgmThreads();
        // These files only have to exist for the program to accept them; 16 zero bytes suffice.
        for (String name : new String[]{"anim.gif", "clip.mp4", "intro.mp4"}) put("Dispatch/file/" + name, new byte[16]);
        File music = put("Dispatch/file/music.mp3", new byte[16]);
        // The host's part: what its media player knows of the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(music)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AtomicReference<MediaPlayer> bgm = new AtomicReference<>();
        // Keeps the last MediaPlayer the program creates, which the assertions below take to be
        // the background music player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> bgm.set(player));
        daily();
        // One row per partition type: the type, its file or address, and extra XML for its media
        // or label.
        String[][] types = {{"image", "photo.png", "<effect>5</effect>"}, {"image", "anim.gif", ""},
                {"video", "clip.mp4", ""}, {"stxt", "ticker", "<desc>Hello ticker</desc><effect>4</effect><rpt>9</rpt>"},
                {"time", "clock", "<desc>1|1|1</desc>"}, {"label", "", "Hello label"}, {"table", "", "Hello table"},
                {"url", "https://example.com/news", ""}, {"pdf", "doc.pdf", "<page_count>2</page_count>"},
                {"stream", "rtsp://camera.example/live", ""}, {"youtube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ", ""},
                {"btn", "", "Go"}, {"versatile", "intro.mp4", ""}, {"interaction", "https://example.com/touch", ""}};
        StringBuilder partitions = new StringBuilder();
        // Partition i gets ID i + 1 and a 260 x 480 box in two rows of seven: x = i % 7 * 270, y =
        // i / 7 * 500. The PDF row, i = 8, lands at x = 270, y = 500. The farm's child i + 1 is
        // this partition's view, since child 0 is the background.
        for (int i = 0; i < types.length; i++) {
            String type = types[i][0], file = types[i][1], extra = types[i][2];
            // Rows without a file get no playlist; the versatile row plays its media as a video
            // and the interaction row as a URL. Each playlist file is named after its type and
            // row, so row 13 writes interaction13.xml, which the interaction row's playlist list
            // names.
            String pl = file.isEmpty() ? "" : "<pl>" + playlist(type + i + ".xml", media(
                    type.equals("versatile") ? "video" : type.equals("interaction") ? "url" : type, file, extra)) + "</pl>";
            String more = type.equals("interaction") ? "<playlist><id>1</id><name>T</name><filename>interaction13.xml</filename></playlist>"
                    : type.equals("video") ? "<volume>30</volume>"
                    : type.equals("btn") ? label("<btn_state>0</btn_state>", extra) : file.isEmpty() ? label("", extra) : "";
            partitions.append(part(type, i + 1, i % 7 * 270, i / 7 * 500, 260, 480, pl, more));
        }
        put("Dispatch/program/0000001.xml", "<root><main><bgcolor>#112233</bgcolor><bgimg>photo.png</bgimg><bgmusic>music.mp3</bgmusic>"
                + "<res><x>0</x><y>0</y><w>1920</w><h>1080</h></res></main>" + partitions + "</root>");
        // Playback errors on other threads are collected instead of ending the run; the host's
        // handler is put back even if playing throws.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ViewGroup farm;
        try {
            farm = play(3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }

        ImageView background = (ImageView) farm.getChildAt(0);
        // #112233 from bgcolor with full alpha gives 0xFF112233; the background image has the
        // PNG's width of 8.
        assertEquals(0xFF112233, ((ColorDrawable) background.getBackground()).getColor());
        assertEquals(8, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bgm.get()).getState());
        assertTrue(bgm.get().isLooping());
        // Child 1 is partition 1, the PNG slideshow; its effect of 5 leaves an in animation set on
        // the switcher.
        ImageSwitcher slides = (ImageSwitcher) farm.getChildAt(1);
        assertEquals(8, ((BitmapDrawable) ((ImageView) slides.getCurrentView()).getDrawable()).getBitmap().getWidth());
        assertNotNull(slides.getInAnimation());
        // The GIF goes to android-gif-drawable, whose native library the host lacks.
        assertTrue(String.valueOf(crashes), String.valueOf(crashes.get(0).getCause()).contains("libpl_droidsonroids_gif"));
        // Child 5 is row 4, the clock, whose desc 1|1|1 must give the same 24-hour format as
        // Specification.getTextClockFormat(1, 1, 1).
        assertEquals(Specification.getTextClockFormat(1, 1, 1).toString(), ((TextClock) farm.getChildAt(5)).getFormat24Hour().toString());
        assertNotNull(((ImageView) farm.getChildAt(9)).getDrawable()); // the PDF page (empty on this host)
        // Video entries lack the opening bracket because the video view holds the file's full
        // path; the YouTube partition shows up through the HTML it loads, which holds the video
        // ID.
        assertShown(farm, "clip.mp4]", "[Hello ticker]", "[Hello label]", "[Hello table]", "[https://example.com/news]",
                "[rtsp://camera.example/live]", "videoId:'dQw4w9WgXcQ'", "[Go]", "intro.mp4]", "[https://example.com/touch]");
        MediaPlayer clip = new MediaPlayer(); // the partition's volume (a percentage) as the player takes it
        // The host never prepares the video, so the test calls the view's prepared listener with
        // its own player; the partition's volume of 30 arrives as 0.3f.
        shadowOf(videoView(farm, "clip.mp4")).getOnPreparedListener().onPrepared(clip);
        assertEquals(0.3f, shadowOf(clip).getLeftVolume(), 0.001f);
        // Nulling the controller keeps stopHost from destroying the activity a second time; the
        // thread count must come back to the count taken at the start.
        controller.pause().stop().destroy(); // the player page's background-music thread ends with it
        controller = null;
        assertTrue(await(() -> bgmThreads() == bgmThreads));
    }

    @Test
    public void nothingThenDatedThenDailyThenInterruptThenDailyAgain() throws Exception {
        // ScheduleHandler reads the real wall clock (the host fakes only the looper's clock).
        awaitTimeLeftToday(10);
        // The schedule windows are built from whole minutes of the wall clock: minute truncates t0
        // to its minute, so at 10:07:42 m is 10:07:00 and m+2 is 10:09. P4 is dated yesterday and
        // must never show.
        Calendar now = Calendar.getInstance();
        long t0 = now.getTimeInMillis();
        long minute = t0 - t0 % 60000;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(t0 - 86400000L);
        for (int i = 1; i <= 4; i++) {
            put("Dispatch/program/000000" + i + ".xml", program(part("label", 1, 0, 0, 1920, 1080, "", label("", "P" + i))));
        }
        // Dated P2 from m+2 to m+3 (P4 was yesterday), daily P1 from m+3, interrupt P3 from m+4 to m+5.
        put("Dispatch/playref.xml", "<root><daily>" + pg("0000001", "", hm.format(minute + 180000), "23:59") + "</daily><schedule>"
                + pg("0000002", today, hm.format(minute + 120000), hm.format(minute + 180000))
                + pg("0000004", yesterday, "00:00", "23:59") + "</schedule></root>");
        put("Breaking/playref.xml", "<root><schedule>" + pg("0000003", today, hm.format(minute + 240000),
                hm.format(minute + 300000)) + "</schedule></root>");
        // Before m+2 no window is open, so nothing shows.
        ViewGroup farm = play(1000);
        assertEquals("", shown(farm));
        // Jumps the looper to the start of m+2 (77.5 s when t0 is 10:07:42.5); each further 60 s
        // crosses one window edge: P2 from m+2, daily P1 from m+3, the interrupt P3 from m+4 to
        // m+5, then P1 again.
        fastForward(minute + 120000 - t0);
        assertEquals("[P2]", shown(farm));
        fastForward(60000);
        assertEquals("[P1]", shown(farm));
        fastForward(60000);
        assertEquals("[P3]", shown(farm));
        fastForward(60000);
        assertEquals("[P1]", shown(farm));
    }

    @Test
    public void interruptPlayingGoesOnThroughAScheduleUpdate() throws Exception {
        awaitTimeLeftToday(10);
        long t0 = System.currentTimeMillis();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        // Writes P1 and P3 only (i = 1, 3); P1 is daily while the interrupt P3 runs from now for
        // five minutes.
        for (int i = 1; i <= 3; i += 2) {
            put("Dispatch/program/000000" + i + ".xml", program(part("label", 1, 0, 0, 1920, 1080, "", label("", "P" + i))));
        }
        daily();
        put("Breaking/playref.xml", "<root><schedule>" + pg("0000003", new SimpleDateFormat("yyyy-MM-dd").format(t0),
                hm.format(t0), hm.format(t0 + 300000)) + "</schedule></root>");
        ViewGroup farm = play(1000);
        assertEquals("[P3]", shown(farm));
        MessageHandlerProxy.getInstance().updateSchedule(); // revokes all, then books the interrupt again
        fastForward(1000);
        // One second after the schedule update, the interrupt still shows.
        assertEquals("[P3]", shown(farm));
    }

    @Test
    public void touchButtonsJumpAndReturn_kioskMaskOnlyWithPro() throws Exception {
        // Polling on, a 60 s idle time and kiosk mode with its invoke command and arguments,
        // served from the CMS settings.
        cms.set("polling", "1");
        cms.set("idle", "60");
        cms.set("kiosk_mode", "1");
        cms.set("kiosk_invoke", "am start -n com.example.viewer/.MainActivity");
        cms.set("kiosk_invoke_args", "-e from kiosk");
        daily();
        playlist("touch.xml", media("pdf", "doc.pdf", "<rpt>20</rpt>") + media("url", "https://example.com/next", ""));
        put("Dispatch/program/0000001.xml", program(
                part("btn", 1, 0, 0, 200, 100, "<touch_pgid>0000002.xml</touch_pgid>", label("<btn_state>0</btn_state>", "Go")),
                part("btn", 2, 200, 0, 200, 100, "<touch_ptid>3</touch_ptid><touch_ptpl>%NEXTMD%</touch_ptpl>",
                        label("<btn_state>0</btn_state>", "Next")),
                part("interaction", 3, 0, 200, 800, 600, "<pl>touch.xml</pl>",
                        "<playlist><id>31</id><name>T</name><filename>touch.xml</filename></playlist>"),
                part("label", 4, 1000, 0, 400, 100, "", label("", "A")),
                part("btn", 7, 400, 0, 200, 100, "<btn_api_url>content://viewer/touch</btn_api_url>"
                        + "<btn_exe_path>am start</btn_exe_path><btn_exe_args>-n com.example.other/.Main</btn_exe_args>",
                        label("<btn_state>0</btn_state>", "App"))));
        put("Dispatch/program/0000002.xml", program(
                part("btn", 5, 0, 0, 200, 100, "<touch_pgid>%BACK%</touch_pgid>", label("<btn_state>0</btn_state>", "Back")),
                part("label", 6, 1000, 0, 400, 100, "", label("", "B"))));
        ViewGroup farm = play(3000);
        // The mask is the second child of the farm's parent.
        View mask = ((ViewGroup) farm.getParent()).getChildAt(1);
        // The idle setting arrives in seconds and is kept in milliseconds: 60 gives 60000.
        assertTrue(await(() -> AppPreference.getInteractionTouchTimeout() == 60000));
        // Without the Pro edition the test expects Go to leave program 1 showing A and the mask to
        // stay hidden.
        click(farm, "Go");
        idle(1000);
        assertShown(farm, "[A]");
        assertEquals(View.GONE, mask.getVisibility());

        // With Pro the mask appears; clicking it runs the kiosk command: the component from -n,
        // with the package put before .MainActivity, and the -e arguments as the string extra from
        // = kiosk.
        cms.setEdition("Pro");
        assertTrue(await(() -> mask.getVisibility() == View.VISIBLE));
        mask.performClick();
        Intent kiosk = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.viewer", "com.example.viewer.MainActivity"), kiosk.getComponent());
        assertEquals("kiosk", kiosk.getStringExtra("from")); // the invoke command's arguments
        // Next sends %NEXTMD% to partition 3, moving the interaction partition from the PDF to the
        // web page.
        click(farm, "Next"); // the interaction partition plays the PDF: next is the web page
        assertShown(farm, "[https://example.com/next]");
        // Go jumps to program 2 and %BACK% returns; after jumping again, 60 s with no touch goes
        // back to program 1 by the idle time.
        click(farm, "Go");
        assertShown(farm, "[B]");
        click(farm, "Back");
        assertShown(farm, "[A]");
        click(farm, "Go");
        assertShown(farm, "[B]");
        fastForward(60000);
        assertShown(farm, "[A]");
        // The App button starts the activity named in its arguments.
        click(farm, "App"); // the activity is named in the command's arguments; a content address gets no HTTP call
        assertEquals(new ComponentName("com.example.other", "com.example.other.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void splitCanvasShowsItsOtherHalfOnTheSecondDisplay() throws Exception {
        // The host's part: an HDMI display for presentations is attached.
        int hdmi = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        shadowOf(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(hdmi)).setFlags(Display.FLAG_PRESENTATION);
        daily();
        // The canvas is 3840 wide: the part from x = 1920 goes to the second display, so Left
        // stays on the main farm, and Right and the YouTube partition at x = 2880 go to the
        // presentation.
        put("Dispatch/program/0000001.xml", "<root><main><res><x>0</x><y>0</y><w>3840</w><h>1080</h></res></main>"
                + part("label", 1, 0, 0, 960, 540, "", label("", "Left")) + part("label", 2, 1920, 0, 960, 540, "", label("", "Right"))
                + part("youtube", 3, 2880, 540, 960, 540, "<pl>" + playlist("youtube.xml", media("youtube", "https://youtu.be/dQw4w9WgXcQ", "")) + "</pl>", "")
                + "</root>");
        ViewGroup farm = play(3000);
        assertShown(farm, "[Left]");
        // Equality, not containment, proves nothing of the right half reached the main screen.
        assertEquals("[Left]", shown(farm));
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals(hdmi, ((Presentation2nd) second).getDisplay().getDisplayId());
        // Presentation2nd has no YouTube view: that partition gets its placeholder box.
        assertEquals("[Right][youtube3]", shown(second.findViewById(R.id.farmLayout)));
    }

    @Test
    public void localControlSetsLabelSwitchesPlaylistAndLoadsWeb() throws Exception {
        // Enables the local HTTP API with the key k that action() sends.
        AppPreference.setInteraction(true);
        AppPreference.setInteractionKey("k");
        daily();
        put("Dispatch/program/0000001.xml", program(part("label", 1, 0, 0, 600, 200, "", label("", "Before")),
                part("interaction", 2, 0, 300, 600, 600, "<pl>photo.xml</pl>",
                        "<playlist><id>21</id><name>A</name><filename>" + playlist("photo.xml", media("image", "photo.png", ""))
                                + "</filename></playlist><playlist><id>22</id><name>B</name><filename>"
                                + playlist("second.xml", media("url", "https://example.com/second", "")) + "</filename></playlist>"),
                part("url", 3, 1000, 0, 800, 800, "<pl>" + playlist("first.xml", media("url", "https://example.com/first", "")) + "</pl>", "")));
        ViewGroup farm = play(3000);
        // Sets partition 1's label, switches partition 2 to playlist 22 and loads a new address in
        // partition 3; the first address must be gone.
        action("set_label&partition_id=1&text=After");
        action("start_partition&partition_id=2&playlist_id=22");
        action("play_web&partition_id=3&url=https://example.com/third");
        assertShown(farm, "[After]", "[https://example.com/second]", "[https://example.com/third]");
        assertTrue(!shown(farm).contains("first"));
    }

    @Test
    public void localControlForcedPlayOutlastsTheRequestQueuedBeforeIt() throws Exception {
        // The test needs about a minute of wall clock in the same day.
        awaitTimeLeftToday(3);
        AppPreference.setInteraction(true);
        AppPreference.setInteractionKey("k");
        daily();
        put("Dispatch/program/0000001.xml", program(
                part("url", 3, 0, 0, 800, 800, "<pl>" + playlist("first.xml", media("url", "https://example.com/first", "")) + "</pl>", "")));
        ViewGroup farm = play(3000);
        // A 20 s once-only play, then a 10 s one queued behind it for at most 30 s, then a forced
        // play that takes over at once.
        action("play_web&partition_id=3&url=https://example.com/once&behavior=exactly_once&duration=20");
        action("play_web&partition_id=3&url=https://example.com/queued&behavior=exactly_once&duration=10&collision=queue&queue_timeout=30");
        action("play_web&partition_id=3&url=https://example.com/forced&collision=force");
        assertShown(farm, "[https://example.com/forced]");
        // 40 s passes both the queued request's 30 s timeout and its 10 s duration; the forced
        // address must still show.
        fastForward(40000); // past the queued request's turn and end
        idle(500);
        assertEquals("[https://example.com/forced]", shown(farm));
    }

    /** Starts the program, moves its pages to the player and plays for ms. */
    private ViewGroup play(long ms) throws Exception {
        // idle() runs real time as well as the looper, so worker threads also progress.
        start();
        toPrograms();
        idle(ms);
        return activity.findViewById(R.id.farmLayout);
    }

    /**
     * Counts live threads whose names start with BGMHandler@.
     */
    private static long bgmThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("BGMHandler@")).count();
    }

    /** Advances the main looper's clock without waiting (the schedule's timers run there). */
    private static void fastForward(long ms) {
        // Runs only the looper's due tasks, so schedule timers fire at once while worker threads
        // get no time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the view tree shows every part. */
    private static void assertShown(View view, String... parts) throws Exception {
        // shown() is recomputed at each poll of await, for up to about 30 s.
        assertTrue(shown(view), await(() -> Arrays.stream(parts).allMatch(shown(view)::contains)));
    }

    /** Clicks the button showing the text, once it shows it. */
    private static void click(ViewGroup farm, String text) throws Exception {
        // Polls until some TextView child of the farm shows exactly that text, the last match
        // winning, then clicks it.
        View[] button = new View[1];
        assertTrue(text, await(() -> {
            for (int i = 0; i < farm.getChildCount(); i++) {
                View child = farm.getChildAt(i);
                if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) button[0] = child;
            }
            return button[0] != null;
        }));
        button[0].performClick();
    }

    /** What a view tree shows: texts, web views' URLs and pages, video views' sources, each in []. */
    private static String shown(View view) {
        // A web view contributes its last loaded URL and the data of its last loadDataWithBaseURL;
        // a video view contributes its URI.
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            return (web.getLastLoadedUrl() == null ? "" : "[" + web.getLastLoadedUrl() + "]")
                    + (web.getLastLoadDataWithBaseURL() == null ? "" : "[" + web.getLastLoadDataWithBaseURL().data + "]");
        }
        if (view instanceof VideoView) {
            String uri = shadowOf((VideoView) view).getVideoURIString();
            return uri == null ? "" : "[" + uri + "]";
        }
        // Clocks are skipped because their text is the changing time; other groups add their
        // children in order, so a label A and a web view at a URL give "[A][URL]".
        if (view instanceof TextView && !(view instanceof TextClock)) return "[" + ((TextView) view).getText() + "]";
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }

    /** The video view playing that file. */
    private static VideoView videoView(View view, String file) {
        // Depth-first search for the first video view whose source contains the file name; null
        // when none does.
        if (view instanceof VideoView && shown(view).contains(file)) return (VideoView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = videoView(((ViewGroup) view).getChildAt(i), file);
            if (found != null) return found;
        }
        return null;
    }

    /** A local HTTP API action on program 0000001 with the interaction key; it must succeed. */
    private static void action(String query) throws Exception {
        // The query follows type=, so "set_label&partition_id=1&text=After" adds its own
        // parameters; an answer without code="0" fails the test.
        URL url = new URL("http://localhost:" + SystemConfig.Interaction.PROTOCOL_HTTP_PORT
                + "/interaction/action?ikey=k&program_id=0000001&type=" + query);
        try (InputStream in = url.openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("code=\"0\""));
        }
    }

    /** Writes a file under the CMS resource root (where AtCmsConfig puts Dispatch/, Breaking/...). */
    private static File put(String path, byte[] data) throws Exception {
        // Creates the parent folders first and overwrites an existing file.
        File file = new File(AppPreference.getCmsPath(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static void put(String path, String xml) throws Exception {
        put(path, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Program 0000001 every day, all day. */
    private static void daily() throws Exception {
        // The empty date marks the entry as daily.
        put("Dispatch/playref.xml", "<root><daily>" + pg("0000001", "", "00:00", "23:59") + "</daily></root>");
    }

    private static String pg(String id, String date, String start, String end) {
        // Names are always N plus the ID; an empty date makes a daily entry.
        return "<pg><pgid>" + id + ".xml</pgid><pgname>N" + id + "</pgname><date>" + date + "</date><stime>" + start
                + "</stime><etime>" + end + "</etime></pg>";
    }

    private static String program(String... partitions) {
        // All test programs share the same 1920 x 1080 main area.
        return "<root><main><res><x>0</x><y>0</y><w>1920</w><h>1080</h></res></main>" + String.join("", partitions) + "</root>";
    }

    private static String part(String type, int id, int x, int y, int w, int h, String param, String more) {
        // ptname is type plus ID, for example label1 or youtube3, which is the text a placeholder
        // shows.
        return "<partition><type>" + type + "</type><ptid>" + id + "</ptid><ptname>" + type + id + "</ptname><param><x>" + x
                + "</x><y>" + y + "</y><w>" + w + "</w><h>" + h + "</h>" + param + "</param>" + more + "</partition>";
    }

    private static String label(String state, String text) {
        // Every label is white at size 20; state carries extra elements such as btn_state.
        return "<label>" + state + "<text>" + text + "</text><color>#FFFFFF</color><size>20</size></label>";
    }

    private static String media(String type, String file, String extra) {
        // Every media entry has a time of 5 and order 1; extra adds elements such as effect or
        // page_count.
        return "<media_info><type>" + type + "</type><title>" + type + "</title><file>" + file + "</file><t>5</t><odr>1</odr>"
                + extra + "</media_info>";
    }

    /** Writes a playlist file and returns its name. */
    private static String playlist(String name, String media) throws Exception {
        // Playlists always go to Dispatch/playlist, and the file name is returned so the caller
        // can use it in a pl element.
        put("Dispatch/playlist/" + name, "<root>" + media + "</root>");
        return name;
    }
}
