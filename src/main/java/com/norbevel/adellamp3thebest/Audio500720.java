/*
 * Runs a playlist screen with player controls: it builds or requests a playlist, shows it through
 * PlaylistAdapter, and drives AudioService while bound to it for state. Playlists come from
 * resource arrays in onCreate or from the Audio500720_PlaylistManager service, whose results
 * arrive as local broadcasts at PlaylistManagerReceiver and reach the player through
 * syncServicePlaylist. AudioServiceReceiver turns player broadcasts into seek bar, title, button
 * and blink updates, and cache broadcasts start a CacheSyncTask that reconciles track cache states
 * in the background. Bindings and receivers are set up in onStart and released in onStop; shuffle
 * and repeat modes persist in shared preferences.
 */
package com.norbevel.adellamp3thebest;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio500720 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Group IDs of the per-track context menu. onContextItemSelected switches on the group, while
	 * the item ID carries the track index. The first three also serve as runtime permission
	 * request codes, so onRequestPermissionsResult can tell which sound type a grant was for.
	 */
	final static int CTX_MENU_GROUP_SET_RINGTONE = 1;
	final static int CTX_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	final static int CTX_MENU_GROUP_SET_ALARM = 3;
	final static int CTX_MENU_GROUP_SHARE = 4;
	final static int CTX_MENU_GROUP_TRACK_INFO = 6;
	final static int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	final static int CTX_MENU_GROUP_DOWNLOAD = 12;
	final static int CTX_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	final static int CTX_MENU_GROUP_PLAY_FROM_BEGINNING = 14;
	final static int CTX_MENU_GROUP_PLAY_FROM_CURRENT_POSITION = 15;
	final static int CTX_MENU_GROUP_PAUSE = 16;
	final static int CTX_MENU_GROUP_STOP = 17;
	final static int CTX_MENU_GROUP_RESET = 18;
	final static int CTX_MENU_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen opened by checkWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending sound action.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The sound action (a group ID) and track index waiting on a permission dialog or screen, kept
	 * across the asynchronous round trip. A value of -1 in both means nothing is pending, and
	 * every outcome path resets them.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionTrackIndex = -1;

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int accentColor;
	/**
	 * -1 means not yet fetched; onCreate fills it from AppInfo.getLabelId, and both share paths
	 * pass it to AppInfo.getAppName.
	 */
	int defaultColor = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last title text set on the control bar. It is saved in instance state and compared with the
	 * no_track string to decide whether a title is currently showing.
	 */
	private String statusText;
	private Toast toast = null;

	/**
	 * Tints resolved by applyThemeColors. defaultIconTint colours the transport buttons and the
	 * time and title text, and iconTint the shuffle and repeat indicators; the indicator methods
	 * swap between the two to show a mode as on or off.
	 */
	private int defaultIconTint = 0xdfffffff;
	private int iconTint = 0xdfffffff;

	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop.
	 * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
	 * not issue a second bind while the first is still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private Playlist playlist;
	/**
	 * True while the track info dialog is meant to be visible: set just before showDialog, cleared
	 * by its OK button or by cancel, and saved in instance state. onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheController playlistOwner;
	private CacheSyncTask metadataTask;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending remembers a hideRefreshItem call made before the options menu existed, so
	 * onCreateOptionsMenu can replay it. refreshNeeded decides whether the refresh item stays in
	 * the menu at all; it is true for expandable playlists.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
	/**
	 * Whether the track arrays describe a playlist that the manager service has to expand. When
	 * true, loads go through the manager, onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to auto-play the first track once both a playlist and the service exist;
	 * refreshPlaylistView and onServiceConnected each consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;

	/**
	 * Views looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean blinkVisible = false;

	/**
	 * Text shown in the track info dialog, filled by fillStreamTrackInfo or the track info
	 * callbacks and saved in instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackItem is the item whose info is being fetched. It is saved as a Parcelable so
	 * onPrepareDialog can restart the fetch after recreation. pendingTask is the running fetch,
	 * kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	TrackInfoTask pendingTask;
	/**
	 * Live-stream path for which stream info is not fetched again. It is volatile so a value
	 * written on another thread is seen by isNewTrackInfo on the main thread.
	 */
	volatile String lastBadUrl;

	/**
	 * Created with the no-argument constructor during construction, so it posts to the thread that
	 * created the activity, the main thread. Dialog changes requested from fetch callbacks go
	 * through it.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is played once when the playlist
	 * and the service are both available, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receives the player binding. The adoption step makes the activity and the service share one
	 * Playlist object when they describe the same playlist, so the current index and state seen in
	 * the list match what is playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; the referenced service may be null,
			// which the later checks here allow for.
			Audio500720.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio500720.this.serviceBound = true;
			Audio500720.this.updatePlaybackUi();
			// A paused session of this playlist shows its elapsed time blinking, the same as after
			// a Paused broadcast.
			if ((Audio500720.this.audioService != null) && Audio500720.this.isPlayingPlaylist() &&
				(Audio500720.this.audioService.getState() == AudioService.PlaybackState.Paused))
			{
				Audio500720.this.startBlinking();
			}
			if ((Audio500720.this.playlist != null) && (Audio500720.this.audioService != null))
			{
				final Playlist servicePlaylist = Audio500720.this.audioService.getPlaylist();
				// There are three outcomes. If the service holds a non-empty playlist that is the
				// same one, the activity switches to the service's instance. If the service holds
				// none or an empty one, it is given the activity's playlist. If it plays a
				// different playlist, neither side changes.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// adopt the service's playlist if it is the same one
					if (Audio500720.this.playlist.isSameAs(servicePlaylist))
					{
						Audio500720.this.playlist = servicePlaylist;
						// As in playTrackAt and the pause, stop and reset menu actions,
						// startPosition is reset to 0 and auto-resume is turned off at this
						// hand-over.
						Audio500720.this.audioService.startPosition = 0;
						Audio500720.this.audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Audio500720.this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Audio500720.this.audioService.setPlaylist(Audio500720.this.playlist);
					Audio500720.this.audioService.startPosition = 0;
					Audio500720.this.audioService.setAutoResume(false);
				}
				// Deferred auto-play runs only once a playlist exists, and, as in
				// refreshPlaylistView, only when the service is stopped or paused on another
				// playlist. A track from the AutoPlayTrack extra takes precedence over plain
				// auto-play of the first track, and both requests are cleared so each fires once.
				final boolean playing = Audio500720.this.playlist.isSameAs(Audio500720.this.audioService.getPlaylist());
				// Example: the service is paused on this same playlist, so playing is true and
				// idle is false. The request is then dropped without interrupting the paused
				// track.
				final boolean idle = Audio500720.this.audioService.isStopped() || (Audio500720.this.audioService.isPaused() && !playing);
				if (Audio500720.this.autoPlayTrack >= 0)
				{
					if (idle) Audio500720.this.playTrackAt(Audio500720.this.autoPlayTrack);
					Audio500720.this.autoPlayTrack = -1;
					Audio500720.this.autoPlayPending = false;
				}
				else if (Audio500720.this.autoPlayPending)
				{
					if (idle) Audio500720.this.playTrackAt(0);
					Audio500720.this.autoPlayPending = false;
				}
			}
			// The modes are read from preferences, so the indicators show the stored setting.
			Audio500720.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio500720.this.serviceBound = false;
		}
	};

	/**
	 * Receives the cache binding and runs selectCache and then loadCache with the two file names
	 * shown. This happens before audioCacheService becomes visible to the menu and sync code on
	 * the main thread.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			Audio500720.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio500720.this.cacheBound = true;
			Audio500720.this.audioCacheService.selectCache("audio_cache.dat");
			Audio500720.this.audioCacheService.loadCache("Audio500720_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio500720.this.cacheBound = false;
			Audio500720.this.playlistOwner = null;
		}
	};

	/**
	 * Refreshes the seek bar and elapsed time once a second while the service reports playing. It
	 * stops rescheduling itself once playback pauses or stops, and updatePlaybackUi posts it
	 * again. Posting through the seek bar runs it on the main thread.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio500720.this.audioService != null)
			{
				if (Audio500720.this.seekBar != null)
				{
					final int currentTime = Audio500720.this.audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position is available, so the text falls
					// back to 0:00.
					if (currentTime != -1)
					{
						Audio500720.this.seekBar.setProgress(currentTime);
						Audio500720.this.setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else
					{
						Audio500720.this.seekBar.setProgress(currentTime);
						Audio500720.this.setCurrentTimeText("0:00");
					}
					if (Audio500720.this.audioService.isPlaying())
					{
						Audio500720.this.seekBar.postDelayed(Audio500720.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. It takes the title, then a parenthesised, comma-joined
	 * list of whichever of artist, album and year are non-empty, then the path for remote items,
	 * and wraps the result in the listening_to string. Example: title T, artist A, an empty album
	 * and year Y give T (A, Y). With an empty title only the path is used, and a null item passes
	 * an empty string to listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			final String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final int haveArtist = ((artist != null) && (artist.length() > 0)) ? 1 : 0;
				final int haveAlbum = ((album != null) && (album.length() > 0)) ? 1 : 0;
				final int haveYear = ((year != null) && (year.length() > 0)) ? 1 : 0;

				nowPlaying = title;
				if ((haveArtist != 0) || (haveAlbum != 0) || (haveYear != 0))
				{
					nowPlaying += " (";
					if (haveArtist != 0)
					{
						nowPlaying += artist;
						if (haveAlbum != 0)
						{
							nowPlaying += (", " + album);
						}
						if (haveYear != 0)
						{
							nowPlaying += (", " + year);
						}
					}
					else
					{
						if (haveAlbum != 0)
						{
							nowPlaying += album;
							if (haveYear != 0)
							{
								nowPlaying += (", " + year);
							}
						}
						else
						{
							if (haveYear != 0)
							{
								nowPlaying += year;
							}
						}
					}
					nowPlaying += ")";
				}

				// Remote items append their path after a space, so the shared text carries the
				// stream or file location.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.path;
				}

			}
			else
			{
				final String path = item.path;
				if ((path != null) && (path.length() > 0))
				{
					nowPlaying = item.path;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Second step of the sound flow, run once write-settings access is confirmed. It records the
	 * action and track, then acts at once when WRITE_EXTERNAL_STORAGE is already granted, or asks
	 * for it, showing a rationale dialog first when the platform says one is due. The request code
	 * is the group ID, which onRequestPermissionsResult maps back to a sound type.
	 */
	private void checkRingtonePermission(int requestCode, int trackIndex)
	{
		this.pendingPermissionRequestCode = requestCode;
		this.pendingPermissionTrackIndex = trackIndex;

		// PackageManager.PERMISSION_GRANTED is 0, so any other value means the permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The dialog answers later, so the stored request code is used
									// rather than the parameter.
									ActivityCompat.requestPermissions(Audio500720.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio500720.this.pendingPermissionRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									Audio500720.this.pendingPermissionRequestCode = -1;
									Audio500720.this.pendingPermissionTrackIndex = -1;
									break;
								}
								default:
								{
									Audio500720.this.pendingPermissionRequestCode = -1;
									Audio500720.this.pendingPermissionTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							Audio500720.this.pendingPermissionRequestCode = -1;
							Audio500720.this.pendingPermissionTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Only the three sound group IDs map to a ringtone type. Any other code does nothing,
			// and the pending state is cleared either way.
			switch (requestCode)
			{
				case CTX_MENU_GROUP_SET_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CTX_MENU_GROUP_SET_ALARM:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			this.pendingPermissionRequestCode = -1;
			this.pendingPermissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
	 * latter makes PlaylistManagerReceiver start an expand.
	 */
	private void startPlaylistLoad(long maxAgeMills)
	{
		// get playlist
		Intent intent = new Intent("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.LOAD", null,
			Audio500720.this, Audio500720_PlaylistManager.class);
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME",
			"Audio500720_playlist.json");
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. With a real result, the title gains the current
	 * stream title after a blank line. The info text then lists online status, current listeners
	 * out of capacity, peak, maximum and bitrate, one per line, using the platform line separator.
	 * Artist, album and year are set empty so onPrepareDialog hides those sections.
	 */
	private void fillStreamTrackInfo(AudioItem item, LoadResult result)
	{
		String info;
		// LoadResult.none() is compared by reference as a sentinel for no data; in that case only
		// the item title and description remain.
		if ((result != null) && (result != LoadResult.none()))
		{
			final String newline = System.getProperty("line.separator");
			if (result.getStreamTitle().length() > 0)
			{
				this.trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}

			info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerCapacity) + newline +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			this.trackInfoTitle = item.title;
			info = "";
		}
		this.trackInfoShoutcast = info;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Shows the dialog for a fetched live stream. It may be called from a fetch callback, so the
	 * pending fields are cleared at once and the dialog work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		this.pendingTask = null;
		this.pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// dismiss progress dialog
					removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);

					fillStreamTrackInfo(item, result);
					// Fields are filled and the scroll offset is reset before showDialog, because
					// onPrepareDialog reads them and fills the views only when showingTrackInfo is
					// already true.
					trackInfoScrollY = 0;

					// Show the results dialog.
					showingTrackInfo = true;
					showDialog(Audio501414.DIALOG_TRACK_INFO);
					isNewTrackInfo(item.path);
				}
			});
		}
	}

	/**
	 * Shows the play mode. Sequential uses the shuffle icon with iconTint, while shuffle keeps the
	 * current icon and applies defaultIconTint, so the tint alone tells on from off.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode mode)
	{
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int tint;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = this.iconTint;
					break;
				}
				case SHUFFLE:
				{
					tint = this.defaultIconTint;
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a play mode to the activity's playlist and to the one the service is playing, which
	 * may be the same object. The service's list is shuffled only when its order differs from the
	 * owner's, so a shared instance shuffled once is not shuffled again. The mode is saved under
	 * PLAYLIST_MODE with a synchronous commit. A toast appears only for non-empty text; the
	 * options menu passes null.
	 */
	private void setShuffleMode(Playlist.PlayMode mode, String toastText)
	{
		// set shuffle mode in owner playlist
		final Playlist ownerPlaylist = this.playlist;
		if (ownerPlaylist != null)
		{
			ownerPlaylist.playMode = mode;
			if (mode == Playlist.PlayMode.SHUFFLE)
			{
				ownerPlaylist.shuffle();
			}
		}
		// set shuffle mode in current playlist
		final Playlist playingPlaylist;
		if (this.audioService != null)
		{
			playingPlaylist = this.audioService.getPlaylist();
		}
		else
		{
			playingPlaylist = null;
		}
		if (playingPlaylist != null)
		{
			playingPlaylist.playMode = mode;
			if (mode == Playlist.PlayMode.SHUFFLE)
			{
				if ((ownerPlaylist == null) || (!playingPlaylist.isSameOrderAs(ownerPlaylist)))
				{
					playingPlaylist.shuffle();
				}
			}
		}
		// update shuffle image
		updateShuffleIndicator(mode);

		// save setting
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// show toast message
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Shows the repeat mode. Off uses the repeat icon with iconTint; one-track uses the repeat-one
	 * icon and all-tracks the repeat icon, both with defaultIconTint applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null)
		{
			int tint;
			switch (mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = this.iconTint;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = this.defaultIconTint;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = this.defaultIconTint;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service, on the activity's playlist and in the indicator, then
	 * saves it under REPEAT_MODE in the same preferences file as the play mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// set repeat in service
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		// set repeat in owner playlist
		final Playlist ownerPlaylist = this.playlist;
		if (ownerPlaylist != null)
		{
			ownerPlaylist.repeatMode = mode;
		}
		// update repeat image
		updateRepeatIndicator(mode);

		// save setting
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show toast message
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only when the service is playing and its playlist is this activity's;
	 * otherwise the play button shows. Exactly one of the two is visible whenever both views
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean playing = (isPlaying) && (isPlayingPlaylist());

		if (this.playButton == null)
		{
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null)
		{
			if (playing)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null)
		{
			if (playing)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and the cache maps the file name to a path that
	 * exists on disk. A missing service or an empty name short-circuits before any file access.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True when url is set and differs from lastBadUrl.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return (url != null) && (!url.equals(this.lastBadUrl));
	}

	/**
	 * First step of the sound flow when the app may not yet write system settings. The positive
	 * button opens the system write-settings screen for this package. onActivityResult then
	 * re-checks access and continues with checkRingtonePermission, using the stored action and
	 * track.
	 */
	private void checkWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingPermissionRequestCode = requestCode;
		this.pendingPermissionTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.norbevel.adellamp3thebest"));
							Audio500720.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							Audio500720.this.pendingPermissionRequestCode = -1;
							Audio500720.this.pendingPermissionTrackIndex = -1;
							break;
						}
						default:
						{
							Audio500720.this.pendingPermissionRequestCode = -1;
							Audio500720.this.pendingPermissionTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface di)
				{
					Audio500720.this.pendingPermissionRequestCode = -1;
					Audio500720.this.pendingPermissionTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the player while keeping its position. Callers
	 * assign the new playlist to this.playlist first, so the identity check compares the service's
	 * list with the new one. A service playing an unrelated playlist keeps it. For the same
	 * playlist in another instance, the old index is reused if it still names the service's
	 * current item. Otherwise the item is looked up by value, then by path, and the index is
	 * applied only if valid.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null))
		{
			final Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.refreshAll();
				if (!oldPlaylist.isIdenticalTo(this.playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// find the playing track in the new playlist
					int trackIndex = oldPlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(currentItem.path);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied before the hand-over so the new instance reports the
				// same playing or paused state.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Resolves the two tints and applies them to the controls. The value 0xffffffff, which
	 * onCreate passes, means take the text colour of the toolbar theme; if no toolbar theme
	 * resolves, defaultIconTint keeps its earlier value. iconTint is the theme's indicator colour,
	 * with defaultIconTint as the fallback. The indicators end up with iconTint whatever their
	 * mode, until updateShuffleIndicator or updateRepeatIndicator runs again.
	 */
	private void applyThemeColors(int tint)
	{
		if (tint == 0xffffffff)
		{
			final int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				tint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarStyle));
				this.defaultIconTint = tint;
			}
		}
		else
		{
			this.defaultIconTint = tint;
		}
		this.iconTint = this.defaultIconTint;
		final int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
		{
			this.iconTint = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, toolbarStyle), this.defaultIconTint);
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.defaultIconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.defaultIconTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.defaultIconTint);
		}
		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(this.defaultIconTint);
		}
		final ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(this.defaultIconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(this.defaultIconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(this.defaultIconTint);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for ringtones, that the device can make
	 * calls. Each failure ends with a long toast. On success, SetRingtoneService receives the
	 * item, the playlist folder and the ringtone type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			Playlist thePlaylist = this.playlist;
			if (thePlaylist != null)
			{
				AudioItem item;
				if (thePlaylist.isValidIndex(trackIndex))
				{
					item = this.playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio500720.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(Audio500720.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norbevel.adellamp3thebest.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.norbevel.adellamp3thebest.SetRingtoneService.AUDIO_FOLDER", thePlaylist.folder);
							intent.putExtra("com.norbevel.adellamp3thebest.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio500720.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio500720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio500720.this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Plays a row. It moves the activity's playlist cursor, takes the item from the adapter, gives
	 * the playlist to the service and starts the play action with the index. Nothing is sent while
	 * the service is unbound, which is why onServiceConnected handles deferred auto-play.
	 * playlistView must already exist.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// we give the service the item index
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.norbevel.adellamp3thebest" +
					".extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view makes updatePlaybackUi treat the title as unset
				// and fetch the new now-playing text.
				this.trackTitleView = null;
				// we bind to the service
				if (!this.serviceBound)
				{
					this.serviceBindRequested = true;
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Callers pass one of the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is missing, so instance state and the no_track
	 * comparisons in the receivers see the latest title.
	 */
	private void setTrackTitleText(String text)
	{
		this.statusText = text;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the manager service to build the playlist from the four resource arrays and save the
	 * result. A builder with the same id as onCreate's resource playlist, carrying the stored
	 * modes, is registered as the manager's current playlist before the service is started. The
	 * refresh item stays expanded until a PLAYLIST_EXPANDED broadcast or an expand error collapses
	 * it.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio500720_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio500720/playlist_938700_816879_500720";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio500720_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500720_track_files);
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500720_track_titles);
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500720_track_descriptions);
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500720_track_types);
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME",
			"Audio500720_playlist.json");
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		hideRefreshItem();
	}

	/**
	 * Binds the current playlist to the list. The first call creates the adapter, with this
	 * activity as both listeners; later calls swap the playlist. It restores the scroll row saved
	 * under listIndex, then consumes a pending auto-play when the service is bound. With no
	 * service, the requests wait for onServiceConnected, and an AutoPlayTrack index wins over
	 * plain auto-play.
	 */
	void refreshPlaylistView()
	{
		if (this.playlistView == null)
		{
			// playlist view is not ready yet; bye-bye...
			return;
		}

		if (this.playlistView.getAdapter() == null)
		{
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio500720));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// listIndex lives in the activity's own preferences, separate from the shared file used
		// for the modes.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}

		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				final boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing))
				{
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayPending)
				{
					// With no auto-play request there is nothing more to do, and the flags are
					// left as they are.
					return;
				}
				final boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing))
				{
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE, read by the mode getters
	 * and written by the mode setters.
	 */
	private SharedPreferences getPreferencesStore()
	{
		SharedPreferences settings = this.getSharedPreferences
			("com.norbevel.adellamp3thebest.AudioActivity", MODE_PRIVATE);
		return settings;
	}

	/**
	 * Reads the saved repeat mode and defaults to OFF when nothing is stored; the stored text must
	 * be an exact RepeatMode name for valueOf. The playlist and service fallbacks apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null)
		{
			final String s = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the play mode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		Playlist.PlayMode shuffleMode = null;
		final SharedPreferences settings = getPreferencesStore();
		if (settings != null)
		{
			final String s = settings.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlayMode.valueOf(s);
		}
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = playlist.playMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = audioService.getPlayMode();
			}
			else
			{
				shuffleMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when none is) in the activity's preferences, along with
	 * the playlist's player state by enum name and its current index, and commits synchronously.
	 * It is called from onPause and before a refresh, and does nothing until the layout manager
	 * exists.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					Playlist playlistToSave = playlist;
					if (playlistToSave != null)
					{
						prefsEditor.putString("playerState", playlistToSave.playerState.name());
						prefsEditor.putInt("currentTrack", playlistToSave.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound service plays a playlist that Playlist.isSameAs matches with this
	 * activity's, not necessarily the same instance. The receivers, buttons and seek bar all gate
	 * on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (this.audioService != null) && (this.playlist != null) &&
			this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A device counts as phone-capable unless the telephony service reports PHONE_TYPE_NONE; a
	 * missing telephony service also counts as capable.
	 */
	private boolean isPhoneCapable()
	{
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final boolean isPhoneCapable = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhoneCapable;
	}

	/**
	 * Expands the refresh item's action view. When the menu is not built yet, refreshPending stays
	 * true and onCreateOptionsMenu calls this again.
	 */
	void hideRefreshItem()
	{
		this.refreshPending = true;
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshPending = false;
		}
	}

	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh item's action view and drops any pending hide request.
	 */
	private void showRefreshItem()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshPending = false;
	}

	/**
	 * Redraws the control bar from the service; with no seek bar in the layout nothing changes.
	 * When the service plays this playlist, the seek bar is enabled and synced. The title is set
	 * only if none is shown yet or it still reads no_track, the updater is scheduled while
	 * playing, and a touch listener is attached. Otherwise the controls return to idle and the
	 * rows are redrawn.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if (seekBar != null)
		{
			// Display track info (title, progress/duration)
			if ((this.audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					final int totalTime = this.audioService.getDuration();
					seekBar.setMax(totalTime);
					if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitleText(this.audioService.getNowPlayingText());
					}
					final int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int time = audioService.getDuration();
					final String timeString = time != -1 ?
						TimeFormat.format(time) : "0:00";
					setTotalTimeText(timeString);
					if (this.audioService.isPlaying())
					{
						seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// Do nothing
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// Do nothing
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int ms, boolean fromTouch)
						{
							// Only user drags seek, and only while this playlist is still the one
							// playing; the elapsed time text follows the drag either way.
							if (fromTouch && (audioService != null))
							{
								// Set player position during playlist play
								if (isPlayingPlaylist())
								{
									audioService.seekTo(ms);
								}
								setCurrentTimeText(TimeFormat.format(ms));
							}
						}
					}
				);

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitleText(getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the playlist through the manager service. The current playlist is placed in the
	 * manager's static slot first, then the SAVE action names the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.SAVE", null,
			this, Audio500720_PlaylistManager.class);
		intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME",
			"Audio500720_playlist.json");
		Audio500720_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible while playback is
	 * paused; blinkVisible holds the next state to apply.
	 */
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable()
	{
		public void run()
		{
			if (Audio500720.this.currentTimeView != null)
			{
				currentTimeView.setVisibility((Audio500720.this.blinkVisible) ?
					View.VISIBLE : View.INVISIBLE);
				Audio500720.this.blinkVisible = !Audio500720.this.blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Stops the blinking and makes the time visible again; with no time view cached, the scheduler
	 * is left running.
	 */
	void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (this.currentTimeView != null)
			{
				blinkTimer.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/// Synchronises the cache states of the playlist items with the cache and the player.
	final class CacheSyncTask extends AsyncTask<Object, Object[], Object>
	{
		/**
		 * Must be set before execute; the task reads the owner's playlist and services from the
		 * background thread.
		 */
		Audio500720 owner;

		/**
		 * With a bound player, each cached item is reconciled against the files on disk and
		 * against the player. Streamed items lose their flag once caching is off or the file is
		 * gone, and downloaded items gain it if the file exists or drop to NONE. Queued items
		 * start downloading when queuing is on, and PLAYING or STREAMING states on non-current
		 * tracks become STOPPED. The current track then takes PLAYING, STREAMING or PAUSED from
		 * the player. Without a player only the file checks run.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// Both cache preferences are read once per run, so a change during the loop takes
				// effect on the next sync.
				final boolean cachingOn = CachePrefs.isCachingEnabled();
				final boolean downloadQueued = CachePrefs.isQueueEnabled();
				// get state of playlist items
				if (owner.audioService != null)
				{
					final boolean inSync = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem currentAudioItem = inSync ? owner.audioService.getCurrentItem() :
						AudioItem.empty();
					AudioItem audioItem;
					final int numItems = owner.playlist.size();
					// Cancellation is checked on each item so a newer sync can stop this one
					// part-way through.
					for (int i = 0; (i < numItems) && (!this.isCancelled()); ++i)
					{
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							final String path = audioItem.path;
							final boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
							if (owner.audioCacheService.hasItem(path))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(path);
								if (cacheItem.streamed)
								{
									// this item was streamed to cache
									// file may be gone, check
									if (!(cachingOn && owner.isCachedFileAvailable(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemFlag(path, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// we will add a record if the cache file exists
									if (cachingOn && owner.isCachedFileAvailable(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(path, true);
									}
									else
									{
										owner.audioCacheService.setItemState(path,
											CacheItem.CacheState.NONE);
									}
									// A downloaded item counts as modified whichever branch ran.
									modified = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										owner.audioCacheService.downloadFile(audioItem.path);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) && (!inSync || !isCurrentTrack))
								{
									// Item appears to be playing/streaming but isn't; set state to stopped
									owner.audioCacheService.setItemState(path, CacheItem
										.CacheState.STOPPED);
									modified = true;
								}
							}
							if (inSync && isCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemState(path, CacheItem
											.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemState(path, CacheItem
											.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (owner.audioService.isPaused())
								{
									// this item appears to be paused
									owner.audioCacheService.setItemState(path, CacheItem
										.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					AudioItem audioItem;
					final int numItems = owner.playlist.size();
					for (int i = 0; (i < numItems) && (!this.isCancelled()); ++i)
					{
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							final String path = audioItem.path;
							if (owner.audioCacheService.hasItem(path))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(path);
								if (cacheItem.streamed)
								{
									// this item was streamed to cache
									// file may be gone, check
									if (cachingOn && owner.isCachedFileAvailable(cacheItem.fileName))
									{
										// A streamed item whose file is still there needs no
										// change; it is skipped without marking the result
										// modified.
										continue;
									}
									owner.audioCacheService.setItemFlag(path, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									// we will add a record if the cache file exists
									if (cachingOn && owner.isCachedFileAvailable(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(path, true);
									}
									else
									{
										owner.audioCacheService.setItemState(path, CacheItem
											.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			// doInBackground returns an autoboxed boolean, hence the cast to Boolean. A cancelled
			// task leaves the rows alone.
			final Boolean updateAdapter = (Boolean) obj;
			if (!this.isCancelled() && updateAdapter)
			{
				if (owner.playlistView != null)
				{
					final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads an ad into contentAdLayout after the base class's delayed-load hook has run.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio500720.parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio500720_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Wires the controls, then gets the playlist in one of three ways. An expandable playlist is
	 * loaded through the manager service; a plain one is built from the resource arrays at once.
	 * If the manager is already loading, as after recreation part-way through a load, the activity
	 * waits for its broadcast. Saved state is restored first because the load age depends on the
	 * track info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio500720_activity_title);
		// The control bar comes from a stub; setInflatedId(View.NO_ID) lets the inflated root keep
		// its own id.
		final ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Every control is routed to onClick, which switches on the view id.
		if (this.playButton == null)
		{
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; it is used without a null check here and in later
		// methods.
		playlistView = ((RecyclerView) findViewById(R.id.recycler));
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (this.defaultColor == -1)
		{
			this.defaultColor = AppInfo.getLabelId(this);
		}
		boolean prop;
		final boolean gettingInfo;
		// The keys restored here match those written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			prop = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = prop;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = this.pendingTrackItem != null;
			String propExt = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoTitle = propExt;
			propExt = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoAlbum = propExt;
			propExt = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoArtist = propExt;
			propExt = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoYear = propExt;
			propExt = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoShoutcast = propExt;
			propExt = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoDescription = propExt;
			final int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = scrollY;
			propExt = savedInstanceState.getString("StatusText");
			this.statusText = propExt;
			if (statusText != null)
			{
				setTrackTitleText(this.statusText);
			}

			prop = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = prop;
			prop = savedInstanceState.getBoolean("NeedRefreshAction");
			this.refreshNeeded = prop;
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingInfo = false;
		}
		// Get options for playlist
		Intent intent = this.getIntent();
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// Plain auto-play is off when the activity opens; an AutoPlayTrack index read just above
		// is handled separately.
		this.autoPlayPending = false;

		// get playlist
		if (!Audio500720_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio500720_track_types, R.array.Audio500720_track_files);
			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// A saved playlist is accepted up to 86400000 ms old; 0 is passed when the track
				// info dialog was showing or being fetched before recreation.
				final long maxAge = !this.showingTrackInfo && !gettingInfo ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// A non-expandable playlist needs no service: it is built from the four resource
				// arrays with the stored modes and shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio500720/playlist_938700_816879_500720";
				final Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio500720_track_files, R.array.Audio500720_track_titles, R.array.Audio500720_track_descriptions, R.array.Audio500720_track_types);
				loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				loadedBuilder.playMode = this.getShuffleMode();
				loadedBuilder.repeatMode = this.getRepeatMode();
				loadedBuilder.ownerClassName = this.getClass().getName();
				this.playlist = loadedBuilder.build();
				this.refreshPlaylistView();
			}
		}
		else
		{
			// With the manager already busy, a fresh start still has to work out whether the
			// refresh item belongs in the menu; after recreation both flags came from saved state.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array
					.Audio500720_track_types, R.array.Audio500720_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			// An expand that is already running keeps the refresh item in its expanded state.
			if (Audio500720_PlaylistManager.isExpanding(this))
			{
				hideRefreshItem();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.displayRotation = defaultDisplay.getRotation();
		}

		// 0xffffffff asks applyThemeColors to derive the tints from the toolbar theme;
		// onToolbarSwatchReady passes its title colour instead.
		this.applyThemeColors(0xffffffff);
	}

	/**
	 * The track info dialog shows the trackInfo* fields. The progress dialog is the one whose
	 * preparation starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
			case Audio501414.DIALOG_TRACK_INFO:
			{
				// Show the track info in a dialog
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState
				// reach its children.
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dlg, int which)
						{
							Audio500720.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio500720.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case Audio501414.DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the managed dialog, so the next
				// showDialog builds and prepares a fresh one, which starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar when enabled, and the refresh item is kept only when
	 * refreshNeeded is set. A hide requested before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			// Force the share item to always be displayed as an action bar item.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshPending)
			{
				hideRefreshItem();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running fetch and clears the service reference; bindings and receivers are
	 * released in onStop, not here.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the current track, or shows a toast when none is set.
				if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1) && (this.layoutManager != null))
				{
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			// Repeat choices apply only when a playlist exists; without one, the item falls to the
			// base class.
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			}
			// Stop from the options menu sends the stop action whether or not the service plays
			// this playlist, unlike the context-menu stop.
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.refresh:
			{
				// List position and player state are saved before the playlist is rebuilt.
				this.savePlaybackState();
				this.startPlaylistExpand();
				handled = true;
				break;
			}
			// Share text prefers the service's now-playing text while it has a track, adding the
			// path for remote items. Otherwise it is built from the playlist's current item, and
			// if both give nothing it names the app.
			case R.id.share:
			{
				String nowPlaying = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					final String title = audioService.getNowPlayingText();
					final int haveTitle = (title != null) && (title.length() > 0) &&
						(!title.equals(getString(R.string.no_track))) ? 1 : 0;
					if (haveTitle != 0)
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.path;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// List position and state are saved on every pause, so they survive the activity being
		// stopped or destroyed.
		this.savePlaybackState();
		this.retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		View view;
		switch (id)
		{
			default:
			{
				break;
			}
			case Audio501414.DIALOG_TRACK_INFO:
			{
				// The track info dialog is filled only while showingTrackInfo is set and its view
				// exists. Each section is hidden when its text is null or empty.
				if ((!this.showingTrackInfo) || (this.trackInfoView == null))
				{
					// dialog not showing or partially destroyed; bye-bye...
					break;
				}

				view = this.trackInfoView.findViewById(R.id.title_text);
				if (view != null)
				{
					((TextView) view).setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved offset is applied in a posted runnable, after the dialog
							// has been laid out, because scrolling a view that has not been
							// measured has no effect.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Audio500720.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Runs each time the progress dialog is shown, including when managed dialogs are
			// restored after recreation, and starts the fetch for pendingTrackItem. Live streams go to
			// StreamInfoTask unless the path equals lastBadUrl, which shows title and description
			// only. Assets are opened relative to the playlist folder, and other files go to
			// NetworkInfoTask; a file that cannot be read shows unable_to_get_track_info.
			case Audio501414.DIALOG_GETTING_TRACK_INFO:
			{
				// Start the background task that loads the track info
				final AudioItem pendingItem = this.pendingTrackItem;
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						if (isNewTrackInfo(pendingItem.path))
						{
							this.pendingTrackItem = pendingItem;
							// The task is stored in pendingTask so the progress dialog's cancel
							// and onDestroy can reach it.
							final StreamInfoTask task = new StreamInfoTask(new Audio500720LoadCallback(this, pendingItem));
							this.pendingTask = task;
							task.execute(pendingItem.path);
						}
						else
						{
							// popup the information bezel dialog
							showTrackInfo(pendingItem, LoadResult.none());
						}
					}
					else
					{
						this.pendingTrackItem = pendingItem;
						final TrackInfoCallback fileCallback = new Audio500720TrackInfoCallback(this, pendingItem);
						if (pendingItem.isAsset())
						{
							// Asset file.
							final AssetInfoTask task = new AssetInfoTask(fileCallback);
							task.onFailure = new Audio500720ErrorRunnable(this);
							this.pendingTask = task;
							try
							{
								final String path = pendingItem.path;
								// A playlist still loading after recreation gives no folder.
								final String pathFolder = (playlist != null) ? playlist.folder : null;
								// Example: folder music and path a.mp3 give music/a.mp3; a null or
								// empty folder uses the path alone.
								final String assetPath = (pathFolder != null) && (!"".equals(pathFolder)) ?
									pathFolder + "/" + path : path;
								// openFd throws IOException when the asset is missing; the catch
								// clears the pending fetch and posts Audio500720ShowInfoRunnable
								// for the item.
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingTrackItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Audio500720ShowInfoRunnable(this, pendingItem));
								}
							}
						}
						else
						{
							// Network file.
							final NetworkInfoTask task = new NetworkInfoTask(fileCallback);
							task.onFailure = new Audio500720ErrorRunnable(this);
							this.pendingTask = task;
							task.execute(pendingItem.path);
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is removed and an error toast is
					// shown, both posted so they run after the current dialog preparation.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio500720.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored play and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem shuffleSelection;
				Playlist.PlayMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
				{
					shuffleSelection = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					shuffleSelection = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleSelection != null)
				{
					shuffleSelection.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				MenuItem repeatSelection;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int resId;
				switch (repeatMode)
				{
					case ONE_TRACK:   resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:  resId = R.id.repeat_mode_all;    break;
					case OFF:         resId = R.id.repeat_mode_off;    break;
					default:          resId = R.id.repeat_mode_off;    break;
				}
				repeatSelection = repeatSubMenu.findItem(resId);
				if (repeatSelection != null)
				{
					repeatSelection.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status. EXPANDED re-runs the expand, SAVED reloads the file with the 86400000 ms
	 * age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdLoader.refresh();
			final PlaylistStatus status = Audio500720_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the mark.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate restores. pendingTrackItem is written only while a fetch is
	 * pending, so after recreation it is null otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (this.pendingTrackItem != null)
		{
			state.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		state.putString("LastBad7Html", this.lastBadUrl);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is saved only while the track info dialog is showing. Otherwise
		// onCreate restores 0.
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			final View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		state.putBoolean("NeedRefreshAction", this.refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds the player and the cache service unless they are already bound,
	 * registers the four local receivers and redraws the controls. Each receiver is registered
	 * only when its field is null, and onStop unregisters and nulls them, so a start never
	 * registers one twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBindRequested)
		{
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.norbevel.adellamp3thebest.audio.action.START", null,
				Audio500720.this, AudioService.class);
			intent.putExtra("com.norbevel.adellamp3thebest.extra.PLAYER_TYPE", 0);
			Audio500720.this.bindService(intent, Audio500720.this.playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound)
		{
			this.bindService(new Intent("com.norbevel.adellamp3thebest.AudioCache.action.START", null, this,
				AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norbevel.adellamp3thebest.broadcast.STATE_CHANGED");
			filter.addAction("com.norbevel.adellamp3thebest.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norbevel.adellamp3thebest.broadcast.POSITION_CHANGED");
			filter.addAction("com.norbevel.adellamp3thebest.broadcast.TRACK_CHANGED");
			filter.addAction("com.norbevel.adellamp3thebest.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				Audio500720.this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norbevel.adellamp3thebest.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norbevel.adellamp3thebest.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				Audio500720.this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null)
		{
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// The cache receiver's filter comes from AudioCacheService.screenEventFilter rather
			// than being built here.
			Audio500720.this.localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.screenEventFilter());
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				Audio500720.this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds both services and unregisters every receiver.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if ((this.playlistExpandable) && (!Audio500720_PlaylistManager.isSavingOrExpanding(this)))
		{
			this.savePlaylist();
		}
		if (this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		if (this.serviceBound || this.serviceBindRequested)
		{
			// Both bind flags are reset so the next onStart binds again. A bind that has not
			// connected yet is unbound too.
			Audio500720.this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null)
		{
			Audio500720.this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			Audio500720.this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			Audio500720.this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null)
		{
			Audio500720.this.localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.cacheBound)
		{
			Audio500720.this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		// Cached views are dropped so the next start finds them again; a null title view also
		// makes updatePlaybackUi refresh the title.
		this.trackTitleView = null;
		this.seekBar = null;
		showRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 means no swatch colour; the title colour is passed on to applyThemeColors in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1)
		{
			this.accentColor = color;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.accentColor);
			}
		}
		this.applyThemeColors(titleColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The request code is the sound group ID from checkRingtonePermission, and the stored track
	 * index supplies the row. An empty grantResults array means the request was interrupted and is
	 * treated as a denial. Pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case CTX_MENU_GROUP_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(this.pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(this.pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CTX_MENU_GROUP_SET_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(this.pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionRequestCode = -1;
		this.pendingPermissionTrackIndex = -1;
	}

	/**
	 * On return from the write-settings screen the result code is not consulted. Access is
	 * re-checked directly, and when it is granted the flow continues to the storage permission
	 * step with the stored action and track.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// check permission
				boolean havePermission = canWriteSettings();
				if (havePermission)
				{
					if ((this.pendingPermissionRequestCode != -1) && (this.pendingPermissionTrackIndex != -1))
					{
						checkRingtonePermission(this.pendingPermissionRequestCode, this.pendingPermissionTrackIndex);
					}
				}
				else
				{
					this.pendingPermissionRequestCode = -1;
					this.pendingPermissionTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Item IDs carry the track index and group IDs the action, both set in onCreateContextMenu. An
	 * item ID of -1 and unknown groups go to the base class. Each known group returns true even
	 * when a precondition stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId)
		{
			/// track info
			case CTX_MENU_GROUP_TRACK_INFO:
			{
				// Showing the progress dialog starts the fetch in onPrepareDialog, which reads
				// pendingTrackItem.
				if (this.playlist != null)
				{
					final AudioItem selectedTrackItem = this.playlist.getItem(itemId);
					if (selectedTrackItem != null)
					{
						this.pendingTrackItem = selectedTrackItem;
						this.showDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			/// set as ringtone
			case CTX_MENU_GROUP_SET_RINGTONE:
			{
				// Each sound action first checks write-settings access, then storage permission,
				// and only then calls setAsSound.
				if (this.ringtoneAllowed)
				{
					if (this.canWriteSettings())
					{
						this.checkRingtonePermission(CTX_MENU_GROUP_SET_RINGTONE, itemId);
					}
					else
					{
						this.checkWriteSettingsPermission(CTX_MENU_GROUP_SET_RINGTONE, itemId);
					}
				}
				return true;
			}
			/// set as notification sound
			case CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
			{
				if (this.notificationAllowed)
				{
					if (this.canWriteSettings())
					{
						this.checkRingtonePermission(CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						this.checkWriteSettingsPermission(CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				return true;
			}
			/// set as alarm
			case CTX_MENU_GROUP_SET_ALARM:
			{
				if (this.alarmAllowed)
				{
					if (this.canWriteSettings())
					{
						this.checkRingtonePermission(CTX_MENU_GROUP_SET_ALARM, itemId);
					}
					else
					{
						this.checkWriteSettingsPermission(CTX_MENU_GROUP_SET_ALARM, itemId);
					}
				}
				return true;
			}
			/// share
			case CTX_MENU_GROUP_SHARE:
			{
				if (this.shareAllowed)
				{
					if (this.playlist != null)
					{
						final AudioItem shareItem = this.playlist.getItem(itemId);
						if (shareItem != null)
						{
							String nowPlaying = this.buildNowPlayingText(shareItem);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
							}

							final Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							startActivity(shareIntent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			/// download to cache, then play
			case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (this.playlist != null)
				{
					final AudioItem trackItem = this.playlist.getItem(itemId);
					if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// Download and play: the cache service downloads the file, then fires a
						// PendingIntent that starts AudioService. That intent carries this track,
						// the playlist id, the manager prefix, the title, and a nested
						// PendingIntent that reloads the saved playlist. Fresh request codes from
						// IdGenerator keep the two PendingIntents distinct, because the platform
						// reuses an existing PendingIntent whose request code and intent match.
						final int requestCode = IdGenerator.next();
						final Playlist ownerPlaylist = this.playlist;
						final String pendingTitle = trackItem.title;
						final Intent playIntent = new Intent("com.norbevel.adellamp3thebest.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.norbevel.adellamp3thebest.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.norbevel.adellamp3thebest.extra.PLAYER_TYPE", 0);
						if (ownerPlaylist != null)
						{
							playIntent.putExtra("com.norbevel.adellamp3thebest.extra.PLAYLIST_ID", ownerPlaylist.id);
						}
						playIntent.putExtra("com.norbevel.adellamp3thebest.extra.PLAYLIST_MANAGER_PREFIX",
							Audio500720_PlaylistManager.getPreferencePrefix());
						if ((pendingTitle != null) && (!pendingTitle.isEmpty()))
						{
							playIntent.putExtra("com.norbevel.adellamp3thebest.extra.TITLE", pendingTitle);
						}
						final Intent loadPlaylistIntent = Audio500720_PlaylistManager.createLoadIntent(this, "Audio500720_playlist.json");
						playIntent.putExtra("com.norbevel.adellamp3thebest.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(trackItem.path, false, true, pendingPlay);
						}
						else
						{
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent with the autoplay extras.
							final Intent downloadIntent = new Intent("com.norbevel.adellamp3thebest.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", trackItem.path);
							downloadIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY_INTENT", pendingPlay);
							this.startService(downloadIntent);
						}
						return true;
					}
				}
				return true;
			}
			/// download to cache
			case CTX_MENU_GROUP_DOWNLOAD:
			{
				if (this.playlist != null)
				{
					final AudioItem trackItem = this.playlist.getItem(itemId);
					if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// Plain download. The intent fallback covers an unbound cache service and
						// sets autoplay off.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.downloadFile(trackItem.path);
							return true;
						}
						final Intent downloadIntent = new Intent("com.norbevel.adellamp3thebest.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", trackItem.path);
						downloadIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			/// cancel download
			case CTX_MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					final AudioItem trackItem = this.playlist.getItem(itemId);
					if (trackItem != null)
					{
						this.audioCacheService.cancelDownload(trackItem.path);
						return true;
					}
				}
				return true;
			}
			/// play
			case CTX_MENU_GROUP_PLAY_FROM_BEGINNING:
			// Both play entries go through playTrackAt; which one is offered depends on whether
			// this row is paused in the player.
			case CTX_MENU_GROUP_PLAY_FROM_CURRENT_POSITION:
			{
				this.playTrackAt(itemId);
				return true;
			}
			/// pause
			case CTX_MENU_GROUP_PAUSE:
			{
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing.
				if ((this.audioService != null) && (this.playlist != null) &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			/// stop
			case CTX_MENU_GROUP_STOP:
			{
				if ((this.audioService != null) && (this.playlist != null) &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			/// reset position
			case CTX_MENU_GROUP_RESET:
			{
				// Reset: the current playing row is sought to 0 and its saved progress zeroed. Any
				// other row only has its saved progress zeroed, which needs the cache service. The
				// rows are redrawn when either happened.
				if ((this.audioService != null) && (this.playlist != null))
				{
					boolean reset = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setItemProgress(this.playlist.getTrackPath(itemId), 0);
						}
						reset = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setItemProgress(this.playlist.getTrackPath(itemId), 0);
						reset = true;
					}
					if (reset)
					{
						final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			/// delete from cache
			case CTX_MENU_GROUP_DELETE:
			{
				// Delete uses the bound cache service when it is available and a DELETE intent
				// otherwise.
				if (this.playlist != null)
				{
					final AudioItem trackItem = this.playlist.getItem(itemId);
					if (trackItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteFile(trackItem.path);
							return true;
						}
						final Intent deleteIntent = new Intent("com.norbevel.adellamp3thebest.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", trackItem.path);
						this.startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Transport buttons act on the service. When the service plays another playlist or none, next
	 * and previous only move this playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (this.audioService != null)
					{
						// Play hands the activity's playlist to the service and starts at its
						// current index, or at 0 when no playlist exists.
						audioService.setPlaylist(this.playlist);
						audioService.startPosition = 0;
						final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						final int playIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.norbevel.adellamp3thebest" +
							".extra.TRACK_INDEX", playIndex);
						playIntent.putExtra("com.norbevel" +
						    ".adellamp3thebest.extra.PLAYER_TYPE", 0);
						startService(playIntent);
					}
					break;
				}
				case R.id.pause:
				{
					if (this.audioService != null)
					{
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop:
				{
					if (this.audioService != null)
					{
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.next:
				{
					if (this.isPlayingPlaylist())
					{
						final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else
					{
						if (this.playlist != null)
						{
							this.playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Audio500720.this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.prev:
				{
					if (this.isPlayingPlaylist())
					{
						final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else
					{
						if (this.playlist != null)
						{
							this.playlist.previous();
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Audio500720.this, R.string.error_no_playlist, Toast
									.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Shuffle toggles between sequential and shuffle and shows a toast for the new
				// state.
				case R.id.indicator_shuffle:
				{
					Playlist.PlayMode shuffleMode = this.getShuffleMode();
					if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
					{
						String message = getString(R.string.audio_shuffle_is_on);
						this.setShuffleMode(Playlist.PlayMode.SHUFFLE, message);
					}
					else
					{
						String message = getString(R.string.audio_shuffle_is_off);
						this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, message);
					}
					break;
				}
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
						{
							String message = getString(R.string.repeating_current_song);
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
							break;
						}
						case ONE_TRACK:
						{
							String message = getString(R.string.repeating_all_songs);
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
							break;
						}
						case ALL_TRACKS:
						{
							String message = getString(R.string.repeat_is_off);
							this.setRepeatMode(Playlist.RepeatMode.OFF, message);
							break;
						}
						default:
						{
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Builds the row's context menu, using the track index as each entry's item ID. A missing item
	 * still gets the sound, share and play entries, under a generic header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// Set up context menu
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(trackIndex))
			{
				AudioItem item = this.playlist.getItem(trackIndex);
				int titleId;
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					titleId = R.string.audio_context_menu_track_info;
					menu.add(CTX_MENU_GROUP_TRACK_INFO, trackIndex, 0, titleId);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices that can make calls.
				if (this.ringtoneAllowed && isPhoneCapable())
				{
					titleId = R.string.audio_context_menu_ringtone;
					menu.add(CTX_MENU_GROUP_SET_RINGTONE, trackIndex, 0, titleId);
				}
				if (this.notificationAllowed)
				{
					titleId = R.string.audio_context_menu_notification_sound;
					menu.add(CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, titleId);
				}
				if (this.alarmAllowed)
				{
					titleId = R.string.audio_context_menu_alarm_sound;
					menu.add(CTX_MENU_GROUP_SET_ALARM, trackIndex, 0, titleId);
				}
				if (this.shareAllowed)
				{
					titleId = R.string.audio_context_menu_share;
					menu.add(CTX_MENU_GROUP_SHARE, trackIndex, 0, titleId);
				}
				// Each entry below is offered only when its handler can act on this row.
				final boolean isCurrent = (this.audioService != null) &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
				if (isCurrent && this.audioService.isPaused())
				{
					menu.add(CTX_MENU_GROUP_PLAY_FROM_CURRENT_POSITION, trackIndex, 0, R.string.audio_context_menu_play_from_current_position);
				}
				else
				{
					menu.add(CTX_MENU_GROUP_PLAY_FROM_BEGINNING, trackIndex, 0, R.string.audio_context_menu_play_from_beginning);
				}
				if (isCurrent && this.audioService.isPlaying())
				{
					menu.add(CTX_MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrent && this.audioService.isPrepared())
				{
					menu.add(CTX_MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					menu.add(CTX_MENU_GROUP_RESET, trackIndex, 0, R.string.audio_context_menu_reset);
				}
				// Cache entries depend on cache state. Neither cached nor pending offers download
				// and download-and-play, pending offers cancel, and cached offers delete; with no
				// cache service only the download entries appear.
				if ((item != null) && item.isCacheable())
				{
					final boolean cached = (this.audioCacheService != null) && this.audioCacheService.isCached(item.path);
					final boolean pending = (this.audioCacheService != null) && this.audioCacheService.isPending(item.path);
					if (!cached && !pending)
					{
						menu.add(CTX_MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CTX_MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
					}
					if (pending)
					{
						menu.add(CTX_MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					if (cached)
					{
						menu.add(CTX_MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		this.playTrackAt(index);
	}

	/**
	 * Ignores every player broadcast unless the service is playing this activity's playlist, so
	 * updates from another playlist leave these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.norbevel.adellamp3thebest.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be a PlaybackState name for valueOf.
				final String state = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.STATE");
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf
					(state);
				switch (playbackState)
				{
					case Preparing:
					{
						if (Audio500720.this.audioService != null)
						{
							Audio500720.this.setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button at once and resets the time before any
						// position is known.
						Audio500720.this.updatePlayPauseButtons(true);
						Audio500720.this.stopBlinking();
						if (Audio500720.this.seekBar != null)
						{
							seekBar.setProgress(0);
						}
						Audio500720.this.setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets the seek bar and clears the title unless it already reads
					// no_track.
					case Stopped:
					{
						Audio500720.this.resetSeekBar();
						Audio500720.this.updatePlayPauseButtons(false);
						Audio500720.this.stopBlinking();
						if ((statusText != null) && (!statusText.equals
							(getString(R.string.no_track))))
						{
							Audio500720.this.setTrackTitleText("");
						}
						break;
					}
					// Playing runs a full redraw, which also restarts the once-a-second updater.
					case Playing:
					{
						Audio500720.this.updatePlaybackUi();
						Audio500720.this.updatePlayPauseButtons(true);
						Audio500720.this.stopBlinking();
						break;
					}
					// Paused keeps the position and starts the elapsed time blinking.
					case Paused:
					{
						Audio500720.this.updatePlayPauseButtons(false);
						Audio500720.this.startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				// After any state change the rows are redrawn so that each track's state shows.
				RecyclerView.Adapter adapter = Audio500720.this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("com.norbevel.adellamp3thebest.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio500720.this.seekBar != null)
				{
					// SEEK_POSITION defaults to 0 when the extra is missing.
					int times = intent.getIntExtra("com.norbevel.adellamp3thebest.extra.SEEK_POSITION", 0);
					seekBar.setProgress(times);
					Audio500720.this.setCurrentTimeText(TimeFormat.format(times));
				}
				return;
			}
			else if ("com.norbevel.adellamp3thebest.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. When the player is stopped and a title is showing,
				// the new text is replaced with an empty title.
				String nowPlaying = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying != null) && (nowPlaying.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals
						(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				Audio500720.this.setTrackTitleText(nowPlaying);
				return;
			}
			else if ("com.norbevel.adellamp3thebest.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.norbevel.adellamp3thebest.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio500720.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Errors are shown as a toast; any other cache broadcast replaces the running CacheSyncTask
	 * with a new one. The old task is cancelled first, and a cancelled task skips onPostExecute,
	 * so only the newest sync redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.norbevel.adellamp3thebest.AudioCache.broadcast.ERROR".equals(intent.getAction()))
			{
				final String message = AudioCacheService.errorMessageOf(intent);
				if ((message != null) && (message.length() > 0))
				{
					Toast.makeText(Audio500720.this, message, Toast.LENGTH_LONG).show();
				}
				return;
			}
			// Any other cache event brings the rows' cache states up to date.
			if (Audio500720.this.metadataTask != null)
			{
				Audio500720.this.metadataTask.cancel(true);
			}
			Audio500720.this.metadataTask = new CacheSyncTask();
			Audio500720.this.metadataTask.owner = Audio500720.this;
			Audio500720.this.metadataTask.execute();
		}
	}

	/**
	 * Applies the manager's results. updateService is computed before this.playlist is replaced,
	 * so it compares the service's list with the previous playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service gets the new playlist if it plays none or this activity's one
				final boolean updateService = (Audio500720.this.audioService != null) &&
					((Audio500720.this.audioService.getPlaylist() == null) ||
					Audio500720.this.audioService.getPlaylist().isSameAs(Audio500720.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio500720.this.getRepeatMode();
				final Playlist.PlayMode shuffleMode = Audio500720.this.getShuffleMode();
				final Playlist newPlaylist = Audio500720_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The loaded playlist takes the stored modes, is synced to the player, shown
					// and saved again.
					Audio500720.this.playlist = newPlaylist;
					Audio500720.this.playlist.repeatMode = repeatMode;
					Audio500720.this.playlist.playMode = shuffleMode;
					Audio500720.this.syncServicePlaylist(Audio500720.this.playlist);
					Audio500720.this.refreshPlaylistView();
					Audio500720.this.updateModeIndicators();
					Audio500720.this.savePlaylist();
					if (updateService)
					{
						Audio500720.this.audioService.setPlaylist(Audio500720.this.playlist);
						Audio500720.this.audioService.startPosition = 0;
					}
					Audio500720.this.updatePlaybackUi();
					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						Audio500720.this.startBlinking();
					}
				}
				return;
			}
			else if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt by expanding the resource
				// arrays.
				startPlaylistExpand();
				return;
			}
			else if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean updateService = (Audio500720.this.audioService != null) &&
					((Audio500720.this.audioService.getPlaylist() == null) ||
					Audio500720.this.audioService.getPlaylist().isSameAs(Audio500720.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio500720.this.getRepeatMode();
				final Playlist.PlayMode shuffleMode = Audio500720.this.getShuffleMode();
				final Playlist newPlaylist = Audio500720_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio500720.this.playlist = newPlaylist;
					Audio500720.this.playlist.repeatMode = repeatMode;
					Audio500720.this.playlist.playMode = shuffleMode;
					Audio500720.this.syncServicePlaylist(Audio500720.this.playlist);
					Audio500720.this.refreshPlaylistView();
					Audio500720.this.updateModeIndicators();
					if (updateService)
					{
						Audio500720.this.audioService.setPlaylist(Audio500720.this.playlist);
						Audio500720.this.audioService.startPosition = 0;
					}
				}
				// The refresh item is collapsed even when no playlist came back.
				showRefreshItem();
				return;
			}
			else if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only an expand error changes
					// the screen, by collapsing the refresh item.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							showRefreshItem();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norbevel.adellamp3thebest.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
				if ("com.norbevel.adellamp3thebest.SetRingtoneService.ERROR".equals(action))
				{
				}

		}
	}
}
