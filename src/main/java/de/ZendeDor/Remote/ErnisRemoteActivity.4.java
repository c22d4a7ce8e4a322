package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.daap.Speaker;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main playback control screen. Widgets and connection state are kept in static fields, and
 * onCreate rebuilds them each time.
 */
public class ErnisRemoteActivity extends Activity {

    /**
     * Class.toString() adds a "class " prefix before the full name.
     */
    public static final String TAG = ErnisRemoteActivity.class.toString();
    /**
     * Set after each throttled seek and after a volume drag ends. It is cleared when a
     * song-position drag is released.
     */
    protected boolean ignoreNextTick = false;

    protected static boolean dragging = false;						// Is the user dragging the volume?
    protected static boolean dragging_songtime = false;				// Is the user dragging the song time?
    protected static boolean dragging_volume_buttons = false;		// Is the user using the volume buttons?
    protected boolean first_time_started = true;			// If true this is the first time we get here
    protected static final AtomicBoolean album_list_loaded = new AtomicBoolean(false);
    protected static final AtomicBoolean artist_list_loaded = new AtomicBoolean(false);
    protected static final AtomicBoolean genre_list_loaded = new AtomicBoolean(false);
    protected static final AtomicBoolean playlist_list_loaded = new AtomicBoolean(false);
    private static boolean ask_before_exit = true;
    private static boolean automatic_reconnection = true;
    private static Global_Variables global_variables;
    private static boolean dj_guest_mode = false;
    private static BroadcastReceiver mReceiver;
    /* RETURN_FROM_OUR_SUB_ACTIVITY begin */
    protected static int customResultCode = 0;
    /* RETURN_FROM_OUR_SUB_ACTIVITY end */

    protected static RelativeLayout seekBoxAndControl;
    protected static RelativeLayout coverBackground;
    protected static Bitmap coverBitmapForWidget;
    protected static ImageView coverImage;
    protected static ImageView coverShadow;
    protected static TextView trackName;
    protected static TextView trackArtist;
    protected static TextView trackAlbum;
    protected RatingBar ratingBarIndicator, ratingBarSetting;
    protected static ImageView watch_list_Image;
    static protected ImageView album_detail_Image;
    protected static View volume;
    protected static ProgressBar volumeBar;
    protected static Toast volumeToast;
    protected static SeekBar seekBarSongPosition;
    protected TextView seekPosition;
    protected TextView seekRemain;
    protected static SeekBar seekBarVolume;
    protected RelativeLayout seek_box_and_control_sub1_layout;
    protected RelativeLayout seek_box_and_control_sub2_layout;
    protected Button requestSong_button;
    private static boolean activityIsRunning = false;
    /**
     * Written on the UI thread and read by the worker threads that send the volume. It starts at
     * 100.
     */
    private static int current_volume = 100;
    private static ErnisRemoteActivity thisActivity;
    protected static SharedPreferences prefs;
    static protected String seek_bars = "SMALL";
    static protected ImageView music_library_button;
    static protected ImageView audio_shuffle;
    static protected ImageView dj_menu_button;
    static protected ImageView audio_repeat;
    static protected ImageView controlPrev;
    static protected ImageView controlPause;
    static protected ImageView controlNext;
    static protected ImageView airplay_speaker;
    static protected ImageView genius_button;
    static protected ImageView options_menu;
    static protected boolean swiping_active = true;
    static protected boolean volume_seek_bar_visibility = true;
    static protected boolean show_album_list_on_start = true;
    static protected int volume_key_incdec_value = 5;
    static protected int spaceToBottom = 2;
    static protected boolean showRemainingSongTime = true;

    /* SpeakersAdapter begin */
    protected static SpeakersAdapter speakersAdapter;
    /* SpeakersAdapter end */

    static protected List<Speaker> SPEAKERS = new ArrayList<>();

    static protected RelativeLayout relative_layout_menu;

    static protected RelativeLayout relative_layout_menu_visualizer;
    static protected ImageView image_menu_visualizer;
    static protected TextView text_menu_visualizer;

    static protected RelativeLayout relative_layout_menu_music_list;

    static protected RelativeLayout relative_layout_menu_un_dj;
    static protected ImageView image_menu_un_dj;
    static protected TextView text_menu_un_dj;
    static protected RelativeLayout relative_layout_menu_library_database;
    static protected RelativeLayout relative_layout_menu_settings;

