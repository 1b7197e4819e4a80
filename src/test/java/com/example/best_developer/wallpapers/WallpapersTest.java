/*
 * Runs the app end to end under Robolectric. Each test starts from the manifest's launch intent,
 * taps through to the category grid and then the image viewer, and checks what they show, store
 * and start. Image URLs point at a loopback HTTP server, which is started once for the class. The
 * in-process database tree is wiped and refilled before every test, and some tests add scores
 * under Database/Score/<category>/<key>. The main looper's clock moves only when told, so every
 * asynchronous result is awaited through waitFor. Each started activity is popped from the
 * application's queue and built from that same intent.
 */
package com.example.best_developer.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Runs the app from its launcher, with images from a loopback server and data in the database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {
    /**
     * Row positions in the launcher's list; they are passed as both position and id on a tap.
     */
    private static final int NATURE = 0, ANIMALS = 1;
    private static HttpServer server;
    /** Each test's own folder, so that no load a test left running stands in Glide's way in another. */
    private static String images;

    /** Serves a PNG at every path but those ending in /missing.png. */
    @BeforeClass
    public static void serveImages() throws Exception {
        // One blank 60×40 RGB image is encoded once, and the same bytes answer every request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which getAddress reports later; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().endsWith("/missing.png");
            // A length of -1 tells HttpServer that no body follows, so the 404 goes out empty.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    /** Nature holds a.png, b.png and c.png under keys 10, 2 and 1 stored in that order; Animals a.png and one that can't be had. */
    @Before
    public void fillDatabase() {
        // The server ignores the folder, so each test gets the same PNG bytes under fresh URLs.
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + "/";
        // Writing null at the root empties the whole tree, scores included, so no test sees
        // another's writes.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        // Stored as keys 10, 2, 1. Numeric key order gives 1, 2, 10, which is a, b, c. Insertion
        // order would give c, b, a, and plain string order would give a, c, b.
        node("Nature", "10").setValue(images + "c.png");
        node("Nature", "2").setValue(images + "b.png");
        node("Nature", "1").setValue(images + "a.png");
        node("Animals", "1").setValue(images + "a.png");
        // Any path ending in /missing.png gets a 404, so this cell's load fails.
        node("Animals", "2").setValue(images + "missing.png");
    }

    private static DatabaseReference node(String... path) {
        // All app data sits under the Database child, so the paths given here are relative to it.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Database");
        for (String name : path) ref = ref.child(name);
        return ref;
    }

    private static Object stored(String... path) {
        // A one-slot array, because the anonymous listener cannot assign a local variable.
        Object[] value = new Object[1];
        node(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The read's callback is posted to the main looper; idle runs it before the value is
        // returned. If the callback never ran, the result is null.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** Runs the main looper, whose clock moves only when told, until done or about five seconds have passed. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 250 steps of 20 ms of looper time make about five seconds. The real 10 ms sleep lets the
        // HTTP server and image loading move forward on their own threads.
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last step.
        assertTrue(done.call());
    }

    private static <T extends Activity> T opened(Class<T> type) {
        // Pops the next started intent, so each tap's intent can be taken only once. The class
        // check fails if the app started some other activity.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), sent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, sent).setup().get();
    }

    /** Starts the launcher activity that the manifest names and taps the category. */
    private static ShowImageList openCategory(int category) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class is taken from the manifest, so the test also checks which activity is
        // the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((ListView) main.findViewById(R.id.lv_categories)).performItemClick(null, category, category);
        return opened(ShowImageList.class);
    }

    private static ShowImageList grid(int category) throws Exception {
        ShowImageList list = openCategory(category);
        // gv stays null until the grid data has arrived; the offline test relies on this.
        waitFor(() -> list.gv != null);
        return list;
    }

    private static ShowImageClick viewer(int category, int position) throws Exception {
        grid(category).gv.performItemClick(null, position, position);
        return opened(ShowImageClick.class);
    }

    private static void waitForScore(ShowImageClick viewer, String shown) throws Exception {
        waitFor(() -> viewer.tv_score.getText().toString().equals(shown));
    }

    private static boolean shows(ImageView view, int drawable) {
        // Drawables inflated from one resource share a constant state, so this tells whether the
        // view shows that resource. An empty view gives false.
        return view.getDrawable() != null
                && view.getDrawable().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void launcherOpensTappedCategory() throws Exception {
        assertEquals("Animals", openCategory(ANIMALS).getIntent().getStringExtra("CetegoriesIndex"));
    }

    @Test
    public void gridShowsStoredImagesInDatabaseOrder() throws Exception {
        ShowImageList list = grid(NATURE);
        // The list is built from the sorted keys 1, 2 and 10, and the progress bar is hidden once
        // it is filled.
        assertEquals(Arrays.asList(images + "a.png", images + "b.png", images + "c.png"), list.urlImgLink);
        assertEquals(View.GONE, list.progressBar.getVisibility());
        // The third cell turns into a GlideDrawable only after its PNG has come back from the
        // server.
        waitFor(() -> list.gv.getChildCount() == 3 && ((ImageView) list.gv.getChildAt(2)).getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void tappingCellOpensViewerWithWholeList() throws Exception {
        ShowImageList list = grid(NATURE);
        list.gv.performItemClick(null, 1, 1);
        Intent sent = opened(ShowImageClick.class).getIntent();
        assertEquals("Nature", sent.getStringExtra("Type"));
        assertEquals(1, sent.getIntExtra("Position", -1));
        // The viewer receives the whole list, not just the tapped URL, so next and back can move
        // through it.
        assertEquals(list.urlImgLink, sent.getStringArrayListExtra("Data"));
    }

    @Test
    public void viewerShowsImageAndGroupedScore() throws Exception {
        // The score for grid position p is kept under key p+1. Position 1 (b.png, stored under key
        // 2) reads key 2, while position 2 (c.png, key 10) reads key 3.
        node("Score", "Nature", "2").setValue(1234567);
        ShowImageClick viewer = viewer(NATURE, 1);
        // The stored 1234567 is shown with digit grouping.
        waitForScore(viewer, "1,234,567");
        waitFor(() -> viewer.progressBar.getVisibility() == View.GONE);
        assertTrue(viewer.imageView.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void nextAndBackWrapRound() throws Exception {
        node("Score", "Nature", "1").setValue(5);
        node("Score", "Nature", "3").setValue(7);
        // Starts at the last position, 2 (c.png), so that next has to wrap.
        ShowImageClick viewer = viewer(NATURE, 2);
        viewer.findViewById(R.id.bt_next).performClick();
        // Next from position 2 wraps to 0 (a.png), whose score under key 1 is 5.
        assertEquals(images + "a.png", viewer.path);
        waitForScore(viewer, "5");
        viewer.findViewById(R.id.bt_back).performClick();
        // Back from 0 wraps to 2 (c.png), whose score under key 3 is 7.
        assertEquals(images + "c.png", viewer.path);
        waitForScore(viewer, "7");
    }

    @Test
    public void scoreButtonAddsOneButNeverPassesTheCap() throws Exception {
        node("Score", "Nature", "1").setValue(41);
        node("Score", "Nature", "2").setValue(7);
        node("Score", "Nature", "3").setValue(999999999);
        ShowImageClick viewer = viewer(NATURE, 0);
        waitForScore(viewer, "41");
        viewer.findViewById(R.id.fab_score).performClick();
        waitForScore(viewer, "42");
        // The increment is written to the database, not only shown: 41 becomes 42 under key 1.
        assertEquals(42, stored("Score", "Nature", "1"));
        // A tap before the shown image's score is read adds nothing, though the skipped image's read came in.
        viewer.findViewById(R.id.bt_next).performClick();
        viewer.findViewById(R.id.bt_next).performClick();
        // Runs only the oldest posted task, so the score read for the image now shown is still
        // pending when score is tapped.
        shadowOf(Looper.getMainLooper()).runOneTask();
        viewer.findViewById(R.id.fab_score).performClick();
        waitForScore(viewer, "999,999,999");
        viewer.findViewById(R.id.fab_score).performClick();
        // At 999999999 a further tap stores nothing higher.
        assertEquals(999999999, stored("Score", "Nature", "3"));
        // Key 2's read came in while its image was skipped, and it still holds 7.
        assertEquals(7, stored("Score", "Nature", "2"));
    }

    @Test
    public void rateButtonOpensStorePage() throws Exception {
        ShowImageClick viewer = viewer(NATURE, 0);
        viewer.findViewById(R.id.fab_rate).performClick();
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=best_developer.wallpaperm", store.getDataString());
    }

    @Test
    public void setWallpaperScalesImageToScreen() throws Exception {
        ShowImageClick viewer = viewer(NATURE, 0);
        // The source image is 60×40; the check below expects it scaled to the screen's pixel size.
        viewer.findViewById(R.id.fab_set).performClick();
        waitFor(() -> "Set as wallpapers completed.".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's WallpaperManager shadow keeps the bitmap that was set, so its size can be
        // read back.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        DisplayMetrics screen = viewer.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, wallpaper.getWidth());
        assertEquals(screen.heightPixels, wallpaper.getHeight());
    }

    @Test
    public void missingScoreIsStoredAndShownAsZero() throws Exception {
        // Position 2 reads key 3, which holds no score in this test.
        ShowImageClick viewer = viewer(NATURE, 2);
        waitForScore(viewer, "0");
        // A missing score is written back as 0, as well as shown.
        assertEquals(0, stored("Score", "Nature", "3"));
    }

    @Test
    public void withoutNetworkGridAsksAgainUntilConnected() throws Exception {
        // Kept so that the connection can be restored later in the test.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ShowImageList list = openCategory(NATURE);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please connect internet.", ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        // The positive button, pressed while still offline, has to bring up a new dialog rather
        // than the grid.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog askedAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog is showing and no grid has been built while the network stays down.
        assertTrue(askedAgain != asked && askedAgain.isShowing() && list.gv == null);
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Pressed with the network restored, the button loads the grid, and all three Nature
        // entries arrive.
        askedAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.gv != null && list.gv.getAdapter().getCount() == 3);
    }

    @Test
    public void withoutNetworkCellAndSetWallpaperOnlyToast() throws Exception {
        ShowImageList list = grid(NATURE);
        list.gv.performItemClick(null, 0, 0);
        // The viewer is opened while online, so that its set button can be tried after going
        // offline.
        ShowImageClick viewer = opened(ShowImageClick.class);
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        list.gv.performItemClick(null, 1, 1);
        assertEquals("Can't load picture. Please connect internet.", ShadowToast.getTextOfLatestToast());
        // An offline cell tap gives only a toast and starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        viewer.findViewById(R.id.fab_set).performClick();
        assertEquals("Can't set wallpapers. Please connect internet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableImageShowsErrorAndCannotBeSet() throws Exception {
        ShowImageList list = grid(ANIMALS);
        // Cell 1 holds missing.png; its failed load puts the ic_error drawable in the cell.
        waitFor(() -> list.gv.getChildCount() == 2 && shows((ImageView) list.gv.getChildAt(1), R.drawable.ic_error));
        list.gv.performItemClick(null, 0, 0);
        ShowImageClick viewer = opened(ShowImageClick.class);
        viewer.findViewById(R.id.fab_set).performClick();
        // Position 0 (a.png) loads, so setting it as wallpaper succeeds.
        waitFor(() -> "Set as wallpapers completed.".equals(ShadowToast.getTextOfLatestToast()));
        viewer.findViewById(R.id.bt_next).performClick();
        // Next moves to position 1, missing.png: the viewer shows the error drawable and hides its
        // progress bar.
        waitFor(() -> shows(viewer.imageView, R.drawable.ic_error) && viewer.progressBar.getVisibility() == View.GONE);
        viewer.findViewById(R.id.fab_set).performClick();
        // A set attempt on the image that failed to load gives an error toast instead.
        waitFor(() -> "Image Does Not exist or Network Error".equals(ShadowToast.getTextOfLatestToast()));
    }
}
