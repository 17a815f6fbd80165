/*
 * Opens the screens the engine asks PlatformUI for and checks what appears: views under the
 * activity's content, shadow video views, dialogs, started activities and the engine calls made. A
 * loopback ServerSocket, opened before each test and closed after it, supplies the port used in
 * the https addresses given to the players and windows. The keyboard tests type through an
 * InputConnection, as an input method would. The video tests drive the VideoView's prepared,
 * completion, info and error listeners by hand. The help and manage-space tests build their own
 * activities with Robolectric.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvanex.acityint.R;

import engine.Engine;

import host.GameHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The screens the engine opens through GameMain.getPlatformUI(): the keyboard's edit box, the
 * video players, the web and message windows, and the manage-space screen.
 */
public class ScreensTest extends GameTest
{
    private PlatformUI ui;
    private ServerSocket server;
    private String url;

    @Before
    public void openPort() throws Exception
    {
        ui = host.game().getPlatformUI();
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        url = "https://127.0.0.1:" + server.getLocalPort() + "/intro.mp4";
    }

    @After
    public void closePort() throws Exception
    {
        server.close();
    }

    private <T extends View> T shown(Class<T> kind)
    {
        // Only the direct children of the content frame are searched. The first one of the wanted
        // class is returned, or null once it has been removed, which closeVideoPlayerRemovesPlayer
        // relies on.
        ViewGroup content = host.activity().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (kind.isInstance(content.getChildAt(i)))
                return kind.cast(content.getChildAt(i));
        return null;
    }

    private EditTextBackEvent showKeyboard(int mode, String text)
    {
        long[] editor = new long[1];
        // Opening the box and setting its text run in one game-thread task, so the text lands in
        // the box just opened. The bytes are UTF-8.
        onGameThread(() -> {
            editor[0] = ui.showKeyboard(null, mode);
            ui.setTextByByteArray(text.getBytes(StandardCharsets.UTF_8));
        });
        // Expects id 1, the number later passed to hideKeyboard and carried first by the
        // keyboard's engine calls.
        assertEquals(1, editor[0]);
        GameHost.run(50);
        return shown(EditTextBackEvent.class);
    }

    /** The keyboard's calls to the engine, oldest first. */
    private static List<String> keyboardCalls()
    {
        List<String> found = calls("nativeOnEditorEnter");
        found.addAll(calls("nativeOnSoftKeyboard"));
        // The two kinds of call are sorted back into the order they were recorded. Identical
        // strings share the index of their first occurrence, and the stable sort keeps them
        // together.
        found.sort(Comparator.comparingInt(Arrays.asList(Engine.calls())::indexOf));
        return found;
    }

    /** What the IME does: commits text at the cursor. */
    private static String type(EditTextBackEvent box, String text)
    {
        // A cursor position of 1 puts the cursor after the committed text, as typing does.
        box.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        GameHost.run(100);
        return box.getText().toString();
    }

    @Test
    public void reopenedKeyboardReportsEachEditThroughOneWatcher()
    {
        // The box is opened twice so that the check below can show that a reopen does not add a
        // second text watcher.
        showKeyboard(0, "");
        EditTextBackEvent box = showKeyboard(0, "ab");
        assertEquals("ab", box.getText().toString());
        // The engine's own text is not echoed back to it.
        assertTrue(calls("nativeOnEditorTextChange").isEmpty());

        type(box, "c");
        assertTrue(GameHost.waitFor(() -> calls("nativeOnEditorTextChange").size() >= 2));
        GameHost.run(100);
        // The text watcher reports the edit and the moved cursor reports it again; a watcher added
        // on each open made it three.
        assertEquals(Collections.nCopies(2, "nativeOnEditorTextChange(1, abc, 3)"), calls("nativeOnEditorTextChange"));
    }

