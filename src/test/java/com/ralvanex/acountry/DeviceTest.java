/*
 * Checks the device and system services the game exposes to the engine: email and SMS intents,
 * contacts, clipboard, URLs, network and device facts, identifiers, preferences, the settings file
 * and music playback. Each test runs on a game started by GameTest and calls the game or its
 * PlatformUI, from the game thread where the engine would. It then inspects the outcome through
 * Robolectric shadows of the system services. Files a test writes into the document directory are
 * recorded by document and deleted after each test. startGame is overridden to capture the first
 * MediaPlayer the game creates, so the music tests can read its shadow state.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import engine.Engine;

import host.GameHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Device and system services that the engine asks for through GameMain and its PlatformUI.
 */
public class DeviceTest extends GameTest
{
    /**
     * Every file handed out by document. removeDocuments deletes them after each test.
     */
    private final List<File> created = new ArrayList<File>();
    /**
     * Written by the MediaPlayer create listener and read from the test thread, hence volatile.
     * Only the first player created is kept.
     */
    private volatile MediaPlayer musicPlayer;

    /** Keeps the first MediaPlayer the game creates: the one that plays its music. */
    @Override
    @Before
    public void startGame()
    {
        // The listener is installed before super.startGame, so it sees the players the game
        // creates while starting.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> { if (musicPlayer == null) musicPlayer = player; });
        super.startGame();
    }

    private GameMain game()
    {
        return host.game();
    }

    private PlatformUI ui()
    {
        return host.game().getPlatformUI();
    }

    private String documents()
    {
        return game().getAppActiveDir().getDocumentDirectory();
    }