    protected static Session session = null;
    static protected Library library = null;
    static protected de.ZendeDor.Remote.daap.Status status = null;

    protected static long volume_onStartTrackingTouchTime = 0;
    protected static long songtime_onStartTrackingTouchTime = 0;

    private String AlbumArtistName = "";
    private String lastAlbumID = "";
    private final GestureDetector gdt = new GestureDetector(new GestureListener());

    /**
     * Holds the display density, for example 2.0 on a 320 dpi screen. It is set in onCreate.
     */
    protected static float scale = 1.0F;	// Scale für bessere Anpassung an andere Auflösungen

    private static boolean iTunes11 = false;
    private static boolean iTunes12 = false;

    private static boolean up_next_active_status = false;

    private static boolean radio_is_active = false;
    public static boolean radio_genre_is_known = false;

    public static boolean genius_active_for_itunes11 = false;
    public static boolean delete_upnext_list_on_genius = false;
    public static boolean agreed_genius_on_itunes_11 = false;
    public static boolean load_lists_on_start_in_background = false;
    public static boolean blur_song_cover = false;
    public static boolean use_complete_screen_for_blur_cover = true;

    protected static long lastSystemTimeForVolume = System.currentTimeMillis();
    public static boolean show_notification_icon = true;
    public static boolean show_lockscreen_control = true;

