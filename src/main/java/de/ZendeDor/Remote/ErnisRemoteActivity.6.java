package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity whose static fields hold the DAAP library, session and status and the loaded album
 * lists, so every instance and every caller of the static getters sees the same connection state.
 */
public class ErnisRemoteActivity extends Activity {
	protected RatingBar ratingBarSetting;
	private String AlbumArtistName = "";

	private static Global_Variables global_variables;

	protected static Library library;
	protected static Session session;
	protected static de.ZendeDor.Remote.daap.Status status;
	protected static List<Response> albumList_album = new LinkedList<Response>();
	protected static List<Response> albumList_artistCBeetween = new LinkedList<Response>();
	protected static List<Response> albumList_artistCEnd = new LinkedList<Response>();

	protected static final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	private static boolean dj_guest_mode = false;

	protected static SharedPreferences prefs;

	protected static final AtomicBoolean album_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean artist_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean genre_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean playlist_list_loaded = new AtomicBoolean(false);

	protected static ImageView image_menu_un_dj;
	protected static ImageView image_menu_visualizer;
	protected static TextView text_menu_un_dj;
	protected static TextView text_menu_visualizer;
	protected static TextView trackArtist;
	protected static RelativeLayout relative_layout_menu_visualizer;
	protected static RelativeLayout relative_layout_menu;

	protected static int customResultCode = 0;

	protected static String seek_bars = "SMALL";

	private static boolean iTunes11 = false;
	private static boolean radio_is_active = false;

	public static boolean genius_active_for_itunes11 = false;
	public static boolean delete_upnext_list_on_genius = false;
	public static boolean agreed_genius_on_itunes_11 = false;
	public static boolean load_lists_on_start_in_background = false;

	public static boolean use_complete_screen_for_blur_cover = true;

	public static boolean show_notification_icon = true;
	public static boolean show_lockscreen_control = true;

	private static String CurrentAlbumID = "";

	private static String CurrentAlbumText = "";