    @Test
    public void textPastMaximumIsCutBack()
    {
        // A maximum of 3 characters; typing d into abc makes abcd, which must be cut back.
        onGameThread(() -> ui.setMaxLen(3));
        EditTextBackEvent box = showKeyboard(0, "abc");
        Engine.clear();
        type(box, "d");
        assertTrue(GameHost.waitFor(() -> box.getText().toString().equals("abc")));
        GameHost.run(100);
        // The truncation report ends with the maximum of 3, and every text-change report carries
        // the cut-back abc, never abcd.
        assertTrue(calls("nativeVisualTruncation(").get(0).endsWith(", 3)"));
        assertFalse(calls("nativeOnEditorTextChange").isEmpty());
        for (String call : calls("nativeOnEditorTextChange"))
            assertEquals("nativeOnEditorTextChange(1, abc, 3)", call);
    }

    @Test
    public void cutBackRestoresTextFromBeforeTheEdit()
    {
        onGameThread(() -> ui.setMaxLen(4));
        // The text before the edit was read on the game thread, often after the edit.
        for (int i = 0; i < 10; i++)
        {
            EditTextBackEvent box = showKeyboard(0, "Roma");
            // With the cursor after R, typing X makes RXoma, five characters over the maximum of
            // 4. The restore must give back Roma and not a shortened RXom; ten rounds give a race
            // on the game thread a chance to show.
            box.setSelection(1);
            type(box, "X");
            assertTrue(GameHost.waitFor(() -> box.getText().length() == 4));
            assertEquals("Roma", box.getText().toString());
        }
    }

    @Test
    public void modesFilterTypingAndPlaceTheBox()
    {
        // No maximum set: the filters of these modes take any length.
        EditTextBackEvent box = showKeyboard(4, "");
        // Mode 4 is numeric: 12 is accepted, but the whole commit 3x is refused, not just the x,
        // so the text stays 12.
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
        assertEquals("12", type(box, "12"));
        assertEquals("12", type(box, "3x"));
        assertEquals("a1", type(showKeyboard(2, ""), "a1"));
        // showKeyboard reuses the same view, so box now follows mode 2, and the whole commit b-2
        // is refused.
        assertEquals("a1", type(box, "b-2"));
        // Mode 1 drops the space alone and keeps the other characters.
        assertEquals("ab@c.d", type(showKeyboard(1, ""), "a b@c.d"));
        assertEquals("Hi all", type(showKeyboard(0, ""), "Hi all"));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, showKeyboard(8, "").getInputType());
        assertEquals(720f, box.getY(), 0);

        // The keyboard covers the lower 300 px: show-text puts the box, a tenth high, just above it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(420);
        showKeyboard(16, "");
        // With the display height set to 420, the keyboard height reads 300. The box top then goes
        // to 720 - 300 - 72 = 348, with 72 the box's height.
        int[] height = new int[1];
        onGameThread(() -> height[0] = ui.getKeyboardHeight());
        assertEquals(300, height[0]);
        assertEquals(720 - 300 - 72, box.getY(), 0);
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    @Test
    public void enterBackOrHideCloseTheKeyboardOnce()
    {
        EditTextBackEvent box = showKeyboard(0, "");
        // Done reports enter and then one hide; the hideKeyboard call that follows must not add a
        // second hide.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        onGameThread(() -> ui.hideKeyboard(1));
        GameHost.run(100);
        assertEquals(Arrays.asList("nativeOnEditorEnterPressed(1)", "nativeOnSoftKeyboardHide(1)"), keyboardCalls());
        assertEquals(View.GONE, box.getVisibility());

        showKeyboard(0, "");
        Engine.clear();
        assertEquals(View.VISIBLE, box.getVisibility());
        // Back pressed while the box has focus closes it, with a single hide report.
        box.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GameHost.run(100);
        assertEquals(Arrays.asList("nativeOnSoftKeyboardHide(1)"), keyboardCalls());
        assertEquals(View.GONE, box.getVisibility());

        showKeyboard(0, "");
        Engine.clear();
        InputMethodManager imm = (InputMethodManager) host.activity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft input is visible again after the reopen, and hideKeyboard must close it and
        // report once.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        onGameThread(() -> ui.hideKeyboard(1));
        GameHost.run(100);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(Arrays.asList("nativeOnSoftKeyboardHide(1)"), keyboardCalls());
    }