    private static String CurrentAlbumID = "", CurrentAlbumText = "";
    /**
     * Worker threads in the Genius handler send a message here so the Toast is built in
     * handleMessage, not on the worker. Any message code shows the same toast. thisActivity must
     * already be set by onCreate.
     */
    public static Handler showGeniusNegativeAnswer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.error_genius), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are static and outlive any earlier instance. They are cleared so every handler
        // below sees "not connected" (each checks for null) until a connection is made again.
        session = null;
        library = null;
        status = null;
        // register BroadcastReceiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        thisActivity = this;
        activityIsRunning = true;
        scale = getResources().getDisplayMetrics().density;
        Log.w(TAG,"ErnisRemoteActivity: onCreate");
        registerReceiver(br_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Get the preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously. The widget broadcast is sent only if a widget has been
        // recorded as existing.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("remote_widget_connected", true);
        editor.commit();
        boolean rwe = prefs.getBoolean("remote_widget_exist", false);
        if (rwe) {
            sendBroadcast(new Intent("de.ZendeDor.Remote.Trial.CONNECTED"));
        }
        show_notification_icon = prefs.getBoolean("show_notification_icon", true);
        show_lockscreen_control = prefs.getBoolean("show_lockscreen_control", true);
        load_lists_on_start_in_background = prefs.getBoolean("load_lists_on_start_in_background", true);
        blur_song_cover = prefs.getBoolean("blur_song_cover", true);
        use_complete_screen_for_blur_cover = prefs.getBoolean("use_complete_screen_for_blur_cover", true);
        agreed_genius_on_itunes_11 = prefs.getBoolean("Genius_on_iTunes11", false);
        genius_active_for_itunes11 = prefs.getBoolean("genius_active_for_itunes11", true);
        delete_upnext_list_on_genius = prefs.getBoolean("delete_upnext_list_on_genius", true);
        ask_before_exit = prefs.getBoolean("pref_ask_before_exit", true);
        automatic_reconnection = prefs.getBoolean("pref_automatic_reconnection", true);
        swiping_active = prefs.getBoolean("pref_swipe_function", true);
        volume_seek_bar_visibility = prefs.getBoolean("show_volume_seek_bar", true);
        show_album_list_on_start = prefs.getBoolean("show_album_list_on_start", true);
        showRemainingSongTime = prefs.getBoolean("show_remaining_song_time", true);
        {
            // Only values of one or two characters are parsed. "10" gives 10, while "" or "100"
            // fall back to 5. A non-numeric short value such as "x" makes parseInt throw
            // NumberFormatException.
            String tvolume_key_incdec_value = prefs.getString("volume_key_incdec_value", "5");
            if (tvolume_key_incdec_value != null) {
                if (tvolume_key_incdec_value.length() != 0) {
                    if (tvolume_key_incdec_value.length() < 3) {
                        volume_key_incdec_value = Integer.parseInt(tvolume_key_incdec_value);
                    } else {
                        volume_key_incdec_value = 5;
                    }
                } else {
                    volume_key_incdec_value = 5;
                }
            } else {
                volume_key_incdec_value = 5;
            }
        }
        {
            // Up to three characters are parsed, then the result is clamped. "250" becomes 100,
            // "-1" becomes 2 (not 0), and "1000" becomes 2 by the length rule before any clamping.
            String tspaceToBottom = prefs.getString("space_to_bottom", "2");
            if (tspaceToBottom != null) {
                if (tspaceToBottom.length() != 0) {
                    if (tspaceToBottom.length() < 4) {
                        spaceToBottom = Integer.parseInt(tspaceToBottom);
                    } else {
                        spaceToBottom = 2;
                    }
                } else {
                    spaceToBottom = 2;
                }
            } else {
                spaceToBottom = 2;
            }
            if (spaceToBottom > 100) {
                spaceToBottom = 100;
            } else if (spaceToBottom < 0) {
                spaceToBottom = 2;
            }
        }
        global_variables = Global_Variables.getInstance();
        global_variables.set_ernisremoteactivity_isdestroyed(false);
        first_time_started = global_variables.get_first_time_started();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 11 mm converted to pixels using the display's xdpi. At 320 xdpi that is 11 * 320 / 25.4
        // ≈ 138.6, which the int cast truncates to 138.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 11, displayMetrics);
        global_variables.set_cover_size_px((int) px);
        customResultCode = 0;
        // These are reset on every onCreate, together with the selected list and the last artist,
        // genre and search below.
        album_list_loaded.set(false);
        artist_list_loaded.set(false);
        genre_list_loaded.set(false);
        playlist_list_loaded.set(false);
        global_variables.set_selected_list(thisActivity.getString(R.string.albums_capital));
        global_variables.set_last_artist("");
        global_variables.set_last_genre("");
        global_variables.set_last_genre_unicode("");
        global_variables.set_last_search("");
        // The widget cover starts as the empty placeholder bitmap.
        coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_134x134);
        radio_is_active = false;
        iTunes11 = global_variables.get_iTunes11();
        iTunes12 = global_variables.get_iTunes12();
        dj_guest_mode = global_variables.get_dj_guest_mode();
        // Get the correct layout
        seek_bars = prefs.getString("layout_seek_bars", "MEDIUM");
        // Returning here skips setContentView and all the findViewById calls and listeners below.
        // No layout and no widget fields are set for this instance.
        if (seek_bars == null) return;
        if (seek_bars.contentEquals("SMALL")) {
            setContentView(R.layout.act_control_small);
        } else if (seek_bars.contentEquals("LARGE")) {
            setContentView(R.layout.act_control_large);
        } else {
            setContentView(R.layout.act_control_medium);
        }
		/*
		 * Configure all of our callbacks
		 */
        trackName = findViewById(R.id.info_title);
        trackArtist = findViewById(R.id.info_artist);
        trackAlbum = findViewById(R.id.info_album);
        ratingBarIndicator = findViewById(R.id.rating_bar_indicator);
        ratingBarIndicator.setVisibility(View.INVISIBLE);
        ratingBarSetting = findViewById(R.id.rating_bar_set);
        coverImage = findViewById(R.id.cover);
        coverShadow = findViewById(R.id.cover_shadow);
        if (use_complete_screen_for_blur_cover) {
            coverBackground = findViewById(R.id.controlsview);
        } else {
            coverBackground = findViewById(R.id.cover_images);
        }
        // The names are swapped, but after the next line w holds the shorter screen side in either
        // orientation. Padding is only added when that side exceeds 400 px. For 1080 it is 1080/16
        // = 67 px on the cover and 1080/53 = 20 px on the shadow.
        int w = getResources().getDisplayMetrics().heightPixels;
        int h = getResources().getDisplayMetrics().widthPixels;
        if (w > h) w = h;
        if (w > 400) {
            int padInPx = w / 16;
            int shaPadInPx = w / 53;
            coverImage.setPadding(padInPx, padInPx, padInPx, padInPx);
            coverShadow.setPadding(shaPadInPx, shaPadInPx, shaPadInPx, shaPadInPx);
        }
		/* Start Seek_Bar Settings */
        seekBoxAndControl = findViewById(R.id.seek_box_and_control);
        // The top padding is fixed at 2 px. The bottom padding is the clamped space_to_bottom
        // value of 0..100.
        seekBoxAndControl.setPadding(0, 2, 0, spaceToBottom);
        album_detail_Image = findViewById(R.id.album_detail);
        watch_list_Image = findViewById(R.id.watch_list);
        seekBarSongPosition = findViewById(R.id.seek_bar_song_play);
        seekPosition = findViewById(R.id.seek_position);
        seekRemain = findViewById(R.id.seek_remain);
        seekBarVolume = findViewById(R.id.seek_bar_volume);
        seek_box_and_control_sub1_layout = findViewById(R.id.seek_box_and_control_sub1);
        seek_box_and_control_sub2_layout = findViewById(R.id.seek_box_and_control_sub2);
        audio_shuffle = findViewById(R.id.control_shuffle);
        dj_menu_button = findViewById(R.id.control_dj);
        music_library_button = findViewById(R.id.control_call_menu);
        audio_repeat = findViewById(R.id.control_repeat);
        controlPrev = findViewById(R.id.control_prev);
        controlPause = findViewById(R.id.control_pause);
        controlNext = findViewById(R.id.control_next);
        requestSong_button = findViewById(R.id.button_requestSong);
        airplay_speaker = findViewById(R.id.image_Airplay);
        genius_button = findViewById(R.id.image_Genius);
        options_menu = findViewById(R.id.options_menu);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        volume = inflater.inflate(R.layout.volume_toast, null, false);
        volumeBar = volume.findViewById(R.id.volume);
        volumeToast = new Toast(this);
        volumeToast.setDuration(Toast.LENGTH_SHORT);
        volumeToast.setGravity(Gravity.CENTER, 0, 0);
        volumeToast.setView(volume);
        set_individual_Layout();
        coverBackground.setBackgroundResource(R.drawable.remote_cover_500x500_blur);
        coverShadow.setImageResource(R.drawable.cover_shadow);
        coverImage.setImageResource(R.drawable.remote_cover_500x500);
        relative_layout_menu = findViewById(R.id.relative_layout_menu);
        relative_layout_menu_visualizer = findViewById(R.id.relative_layout_menu_visualizer);
        image_menu_visualizer = findViewById(R.id.image_menu_visualizer);
        text_menu_visualizer = findViewById(R.id.text_menu_visualizer);
        relative_layout_menu_music_list = findViewById(R.id.relative_layout_menu_music_list);
        relative_layout_menu_un_dj = findViewById(R.id.relative_layout_menu_un_dj);
        image_menu_un_dj = findViewById(R.id.image_menu_un_dj);
        text_menu_un_dj = findViewById(R.id.text_menu_un_dj);
        relative_layout_menu_library_database = findViewById(R.id.relative_layout_menu_library_database);
        relative_layout_menu_settings = findViewById(R.id.relative_layout_menu_settings);
        show_connection_lost = true;
        // Toggles the options menu between VISIBLE and INVISIBLE. The visualizer entry appears
        // only outside guest mode, with a status and an existing visualizer, and its label offers
        // the opposite of the current state. The last entry reads "Up Next" for iTunes11 and "DJ"
        // otherwise.
        options_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (status != null) {
                    status.fetchUpdate();
                }
                if (relative_layout_menu.getVisibility() == View.INVISIBLE) {
                    if (!dj_guest_mode) {
                        if (status != null) {
                            if (status.isVisualizerExisting()) {
                                relative_layout_menu_visualizer.setVisibility(View.VISIBLE);
                                if (status.isVisualizerOn()) {
                                    image_menu_visualizer.setImageResource(R.drawable.ic_menu_visualizer_off);
                                    text_menu_visualizer.setText(R.string.visualizer_off);
                                } else {
                                    image_menu_visualizer.setImageResource(R.drawable.ic_menu_visualizer_on);
                                    text_menu_visualizer.setText(R.string.visualizer_on);
                                }
                            } else {
                                relative_layout_menu_visualizer.setVisibility(View.GONE);
                            }
                        } else {
                            relative_layout_menu_visualizer.setVisibility(View.GONE);
                        }
                    } else {
                        relative_layout_menu_visualizer.setVisibility(View.GONE);
                    }
                    if (!iTunes11) {
                        image_menu_un_dj.setImageResource(R.drawable.ic_menu_dj);
                        text_menu_un_dj.setText("DJ");
                    } else {
                        image_menu_un_dj.setImageResource(R.drawable.ic_menu_un);
                        text_menu_un_dj.setText("Up Next");
                    }
                    relative_layout_menu.setVisibility(View.VISIBLE);
                } else {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                }
            }
        });
        relative_layout_menu_visualizer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent in guest mode or without a connection, but the menu still
                // closes.
                if (!dj_guest_mode && status != null && session != null) {
                    if (status.isVisualizerExisting()) {
                        if (status.isVisualizerOn()) {
                            session.controlVisualiser(false);
                        } else {
                            session.controlVisualiser(true);
                        }
                    }
                }
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_music_list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);
                // Every sub-activity in this file is started with request code 1.
                startActivityForResult(i, 1);
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_un_dj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!iTunes11) {
                    Intent i = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                    startActivityForResult(i, 1);
                } else {
                    Intent i = new Intent(ErnisRemoteActivity.this, UpNextActivity.class);
                    startActivityForResult(i, 1);
                }
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_library_database.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ErnisRemoteActivity.this, ServerActivity.class);
                i.putExtra("Called_From", "ErnisRemoteActivity");
                startActivityForResult(i, 1);
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ErnisRemoteActivity.this, SettingsActivity.class);
                i.putExtra("Called_From", "ErnisRemoteActivity");
                startActivityForResult(i, 1);
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        // In guest mode only the request button is usable. The song-position, volume and rating
        // listeners below are never attached.
        if (dj_guest_mode) {
            seek_box_and_control_sub1_layout.setVisibility(View.GONE);
            seek_box_and_control_sub2_layout.setVisibility(View.GONE);
            seekBarVolume.setVisibility(View.GONE);
            requestSong_button.setVisibility(View.VISIBLE);
            requestSong_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A tap while the options menu is open only closes it. Every control below
                    // follows the same rule.
                    if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                        relative_layout_menu.setVisibility(View.INVISIBLE);
                    } else {
                        // The request flag is set before the browser opens, so that screen starts
                        // in request mode.
                        global_variables.set_dj_request_state(true);
                        Intent i = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);
                        startActivityForResult(i, 1);
                    }
                }
            });
        } else {
            // Song-position seeking, with times in seconds. While dragging, onProgressChanged
            // sends the position at most once per 300 ms between touch events. Release sends the
            // final position and then refreshes the status twice on a worker thread, because the
            // thread sleeps.
            seekBarSongPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (session == null) return;
                    final SeekBar mSeekbar = seekBar;
                    // Order on release: send the final position, wait 200 ms, clear
                    // dragging_songtime, refresh, wait 2 s, then refresh again. ignoreNextTick is
                    // cleared first, so no poll is skipped after release.
                    new Thread() {
                        public void run() {
                            if (session == null) return;
                            ignoreNextTick = false;
                            session.controlProgress(mSeekbar.getProgress());
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            dragging_songtime = false;
                            status.fetchUpdate();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            status.fetchUpdate();
                        }
                    }.start();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    dragging_songtime = true;
                    // Reset our time...
                    songtime_onStartTrackingTouchTime = 0;
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        long nowTime = (new Date()).getTime();
                        long diff = nowTime - songtime_onStartTrackingTouchTime;
                        songtime_onStartTrackingTouchTime = nowTime;
                        final SeekBar mSeekbar = seekBar;
                        if (status == null) return;
                        seekPosition.setText(Response.convertTime(progress * 1000));
                        if (showRemainingSongTime) {
                            // Remaining time is total minus position, in seconds. With a total of
                            // 240 and a position of 90, it shows "-" plus the text for 150000 ms.
                            seekRemain.setText("-" + Response.convertTime((status.getProgressTotal() - seekBar.getProgress()) * 1000));
                        }
                        // The gap is measured from the previous touch event, not the previous
                        // send. Events 0, 120, 350 ms apart send at 350 only, and steady movement
                        // with events under 300 ms apart sends nothing until release.
                        if (diff >= 300) {
                            new Thread() {
                                public void run() {
                                    if (session != null) {
                                        // Ignore the next poll
                                        ignoreNextTick = true;
                                        session.controlProgress(mSeekbar.getProgress());
                                    }
                                }
                            }.start();
                        }
                    }
                }
            });
            // End of songtime
            if (volume_seek_bar_visibility) {
                seekBarVolume.setVisibility(View.VISIBLE);
            } else {
                seekBarVolume.setVisibility(View.GONE);
            }
            seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Release stores the value in current_volume and sends it on a worker thread. It
                // then sets ignoreNextTick and clears dragging.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (session == null) return;
                    current_volume = seekBar.getProgress();
                    new Thread() {
                        public void run() {
                            session.controlVolume(current_volume);
                        }
                    }.start();
                    speakersAdapter.notifyDataSetChanged();
                    // Ignore the next poll
                    ignoreNextTick = true;
                    dragging = false;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    dragging = true;
                    dragging_volume_buttons = true;
                    lastSystemTimeForVolume = System.currentTimeMillis();
                    // Reset our time...
                    volume_onStartTrackingTouchTime = (new Date()).getTime();
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        long nowTime = (new Date()).getTime();
                        long diff = nowTime - volume_onStartTrackingTouchTime;
                        volume_onStartTrackingTouchTime = nowTime;
                        // As with the song position, the 100 ms is measured between successive
                        // touch events. The value is taken from the seek bar, and the worker
                        // thread reads the shared static current_volume.
                        if (diff >= 100) {
                            current_volume = seekBar.getProgress();
                            new Thread() {
                                public void run() {
                                    if (session != null) {
                                        session.controlVolume(current_volume);
                                    }
                                }
                            }.start();
                        }
                    }
                }
            });
            // All touches on the indicator are consumed. On ACTION_UP it shows the editable rating
            // bar, but only while connected.
            ratingBarIndicator.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                            relative_layout_menu.setVisibility(View.INVISIBLE);
                        } else {
                            if (session == null) return true;
                            ratingBarSetting.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            });
            ratingBarSetting.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float ratings, boolean fromUser) {
                    if (fromUser && (ratings <= 5.0f)) {
                        if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                            relative_layout_menu.setVisibility(View.INVISIBLE);
                        } else {
                            if (session == null) return;
                            if (status == null) return;
                            // Stars 0..5 are scaled to 0..100 and truncated by the long cast. 3.5
                            // stars gives 70 and 5 gives 100. Values above 5 are ignored by the
                            // check above.
                            session.controlRating((long) (ratings / 5.0f * 100.0f), status.getTrackId());
                            ratingBarSetting.setVisibility(View.INVISIBLE);
                            lastAlbumID = "";
                            new RatingAsyncTask().execute();
                        }
                    }
                }
            });
        }
        // Every touch goes to the gesture detector first. On ACTION_UP, a pending swipe flag is
        // only cleared, so a swipe never opens the context menu or hides the rating bar.
        coverImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gdt.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (status != null) {
                        status.fetchUpdate();
                    }
                    if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                        relative_layout_menu.setVisibility(View.INVISIBLE);
                    } else if (swiping == false) {
                        if (session == null) return true;
                        if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                            ratingBarSetting.setVisibility(View.INVISIBLE);
                        } else {
                            // Show the context menu?
                            openContextMenu(view);
                        }
                    } else {
                        swiping = false;
                    }
                }
                // Returning true consumes every event, so the ImageView's own click and long-click
                // never fire. That is why the context menu is opened by hand.
                return true;
            }
        });
        album_detail_Image.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (status == null) return;
                    if (radio_is_active) {
                        if (radio_genre_is_known) {
                            Intent i = new Intent(ErnisRemoteActivity.this, RadioGenreWahlActivity.class);
                            i.putExtra("Radio_Genre", global_variables.get_last_radio_genre());
                            i.putExtra("Radio_Genre_Unicode", global_variables.get_last_radio_genre_unicode());
                            i.putExtra("Radio_Genre_ID", global_variables.get_last_radio_genre_id());
                            i.putExtra("Radio_Genre_ID_Hex", global_variables.get_last_radio_genre_id_hex());
                            startActivityForResult(i, 1);
                        }
                    } else {
                        // Without an album id the tap does nothing.
                        if ((CurrentAlbumID == null) || (CurrentAlbumID.length() == 0)) return;
                        Intent intent = new Intent(ErnisRemoteActivity.this, AlbumWahlActivity.class);
                        intent.putExtra(Intent.EXTRA_TITLE, CurrentAlbumID);
                        intent.putExtra("Artist", AlbumArtistName);
                        intent.putExtra("Album", CurrentAlbumText);
                        startActivity(intent);
                    }
                }
            }
        });
        watch_list_Image.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (status == null) return;
                    if (radio_is_active) {
                        Intent i = new Intent(ErnisRemoteActivity.this, RadioActivity.class);
                        startActivityForResult(i, 1);
                    } else if (dj_guest_mode) {
                        Intent i = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                        startActivityForResult(i, 1);
                    } else if (iTunes11 && up_next_active_status) {
                        Intent i = new Intent(ErnisRemoteActivity.this, UpNextActivity.class);
                        startActivityForResult(i, 1);
                    } else {
                        // When the current playlist is the DJ playlist, the DJ screen opens.
                        // Otherwise the id is looked up among the session's playlist IDs. PlayID
                        // is either equal to the current id or stays 0 if it is not found. It is
                        // passed as a decimal string.
                        if (session.getDJPlaylistID() == status.getPlaylistId()) {
                            Intent i = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                            startActivityForResult(i, 1);
                        } else {
                            List<Long> x = new ArrayList<>();
                            x = session.getPlaylistIDs();
                            long PlayID = 0;
                            long Compare = status.getPlaylistId();
                            for (int i = 0; i < x.size(); i++) {
                                // The Long from the list is unboxed against the primitive long, so
                                // this compares values, not references.
                                if (x.get(i) == Compare) {
                                    PlayID = x.get(i);
                                    break;
                                }
                            }
                            Intent i = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
                            i.putExtra("Called_only_with_PlaylistID", "YES");
                            i.putExtra("Playlist", Long.toString(PlayID));
                            startActivityForResult(i, 1);
                        }
                    }
                }
            }
        });
        audio_shuffle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (!global_variables.get_dj_function_active_state()) {
                    if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                        relative_layout_menu.setVisibility(View.INVISIBLE);
                    } else {
                        if (session == null) return;
                        if (status == null) return;
                        status.fetchUpdate();
                        // Only states 0 and 1 are toggled. Any other value sends no command,
                        // although the follow-up thread still reads the state.
                        int shufflingState = status.getShuffle();
                        switch (shufflingState) {
                            case 0:
                                session.controlShuffle(1);
                                break;
                            case 1:
                                session.controlShuffle(0);
                                break;
                            default:
                        }
                        // After 50 ms the state is read again on a worker thread. State 0 sends
                        // message 1 and state 1 sends message 2. removeMessages drops a
                        // still-pending duplicate first.
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                int shufflingState = status.getShuffle();
                                switch (shufflingState) {
                                    case 0:
                                        handlerShuffle.removeMessages(1);
                                        handlerShuffle.sendEmptyMessage(1);
                                        break;
                                    case 1:
                                        handlerShuffle.removeMessages(2);
                                        handlerShuffle.sendEmptyMessage(2);
                                        break;
                                    default:
                                }
                            }
                        }.start();
                    }
                }
            }
        });
        dj_menu_button.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (iTunes11) {
                        Intent intent = new Intent(ErnisRemoteActivity.this, UpNextActivity.class);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        music_library_button.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    Intent intent = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        audio_repeat.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else if (!global_variables.get_dj_function_active_state()) {
                    if (session == null) return;
                    if (status == null) return;
                    status.fetchUpdate();
                    int repeatingState = status.getRepeat();
                    // The repeat mode cycles 0 → 1 → 2 → 0. Other values send nothing.
                    switch (repeatingState) {
                        case 0:
                            session.controlRepeat(1);
                            break;
                        case 1:
                            session.controlRepeat(2);
                            break;
                        case 2:
                            session.controlRepeat(0);
                            break;
                        default:
                    }
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            int repeatingState = status.getRepeat();
                            // The message code differs from the state: state 0 sends 2, state 1
                            // sends 3 and state 2 sends 1.
                            switch (repeatingState) {
                                case 0:
                                    handlerRepeat.removeMessages(2);
                                    handlerRepeat.sendEmptyMessage(2);
                                    break;
                                case 1:
                                    handlerRepeat.removeMessages(3);
                                    handlerRepeat.sendEmptyMessage(3);
                                    break;
                                case 2:
                                    handlerRepeat.removeMessages(1);
                                    handlerRepeat.sendEmptyMessage(1);
                                    break;
                                default:
                            }
                        }
                    }.start();
                }
            }
        });
        controlPrev.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    // Skipping tracks resets radio_genre_is_known, so the album-detail tap no
                    // longer opens the radio genre screen.
                    radio_genre_is_known = false;
                    session.controlPrev();
                }
            }
        });
        controlNext.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    radio_genre_is_known = false;
                    session.controlNext();
                }
            }
        });
        controlPause.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (status == null) return;
                    // 4 = playing
                    if (status.getPlayStatus() == 4) {
                        session.controlPause();
                    } else {
                        session.controlPlay();
                    }
                }
            }
        });
        airplay_speaker.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    new Thread() {
                        public void run() {
                            if (status != null) {
                                SPEAKERS = status.getSpeakers();
                                // The speaker list is read on a worker thread. More than one
                                // speaker posts message 3, and one or none posts message 2.
                                if (SPEAKERS.size() > 1) {
                                    handlerForGetSpeakers.removeMessages(3);
                                    handlerForGetSpeakers.sendEmptyMessage(3);
                                } else {
                                    handlerForGetSpeakers.removeMessages(2);
                                    handlerForGetSpeakers.sendEmptyMessage(2);
                                }
                            }
                        }
                    }.start();
                }
            }
        });
        genius_button.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else if (!global_variables.get_dj_function_active_state()) {
                    // Genius needs only library and status. Unlike the other controls, it does not
                    // check session here.
                    if (library == null) return;
                    if (status == null) return;
                    if (iTunes11) {
                        // On first use with iTunes11, the agreement is stored and dialog 3 is
                        // shown instead of starting Genius. Only a later tap runs it.
                        if (!agreed_genius_on_itunes_11) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("Genius_on_iTunes11", true);
                            editor.commit();
                            agreed_genius_on_itunes_11 = true;
                            showDialog(3);
                        } else {
                            // When Up Next is active and the list is to be cleared, dialog 4 is
                            // shown instead and nothing is sent from here.
                            if (global_variables.get_up_next_active_status() && delete_upnext_list_on_genius) {
                                showDialog(4);
                            } else {
                                new Thread() {
                                    public void run() {
                                        // A null id means Genius could not start. The failure
                                        // toast is then posted through the handler.
                                        Long GeniusPlaylistId = library.startGenius11(status.getDatabaseId(), status.getTrackId());
                                        if (GeniusPlaylistId != null) {
                                            try {
                                                // The commands go out in order with short pauses
                                                // between them: clear Up Next, queue the Genius
                                                // playlist to play next, then delete Up Next entry
                                                // 1. An interrupt during any sleep skips the
                                                // remaining steps and also the opening of the
                                                // playlist.
                                                if (delete_upnext_list_on_genius) {
                                                    Thread.sleep(20);
                                                    session.controlDeleteListUpNextMain();
                                                    Thread.sleep(50);
                                                    session.controlUpNextPlayNextPlaylist(Long.toString(GeniusPlaylistId));
                                                    Thread.sleep(50);
                                                    session.controlDeleteTrackUpNext(1);
                                                }
                                                Intent i = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
                                                i.putExtra("Playlist", Long.toString(GeniusPlaylistId));
                                                i.putExtra("Called_only_with_PlaylistID", "YES");
                                                startActivityForResult(i, 1);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            showGeniusNegativeAnswer.removeMessages(-1);
                                            showGeniusNegativeAnswer.sendEmptyMessage(-1);
                                        }
                                    }
                                }.start();
                            }
                        }
                    } else {
                        new Thread() {
                            public void run() {
                                if (library.startGenius(status.getDatabaseId(), status.getTrackId())) {
                                    Intent i = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
                                    i.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
                                    i.putExtra("PlaylistTitle", "Genius");
                                    // The persistent ID is sent as uppercase hex without a prefix,
                                    // for example 255 gives "FF". Locale.US keeps the digits
                                    // ASCII.
                                    i.putExtra("PlaylistPersistentId", String.format(Locale.US, "%X", session.getGeniusPersistentID()));
                                    startActivityForResult(i, 1);
                                } else {
                                    showGeniusNegativeAnswer.removeMessages(-1);
                                    showGeniusNegativeAnswer.sendEmptyMessage(-1);
                                }
                            }
                        }.start();
                    }
                } else {
                    // Dialog 2 is shown when the DJ function is active.
                    showDialog(2);
                }
            }
        });
        /* SpeakersAdapter begin */
        speakersAdapter = new SpeakersAdapter(this);
        /* SpeakersAdapter end */
        registerForContextMenu(coverImage);
    }
/* End of onCreate */
}
