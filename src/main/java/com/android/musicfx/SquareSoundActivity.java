/*
 * Runs a portrait screen of six sound-effect buttons plus an equalizer shortcut, and applies the
 * chosen effect to the calling player's audio session through ControlPanelEffect. A broadcast
 * receiver tracks wired-headset and Bluetooth A2DP state in isHeadOn and isBluetoothOn, and their
 * OR, isEffectOn, decides whether the grid is drawn enabled and whether taps do anything. A tap on
 * ACTION_UP records a button id, redraws the selection at once, and sends a message through the
 * Handler, which waits 200 ms before switching the effect so rapid taps collapse into one change.
 * Selection is tracked in three fields: mButtonId (-1 for the equalizer), preButtonId (the one
 * last drawn) and preEffectId (the one last applied). The selected button id and effect ordinal
 * persist in a SharedPreferences file keyed by the calling package, and lifecycle and click events
 * go to the usage-stats proxy.
 */
package com.android.musicfx;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.musicfx.ControlPanelEffect.Key;
import com.android.musicfx.utils.Utils;
import com.meizu.common.util.NavigationBarUtils;
import com.meizu.statsapp.v3.PkgType;
import com.meizu.statsapp.v3.UsageStatsProxy3;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SquareSoundActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "MusicFXSquareSoundActivity";

    ImageButton backToMusic;

    TextView tagTextView;
    TextView dialogTextView;
    Button equalizer;
    /**
     * Indexed by button id 0 to 5 in the order passed to initButtonUI: original, bass, live music,
     * 3D, human voice, more effects.
     */
    Button mButton[] = new Button[6];
    /**
     * Two labels per button, same indices as mButton; slot 0 is drawn brighter than slot 1 in the
     * normal state.
     */
    TextView mtextView[][] = new TextView[6][2];

    private final String NO_USE_HEADSET = "no_use_headset";
    public static final String NO_LONGER_PROMPT = "no_longer_prompt";

    private String mCallingPackageName;

    /**
     * ARGB colors; alpha 0xCC is 204 of 255 (about 80%), 0x99 is 153 (60%), 0xbb is 187 (about
     * 73%).
     */
    private final int COLOR_WHITE_TRANSPARECY_100 = 0xCCffffff;
    private final int COLOR_WHITE_TRANSPARECY_60 = 0x99ffffff;
    private final int COLOR_BULE_TRANSPARECY_100 = 0xff5D5ACE;
    private final int COLOR_BULE_TRANSPARECY_60 = 0xbb5D5ACE;

    /**
     * Handler message codes; WAITE starts the 200 ms delay and SET_EFFECT applies the effect. The
     * same value 0 is also passed as an argument to ControlPanelEffect.setParameterBoolean.
     */
    private final int WAITE = 0;
    private final int SET_EFFECT = 1;
    private Context mContext;
    /**
     * Selected button: 0 to 5 index mButton and mtextView, -1 means the equalizer is selected and
     * indexes neither array.
     */
    private int mButtonId;
    private int mSessionId;
    /**
     * Button last drawn as selected; setButtonBackground and setTextViewUI un-highlight it, so it
     * must still hold the old id when they run.
     */
    private int preButtonId = 0;
    /**
     * Button whose effect was last applied; setControlPanelEffect turns off keys[preEffectId]
     * before enabling the new key.
     */
    private int preEffectId = 0;
    private String buttonId = "buttonId";
    /**
     * True while a wired headset or Bluetooth A2DP output is active; when false, taps show a
     * prompt instead of changing the effect.
     */
    private boolean isEffectOn = false;
    private boolean isHeadOn = false;
    private boolean isBluetoothOn = false;
    /**
     * Preferences file named callingPackage + SquareSoundParameter; holds the selected button id,
     * the effect ordinal and the prompt flags.
     */
    private SharedPreferences sp;

    private boolean isRadioButtonChecked;

    private static final int DEFAULT_WIDTH_DP = 160;
    private final String pageName = "SquareSound";
    private final String pageEvent = "page_squareSound_event";
    private final String pageAction = "page_action";
    private final String pageOnCreate = "page_onCreate";
    private final String pageOnResume = "page_onResume";
    private final String pageOnStop = "page_onStop";
    private final String pageOnPause = "page_onPause";
    private final String clickEvent = "click_squareSound_event";
    private final String clickOriginal = "click_Original";
    private final String clickBass = "click_Bass";
    private final String clickLiveMusic = "click_LiveMusic";
    private final String clickEffect3D = "click_Effect3D";
    private final String clickPureVoice = "click_PureVoice";
    private final String clickMoreEffect = "click_More_Effect";
    /**
     * One map reused by every event; each report overwrites page_action and the click key, while
     * PackageName is set once in onCreate.
     */
    private final Map<String, String> properties = new HashMap<>();

    /**
     * Every resource lookup first applies a freshly defaulted Configuration (font scale 1) to the
     * activity's Resources, so the system font size setting does not change this layout.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();

        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return resources;
    }

    /**
     * Forces font scale 1 and maps the display's short side to a fixed densityDpi. Both mappings
     * give a 360 dp wide screen: 1080 px × 160 / 480 = 360 dp and 1440 × 160 / 640 = 360 dp.
     */
    public static void adjustConfiguration(Context context, Resources mRes) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outPoint  = new Point();
        display.getRealSize(outPoint);

        int width = 0;
        // Taking the smaller real dimension gives the portrait width whichever way the device is
        // held.
        if (outPoint.x < outPoint.y) {
            width = outPoint.x;
        } else {
            width = outPoint.y;
        }

        // The system density property (default 480) is only logged; it does not affect the result.
        int oldDensity = SystemProperties.getInt("ro.sf.lcd_density", 480);
        Configuration config = mRes.getConfiguration();
        Log.v(TAG, "[GJ_MUSICFX] adjustConfiguration: scale= " + config.fontScale + ", config.densityDpi = " + config.densityDpi + ", width = " + width+ ", density = " + oldDensity);
        config.fontScale = 1.0f;

        // Any other width, for example 720, keeps the current densityDpi and only the font scale
        // changes.
        if (width == 1080) {
            config.densityDpi = 480;
        } else if (width == 1440) {
            config.densityDpi = 640;
        }
        mRes.updateConfiguration(config, mRes.getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        adjustConfiguration(this, super.getResources());
        NavigationBarUtils.setNavigationBarColor(getWindow(),Color.BLACK,true);
        int textViewIds[][] = new int[][] {
                { R.id.origin_textview1, R.id.origin_textview2 },
                { R.id.bass_textview1, R.id.bass_textview2 },
                { R.id.env_textview1, R.id.env_textview2 },
                { R.id.effect3d_textview1, R.id.effect3d_textview2 },
                { R.id.pure_voice_textview1, R.id.pure_voice_textview2 },
                { R.id.more_effect_textview1, R.id.more_effect_textview2 }
        };

        // Headset, Bluetooth, play-state and audio-session actions all go to mReceiver, which is
        // registered as exported and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("com.android.music.playstatechanged");
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.android.musicfx.headset_plug");
        intentFilter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        registerReceiver(mReceiver,intentFilter,Context.RECEIVER_EXPORTED);

        mContext = this;
        setContentView(R.layout.activity_square_sound);
        // -4 is used when the launching intent carries no audio session extra.
        mSessionId = getIntent().getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -4);
        Log.i(TAG, "[c] onCreate() mSessionId = " + mSessionId);
        equalizer = findViewById(R.id.button_equalizer);
        backToMusic = findViewById(R.id.button_back);
        tagTextView = findViewById(R.id.string_tag);
        equalizer.setOnClickListener(this);
        backToMusic.setOnClickListener(this);
        initTextViewUI(textViewIds);
        initButtonUI(new int[] {
                R.id.button_original,
                R.id.button_bass,
                R.id.button_live_music,
                R.id.button_3d,
                R.id.button_human_voice,
                R.id.button_more_effect
        });
        // At this point isEffectOn is false and mButtonId is 0, so this only dims the grid and
        // does not reach sp, which is not assigned until further down.
        headsetChangeUI();
        mCallingPackageName = getCallingPackage();
        Log.i(TAG, "[jdoe_DEBUG] onCreate mCallingPackageName = " + mCallingPackageName);
        // Runs before ControlPanelEffect.initEffectsPreferences, so the player's preference file
        // may already be deleted when that call reads it.
        initEqData();
        ControlPanelEffect.initEffectsPreferences(mContext, mCallingPackageName, mSessionId);
        sp = getSharedPreferences(mCallingPackageName + ControlPanelEffect.SquareSoundParameter, Context.MODE_PRIVATE);
        // The usage-stats proxy must be initialised before the first onEvent call here and the
        // later getInstance() calls in onResume, onPause and onStop.
        UsageStatsProxy3.init(getApplication(), PkgType.APP, "APP_KEY_PLACEHOLDER");
        properties.put("PackageName", mCallingPackageName);
        properties.put(pageAction, pageOnCreate);
        properties.put(clickEvent, "null");
        UsageStatsProxy3.getInstance().onEvent(pageEvent, pageName, properties);
        ControlPanelReceiver.monitorEffectState(mContext, false);
    }

    @Override
    public void onClick(View v) {

        // Clicks for which Utils.isFastClick(300) reports true are dropped.
        if (!Utils.isFastClick(300)) {
            switch (v.getId()) {
                case R.id.button_back:
                    super.onBackPressed();
                    break;
                case R.id.button_equalizer:
                    Intent equalizerIntent = new Intent("android.media.action.DISPLAY_EQUALIZER");
                    Log.d(TAG, "onClick jdoe setParameterInt sessionId=" + mSessionId);
                    equalizerIntent.putExtra("mCallingPackageName", mCallingPackageName);
                    equalizerIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mSessionId);
                    // The equalizer screen is told to show its effect-state dialog unless the
                    // equalizer is already the selection (mButtonId -1).
                    equalizerIntent.putExtra("showEffectStateAlerDialog", mButtonId != -1);
                    startActivity(equalizerIntent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.i(TAG, "onTouch getAction = " + event.getAction());
        // Only ACTION_UP acts; DOWN and MOVE are still consumed by the return at the end, so the
        // buttons get no normal click handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isEffectOn) {
                switch (v.getId()) {
                    case R.id.button_original:
                        mButtonId = 0;
                        setEffect(ControlPanelEffect.Key.original_enabled);
                        // clickEventCount compares preButtonId with mButtonId, so it must run
                        // before preButtonId is updated below.
                        clickEventCount(clickOriginal);
                        Log.i(TAG, "[jdoe_DEBUG] setActivated mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
                        break;
                    case R.id.button_bass:
                        mButtonId = 1;
                        setEffect(ControlPanelEffect.Key.bassboost_enabled);
                        clickEventCount(clickBass);
                        Log.i(TAG, "[jdoe_DEBUG] setActivated mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
                        break;
                    case R.id.button_live_music:
                        mButtonId = 2;
                        setEffect(ControlPanelEffect.Key.env_enabled);
                        clickEventCount(clickLiveMusic);
                        Log.i(TAG, "[jdoe_DEBUG] setActivated mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
                        break;
                    case R.id.button_3d:
                        mButtonId = 3;
                        setEffect(ControlPanelEffect.Key.effect3d_enabled);
                        clickEventCount(clickEffect3D);
                        Log.i(TAG, "[jdoe_DEBUG] setActivated mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
                        break;
                    case R.id.button_human_voice:
                        mButtonId = 4;
                        setEffect(ControlPanelEffect.Key.humanvoice_enabled);
                        clickEventCount(clickPureVoice);
                        Log.i(TAG, "[jdoe_DEBUG] setActivated mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
                        break;
                    default:
                        break;
                }

                // Updated after setEffect has redrawn, because the redraw un-highlights the old
                // preButtonId.
                preButtonId = mButtonId;
            } else {
                // With no headset or Bluetooth output, a prompt is shown unless the user ticked
                // the do-not-remind box, which is stored under package + NO_LONGER_PROMPT +
                // NO_USE_HEADSET.
                boolean longerPrompt = sp.getBoolean(mCallingPackageName + NO_LONGER_PROMPT + NO_USE_HEADSET, false);
                if (!longerPrompt && !Utils.isFastClick(300)) {
                    showNoUseHeadSetAlerDialog();
                }
            }
        }


        // Returning true consumes every touch on these buttons.
        return true;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume setParameterBoolean onStart");
        super.onResume();
        // The calling package and its preference file are read again, because mReceiver can
        // replace mCallingPackageName while the activity is running.
        mCallingPackageName = getCallingPackage();
        sp = getSharedPreferences(mCallingPackageName + ControlPanelEffect.SquareSoundParameter, Context.MODE_PRIVATE);
        Log.i(TAG, "[jdoe_DEBUG] onResume mCallingPackageName = " + mCallingPackageName);
        properties.put(pageAction, pageOnResume);
        properties.put(clickEvent, "null");
        UsageStatsProxy3.getInstance().onEvent(pageEvent, pageName, properties);
        boolean longerPrompt = sp.getBoolean(mCallingPackageName + NO_LONGER_PROMPT, false);
        boolean tmpBackValue = sp.getBoolean(mCallingPackageName + Key.eq_back, false);
        // Restores the stored selection, 0 (original) if none; -1 means the equalizer was
        // selected.
        mButtonId = sp.getInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey + buttonId, 0);
        // Clears the eq_back flag only when the prompt is not suppressed, the flag is set, the
        // equalizer is selected and an output is on.
        if ((!longerPrompt) & tmpBackValue  & (mButtonId == -1) & isEffectOn) {
            sp.edit().putBoolean(mCallingPackageName + Key.eq_back, false).commit();
        }
        // The redraw un-highlights whatever preButtonId still holds before both trackers are
        // synced to the restored id.
        if (isEffectOn) {
            setButtonBackground();
            setTextViewUI();
            preButtonId = mButtonId;
            preEffectId = preButtonId;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged hasFocus: " + hasFocus);
        // Redraws each time the window regains focus, for example on return from the equalizer or
        // more-effects screen.
        if (hasFocus && isEffectOn) {
            setButtonBackground();
            setTextViewUI();
            // 当更多音效进行操作后，进入页面按键需要取消勾选
            if (mButtonId == 5) {
                mButtonId = 0;
            }
            // With id 5 mapped to 0 first, keys[preEffectId] later indexes a valid slot.
            preButtonId = mButtonId;
            preEffectId = preButtonId;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        properties.put(pageAction, pageOnPause);
        properties.put(clickEvent, "null");
        UsageStatsProxy3.getInstance().onEvent(pageEvent, pageName, properties);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        properties.put(pageAction, pageOnStop);
        properties.put(clickEvent, "null");
        UsageStatsProxy3.getInstance().onEvent(pageEvent, pageName, properties);
    }

    /**
     * Recomputes isEffectOn from the intent and AudioManager, then calls headsetChangeUI. For
     * play-state or session-open broadcasts from the calling package, it also reapplies the stored
     * effect to the session in the intent.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        private static final String ACTION_MUSIC_BLUETOOTH_STATECHANGE = "com.android.music.bluetooth_statechange";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            String packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
            boolean isPlaying= intent.getBooleanExtra("playing", false);
            boolean isOpenSession = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action);

            Log.i(TAG, "onReceive setParameterBoolean onReceive");

            Log.i(TAG, "onReceive action = " + action + ";");
            int bluetoothState = -1;
            // Custom plug action: wired state is always read from AudioManager, while the state
            // extra sets Bluetooth directly.
            if ("com.android.musicfx.headset_plug".equals(action)) {
                int state = intent.getIntExtra("state", -2);
                isHeadOn = am.isWiredHeadsetOn();

                // 2 means Bluetooth on and 0 means off; any other value, including the default -2,
                // falls back to asking AudioManager.
                if (state == 2) {
                    isBluetoothOn = true;
                } else if (state == 0){
                    isBluetoothOn = false;
                } else {
                    isBluetoothOn = am.isBluetoothA2dpOn();
                }
                Log.d(TAG, "isHeadOn: " + isHeadOn + "; isBluetoothOn: " + isBluetoothOn + "; state: " + state);
                isEffectOn = (isHeadOn || isBluetoothOn);
                headsetChangeUI();

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                Log.d(TAG, "isHeadOn: " + isHeadOn + "; isBluetoothOn: " + isBluetoothOn + "; state: " + bluetoothState);
                // Turning Bluetooth off or turning it off clears the flag, but turning it on does
                // not set it; that waits for an A2DP connection broadcast.
                if ((bluetoothState == BluetoothAdapter.STATE_OFF) || (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF)) {
                    isBluetoothOn = false;

                }

                isEffectOn = (isHeadOn || isBluetoothOn);
                headsetChangeUI();
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                                BluetoothProfile.STATE_DISCONNECTED);


                Log.d(TAG, "isHeadOn: " + isHeadOn + "; isBluetoothOn: " + isBluetoothOn + "; state: " + state);
                // Connecting and disconnecting states are ignored, so the UI changes only once a
                // connection settles.
                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                    isBluetoothOn = (state == BluetoothProfile.STATE_CONNECTED);

                    isEffectOn = (isHeadOn || isBluetoothOn);
                    headsetChangeUI();
                }

            }else if ("com.android.music.playstatechanged".equals(action)) {

                // The EXTRA_STATE value read here is only logged; both outputs are queried from
                // AudioManager.
                bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                isHeadOn = am.isWiredHeadsetOn();

                isBluetoothOn = am.isBluetoothA2dpOn();
                Log.d(TAG, "isHeadOn: " + isHeadOn + "; isBluetoothOn: " + isBluetoothOn + "; state: " + bluetoothState);
                isEffectOn = (isHeadOn || isBluetoothOn);
                headsetChangeUI();

            }
            // Actions with no branch above, such as ACTION_HEADSET_PLUG or ACL events, still reach
            // this check. Only broadcasts naming the calling package, and either reporting
            // playback or opening a session, reapply the effect.
            if ((isPlaying || isOpenSession) && mCallingPackageName.equals(packageName)) {
                sp = getSharedPreferences(mCallingPackageName + ControlPanelEffect.SquareSoundParameter, Context.MODE_PRIVATE);
                int ordinal = sp.getInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey, Key.original_enabled.ordinal());
                // The effect is stored as a Key ordinal, so reordering the Key enum changes which
                // effect a stored value means.
                Key key = Key.values()[ordinal];
                mSessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -4);
                Log.i(TAG, "[jdoe_DDEBUG] onReceive() mSessionId = " + mSessionId);
                // The session from the intent becomes the current one, and the stored effect is
                // enabled or disabled to match isEffectOn.
                if (intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME) != null) {
                    mCallingPackageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
                    ControlPanelEffect.setParameterBoolean(mContext, mCallingPackageName, mSessionId, key, WAITE , isEffectOn);
                }
            }
        }
    };

    /**
     * Created without a Looper, so it uses the creating thread's, the main thread here; messages
     * run on the same thread as touches and broadcasts.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Applies the effect for the button selected when the delay ends, then records it
                // in preEffectId so the next change knows which effect to turn off.
                case SET_EFFECT:
                    Key key = (Key) msg.obj;
                    Log.i(TAG, "SET_EFFECT msg.obj = " + msg.obj);
                    setControlPanelEffect(key);
                    preEffectId = mButtonId;
                    handler.removeMessages(SET_EFFECT);
                    break;

                // Debounce: any pending SET_EFFECT is cancelled and a new one is posted 200 ms
                // later. If bass and then 3D are tapped within 200 ms, only 3D is applied, and
                // preEffectId goes straight from 0 to 3.
                case WAITE:
                    handler.removeMessages(SET_EFFECT);
                    Message m = new Message();
                    m.what = SET_EFFECT;
                    m.obj = msg.obj;
                    handler.sendMessageDelayed(m, 200);
                    break;
            }
        }
    };

    /**
     * The UI is updated at once; the audio change is deferred through the WAITE message.
     */
    private void setEffect(Key key){

        setButtonBackground();
        setTextViewUI();
        Log.i(TAG, "setEffect updateUIEnabled, mSessionId = " + mSessionId);
        Message m = new Message();
        m.obj = key;
        m.what = WAITE;
        handler.sendMessage(m);
    }

    /**
     * keys lines up with button ids 0 to 4, so keys[preEffectId] names the effect applied last.
     */
    private void setControlPanelEffect(Key key) {
        Key keys[] = new Key[] {
                Key.original_enabled,
                Key.bassboost_enabled,
                Key.env_enabled,
                Key.effect3d_enabled,
                Key.humanvoice_enabled
        };
        Log.d(TAG, "[jdoe_DEBUG_765710] Key = " + key + "; mButtonId: " + mButtonId + "; preButtonId: " + preEffectId);
        // Nothing changes when the chosen button is already the applied one, for example a
        // repeated tap on bass.
        if (mButtonId != preEffectId) {
            // Coming from the equalizer: the EQ is switched off in ControlPanelEffect (skipped for
            // human voice) and in the player's preferences, then the new effect is enabled.
            if (preEffectId == -1) {
                Log.d(TAG, "[jdoe_DEBUG_765710] Key = " + key + "; mCallingPackageName = " + mCallingPackageName);
                if (key != Key.humanvoice_enabled) {
                    ControlPanelEffect.setEQ(mCallingPackageName, mSessionId, false);
                }
                closeEQ();
                ControlPanelEffect.setParameterBoolean(mContext, mCallingPackageName, mSessionId, key, WAITE, true);
                sp.edit().putInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey, key.ordinal()).commit();
            } else {
                Log.d(TAG, "[jdoe_DEBUG_765710] Key = " + key + "; mCallingPackageName = " + mCallingPackageName);
                // Switching between two effects: the old key is disabled before the new one is
                // enabled, and the new key's ordinal is saved for mReceiver to restore.
                ControlPanelEffect.setParameterBoolean(mContext, mCallingPackageName, mSessionId, keys[preEffectId], WAITE, false);
                ControlPanelEffect.setParameterBoolean(mContext, mCallingPackageName, mSessionId, key, WAITE, true);
                sp.edit().putInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey, key.ordinal()).commit();
            }
        }
    }

    /**
     * Persists mButtonId and moves the highlight from preButtonId to mButtonId.
     */
    private void setButtonBackground() {
        Log.i(TAG, "setButtonBackground setActivated mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
        sp.edit().putInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey + buttonId, mButtonId).commit();

        // The equalizer has no slot in mButton, so with -1 only its background changes and the
        // previous button is cleared.
        if (mButtonId == -1) {
            setEqualizerBackground(true);

            // Equalizer's id is -1, and others' id is greater than -1
            // In order to solve ArrayIndexOutOfBound exception at set
            // button's background,  we must deal with equalizer's
            // background.
            if (preButtonId != -1) {
                mButton[preButtonId].setActivated(false);
            }

        } else {
            // Coming from the equalizer: it is switched off and button 0 is cleared before the new
            // button is activated.
            if (preButtonId == -1) {
                setEqualizerBackground(false);
                mButton[0].setActivated(false);
                mButton[mButtonId].setActivated(true);
            } else {
                mButton[preButtonId].setActivated(false);
                mButton[mButtonId].setActivated(true);
            }
        }
    }

    /**
     * true selects the ic_edit_prd drawable, false ic_edit_press.
     */
    private void setEqualizerBackground(boolean turnOn) {
        if (turnOn) {
            equalizer.setBackgroundResource(R.drawable.ic_edit_prd);
        } else {
            equalizer.setBackgroundResource(R.drawable.ic_edit_press);
        }
    }

    /**
     * The more-effects button gets no touch listener, so it never reaches onTouch and never gets a
     * selection id there.
     */
    private void initButtonUI(int[] args) {
        for (int i = 0; i < args.length; i++) {
            mButton[i] = findViewById(args[i]);
            if (args[i] != R.id.button_more_effect) {
                mButton[i].setOnTouchListener(this);
            }
        }
    }

    /**
     * Starts every label in the normal white colors; setTextViewUI and headsetChangeUI recolor
     * them later.
     */
    private void initTextViewUI(int[][] textId) {
        for (int j = 0; j < textId.length; j++) {
            mtextView[j][0] = findViewById(textId[j][0]);
            mtextView[j][1] = findViewById(textId[j][1]);
            mtextView[j][0].setTextColor(COLOR_WHITE_TRANSPARECY_100);
            mtextView[j][1].setTextColor(COLOR_WHITE_TRANSPARECY_60);
        }
    }

    /**
     * Mirrors setButtonBackground for the labels: the previous button returns to white and the
     * selected one turns blue; the equalizer has no labels, so -1 only resets the previous one.
     */
    private void setTextViewUI() {
        Log.i(TAG, "setTextViewUI mButtonId = " + mButtonId + ", preButtonId = " + preButtonId);
        if (mButtonId == -1) {
            if (preButtonId != -1) {
                mtextView[preButtonId][0].setTextColor(COLOR_WHITE_TRANSPARECY_100);
                mtextView[preButtonId][1].setTextColor(COLOR_WHITE_TRANSPARECY_60);
            }

        } else {
            if (preButtonId == -1) {
                mtextView[0][0].setTextColor(COLOR_WHITE_TRANSPARECY_100);
                mtextView[0][1].setTextColor(COLOR_WHITE_TRANSPARECY_60);
                mtextView[mButtonId][0].setTextColor(COLOR_BULE_TRANSPARECY_100);
                mtextView[mButtonId][1].setTextColor(COLOR_BULE_TRANSPARECY_60);
            } else {
                mtextView[preButtonId][0].setTextColor(COLOR_WHITE_TRANSPARECY_100);
                mtextView[preButtonId][1].setTextColor(COLOR_WHITE_TRANSPARECY_60);
                mtextView[mButtonId][0].setTextColor(COLOR_BULE_TRANSPARECY_100);
                mtextView[mButtonId][1].setTextColor(COLOR_BULE_TRANSPARECY_60);
            }
        }
    }

    /**
     * Redraws the grid after an output change and, when an output is on, reloads and redraws the
     * stored selection.
     */
    private void headsetChangeUI() {

        if (mButtonId != -1) {
            mButton[mButtonId].setActivated(isEffectOn);
        } else {
            setEqualizerBackground(isEffectOn);
            // Stores -1 again so the equalizer selection survives while no output is connected.
            sp.edit().putInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey + buttonId, -1).commit();
        }

        // Every button and both its labels are reset on each call; the selection colors are
        // painted afterwards by setTextViewUI.
        for (int i = 0; i < mButton.length; i++) {
            if (isEffectOn) {
                mButton[i].getBackground().setAlpha(255);
                mtextView[i][0].setTextColor(COLOR_WHITE_TRANSPARECY_100);
                mtextView[i][1].setTextColor(COLOR_WHITE_TRANSPARECY_60);

            } else {
                // 153 is 60% of 255, which dims the buttons while no output is connected.
                mButton[i].getBackground().setAlpha(153);
                mtextView[i][0].setTextColor(COLOR_WHITE_TRANSPARECY_60);
                mtextView[i][1].setTextColor(COLOR_WHITE_TRANSPARECY_60);
            }


        }

        // The stored id is read and drawn before both trackers are synced, so the redraw
        // un-highlights the button that preButtonId still held.
        if (isEffectOn) {
            String sqs = getResources().getString(R.string.str_tag_enabled);
            tagTextView.setText(sqs);
            Log.d(TAG, "onReceive str_tag_enabled:" + sqs);
            mButtonId = sp.getInt(mCallingPackageName + ControlPanelEffect.SquareSoundKey + buttonId, 0);

            setButtonBackground();
            setTextViewUI();
            preButtonId = mButtonId;
            preEffectId = preButtonId;
        } else {
            String sqs = getResources().getString(R.string.str_tag_disabled);
            tagTextView.setText(sqs);
            Log.d(TAG, "onReceive str_tag_disabled:" + sqs);
        }
    }

    /**
     * Reports a click to the usage-stats proxy and clears page_action, so the shared map describes
     * only this click.
     */
    private void clickEventCount(String event) {

        // A repeat tap on the selected button is not reported; a more-effects click is always
        // reported.
        if (preButtonId != mButtonId | event.equals(clickMoreEffect)) {

            properties.put(clickEvent, event);
            properties.put(pageAction, "null");
            Log.i(TAG, "[jdoe_DEBUG] [EVENT_REPORT] clickEvent = " + event);
            UsageStatsProxy3.getInstance().onEvent(clickEvent, pageName, properties);
        }
    }

    /**
     * Rounds to the nearest pixel: 333 dp at density 3.0 gives 999 + 0.5, truncated to 999, and 75
     * dp gives 225.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shows a bottom dialog saying no headset is in use, with a do-not-remind box. The box's state
     * is saved when the dialog is confirmed or closed with Back.
     */
    private void showNoUseHeadSetAlerDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        // The content view is replaced only after show(), because AlertDialog installs its own
        // layout when it is first shown.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_normal_layout);
        window.setGravity(Gravity.BOTTOM);


        WindowManager.LayoutParams attrs = window.getAttributes();
        // Width 333 dp, raised 75 dp from the bottom edge, converted for the current density.
        attrs.width = dip2px(mContext,333);
        attrs.y = dip2px(mContext,75);
        window.setAttributes(attrs);

        RelativeLayout dialogLayout = window
                .findViewById(R.id.dialog_layout);
        final RadioButton radioButton = window.findViewById(R.id.radio_button);
        Button btn_comfirm = window.findViewById(R.id.btn_comfirm);

        dialogTextView = window.findViewById(R.id.dialog_text_view);
        dialogTextView.setText(getString(R.string.str_alert_dialog_square_sound_no_use_heaset));

        isRadioButtonChecked = radioButton.isChecked();

        // Back also saves the box's state, so the preference is saved whichever way the user
        // leaves.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d(TAG, "[jdoe_DEBUG] showNoUseHeadSetAlerDialog() KeyEvent.KEYCODE_BACK");
                    sp.edit().putBoolean(mCallingPackageName + NO_LONGER_PROMPT + NO_USE_HEADSET, radioButton.isChecked()).commit();
                }
                // Returning false lets the dialog still handle Back and close.
                return false;
            }

        });

        // A RadioButton cannot be unchecked by tapping, so the click flips it against
        // isRadioButtonChecked: unchecked becomes checked, and checked (left unchanged by the tap)
        // becomes unchecked.
        radioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                radioButton.setChecked(!isRadioButtonChecked);
                isRadioButtonChecked = radioButton.isChecked();
                Log.d(TAG, "[jdoe_DEBUG] isRadioButtonChecked = " + isRadioButtonChecked);
            }
        });

        btn_comfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The same key is read in onTouch to decide whether to show this prompt again.
                sp.edit().putBoolean(mCallingPackageName + NO_LONGER_PROMPT + NO_USE_HEADSET, radioButton.isChecked()).commit();
                dialog.dismiss();
            }
        });
    }

    /**
     * Writes to the player's own preference file (named just by the package), not to sp.
     */
    private void closeEQ() {
        getSharedPreferences(mCallingPackageName, Context.MODE_PRIVATE).edit().putBoolean(Key.global_enabled.toString(), false).commit();
    }

    /**
     * Scans stored equalizer preset strings in the player's preference file. The first value that
     * is non-empty and shorter than 20 characters makes it delete that whole XML file.
     */
    private void initEqData() {
        Log.d(TAG, "[jdoe_DEBUG] initEqData()");
        SharedPreferences playerPrefs = mContext.getSharedPreferences(mCallingPackageName, Context.MODE_PRIVATE);
        String key[] = {
                "eq_custom",
                "eq_pop",
                "eq_rock",
                "eq_rock",
                "eq_jazz"
        };
        for (int i = 0; i < key.length; i++) {
            String save_eq =  playerPrefs.getString(key[i], null);
            Log.d(TAG, "[jdoe_DEBUG] saveEq = " + save_eq);
            if (save_eq != null && !save_eq.isEmpty() && save_eq.length() < 20) {
                // /data/data/com.android.musicfx/shared_prefs/com.netease.cloudmusic.xml
                Log.d(TAG, "[jdoe_DEBUG] "+"/data/data/" + mContext.getPackageName()
                                + "/shared_prefs/" + mCallingPackageName+ ".xml");
                File sp_dir = new File("/data/data/" + mContext.getPackageName()
                            + "/shared_prefs/" + mCallingPackageName+ ".xml");
                // Stops after the first successful delete; if the delete fails, the next preset
                // key is checked.
                boolean flag = EqualizerUtils.deleteCache(sp_dir);
                Log.d(TAG, "[jdoe_DEBUG] flag = " + flag);
                if (flag) {
                    return;
                }
            }
        }
    }

    public int mzNightModeUseOf() {
        return 0;
    }

}