    private VideoPlayerView openVideo(boolean cinema)
    {
        boolean[] opened = new boolean[1];
        // cinema picks openVideoPlayerDlg and a CinemaVideoView; otherwise openPreloaderVideoDlg
        // and a plain VideoPlayerView. assertSame checks the exact class.
        onGameThread(() -> opened[0] = cinema ? ui.openVideoPlayerDlg(url) : ui.openPreloaderVideoDlg(url));
        assertTrue(opened[0]);
        VideoPlayerView player = shown(VideoPlayerView.class);
        assertSame(cinema ? CinemaVideoView.class : VideoPlayerView.class, player.getClass());
        // Played as given: an https address keeps its scheme.
        assertEquals(url, video(player).getVideoURIString());
        return player;
    }

    private static ShadowVideoView video(VideoPlayerView player)
    {
        return shadowOf(player.vidView);
    }

    private static void assertEnded(VideoPlayerView player, String... ends)
    {
        // The wait's result is not checked: a missing end fails the list comparison instead. The
        // extra run lets a duplicate end show up before the comparison and the check that the
        // player was removed.
        GameHost.waitForCall("nativeOnVideoEnded");
        GameHost.run(100);
        assertEquals(Arrays.asList(ends), calls("nativeOnVideoEnded"));
        assertNull(player.getParent());
    }

    @Test
    public void cinemaVideoPlaysToTheEnd()
    {
        VideoPlayerView player = openVideo(true);
        // Child 1 is the close button, and child 2 is the duration label checked below.
        ImageButton close = (ImageButton) player.getChildAt(1);
        assertEquals(R.drawable.close_button, shadowOf(close.getBackground()).getCreatedFromResId());
        Dialog spinner = ShadowDialog.getLatestDialog();
        // A progress spinner shows until the first frame renders.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());

        MediaPlayer mp = new MediaPlayer();
        // A duration of 125000 ms is 125 s, which the label shows as 2:05 once the video is
        // prepared.
        video(player).setDuration(125000);
        video(player).getOnPreparedListener().onPrepared(mp);
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        GameHost.run(50);
        assertEquals("2:05", ((TextView) player.getChildAt(2)).getText().toString());
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(spinner.isShowing());

        video(player).getOnCompletionListener().onCompletion(mp);
        assertEnded(player, "nativeOnVideoEnded(true)");
        // The closed player's label counts no more.
        video(player).setDuration(65000);
        GameHost.run(50);
        assertEquals("2:05", ((TextView) player.getChildAt(2)).getText().toString());
    }

