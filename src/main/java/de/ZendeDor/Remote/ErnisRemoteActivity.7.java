package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Speaker;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All state lives in static fields, so it is shared by every instance and subclass and outlives
 * any single activity. set_individual_Layout needs prefs and every view field assigned before it
 * runs.
 */
public class ErnisRemoteActivity extends Activity {

	private static boolean ask_before_exit = true;
	private static boolean automatic_reconnection = true;

	// remote-control related
	protected static Library library;
	protected static List<Response> albumList_album = new LinkedList<Response>();
	protected static List<Response> albumList_artistCBeetween = new LinkedList<Response>();
	protected static List<Response> albumList_artistCEnd = new LinkedList<Response>();
	protected static List<Response> artistList = new LinkedList<Response>();
	protected static List<Response> genreList = new LinkedList<Response>();
	protected static List<Response> playlistList = new LinkedList<Response>();

	private static boolean dj_guest_mode = false;

	// status of lists which run asynchronously
	protected static final AtomicBoolean artist_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean genre_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean playlist_list_loaded = new AtomicBoolean(false);

	// views
	protected static SeekBar seekBarVolume;

	protected static de.ZendeDor.Remote.daap.Status status;

	private static boolean iTunes11 = false;
	private static boolean iTunes12 = false;

	protected static int customResultCode = 0;

	// layout parts
	protected static ImageView watch_list_Image;
	protected static ImageView album_detail_Image;
	protected static TextView trackName;
	protected static TextView trackArtist;
	protected static TextView trackAlbum;
	protected static ImageView genius_button;
	protected static ImageView dj_menu_button;
	protected static ImageView music_library_button;
	protected static RelativeLayout seekBoxAndControl;
	protected static ImageView audio_shuffle;
	protected static ImageView controlPrev;
	protected static ImageView controlPause;
	protected static ImageView controlNext;
	protected static ImageView audio_repeat;
	protected static ImageView airplay_speaker;

	// preferences
	protected static boolean swiping_active = true;
	protected static List<Speaker> SPEAKERS = new ArrayList<Speaker>();
	protected static boolean volume_seek_bar_visibility = true;
	protected static boolean show_album_list_on_start = true;
	protected static int volume_key_incdec_value = 5;
	protected static int spaceToBottom = 2;
	protected static boolean showRemainingSongTime = true;

	// layout preferences
	protected static int title_font_size = 0;
	protected static int control_button_size = 0;
	protected static int genius_btn_state = 0;
	protected static int watchlist_btn_state = 2;
	protected static float scale = 1f;

	private static boolean up_next_active_status = false;

	private static boolean radio_is_active = false;

	protected static SharedPreferences prefs;

	// iTunes 11 settings
	public static boolean genius_active_for_itunes11 = false;
	public static boolean delete_upnext_list_on_genius = false;

	// Blur-Patch
	public static boolean blur_song_cover = false;

	// read artistList
	public static void load_artistList() {

		if (library != null) {
			// The flag is false while the read runs and becomes true only after the new list is in
			// place. If the read throws, it stays false. If library is null, the flag and the list
			// keep their old values.
			artist_list_loaded.set(false);
			// The list is replaced, not changed in place, so anyone still holding the old
			// reference keeps the old list.
			artistList = library.readArtists();
			artist_list_loaded.set(true);
		}
	}

	// read genreList
	public static void load_genreList() {

		if (library != null) {
			genre_list_loaded.set(false);
			genreList = library.readGenres();
			genre_list_loaded.set(true);
		}
	}

	public static void set_customResultCode(int customResultCode) {
		ErnisRemoteActivity.customResultCode = customResultCode;
	}

	// album list
	// return the album list for the given sort order
	public static List<Response> get_albumList(String album_key) {
		// A null key, and any key that is not recognised, selects the artist-between list.
		if (album_key == null)
			album_key = "SORT_BY_ARTIST_BETWEEN";

		// get List
		if (album_key.contentEquals("SORT_BY_ALBUMNAME")) {
			return albumList_album;
		} else if (album_key.contentEquals("SORT_BY_ARTIST")) {
			return albumList_artistCEnd;
		} else {
			return albumList_artistCBeetween;
		}
	}

	// artist list
	public static List<Response> get_artistList() {
		return artistList;
	}

	// genre list
	public static List<Response> get_genreList() {
		return genreList;
	}

	// playlist list
	public static List<Response> get_playlistList() {
		return playlistList;
	}

	// read playlistList
	public static void load_playlistList() {

		if (library != null) {
			playlist_list_loaded.set(false);
			// prefs must be set before this is called.
			playlistList = library.readPlaylists(prefs.getBoolean("pref_show_playlist_with_zero_items", false));
			playlist_list_loaded.set(true);
		}
	}