    private Intent nextStarted()
    {
        // Lets 50 ms of game work run so that an activity started from the game thread is
        // recorded. getNextStartedActivity then takes it from the queue, or gives null when none
        // was started.
        GameHost.run(50);
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    /** Calls the game from the game thread, as the engine does, and gives back the answer. */
    @SuppressWarnings("unchecked")
    private <T> T fromGameThread(Supplier<T> call)
    {
        // A one-element array lets the lambda hand the value back. onGameThread waits for the task
        // to finish before the value is read.
        Object[] answer = new Object[1];
        onGameThread(() -> answer[0] = call.get());
        return (T) answer[0];
    }

    private File document(String name)
    {
        // The name is resolved against the game's document directory, and the file is registered
        // for deletion.
        File file = new File(documents(), name);
        created.add(file);
        return file;
    }

    /** The document directory is the host's own: what a test wrote there goes. */
    @After
    public void removeDocuments()
    {
        for (File file : created)
            file.delete();
    }

    private void restart()
    {
        // Finishing, clearing the engine's record and starting again means the new host sees only
        // what the game stored on disk or in preferences.
        host.finish();
        Engine.clear();
        host = GameHost.start();
    }

    @Test
    public void emailIsComposedWithAttachmentOfferedThroughFileProvider() throws Exception
    {
        assertTrue(game().canSendEmail());
        // With no attachment the intent carries recipients, subject and text but no stream. The
        // third argument of sendEmail becomes the text and the fourth the subject.
        onGameThread(() -> game().sendEmail("me@example.com", "friend@example.com", "Visit my city", "Hello", null, null, null));
        Intent plain = nextStarted();
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals("message/rfc822", plain.getType());
        assertArrayEquals(new String[] {"friend@example.com"}, plain.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", plain.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Visit my city", plain.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(plain.getParcelableExtra(Intent.EXTRA_STREAM));

        // An older, longer file of the same name is written first. The later check that the file
        // holds exactly the report bytes shows it was overwritten and truncated.
        File attach = document("report.txt");
        Files.write(attach.toPath(), "an older and longer report".getBytes(StandardCharsets.UTF_8));
        byte[] report = "city report".getBytes(StandardCharsets.UTF_8);
        onGameThread(() -> game().sendEmail("me@example.com", "friend@example.com", "See attached", "Report", "report.txt", "text/plain", report));
        Intent withFile = nextStarted();
        Uri uri = withFile.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is offered through the file provider's documents path, with read
        // permission granted. The content resolver must serve the same bytes.
        assertEquals("content://com.ralvanex.acityint.fileprovider/documents/report.txt", uri.toString());
        assertTrue((withFile.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(report, Files.readAllBytes(attach.toPath()));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(report, in.readAllBytes());
        }
    }

    @Test
    public void smsGoesToTheNumberWithTheTextAsBody()
    {
        TelephonyManager telephony = (TelephonyManager) host.activity().getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type makes SMS available. Later, PHONE_TYPE_NONE makes canSendSms false, and
        // sendSms then starts nothing.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(game().canSendSms());
        onGameThread(() -> game().sendSms("+15550100", "Join my city", "invite-7"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The number goes into an sms: URI and the text into the sms_body extra. The third
        // argument, invite-7, appears in neither.
        assertEquals("sms:+15550100", sms.getDataString());
        assertEquals("Join my city", sms.getStringExtra("sms_body"));

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(game().canSendSms());
        onGameThread(() -> game().sendSms("+15550100", "Join my city", "invite-7"));
        assertNull(nextStarted());
    }

    /** The contacts provider: three contacts, one of them without a name. */
    public static class ContactsProvider extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Takes the text after the first '=' of the selection as the id, so a selection "x =
            // 1" gives "1". With no selection the id is null.
            String id = selection == null ? null : selection.substring(selection.indexOf('=') + 1).trim();
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
            {
                // Contact 2 has an empty name and contact 3 no phone. The expected JSON leaves out
                // contact 2 and lists Bob with has_phones and has_emails false.
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[] {1, "Ann", "1"});
                cursor.addRow(new Object[] {2, "", "1"});
                cursor.addRow(new Object[] {3, "Bob", "0"});
                return cursor;
            }
            // Phone and email queries share the single data1 column. Only contact 1 has rows, two
            // phones and one email, so any other id gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] {"data1"});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "1".equals(id))
            {
                cursor.addRow(new Object[] {"+1 555 0101"});
                cursor.addRow(new Object[] {"+1 555 0102"});
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && "1".equals(id))
                cursor.addRow(new Object[] {"ann@example.com"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsComeAsJsonOfNamesPhonesAndEmails()
    {
        // Registers the provider under the contacts authority, so the game's contact queries are
        // answered by it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContactsProvider());
        assertEquals("{\"contacts\":[{\"name\":\"Ann\",\"has_phones\":true,\"phones\":[\"+1 555 0101\",\"+1 555 0102\"],"
                + "\"has_emails\":true,\"emails\":[\"ann@example.com\"]},"
                + "{\"name\":\"Bob\",\"has_phones\":false,\"has_emails\":false}]}", fromGameThread(() -> game().getContacts()));
        // The contacts stay out of the system log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("555 0101") || item.msg.contains("ann@example.com"));
    }

    @Test
    public void clipboardUrlAndStorePageReachTheUser()
    {
        // setToClipboard reports true and leaves the text as the first item of the primary clip.
        assertEquals(true, fromGameThread(() -> game().setToClipboard("GIFT-2024")));
        ClipboardManager clipboard = (ClipboardManager) host.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(true, fromGameThread(() -> ui().openUrl("https://example.com/news")));
        Intent url = nextStarted();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/news", url.getDataString());
        // A null URL is refused with false and starts no activity.
        assertEquals(false, fromGameThread(() -> ui().openUrl(null)));
        assertNull(nextStarted());

        // The rate page is a market: details link built from the package id passed in.
        onGameThread(() -> game().goToRateApp("com.ralvanex.acityint"));
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ralvanex.acityint", rate.getDataString());
    }

    @Test
    public void deviceFactsReachTheEngine()
    {
        Context context = host.activity();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network maps to NET_REACHABILITY_WIFY, and a connected LTE mobile
        // network to NET_REACHABILITY_MOBILE_NETWORK. No active network maps to
        // NET_REACHABILITY_UNKNOWN.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Reachability.NET_REACHABILITY_WIFY, ui().getNetworkReachability());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(Reachability.NET_REACHABILITY_MOBILE_NETWORK, ui().getNetworkReachability());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Reachability.NET_REACHABILITY_UNKNOWN, ui().getNetworkReachability());

        // generateUUID gives a new lowercase 8-4-4-4-12 hex string on each call. getUID is the id
        // the game passed to the engine as one argument of nativeSetPlatformInfo.
        String uuid = ui().generateUUID();
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(uuid, ui().generateUUID());
        String uid = game().getUID();
        assertTrue(calls("nativeSetPlatformInfo(").get(0).contains(", " + uid + ", "));

        // The device keeps ANDROID_ID in the secure table and answers a read of the system table from there.
        putAndroidId("5a1f0c3e9b7d2468");
        // Any id other than "unknown" is passed through, and "unknown" is reported as an empty
        // string. getODIN1 must be 40 lowercase hex characters.
        assertEquals("5a1f0c3e9b7d2468", ui().getAndroidID());
        assertTrue(ui().getODIN1().matches("[0-9a-f]{40}"));
        putAndroidId("unknown");
        assertEquals("", ui().getAndroidID());

        TimeZone zone = TimeZone.getDefault();
        // currentTimeMillis % 86400000 is the time since midnight UTC. Subtracting it and adding
        // 30 minutes gives an offset under which it is now 00:30; at 15:00 UTC, for example, the
        // offset is -14:30.
        try
        {
            // A zone where it is now half past midnight.
            TimeZone.setDefault(new SimpleTimeZone((int) -(System.currentTimeMillis() % 86400000L) + 30 * 60000, "test"));
            assertEquals(0, ui().getLocalHour());
            assertEquals(30, ui().getLocalMinute());
        }
        finally
        {
            TimeZone.setDefault(zone);
        }

        // Each registered StatFs gives the total, free and available block counts. Free space is
        // available blocks times block size: 700 for documents, and 200 for the cache when the
        // argument is true.
        ShadowStatFs.registerStats(documents(), 1000, 800, 700);
        ShadowStatFs.registerStats(game().getAppActiveDir().getCacheDirectory(), 1000, 300, 200);
        assertEquals(700L * ShadowStatFs.BLOCK_SIZE, ui().getFreeDiskSpaceInBytes(false));
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, ui().getFreeDiskSpaceInBytes(true));

        // The installer name is returned up to 32 characters, so the long name comes back cut to
        // com.example.store.with.a.very.lo.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", ui().getAppStoreName());
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.example.store.with.a.very.long.name");
        assertEquals("com.example.store.with.a.very.lo", ui().getAppStoreName());

        // A 1080 x 1920 phone at 420 dpi and a 1600 x 2560 tablet at 320 dpi.
        assertEquals(5.245, ui().getInches(1080, 1920, 420, 420), 0.001);
        // The phone's diagonal is sqrt(1080² + 1920²) / 420 ≈ 2202.9 / 420 ≈ 5.245 inches. The
        // phone gets theme 1 and the tablet theme 3, and each scale is checked for the theme
        // passed in.
        assertEquals(1, ui().getTheme(1080, 1920, 420, 420));
        assertEquals(1.408, ui().getScale(1080, 1920, 420, 420, 1), 0.001);
        assertEquals(3, ui().getTheme(1600, 2560, 320, 320));
        assertEquals(1.042, ui().getScale(1600, 2560, 320, 320, 3), 0.001);
    }

    private void putAndroidId(String id)
    {
        // Writes the id to both the secure and the system table, so the same value is read
        // whichever table the game queries.
        ContentResolver resolver = host.activity().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, id);
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void advertisingIdComesFromTheIdServiceOnly()
    {
        // No id service answers: the id stays empty.
        assertEquals("", ui().getAdvertisingId());
        // Waits until the game has unbound a service connection, which marks its first lookup as
        // over. The id is still empty afterwards.
        assertTrue(GameHost.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty()));
        assertEquals("", ui().getAdvertisingId());

        // The binder answers any transaction by checking the interface token, then writing no
        // exception followed by the id string.
        Binder service = new Binder()
        {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                return true;
            }
        };
        // The game's bind intent is matched by action and package. Once this binder is registered,
        // a later lookup reaches it, so the test polls until the id appears.
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        assertTrue(GameHost.waitFor(() -> ui().getAdvertisingId().equals("38400000-8cf0-11bd-b23e-10b96e40000d")));
    }

    @Test
    public void preferencesAndDeviceIdSurviveRestartAndSettingsFileIsRead() throws Exception
    {
        Preferences prefs = game().getSharedPrefs();
        // Values of each type are stored under the sections City and Sound, together with silent
        // push mode off, and read back after a full restart. Reading the string name as an int
        // gives the default 0.
        assertTrue(prefs.setString("City", "name", "Harbor"));
        assertTrue(prefs.setInt("City", "level", 12));
        assertTrue(prefs.setLong("City", "coins", 1L << 40));
        assertTrue(prefs.setBool("Sound", "music", false));
        assertTrue(ui().setSilentPushMode(false));
        String uid = game().getUID();

        restart();
        prefs = game().getSharedPrefs();
        assertEquals("Harbor", prefs.getString("City", "name", ""));
        assertEquals(12, prefs.getInt("City", "level", 0));
        assertEquals(1L << 40, prefs.getLong("City", "coins", 0));
        assertFalse(prefs.getBool("Sound", "music", true));
        assertEquals(0, prefs.getInt("City", "name", 0));
        assertEquals(uid, game().getUID());

        // A silent game schedules its local notifications without sound.
        game().getLocalNotificationsMgr().initService(60, "The harvest is ready", 1, new HashMap<String, String>());
        // After the restart, the scheduled alarm's intent carries LOCAL_NOTIFY_SOUND_ON as false.
        AlarmManager alarms = (AlarmManager) host.activity().getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertFalse(alarm.getBooleanExtra(Globals.LOCAL_NOTIFY_SOUND_ON, true));

        // settings.ini in the document directory is read as sections and key = value lines. A key
        // that is missing from its section reads as an empty string.
        try (FileOutputStream out = new FileOutputStream(document("settings.ini")))
        {
            out.write("[fabric]\nanswers_enable = 0\n[fb_app_id]\napp_id = 1234\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("0", host.activity().getStringFromSettings("fabric", "answers_enable"));
        assertEquals("1234", host.activity().getStringFromSettings("fb_app_id", "app_id"));
        assertEquals("", host.activity().getStringFromSettings("fabric", "debug_mode"));
    }

    private File track() throws Exception
    {
        File track = document("theme.ogg");
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        // The shadow player knows the track only through this MediaInfo: 60000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return track;
    }

    private ShadowMediaPlayer music()
    {
        // Valid only after the game has created its first player. Until then musicPlayer is null.
        return shadowOf(musicPlayer);
    }

    @Test
    public void musicPlaysLoopsPausesResumesAndChangesVolume() throws Exception
    {
        SoundManager sound = game().getSoundManager();
        String path = track().getPath();
        // loadMusic returns true for the registered track, and playMusic(true) starts it looping.
        assertEquals(true, fromGameThread(() -> sound.loadMusic(path)));
        onGameThread(() -> sound.playMusic(true));
        assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
        assertTrue(musicPlayer.isLooping());
        assertTrue(sound.isPlayingMusic());

        onGameThread(() -> sound.pauseMusic());
        assertEquals(ShadowMediaPlayer.State.PAUSED, music().getState());
        onGameThread(() -> sound.resumeMusic());
        assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
        // Volume 50 gives 0.5 on both channels, so the level is volume / 100.
        onGameThread(() -> sound.setMusicVolume(50));
        assertEquals(0.5f, music().getLeftVolume(), 0.001f);
        assertEquals(0.5f, music().getRightVolume(), 0.001f);

        // A path with no file makes loadMusic return false and leaves no music playing.
        assertEquals(false, fromGameThread(() -> sound.loadMusic(new File(documents(), "missing.ogg").getPath())));
        assertFalse(sound.isPlayingMusic());
    }

    @Test
    public void pauseAndLockedScreenSilenceMusicUntilResumeOrUnlock() throws Exception
    {
        SoundManager sound = game().getSoundManager();
        String path = track().getPath();
        onGameThread(() -> { sound.loadMusic(path); sound.setMusicVolume(50); sound.playMusic(true); });

        // Pausing the activity pauses the music and drops its volume to 0.2. Resuming brings back
        // playback at 0.5.
        host.controller.pause();
        assertTrue(GameHost.waitForCall("nativeOnPause"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, music().getState());
        assertEquals(0.2f, music().getLeftVolume(), 0.001f);
        host.controller.resume();
        // The first nativeOnResume comes from starting the game, so a count of 2 marks this
        // resume.
        assertTrue(GameHost.waitFor(() -> calls("nativeOnResume").size() == 2));
        assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
        assertEquals(0.5f, music().getLeftVolume(), 0.001f);

        Context app = RuntimeEnvironment.getApplication();
        // Screen off pauses the music. While the keyguard is locked, pausing and resuming the
        // activity (counts 2 and 3) leaves it paused.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        GameHost.run(50);
        assertEquals(ShadowMediaPlayer.State.PAUSED, music().getState());
        KeyguardManager keyguard = (KeyguardManager) host.activity().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        host.controller.pause();
        assertTrue(GameHost.waitFor(() -> calls("nativeOnPause").size() == 2));
        host.controller.resume();
        assertTrue(GameHost.waitFor(() -> calls("nativeOnResume").size() == 3));
        assertEquals(ShadowMediaPlayer.State.PAUSED, music().getState());

        shadowOf(keyguard).setKeyguardLocked(false);
        // Unlocking, followed by the user-present broadcast, starts the music again at volume 0.5.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        GameHost.run(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
        assertEquals(0.5f, music().getLeftVolume(), 0.001f);
    }
}
