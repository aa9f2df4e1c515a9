/*
 * Robolectric tests that drive SquareSoundActivity the way a music player would. open() starts the
 * screen with the player's package and a session number and lets the main looper run; each test
 * then taps buttons, sends output broadcasts or steps the lifecycle through controller, moves the
 * looper clock, and checks the views, both prefs files, the effects cached by ControlPanelEffect,
 * the dialogs and started activities, and the events kept by the usage-statistics stub. Effects
 * and the last tap time are static, so each test gets its own session number and a reset tap clock
 * before it runs.
 */
package com.android.musicfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.android.musicfx.ControlPanelEffect.Key;
import com.android.musicfx.utils.Utils;
import com.meizu.statsapp.v3.UsageStatsProxy3;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SquareSoundActivityTest {

    /**
     * The player's package: the screen's calling package, the name of its prefs file and the
     * prefix of the screen's own keys.
     */
    private static final String PLAYER = "com.example.player";
    /**
     * ARGB text colours: white at alpha 0xCC for labels while effects can apply, at 0x99 while
     * they cannot, and opaque blue for the chosen effect's label.
     */
    private static final int WHITE = 0xCCffffff;
    private static final int WHITE_60 = 0x99ffffff;
    private static final int BLUE = 0xff5D5ACE;
    // ControlPanelEffect keeps its effects per session for the whole run, so each test has its own.
    private static int sNextSession = 100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so the first test gets session 110, the next 120, and
     * so on; the gap leaves room for the session + 1 used when a player opens a second session.
     */
    private final int session = sNextSession += 10;
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Kept so tests can pause, resume and refocus the same activity after open().
     */
    private ActivityController<SquareSoundActivity> controller;

    // Robolectric starts each test's clock anew, while the last tap time is static.
    @Before
    public void forgetTheLastTap() throws Exception {
        Field lastClickTime = Utils.class.getDeclaredField("sLastClickTime");
        lastClickTime.setAccessible(true);
        // With Long.MIN_VALUE the next isFastClick compares against MIN_VALUE + interval, still
        // far below any clock reading, so it reports a slow tap.
        lastClickTime.setLong(null, Long.MIN_VALUE);
    }

    /**
     * The headset state is set before the build so the first output check finds it; setup() runs
     * create, start and resume, and idle(0) then runs what they posted for now.
     */
    private SquareSoundActivity open(boolean headset) {
        am.setWiredHeadsetOn(headset);
        Intent intent = new Intent(app, SquareSoundActivity.class)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, PLAYER);
        controller = Robolectric.buildActivity(SquareSoundActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(PLAYER);
        controller.setup();
        idle(0);
        return controller.get();
    }

    private static void idle(long ms) {
        // The main looper is paused under Robolectric: this moves its clock on and runs each task
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // A tap well apart from the last one, then the 200 ms the screen waits before applying an effect.
    private static void touch(SquareSoundActivity activity, int id) {
        idle(1000);
        // An ACTION_UP alone is enough for the screen to take a touch as a tap, as the tests here
        // rely on.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(300);
    }

    private void broadcast(Intent intent) {
        // Receivers the screen registered run on the main looper, so nothing happens until it
        // idles.
        app.sendBroadcast(intent);
        idle(0);
    }

    private SharedPreferences screenPrefs() {
        // The screen's own prefs file: PLAYER + SquareSoundKey + "buttonId" holds the selected
        // button's index (1 for bass; tests write -1 to clear it), and PLAYER + SquareSoundKey the
        // ordinal of the Key last applied.
        return app.getSharedPreferences(PLAYER + ControlPanelEffect.SquareSoundParameter, Context.MODE_PRIVATE);
    }

    private boolean on(int audioSession, Key key) {
        // Asking creates the effect if the session has none yet; a new AudioEffect starts
        // disabled, so that reads as off, and keys without an effect read as off too.
        AudioEffect effect = ControlPanelEffect.getEffect(audioSession, key);
        return effect != null && effect.getEnabled();
    }

    private static String tag(SquareSoundActivity activity) {
        return ((TextView) activity.findViewById(R.id.string_tag)).getText().toString();
    }

    private static int colour(SquareSoundActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static int alpha(SquareSoundActivity activity, int id) {
        return activity.findViewById(id).getBackground().getAlpha();
    }

    private void assertEffectsOn(SquareSoundActivity activity, boolean enabled) {
        // Checks the three marks of the enabled state: the tag text, the bass button's background
        // alpha (255 against 153) and the bass label's colour.
        assertEquals(app.getString(enabled ? R.string.str_tag_enabled : R.string.str_tag_disabled), tag(activity));
        assertEquals(enabled ? 255 : 153, alpha(activity, R.id.button_bass));
        assertEquals(enabled ? WHITE : WHITE_60, colour(activity, R.id.bass_textview1));
    }

    @Test
    public void openingFromPlayerSetsUpPrefsAndAsksForTheOutput() {
        // global_enabled set beforehand shows initEffectsPreferences keeps a stored value rather
        // than resetting it to false.
        app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE).edit().putBoolean(Key.global_enabled.toString(), true).commit();
        SquareSoundActivity activity = open(true);

        SharedPreferences playerPrefs = app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE);
        assertTrue(playerPrefs.getBoolean(Key.original_enabled.toString(), false));
        assertFalse(playerPrefs.getBoolean(Key.bassboost_enabled.toString(), true));
        assertTrue(playerPrefs.getBoolean(Key.global_enabled.toString(), false));
        // The first broadcast is the one sent at start: state 0, as Bluetooth is off, while the
        // wired headset still lets the effects apply, as checked below.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.musicfx.headset_plug", sent.getAction());
        assertEquals(0, sent.getIntExtra("state", -1));
        assertEffectsOn(activity, true);
        assertTrue(activity.findViewById(R.id.button_original).isActivated());
        // After setup the two newest events are the create and resume pages, in that order.
        assertEquals("page_onCreate", lastEvents(2).get(0).properties.get("page_action"));
    }

    @Test
    public void outputChangesEnableAndDisableTheEffects() {
        SquareSoundActivity activity = open(false);
        assertEffectsOn(activity, false);

        // State 2 means Bluetooth audio connected; the adapter being switched off then disables
        // the effects again.
        broadcast(new Intent("com.android.musicfx.headset_plug").putExtra("state", 2));
        assertEffectsOn(activity, true);

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEffectsOn(activity, false);
    }

    @Test
    public void eachOutputBroadcastReadsItsOwnSource() {
        SquareSoundActivity activity = open(false);
        // The A2DP connection broadcast is judged by its own EXTRA_STATE, while AudioManager here
        // still reports no Bluetooth.
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertEffectsOn(activity, true);
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        assertEffectsOn(activity, false);
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));

        // state 0 means no Bluetooth, and no wired headset is on
        broadcast(new Intent("com.android.musicfx.headset_plug").putExtra("state", 0));
        assertEffectsOn(activity, false);

        // any other state asks AudioManager for Bluetooth
        am.setBluetoothA2dpOn(true);
        // State 1 is neither 0 nor 2, so the answer comes from AudioManager, switched on just
        // before.
        broadcast(new Intent("com.android.musicfx.headset_plug").putExtra("state", 1));
        assertEffectsOn(activity, true);

        am.setBluetoothA2dpOn(false);
        am.setWiredHeadsetOn(true);
        // The play-state broadcast carries no extras and Bluetooth was switched off just before,
        // so the result follows the wired headset alone.
        broadcast(new Intent("com.android.music.playstatechanged"));
        assertEffectsOn(activity, true);
        am.setWiredHeadsetOn(false);
        broadcast(new Intent("com.android.music.playstatechanged"));
        assertEffectsOn(activity, false);
    }

    @Test
    public void touchingAnEffectWithHeadsetAppliesItOnTheSession() {
        SquareSoundActivity activity = open(true);
        // Dispatched without touch() so the state can be seen before the 200 ms delay runs:
        // selection, colours and buttonId change at once, the effect not yet.
        activity.findViewById(R.id.button_bass).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        assertTrue(activity.findViewById(R.id.button_bass).isActivated());
        assertFalse(activity.findViewById(R.id.button_original).isActivated());
        assertEquals(BLUE, colour(activity, R.id.bass_textview1));
        assertEquals(WHITE, colour(activity, R.id.origin_textview1));
        assertEquals(1, screenPrefs().getInt(PLAYER + ControlPanelEffect.SquareSoundKey + "buttonId", 0));
        assertFalse(on(session, Key.bassboost_enabled));

        // After the delay the bass effect is on, its ordinal stored as the applied Key, and the
        // player's flags moved from original to bass.
        idle(200);
        assertTrue(on(session, Key.bassboost_enabled));
        assertEquals(Key.bassboost_enabled.ordinal(), screenPrefs().getInt(PLAYER + ControlPanelEffect.SquareSoundKey, -1));
        assertTrue(app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE).getBoolean(Key.bassboost_enabled.toString(), false));
        assertFalse(app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE).getBoolean(Key.original_enabled.toString(), true));
    }

    @Test
    public void onlyTheLastTouchedEffectStaysOn() {
        SquareSoundActivity activity = open(true);
        // Each touch() waits a second first, so no tap here counts as fast.
        touch(activity, R.id.button_live_music);
        touch(activity, R.id.button_3d);
        touch(activity, R.id.button_human_voice);

        assertFalse(on(session, Key.env_enabled));
        assertFalse(on(session, Key.effect3d_enabled));
        // Human voice is read through the session's Equalizer, which getEffect shares with
        // global_enabled.
        assertTrue(on(session, Key.humanvoice_enabled));

        touch(activity, R.id.button_original);
        // original_enabled has no effect object, so choosing it shows only as the stored ordinal,
        // with human voice switched off.
        assertFalse(on(session, Key.humanvoice_enabled));
        assertEquals(Key.original_enabled.ordinal(), screenPrefs().getInt(PLAYER + ControlPanelEffect.SquareSoundKey, -1));
    }

    @Test
    public void leavingTheEqualizerTurnsItOffExceptForHumanVoice() {
        // Sets up a return from the equalizer: no button selected, the equalizer flag on in the
        // player's prefs and the Equalizer on for the session.
        screenPrefs().edit().putInt(PLAYER + ControlPanelEffect.SquareSoundKey + "buttonId", -1).commit();
        app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE).edit().putBoolean(Key.global_enabled.toString(), true).commit();
        ControlPanelEffect.setEQ(PLAYER, session, true);
        SquareSoundActivity activity = open(true);

        touch(activity, R.id.button_human_voice);
        // Human voice keeps the shared Equalizer on, while the player's global_enabled flag is
        // cleared.
        assertTrue(on(session, Key.global_enabled));
        assertFalse(app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE).getBoolean(Key.global_enabled.toString(), true));

        screenPrefs().edit().putInt(PLAYER + ControlPanelEffect.SquareSoundKey + "buttonId", -1).commit();
        // Clearing the selection and cycling pause, resume and focus makes the screen read its
        // prefs afresh before the next touch.
        controller.pause().resume().windowFocusChanged(true);
        touch(activity, R.id.button_bass);
        // Any other effect turns the shared Equalizer off.
        assertFalse(on(session, Key.global_enabled));
        assertTrue(on(session, Key.bassboost_enabled));
    }

    @Test
    public void touchingWithoutHeadsetPromptsUntilTheUserSaysNoMore() {
        SquareSoundActivity activity = open(false);
        touch(activity, R.id.button_bass);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.str_alert_dialog_square_sound_no_use_heaset),
                ((TextView) dialog.findViewById(R.id.dialog_text_view)).getText().toString());
        // With no output connected the bass effect is not applied; the dialog asks instead.
        assertFalse(on(session, Key.bassboost_enabled));
        // Ticking the radio button and confirming stores the choice not to prompt again, so the
        // second touch opens no dialog and the count stays at one.
        dialog.findViewById(R.id.radio_button).performClick();
        dialog.findViewById(R.id.btn_comfirm).performClick();
        assertFalse(dialog.isShowing());

        touch(activity, R.id.button_bass);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backKeyOnThePromptSavesTheRadioChoice() {
        SquareSoundActivity activity = open(false);
        // The key under which the screen keeps the no-longer-prompt choice in its own prefs.
        String noLongerPrompt = PLAYER + SquareSoundActivity.NO_LONGER_PROMPT + "no_use_headset";
        touch(activity, R.id.button_3d);
        // Back without the radio ticked stores false, so the next touch prompts again, as the
        // count of two shows.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screenPrefs().getBoolean(noLongerPrompt, true));

        touch(activity, R.id.button_3d);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radio_button).performClick();
        // Back with the radio ticked stores true.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screenPrefs().getBoolean(noLongerPrompt, false));
    }

    @Test
    public void equalizerButtonOpensTheEqualizerForThisSession() {
        SquareSoundActivity activity = open(true);
        idle(1000);
        activity.findViewById(R.id.button_equalizer).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The equalizer is opened with the player's package, the session and a flag asking it to
        // show the effect-state dialog.
        assertEquals("android.media.action.DISPLAY_EQUALIZER", started.getAction());
        assertEquals(PLAYER, started.getStringExtra("mCallingPackageName"));
        assertEquals(session, started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        assertTrue(started.getBooleanExtra("showEffectStateAlerDialog", false));
    }

    @Test
    public void aSecondTapWithin300msIsIgnored() {
        SquareSoundActivity activity = open(true);
        idle(1000);
        activity.findViewById(R.id.button_equalizer).performClick();
        idle(100);
        activity.findViewById(R.id.button_equalizer).performClick();
        idle(400);
        activity.findViewById(R.id.button_equalizer).performClick();

        int started = 0;
        while (shadowOf(activity).getNextStartedActivity() != null) {
            started++;
        }
        assertEquals(2, started);

        // The edge: the last call was at t+500, so t+799 is under t+800 and fast; that call moves
        // the mark to t+799, and t+1099 is not under t+1099, so exactly 300 ms apart counts as
        // slow.
        idle(299);
        assertTrue(Utils.isFastClick(300));
        idle(300);
        assertFalse(Utils.isFastClick(300));
    }

    @Test
    public void backButtonFinishesTheScreen() {
        SquareSoundActivity activity = open(true);
        idle(1000);
        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newSessionOfThePlayerGetsTheStoredEffect() {
        SquareSoundActivity activity = open(true);
        // Live music is now the stored choice for PLAYER.
        touch(activity, R.id.button_live_music);
        int newSession = session + 1;

        // A session opened by another package gets nothing from PLAYER's choice.
        broadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.other.player").putExtra(AudioEffect.EXTRA_AUDIO_SESSION, newSession));
        assertFalse(on(newSession, Key.env_enabled));

        // The same session opened by PLAYER gets live music applied once the broadcast is
        // delivered.
        broadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, PLAYER).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, newSession));
        assertTrue(on(newSession, Key.env_enabled));
    }

    @Test
    public void resumeAndFocusBringTheSelectionBackFromPrefs() {
        screenPrefs().edit().putInt(PLAYER + ControlPanelEffect.SquareSoundKey + "buttonId", 5).commit();
        SquareSoundActivity activity = open(true);
        controller.windowFocusChanged(true);
        // "more effect" (5) is not an effect of this screen: the next touch switches from original
        touch(activity, R.id.button_bass);
        assertTrue(on(session, Key.bassboost_enabled));

        // With eq_back set and the selection cleared, resume clears eq_back and shows no
        // selection: bass loses its highlight and its blue label.
        screenPrefs().edit().putInt(PLAYER + ControlPanelEffect.SquareSoundKey + "buttonId", -1)
                .putBoolean(PLAYER + Key.eq_back, true).commit();
        controller.pause().resume();
        assertFalse(screenPrefs().getBoolean(PLAYER + Key.eq_back, true));
        assertFalse(activity.findViewById(R.id.button_bass).isActivated());
        assertEquals(WHITE, colour(activity, R.id.bass_textview1));
    }

    @Test
    public void pageAndClickEventsReachUsageStats() {
        SquareSoundActivity activity = open(true);
        touch(activity, R.id.button_bass);
        controller.pause().stop();

        // Create, resume, the bass click, pause and stop, each carrying the player's package; the
        // click's page_action is the text "null".
        List<UsageStatsProxy3.Event> events = lastEvents(5);
        String[] actions = { "page_onCreate", "page_onResume", "null", "page_onPause", "page_onStop" };
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], events.get(i).properties.get("page_action"));
            assertEquals(PLAYER, events.get(i).properties.get("PackageName"));
        }
        // The click is recorded under its own event name, with the button as the value.
        assertEquals("click_squareSound_event", events.get(2).name);
        assertEquals("click_Bass", events.get(2).properties.get("click_squareSound_event"));
    }

    /**
     * Takes the newest count events from the stub, so events recorded earlier in the same run
     * don't shift the indices; with fewer than count recorded, subList throws.
     */
    private static List<UsageStatsProxy3.Event> lastEvents(int count) {
        List<UsageStatsProxy3.Event> events = UsageStatsProxy3.getInstance().getEvents();
        return events.subList(events.size() - count, events.size());
    }

    @Test
    public void shortStoredPresetMeansCorruptPrefsAreDeleted() {
        // A stored preset of three values counts as corrupt: the screen logs the path of the
        // player's prefs file, which the check looks for.
        app.getSharedPreferences(PLAYER, Context.MODE_PRIVATE).edit().putString("eq_pop", "0,0,0").commit();
        open(true);
        assertTrue(ShadowLog.getLogsForTag("MusicFXSquareSoundActivity").stream()
                .anyMatch(log -> log.msg.endsWith("/shared_prefs/" + PLAYER + ".xml")));
    }

    @Test
    public void deleteCacheDeletesOnlyWhatIsThere() throws Exception {
        File prefs = folder.newFile(PLAYER + ".xml");
        // File.delete gives true when the file was there and removed, false when it is already
        // gone.
        assertTrue(EqualizerUtils.deleteCache(prefs));
        assertFalse(prefs.exists());
        assertFalse(EqualizerUtils.deleteCache(prefs));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxxhdpi")
    public void wideScreenGetsItsDensityAndFontScaleOne() {
        Resources res = app.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.fontScale = 1.3f;
        config.densityDpi = 320;
        res.updateConfiguration(config, res.getDisplayMetrics());

        // adjustConfiguration puts font scale back to 1 and density back to 640; dip2px then gives
        // 10 dp × 640 / 160 = 40 px.
        SquareSoundActivity.adjustConfiguration(app, res);
        assertEquals(1.0f, res.getConfiguration().fontScale, 0f);
        assertEquals(640, res.getConfiguration().densityDpi);
        assertEquals(40, SquareSoundActivity.dip2px(app, 10));
        // The screen asks for an opaque black navigation bar; the NavigationBarUtils stub passes
        // the colour straight to the window.
        assertEquals(0xFF000000, open(true).getWindow().getNavigationBarColor());
    }
}