    @Test
    public void cinemaCloseAsksAndYesEndsVideoUnplayed()
    {
        VideoPlayerView player = openVideo(true);
        video(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        ImageButton close = (ImageButton) player.getChildAt(1);
        // Close pauses the video, switches the button to its pressed image and asks for
        // confirmation.
        close.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(host.activity().getString(R.string.video_close_alert_text), shadowOf(ask).getMessage().toString());
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertEquals(R.drawable.close_button_pressed, shadowOf(close.getBackground()).getCreatedFromResId());

        // No resumes playback, restores the button image and ends nothing.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameHost.run(50);
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        assertEquals(R.drawable.close_button, shadowOf(close.getBackground()).getCreatedFromResId());
        assertTrue(calls("nativeOnVideoEnded").isEmpty());

        // Back is consumed and asks again; yes then ends the video as not played.
        assertTrue(player.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEnded(player, "nativeOnVideoEnded(false)");
    }

    @Test
    public void playbackErrorEndsVideoUnplayedOnce()
    {
        VideoPlayerView player = openVideo(true);
        video(player).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // A playback error shows an alert, and confirming it ends the video as not played.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEnded(player, "nativeOnVideoEnded(false)");

        // The failed player's watchdog running out (its wait cut short) ends nothing more.
        ((Thread) player.mVideoDownloadTimerTask).interrupt();
        // After the interrupt, the log must still hold a single end.
        GameHost.run(500);
        assertEnded(player, "nativeOnVideoEnded(false)");

        Engine.clear();
        // The preloader player also ends once, as not played, after an error.
        player = openVideo(false);
        video(player).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEnded(player, "nativeOnVideoEnded(false)");
    }

    @Test
    public void preloaderVideoPlaysToTheEnd()
    {
        VideoPlayerView player = openVideo(false);
        video(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        video(player).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEnded(player, "nativeOnVideoEnded(true)");
    }

    @Test
    public void watchdogEndsVideoThatNeverPrepares()
    {
        VideoPlayerView player = openVideo(false);
        // A second of waiting ends nothing while the watchdog is still waiting.
        GameHost.run(1000);
        assertTrue(calls("nativeOnVideoEnded").isEmpty());
        // Its 40 s wait is real time: cutting the wait short stands in for it.
        ((Thread) player.mVideoDownloadTimerTask).interrupt();
        assertEnded(player, "nativeOnVideoEnded(false)");
    }

    @Test
    public void closeVideoPlayerRemovesPlayer()
    {
        VideoPlayerView player = openVideo(false);
        boolean[] closed = new boolean[2];
        onGameThread(() -> {
            // The first close removes the open player; the second finds none and returns false.
            closed[0] = ui.closeVideoPlayer();
            closed[1] = ui.closeVideoPlayer();
        });
        assertTrue(closed[0]);
        assertFalse(closed[1]);
        assertNull(player.getParent());
        assertNull(shown(VideoPlayerView.class));
    }

    @Test
    public void helpWindowShowsPageAndHeaderClosesIt()
    {
        String page = "https://127.0.0.1:" + server.getLocalPort() + "/help";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lang", "en");
        boolean[] opened = new boolean[1];
        // The page opens in WebViewActivity; the parameters are appended to the address as a
        // query, giving ?lang=en.
        onGameThread(() -> opened[0] = ui.openHtmlHelpWindow(page, params));
        assertTrue(opened[0]);
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = help.findViewById(R.id.help_dlg_web_view);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("url=" + page + "?lang=en\""));
        // The header's left group finishes the help screen.
        help.findViewById(R.id.header_left_group).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void supportWindowOpensAddress()
    {
        String page = "https://127.0.0.1:" + server.getLocalPort() + "/support?id=7";
        boolean[] opened = new boolean[1];
        // The support page is opened through an ACTION_VIEW intent, with the address unchanged,
        // query included.
        onGameThread(() -> opened[0] = ui.openHtmlSupportWindow(page));
        assertTrue(opened[0]);
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(page, intent.getDataString());
    }

    @Test
    public void engineMessagesShowAsDialogs()
    {
        boolean[] shown = new boolean[2];
        onGameThread(() -> {
            // A null message returns false and shows nothing, so exactly one dialog is shown.
            shown[0] = ui.openHtmlProviderErrorWindow("Provider unavailable");
            shown[1] = ui.openHtmlProviderErrorWindow(null);
        });
        assertTrue(GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(shown[0]);
        assertFalse(shown[1]);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Provider unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        onGameThread(() -> ui.showAlertMessage("Notice", "Server restarts"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Notice", shadowOf(alert).getTitle().toString());
        assertEquals("Server restarts", shadowOf(alert).getMessage().toString());

        // The paradigm error is shown after a fixed prefix.
        onGameThread(() -> ui.ShowParadigmError("tablet 2.0"));
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Invalid paradigm or scale! \n\ntablet 2.0", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void manageSpaceAsksAndYesEmptiesCache() throws Exception
    {
        // Two empty files are placed in the cache, one of them in a subfolder, to check that
        // deletion reaches nested files.
        File cache = new File(host.game().getAppActiveDir().getCacheDirectory());
        File sub = new File(cache, "maps");
        assertTrue(sub.mkdirs());
        File[] files = {new File(cache, "a.dat"), new File(sub, "b.dat")};
        for (File file : files)
            new FileOutputStream(file).close();

        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        // Clearing asks first; no leaves both files in place.
        screen.findViewById(R.id.manageSpaceClearCache).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.clearAllCacheAlertText), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameHost.run(50);
        assertFalse(ask.isShowing());
        assertTrue(files[0].exists() && files[1].exists());

        screen.findViewById(R.id.manageSpaceClearCache).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.clearAllCacheAlertCaption), shadowOf(ask).getTitle().toString());
        // Yes deletes the files at both levels but keeps the maps subfolder itself.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.run(50);
        assertFalse(files[0].exists() || files[1].exists());
        assertTrue(sub.isDirectory());
    }
}