	// is Album a compilation of different artists
	public static boolean isAlbumACompilation(String albumID) {
		boolean isCollection = false;
		int i, n;
		String mJSON_entry = "", mtco_value = "";

		if (albumID == null)
			return isCollection;

		n = albumList_album.size();

		// The first entry whose "mper" matches decides the result. An entry that throws is logged
		// and the scan moves on to the next one. If nothing matches, the result is false.
		for (i = 0; i < n; i++) {
			try {
				mJSON_entry = albumList_album.get(i).getNumberString("mper");
				if (mJSON_entry == null) {
					mJSON_entry = "";
				}

				if (mJSON_entry.contentEquals(albumID)) {
					if (iTunes12) {
						mtco_value = albumList_album.get(i).getString("asar"); // daap.songartist
					} else {
						mtco_value = albumList_album.get(i).getString("asaa"); // daap.songalbumartist
					}

					// An empty artist field marks the album as a compilation.
					if (mtco_value.length() == 0) {
						isCollection = true;
					} else {
						isCollection = false;
					}

					return isCollection;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return isCollection;
	}

	// return a sorted list of albums
	public static List<Response> sort_albumList(List<Response> albumlist, String sort_order) {
		// For any sort order other than SORT_BY_ARTIST_BETWEEN, the input is returned unchanged. A
		// null sort_order throws NullPointerException.
		List<Response> res_List = albumlist;
		List<Response> eListParts = new LinkedList<Response>();

		if (sort_order.contentEquals("SORT_BY_ARTIST_BETWEEN")) {
			String eAlbum_temp = "";
			int i;
			int n1, kA, kZ;
			int n_entries;

			// 1. count entries with an empty artist entry
			int count_am = 0;
			n_entries = albumlist.size();
			for (i = 0; i < n_entries; i++) {
				try {
					// If the read throws, eAlbum_temp keeps the value from the previous entry.
					if (iTunes12)
						eAlbum_temp = albumlist.get(i).getString("asar"); // daap.songartist
					else
						eAlbum_temp = albumlist.get(i).getString("asaa"); // daap.songalbumartist

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (eAlbum_temp.toString() == "") {
					count_am++;
				}
			}

			// 2. proof data available
			if (n_entries > count_am) {

				// n1 is at least 1 here, because of the check above.
				n1 = n_entries - count_am; // = difference

				// if count_am is more than 0, then create list
				if ((count_am > 0) && (n1 > 0)) {
					// process albumlist

					kA = 0;
					// The output list is built by merging two runs: kA walks the first n1 entries,
					// which have an artist, and kZ walks the remaining count_am entries from index
					// n1. For example, with 5 entries of which 2 lack an artist, n1 = 3, kA starts
					// at 0 and kZ starts at 3.
					kZ = n1;

					// Each pass adds exactly one entry, so the result always has n_entries
					// elements. An index that stops at the last position can make an entry appear
					// more than once.
					for (i = 0; i < n_entries; i++) {
						String eCompare = null, eTitle = null;
						try {
							if (iTunes12)
								eCompare = albumlist.get(kA).getString("asar"); // daap.songartist
							else
								eCompare = albumlist.get(kA).getString("asaa"); // daap.songalbumartist

							if (eCompare == null)
								eCompare = "";
							// Upper-casing with Locale.US keeps the comparison the same whatever
							// the device language is.
							eCompare = eCompare.toUpperCase(Locale.US);
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							eTitle = albumlist.get(kZ).getString("minm"); // dmap.itemname
							if (eTitle == null)
								eTitle = "";
							eTitle = eTitle.toUpperCase(Locale.US);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (eCompare == null)
							eCompare = "";
						if (eTitle == null)
							eTitle = "";

						// exclude 'The' from comparison, for backward and
						// forward
						// sort order
						if (eCompare.startsWith("THE ")) {
							eCompare = eCompare.substring(4);
						}
						if (eTitle.startsWith("THE ")) {
							eTitle = eTitle.substring(4);
						}

						// check if starts with Numbers
						if (eTitle.startsWith("0") || eTitle.startsWith("1") || eTitle.startsWith("2")
								|| eTitle.startsWith("3") || eTitle.startsWith("4") || eTitle.startsWith("5")
								|| eTitle.startsWith("6") || eTitle.startsWith("7") || eTitle.startsWith("8")
								|| eTitle.startsWith("9")) {
							// A title starting with a digit takes from the artist run while that
							// run lasts, and from the title run after that.
							if (kA < n1) {
								// set AlbumObject
								eListParts.add(albumlist.get(kA));
								if (kA < n_entries - 1)
									kA++;
							} else {
								// set AlbumObject
								eListParts.add(albumlist.get(kZ));
								if (kZ < n_entries - 1)
									kZ++;
							}
						}
						// check if first letter is lower or higher than
						// alphabetic
						else if ((eCompare.length() != 0)
								&& ((eTitle.compareTo(eCompare) >= 0) || (kZ >= (n_entries - 1)))) {
							// set AlbumObject
							eListParts.add(albumlist.get(kA));
							if (kA < n_entries - 1)
								kA++;
						} else {
							// set AlbumObject
							eListParts.add(albumlist.get(kZ));
							kZ++;

							// stay at the last entry when the end of the list is reached
							if (kZ > (n_entries - 1))
								kZ = n_entries - 1;
						}
					}

					// reset albumlist for processing
					res_List = eListParts;
				}
			}
		}

		return res_List;
	}

	// get individual layout preferences
	public static void set_individual_Layout() {
		// Sizes map to 0 = SMALL, 1 = MEDIUM and 2 = LARGE. Empty or unknown values fall back to
		// 0. Only a null value leaves the previous size unchanged.
		String settings_layout_value = "SMALL";

		// 1st, read preferences and update variables
		settings_layout_value = prefs.getString("layout_title_font_size_value", "SMALL");
		if (settings_layout_value != null) {
			if (settings_layout_value.length() != 0) {
				if (settings_layout_value.contentEquals("MEDIUM")) {
					title_font_size = 1;
				} else if (settings_layout_value.contentEquals("LARGE")) {
					title_font_size = 2;
				} else {
					title_font_size = 0;
				}
			} else {
				title_font_size = 0;
			}
		}

		settings_layout_value = prefs.getString("layout_button_size_value", "SMALL");
		if (settings_layout_value != null) {
			if (settings_layout_value.length() != 0) {
				if (settings_layout_value.contentEquals("MEDIUM")) {
					control_button_size = 1;
				} else if (settings_layout_value.contentEquals("LARGE")) {
					control_button_size = 2;
				} else {
					control_button_size = 0;
				}
			} else {
				control_button_size = 0;
			}
		}

		// 2nd, set layout values and sizes
		// Album Title 3 sizes: 14, 18, 21
		if (title_font_size == 1) {

			// Radio mode overrides the watch-list state. States 0, 1 and 3 have their own images,
			// and every other value, including the default 2, uses the playlist image.
			if (radio_is_active == true) {
				watch_list_Image.setImageResource(R.drawable.audio_m_pl_r_btn);
			} else {
				// watchlist or upnext list active
				if (watchlist_btn_state == 0) {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_dj_btn);
				} else if (watchlist_btn_state == 1) {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_g_btn);
				} else if (watchlist_btn_state == 3) {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_un_btn);
				} else {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_pl_btn);
				}
			}

			// The text size is in sp: 18 for MEDIUM, 21 for LARGE and 14 for SMALL.
			trackName.setTextSize(18);
			trackArtist.setTextSize(18);
			trackAlbum.setTextSize(18);
			album_detail_Image.setImageResource(R.drawable.audio_m_album_btn);

		} else if (title_font_size == 2) {

			if (radio_is_active == true) {
				watch_list_Image.setImageResource(R.drawable.audio_l_pl_r_btn);
			} else {
				// watchlist or upnext list active
				if (watchlist_btn_state == 0) {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_dj_btn);
				} else if (watchlist_btn_state == 1) {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_g_btn);
				} else if (watchlist_btn_state == 3) {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_un_btn);
				} else {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_pl_btn);
				}
			}

			trackName.setTextSize(21);
			trackArtist.setTextSize(21);
			trackAlbum.setTextSize(21);
			album_detail_Image.setImageResource(R.drawable.audio_l_album_btn);

		} else {

			if (radio_is_active == true) {
				watch_list_Image.setImageResource(R.drawable.audio_s_pl_r_btn);
			} else {
				// watchlist or upnext list active
				if (watchlist_btn_state == 0) {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_dj_btn);
				} else if (watchlist_btn_state == 1) {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_g_btn);
				} else if (watchlist_btn_state == 3) {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_un_btn);
				} else {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_pl_btn);
				}
			}

			trackName.setTextSize(14);
			trackArtist.setTextSize(14);
			trackAlbum.setTextSize(14);
			album_detail_Image.setImageResource(R.drawable.audio_s_album_btn);
		}

		// Buttons
		if (control_button_size == 1) {
			if (genius_btn_state == 1) {
				// switched on
				genius_button.setImageResource(R.drawable.audio_m_genius_active);
			} else {
				// switched off
				genius_button.setImageResource(R.drawable.audio_m_genius_inactive);
			}

			if (iTunes11 == true) {
				if (up_next_active_status == true) {
					dj_menu_button.setImageResource(R.drawable.audio_m_upnext_active_btn);
				} else {
					dj_menu_button.setImageResource(R.drawable.audio_m_upnext_btn);
				}
			} else {
				dj_menu_button.setImageResource(R.drawable.audio_m_dj_btn);
			}
			// This converts dp to px, rounded to the nearest pixel. For example, with scale 1.5
			// the value is 28 × 1.5 + 0.5 = 42.5, which becomes 42 px.
			dj_menu_button.setPadding(0, 0, (int) ((28 * scale) + 0.5f), 0);

			music_library_button.setImageResource(R.drawable.audio_m_library_btn);
			music_library_button.setPadding((int) ((27 * scale) + 0.5f), 0, 0, 0);
			airplay_speaker.setImageResource(R.drawable.audio_m_airplay_btn);
			// With one speaker or none, the AirPlay button is made INVISIBLE. Nothing in this
			// method makes it visible again.
			if (SPEAKERS.size() <= 1)
				airplay_speaker.setVisibility(4);

			if (status != null) {
				if (status.getShuffle() == 0) {
					// switched off
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
				} else {
					// switched on
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
				}

				// Only play status 4 shows the pause image. Any other value shows the play image.
				if (status.getPlayStatus() == 4) {
					// switched on -> play picture is active
					controlPause.setImageResource(R.drawable.audio_m_pause_btn);
				} else {
					// switched off
					controlPause.setImageResource(R.drawable.audio_m_play_btn);
				}

				// Repeat 2 shows all, 1 shows single, and any other value shows off.
				if (status.getRepeat() == 2) {
					// repeat all
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
				} else if (status.getRepeat() == 1) {
					// repeat 1
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
				} else {
					// repeat off
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
				}
			} else {
				// status not set
				audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
				controlPause.setImageResource(R.drawable.audio_m_play_btn);
				audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
			}
			controlPrev.setImageResource(R.drawable.audio_m_previous_btn);
			controlNext.setImageResource(R.drawable.audio_m_next_btn);

		} else if (control_button_size == 2) {
			if (genius_btn_state == 1) {
				// switched on
				genius_button.setImageResource(R.drawable.audio_l_genius_active);
			} else {
				// switched off
				genius_button.setImageResource(R.drawable.audio_l_genius_inactive);
			}

			if (iTunes11 == true) {
				if (up_next_active_status == true) {
					dj_menu_button.setImageResource(R.drawable.audio_l_upnext_active_btn);
				} else {
					dj_menu_button.setImageResource(R.drawable.audio_l_upnext_btn);
				}
			} else {
				dj_menu_button.setImageResource(R.drawable.audio_l_dj_btn);
			}
			dj_menu_button.setPadding(0, 0, (int) ((34 * scale) + 0.5f), 0);

			music_library_button.setImageResource(R.drawable.audio_l_library_btn);
			music_library_button.setPadding((int) ((33 * scale) + 0.5f), 0, 0, 0);
			airplay_speaker.setImageResource(R.drawable.audio_l_airplay_btn);
			if (SPEAKERS.size() <= 1)
				airplay_speaker.setVisibility(4);

			if (status != null) {
				if (status.getShuffle() == 0) {
					// switched off
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
				} else {
					// switched on
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
				}

				if (status.getPlayStatus() == 4) {
					// switched on -> play picture is active
					controlPause.setImageResource(R.drawable.audio_l_pause_btn);
				} else {
					// switched off
					controlPause.setImageResource(R.drawable.audio_l_play_btn);
				}

				if (status.getRepeat() == 2) {
					// repeat all
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
				} else if (status.getRepeat() == 1) {
					// repeat 1
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
				} else {
					// repeat off
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
				}
			} else {
				// status not set
				audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
				controlPause.setImageResource(R.drawable.audio_l_play_btn);
				audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
			}
			controlPrev.setImageResource(R.drawable.audio_l_previous_btn);
			controlNext.setImageResource(R.drawable.audio_l_next_btn);

		} else {
			// ======= SMALL =========
			if (genius_btn_state == 1) {
				// switched on
				genius_button.setImageResource(R.drawable.audio_s_genius_active);
			} else {
				// switched off
				genius_button.setImageResource(R.drawable.audio_s_genius_inactive);
			}

			if (iTunes11 == true) {
				if (up_next_active_status == true) {
					dj_menu_button.setImageResource(R.drawable.audio_s_upnext_active_btn);
				} else {
					dj_menu_button.setImageResource(R.drawable.audio_s_upnext_btn);
				}
			} else {
				dj_menu_button.setImageResource(R.drawable.audio_s_dj_btn);
			}
			dj_menu_button.setPadding(0, 0, (int) ((24 * scale) + 0.5f), 0);

			music_library_button.setImageResource(R.drawable.audio_s_library_btn);
			music_library_button.setPadding((int) ((23 * scale) + 0.5f), 0, 0, 0);

			airplay_speaker.setImageResource(R.drawable.audio_s_airplay_btn);
			if (SPEAKERS.size() <= 1)
				airplay_speaker.setVisibility(4);

			if (status != null) {
				if (status.getShuffle() == 0) {
					// switched off
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);
				} else {
					// switched on
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
				}

				if (status.getPlayStatus() == 4) {
					// switched on -> play picture is active
					controlPause.setImageResource(R.drawable.audio_s_pause_btn);
				} else {
					// switched off
					controlPause.setImageResource(R.drawable.audio_s_play_btn);
				}

				if (status.getRepeat() == 2) {
					// repeat all
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
				} else if (status.getRepeat() == 1) {
					// repeat 1
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
				} else {
					// repeat off
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
				}
			} else {
				// status not set
				audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);
				controlPause.setImageResource(R.drawable.audio_s_play_btn);
				audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
			}
			controlPrev.setImageResource(R.drawable.audio_s_previous_btn);
			controlNext.setImageResource(R.drawable.audio_s_next_btn);
		}

		// other setings

		// Blur-Patch
		blur_song_cover = prefs.getBoolean("blur_song_cover", true);

		// iTunes 11 settings
		genius_active_for_itunes11 = prefs.getBoolean("genius_active_for_itunes11", true);
		delete_upnext_list_on_genius = prefs.getBoolean("delete_upnext_list_on_genius", true);

		ask_before_exit = prefs.getBoolean("pref_ask_before_exit", true);
		automatic_reconnection = prefs.getBoolean("pref_automatic_reconnection", true);
		show_album_list_on_start = prefs.getBoolean("show_album_list_on_start", true);
		swiping_active = prefs.getBoolean("pref_swipe_function", true);
		volume_seek_bar_visibility = prefs.getBoolean("show_volume_seek_bar", true);
		showRemainingSongTime = prefs.getBoolean("show_remaining_song_time", true);
		settings_layout_value = prefs.getString("volume_key_incdec_value", "5");
		if (settings_layout_value != null) {
			// Only one or two characters are parsed, so the value can be 0 to 99 at most. Anything
			// longer or empty falls back to 5. A non-numeric string of that length throws
			// NumberFormatException out of this method.
			if (settings_layout_value.length() != 0 && settings_layout_value.length() < 3) {
				volume_key_incdec_value = Integer.parseInt(settings_layout_value);
			} else {
				volume_key_incdec_value = 5;
			}
		} else {
			volume_key_incdec_value = 5;
		}

		settings_layout_value = prefs.getString("space_to_bottom", "2");
		if (settings_layout_value != null) {
			// Up to three characters are accepted, and the result is then clamped. For example,
			// "250" becomes 100 and "-5" becomes 2.
			if (settings_layout_value.length() != 0 && settings_layout_value.length() < 4) {
				spaceToBottom = Integer.parseInt(settings_layout_value);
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
		// The bottom padding is given in raw pixels, not scaled by scale.
		seekBoxAndControl.setPadding(0, 2, 0, spaceToBottom);

		// 0 = View.VISIBLE, 4 = View.INVISIBLE, 8 = View.GONE
		if (dj_guest_mode == false) {
			if (volume_seek_bar_visibility == true) {
				seekBarVolume.setVisibility(0);
			} else {
				seekBarVolume.setVisibility(8);
			}
		}

		// This must come after the preferences are read, because genius_active_for_itunes11 is
		// refreshed just above. The genius button is GONE in guest mode. Otherwise it is visible
		// only when a status exists, genius can be selected, and genius is not switched off for
		// iTunes 11.
		if (dj_guest_mode == false) {
			if (status != null) {
				if (status.isGeniusSelectable() == true) {
					if ((iTunes11 == true) && (genius_active_for_itunes11 == false)) {
						genius_button.setVisibility(4);
					} else {
						genius_button.setVisibility(0);
					}
				} else {
					genius_button.setVisibility(4);
				}
			} else {
				genius_button.setVisibility(4);
			}
		} else {
			genius_button.setVisibility(8);
		}

	}

}