	// Shows the Genius error toast on the UI thread
	public static Handler showGeniusNegativeAnswer = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Toast toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.error_genius), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};

	public static boolean get_leavingActivity() {
		return leaving_activty.get();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// customResultCode takes priority over resultCode. Each branch clears it first so a
		// pending redirect fires only once. The two codes without a label just clear it and fall
		// through to the resultCode switch, and Settings returns without looking at resultCode.
		switch (customResultCode) {
			case 1886417008: //Up Next
				customResultCode = 0;
				startActivityForResult(new Intent(ErnisRemoteActivity.this, UpNextActivity.class), 1);
				return;
			case -320017172: //DJ
				customResultCode = 0;
				startActivityForResult(new Intent(ErnisRemoteActivity.this, DJActivity.class), 1);
				return;
			case -1852730991: //Music
				customResultCode = 0;
				startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				return;
			case 1397969747: //Suche
				customResultCode = 0;
				global_variables.set_selected_list(getString(R.string.search));
				startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				return;
			case -33686019:

			case -50529028:
				customResultCode = 0;
				break;
			case -1869574000: //Genius
				customResultCode = 0;
				Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
				// The persistent ID travels as uppercase hex, e.g. 255 becomes "FF". A negative ID
				// gives all 16 two's-complement digits.
				intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
				intent.putExtra("PlaylistTitle", "Genius");
				intent.putExtra(
						"PlaylistPersistentId",
						Long.toHexString(session.getGeniusPersistentID()).toUpperCase(Locale.US));
				startActivityForResult(intent, 1);
				return;
			case 1616928864: //Settings
				show_notification_icon = prefs.getBoolean("show_notification_icon", true);
				show_lockscreen_control = prefs.getBoolean("show_lockscreen_control", true);
				customResultCode = 0;
				String help_seek_bars = prefs.getString("layout_seek_bars", "SMALL");
				if (help_seek_bars != null) {
					if (seek_bars != null) {
						if (!help_seek_bars.contentEquals(seek_bars)) {
							// A changed seek-bar layout, blur-cover or background-loading setting
							// closes this activity with result -1 (RESULT_OK) instead of applying
							// it in place.
							setResult(-1, data);
							finish();
							return;
						}

						if (prefs.getBoolean("use_complete_screen_for_blur_cover", true) != use_complete_screen_for_blur_cover) {
							setResult(-1, data);
							finish();
							return;
						}

						if (prefs.getBoolean("load_lists_on_start_in_background", true) != load_lists_on_start_in_background) {
							setResult(-1, data);
							finish();
							return;
						}

						boolean pairing_port_is_ok = false;
						String help_pairing_port = prefs.getString("pairing_port", "1024");
						int port_value_int;
						// Strings of six or more characters are rejected before parsing. Anything
						// still outside 1024..65535 falls back to 1024, e.g. "80" becomes 1024
						// while "8080" is kept.
						if (help_pairing_port == null || help_pairing_port.length() == 0 || help_pairing_port.length() >= 6) {
							port_value_int = 1024;
						} else {
							port_value_int = Integer.parseInt(help_pairing_port);
						}
						if (port_value_int < 1024 || port_value_int > 65535 || help_pairing_port.length() >= 6) {
							port_value_int = 1024;
						} else {
							pairing_port_is_ok = true;
						}
						// Writes the fallback back into the preferences, so the stored port always
						// matches the one handed to global_variables.
						if (!pairing_port_is_ok) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putString("pairing_port", "1024");
							prefsEditor.commit();
						}
						global_variables.set_paring_port(port_value_int);
					}
				}
				return;
		}


		// These three result codes are passed up unchanged while this activity finishes, so they
		// unwind each activity in the chain. Any other unlisted code is ignored.
		switch (resultCode) {
			case 303174162:

			case 572662306:

			case 875836468:
				setResult(resultCode, data);
				finish();
				return;
			case -320017172: //DJ
				startActivityForResult(new Intent(ErnisRemoteActivity.this, DJActivity.class), 1);
				return;
			case -1869574000: //Genius
				customResultCode = 0;
				Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
				intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
				intent.putExtra("PlaylistTitle", "Genius");
				intent.putExtra(
						"PlaylistPersistentId",
						Long.toHexString(session.getGeniusPersistentID()).toUpperCase(Locale.US));
				startActivityForResult(intent, 1);
				return;
			case 1886417008: //Up Next
				startActivityForResult(new Intent(ErnisRemoteActivity.this, UpNextActivity.class), 1);
				return;
			case 1397969747: //Suche
				global_variables.set_selected_list(getString(R.string.search));
				startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				return;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
		// The context menu is built only when a status exists and at least one of track name,
		// artist or album is non-empty.
		if (status == null)
			return;

		if ((status.getTrackName().length() != 0) || (status.getTrackArtist().length() != 0)
				|| (status.getTrackAlbum().length() != 0)) {
			// While radio is playing, the only entry is radio favorites. Album, artist, genre,
			// Genius and rating are left out.
			if (radio_is_active) {
				contextmenu.setHeaderTitle("Radio");
				contextmenu.add(R.string.browse_radio_favorites).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (session == null || status == null) {
									return true;
								} else {
									Intent intent = new Intent(ErnisRemoteActivity.this, RadioFavoritesActivity.class);
									startActivityForResult(intent, 1);
								}

								return true;
							}
						});
			} else {
				contextmenu.setHeaderTitle(status.getTrackArtist() + " - " + status.getTrackName());
				contextmenu.add(R.string.browse_album).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Does nothing until the current album ID is known, since the
								// album screen is keyed by it.
								if (session == null || status == null || CurrentAlbumID == null || CurrentAlbumID.length() == 0) {
									return true;
								}
								Intent intent = new Intent(ErnisRemoteActivity.this, AlbumWahlActivity.class);
								intent.putExtra(android.content.Intent.EXTRA_TITLE, CurrentAlbumID);
								intent.putExtra("Artist", AlbumArtistName);
								intent.putExtra("Album", CurrentAlbumText);

								startActivity(intent);

								return true;
							}
						});
				contextmenu.add(R.string.browse_artist).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								String Artist;
								if (session == null || status == null) {
									return true;
								}
								Global_Variables global_variables = Global_Variables.getInstance();
								Artist = status.getTrackArtist();

								if (Artist != null) {
									try {
										if (Artist.length() > 0) {
											Intent intent;
											if (iTunes11) {
												intent = new Intent(ErnisRemoteActivity.this, ArtistActivity.class);
												intent.putExtra("OpenIt", "YES");
											} else {
												intent = new Intent(ErnisRemoteActivity.this, ArtistWahlActivity.class);
											}
											intent.putExtra("Artist_info", Artist);
											global_variables.set_artist_info(Artist);
											// URLEncoder writes spaces as "+", which become "%20",
											// and an encoded apostrophe becomes a
											// backslash-escaped quote. For example "Guns N' Roses"
											// turns into "Guns%20N%5C'%20Roses". Artist_info keeps
											// the raw name.
											Artist = URLEncoder.encode(Artist, "UTF-8").replace("+", "%20").replace("%27", "%5C'");
											intent.putExtra("Artist", Artist);
											global_variables.set_last_artist(Artist);
											startActivityForResult(intent, 1);
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}

								return true;
							}
						});

				contextmenu.add(R.string.browse_genre).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								String Genre;
								try {
									if (session == null || status == null) {
										return true;
									}

									Global_Variables global_variables = Global_Variables.getInstance();

									Genre = status.getTrackGenre();

									if (Genre != null) {
										if (Genre.length() > 0) {
											if (Genre != null) {
												if (Genre.length() > 0) {
													if (iTunes11) {
														Intent intent = new Intent(ErnisRemoteActivity.this, GenreArtistWahlActivity.class);
														String Genre_Unicode = URLEncoder.encode(Genre, "UTF-8").replace("+", "%20").replace("%27", "%5C'");

														intent.putExtra("All_Album", "YES");
														intent.putExtra("Artist", "");
														intent.putExtra("Artist_Unicode", "");
														intent.putExtra("Genre_Unicode", Genre_Unicode);

														global_variables.set_last_genre(Genre);
														global_variables.set_last_genre_unicode(Genre_Unicode);
														startActivityForResult(intent, 1);
													} else {
														Intent intent = new Intent(ErnisRemoteActivity.this, GenreWahlActivity.class);
														String Genre_Unicode = URLEncoder.encode(Genre, "UTF-8").replace("+", "%20").replace("%27", "%5C'");

														intent.putExtra("Genre", Genre);
														intent.putExtra("Genre_Unicode", Genre_Unicode);

														global_variables.set_last_genre(Genre);
														global_variables.set_last_genre_unicode(Genre_Unicode);
														startActivityForResult(intent, 1);
													}
												}
											}
										} else {
											// An empty genre shows a toast instead of opening a
											// screen. A null genre does nothing.
											Toast toast = Toast.makeText(ErnisRemoteActivity.this, getString(R.string.error_genre_empty), Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								return true;
							}
						});

				// Guests in DJ mode get neither Genius nor rating.
				if (!(dj_guest_mode) && session != null && status != null) {
					// Genius is offered only when the server marks the track selectable. On iTunes
					// 11 it also needs genius_active_for_itunes11.
					if (status.isGeniusSelectable() && (!(iTunes11) || genius_active_for_itunes11)) {
						contextmenu.add(R.string.start_genius).setOnMenuItemClickListener(

								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {

										// While the DJ function is active, Genius is not started
										// and dialog 2 is shown instead.
										if (!(global_variables.get_dj_function_active_state())) {

											if (library != null && status != null && status != null) {

												if (iTunes11) {
													// The first Genius request on iTunes 11 only stores
													// the agreement and shows dialog 3. Genius starts on
													// the next selection.
													if (!agreed_genius_on_itunes_11) {
														SharedPreferences.Editor prefsEditor = prefs.edit();
														prefsEditor.putBoolean("Genius_on_iTunes11", true);
														prefsEditor.commit();
														agreed_genius_on_itunes_11 = true;
														showDialog(3);
													} else {
														// With Up Next active and the clear-on-Genius option
														// on, dialog 4 is shown and this path starts
														// nothing.
														if (global_variables.get_up_next_active_status() && delete_upnext_list_on_genius) {
															showDialog(4);
														} else {
															// The Genius calls run on a worker thread. A null
															// playlist ID is reported through the handler, which
															// posts the toast on its looper's thread.
															new Thread() {
																public void run() {

																	Long playlistId = library.startGenius11(status.getDatabaseId(), status.getTrackId());
																	if (playlistId != null) {
																		try {
																			// Order matters: clear Up Next, then queue the
																			// Genius playlist, then delete the Up Next track at
																			// index 1. The short sleeps space the commands
																			// apart.
																			if (delete_upnext_list_on_genius) {
																				sleep(20);
																				session.controlDeleteListUpNextMain();
																				sleep(50);
																				session.controlUpNextPlayNextPlaylist(Long.toString(playlistId));
																				sleep(50);
																				session.controlDeleteTrackUpNext(1);
																			}

																			Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
																			intent.putExtra("Playlist", Long.toString(playlistId));
																			intent.putExtra("Called_only_with_PlaylistID", "YES");
																			startActivityForResult(intent, 1);
																		} catch (InterruptedException e) {
																			e.printStackTrace();
																		}
																	} else {
																		// Removing a pending message first keeps repeated
																		// failures from stacking several toasts.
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
															if (library.startGenius(status.getDatabaseId(),
																	status.getTrackId())) {
																Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
																intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
																intent.putExtra("PlaylistTitle", "Genius");
																intent.putExtra("PlaylistPersistentId", Long.toHexString(session.getGeniusPersistentID()).toUpperCase(Locale.US));
																startActivityForResult(intent, 1);
															} else {
																showGeniusNegativeAnswer.removeMessages(-1);
																showGeniusNegativeAnswer.sendEmptyMessage(-1);
															}
														}
													}.start();
												}
											}
											return true;
										} else {
											showDialog(2);
											return true;
										}
									}
								});
					}
					contextmenu.add(R.string.rate_song).setOnMenuItemClickListener(

							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									ratingBarSetting.setVisibility(View.VISIBLE);
									return true;
								}
							});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Each call flips the custom overlay menu. Opening it refreshes the visualizer entry
		// first, and the visualizer entry is hidden for DJ guests, when there is no status, or
		// when there is no visualizer.
		if (relative_layout_menu.getVisibility() == View.INVISIBLE) {
			if (!(dj_guest_mode) && status != null) {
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

			// The same slot shows DJ before iTunes 11 and Up Next from iTunes 11 on.
			if (!(iTunes11)) {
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
		return true;
	}

	/**
	 * The getters below return neutral defaults when there is no session or status: 0, false, or
	 * revision 1.
	 */
	public static int get_PlayStatus() {
		if (session != null && status != null) {
			return status.getPlayStatus();
		} else {
			return 0;
		}
	}

	public static boolean get_SomethingHappen() {
		if (session != null && status != null) {
			return status.getSomethingHappen();
		} else {
			return false;
		}
	}

	public static long get_StatusRevision() {
		if (session != null && status != null) {
			return status.getRevision();
		} else {
			return 1;
		}
	}

	public static int get_CurrentPlaySongID() {
		if (session != null && status != null) {
			// Narrowing to int drops the upper 32 bits of the track ID.
			return (int) status.getTrackId();
		} else {
			return 0;
		}
	}

	public static int get_ContainerItemId() {
		if (session != null && status != null) {
			return (int) status.getContainerItemId();
		} else {
			return 0;
		}
	}

	public static boolean get_isGeniusSelectable() {
		if (session != null && status != null) {
			return status.isGeniusSelectable();
		} else {
			return false;
		}
	}

	public static boolean get_albumListReady() {
		return album_list_loaded.get();
	}

	public static boolean get_artistListReady() {
		return artist_list_loaded.get();
	}

	public static boolean get_genreListReady() {
		return genre_list_loaded.get();
	}

	public static boolean get_playlistListReady() {
		return playlist_list_loaded.get();
	}

	public static void load_albumList() {
		if (library != null) {
			// The flag stays false while the lists are replaced and turns true only after all
			// three are assigned. Readers polling get_albumListReady never see a half-built set.
			album_list_loaded.set(false);
			albumList_album = library.readAlbumsList("SORT_BY_ALBUMNAME");
			albumList_artistCEnd = library.readAlbumsList("SORT_BY_ARTIST");
			// The artist-between ordering is derived from the artist-sorted list rather than
			// fetched again.
			albumList_artistCBeetween = sort_albumList(albumList_artistCEnd, "SORT_BY_ARTIST_BETWEEN");
			album_list_loaded.set(true);
		}
	}

	/**
	 * Refreshes only the album-name list and leaves album_list_loaded and the artist lists
	 * unchanged.
	 */
	public static void load_albumListForHandler() {
		if (library != null) {
			albumList_album = library.readAlbumsList("SORT_BY_ALBUMNAME");
		}
	}
}
