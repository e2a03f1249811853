/*
 * Shows a list of songs where each row has a play button and an options button. A play tap creates
 * a MediaPlayer and runs a PlayTask, which prepares the source off the UI thread and starts it on
 * the UI thread. The holder flags loading and ready decide whether the next tap stops playback and
 * whether the source must be prepared again. Every inflated holder is kept in holders so stopAll
 * can end all players, and playIcons stores each position's icon so it survives view recycling.
 * The options dialog downloads the song on plain threads through AppUtils.downloadFile, then
 * registers it as a system sound or reports it to the DownloadListener.
 */
package com.dalravik.musicarelajante.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.c.DownloadListener;
import com.dalravik.musicarelajante.b.Config;
import com.dalravik.musicarelajante.b.Song;
import com.dalravik.musicarelajante.b.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends BaseAdapter {

	public SongListAdapter(Activity activity, List<Song> songs,
			DownloadListener listener, String folder) {
		super();
		this.activity = activity;
		this.songs = songs;
		this.folder = folder;
		filteredSongs = new ArrayList<>();
		filteredSongs.addAll(songs);
		this.listener = listener;
		playIcons = new ArrayList<>();
		// The list must exist before this call, because initPlayIcons only appends to it.
		initPlayIcons(songs.size());
		holders = new ArrayList<>();
	}

	public void resetPlayIcons() {
		AppUtils.fillPlayIcons(playIcons);
		notifyDataSetChanged();
	}
	
	/**
	 * The loop runs from 0 to size + 1 inclusive, so it appends size + 2 play icons. For example,
	 * a size of 3 adds 5 entries. It never clears the list, so a caller replacing songs must clear
	 * it first, as setSongs does.
	 */
	public void initPlayIcons(int size) {
		for (int i = 0; i <= size + 1; i++)
			playIcons.add(R.drawable.play);
	}

	File file;
	/**
	 * Holds the most recently started task. Each holder also keeps its own task.
	 */
	PlayTask playTask = null;
	protected Activity activity;
	protected List<Song> songs;
	/**
	 * Holds the drawable id for each song position. getView reads it, so a row's play or stop icon
	 * follows the song and not the recycled view.
	 */
	protected List<Integer> playIcons;
	private ImageButton currentButton;
    private String folder;
    /**
     * Grows by one each time a row view is inflated, never on reuse.
     */
    private List<SongHolder> holders;
    private List<Song> filteredSongs;
    private DownloadListener listener;
	private ImageButton optionsButton;
	/**
	 * Applied to each row's container in getView.
	 */
	private int backgroundRes =  R.drawable.listfondo;

	/**
	 * Rebuilds the icons to match the new list. Holders and any players they hold are left as they
	 * are.
	 */
	public void setSongs(List<Song> songs) {
		this.songs = songs;
		playIcons.clear();
		initPlayIcons(songs.size());
		notifyDataSetChanged();
	}

	/**
	 * Cancels the task and releases the player of every holder ever inflated. Each holder is marked
	 * ready, so its next tap prepares a new source.
	 */
	public void stopAll() {
		for (SongHolder holder : holders) {
			holder.loading = false;
			holder.ready = true;
			// Passing true interrupts the background thread if it is still preparing.
			if (holder.task != null)
				holder.task.cancel(true);
			if (holder.player != null) {
				if (holder.player.isPlaying())
					holder.player.stop();
				holder.player.reset();
				holder.player.release();
				holder.player = null;
			}
		}
	}

	/**
	 * The option index chooses the action. 0 sets the ringtone, 1 the notification sound and 2 the
	 * alarm. 3 downloads, 4 starts a download and calls onDownloadStarted, and 5 shares a link.
	 */
	protected void showOptionsDialog(final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.dialog, null);
		ListView dialogListView = (ListView) dialogView.findViewById(R.id.dialog_listview);
		TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
		Resources resources = activity.getResources();
		titleTextView.setText(resources.getString(R.string.elige));
		titleTextView.setTextColor(activity.getResources().getColor(android.R.color.white));

		builder.setView(dialogView);

		String[] opciones = resources.getStringArray(R.array.opciones);
		// Overrides getView only to turn each option's text white.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, android.R.id.text1, opciones) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setTextColor(activity.getResources().getColor(android.R.color.white));
				return v;
			}
		};

		dialogListView.setAdapter(adapter);

		/** In order to show the Dialog **/
		final Dialog dialog = builder.create();
		// The dialog is created before the listener, so each option can close it.
		dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			File downloadedFile;

			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int which, long id) {

				Thread thread;
				// which is the tapped option. position is the song row captured when the dialog
				// was opened.
				switch (which) {
				case 0:
					dialog.cancel();
					new Thread(new Runnable() {
						public void run() {
							// Runs on a worker thread because the download blocks. The file is
							// then added to MediaStore with only IS_RINGTONE true, and the
							// returned URI becomes the default ringtone.
							File file = AppUtils.downloadFile(songs.get(position).getFileName(),
									folder, activity.getBaseContext());
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
							values.put(MediaStore.MediaColumns.TITLE, songs.get(position).getTitle());
							values.put(MediaStore.MediaColumns.SIZE, file.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
							values.put(MediaStore.Audio.AudioColumns.ARTIST, songs.get(position).getTitle());
							values.put(MediaStore.Audio.AudioColumns.DURATION,
									AppUtils.getAudioDurationMs(file));
							values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
							values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
							values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

							// Chooses the audio content URI that matches where the file is stored.
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

							Uri newUri = activity
									.getContentResolver()
									.insert(uri, values);
							RingtoneManager.setActualDefaultRingtoneUri(
									activity,
									RingtoneManager.TYPE_RINGTONE, newUri);
						}
					}).start();
					break;
				case 1:
					// Notificación
					dialog.cancel();
					/* --- DOWNLOAD TASK --- */
					thread = new Thread(new Runnable() {
						public void run() {
							File file = AppUtils.downloadFile(songs.get(position).getFileName(),
									folder, activity.getBaseContext());
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
							values.put(MediaStore.MediaColumns.TITLE, songs.get(position).getTitle());
							values.put(MediaStore.MediaColumns.SIZE, file.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
							values.put(MediaStore.Audio.AudioColumns.ARTIST, "Ylvis");
							values.put(MediaStore.Audio.AudioColumns.DURATION,
									AppUtils.getAudioDurationMs(file));
							values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
							values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
							values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
							values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

							Uri uri = MediaStore.Audio.Media
									.getContentUriForPath(file.getAbsolutePath());
							// Now insert the record.
							Uri newUri = activity
									.getContentResolver()
									.insert(uri, values);
							// A failure to set the default is swallowed, leaving the inserted
							// MediaStore record in place.
							try {
								RingtoneManager.setActualDefaultRingtoneUri(activity,
										RingtoneManager.TYPE_NOTIFICATION, newUri);
							} catch (Exception e) {

							}
						}
					});
					thread.start();
					break;

				case 2:
					// Alarma
					dialog.cancel();
					/* --- DOWNLOAD TASK --- */
					thread = new Thread(new Runnable() {
						public void run() {
							File file = AppUtils.downloadFile(songs.get(position).getFileName(),
									folder, activity.getBaseContext());
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
							values.put(MediaStore.MediaColumns.TITLE, songs.get(position).getTitle());
							values.put(MediaStore.MediaColumns.SIZE, file.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
							values.put(MediaStore.Audio.AudioColumns.ARTIST, "Ylvis");
							values.put(MediaStore.Audio.AudioColumns.DURATION,
									AppUtils.getAudioDurationMs(file));
							values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
							values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
							values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
							Uri newUri;
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
							// Here the insert and the default change share one try, so a failing
							// insert also skips setting the alarm.
							try {
								newUri = activity
										.getContentResolver()
										.insert(uri, values);
								RingtoneManager.setActualDefaultRingtoneUri(
										activity,
										RingtoneManager.TYPE_ALARM, newUri);
							} catch (Exception e) {

							}
						}
					});
					thread.start();
					break;

				case 3:
					dialog.cancel();
					new Thread(new Runnable() {
						public void run() {
							// onDownloaded is called on the worker thread with the downloaded
							// file.
							listener.onDownloaded(
									AppUtils.downloadFile(songs.get(position).getFileName(),
											folder, activity.getBaseContext()));
						}
					}).start();
					break;

				case 4:
					dialog.cancel();
					new Thread(new Runnable() {
						public void run() {
							downloadedFile = AppUtils.downloadFile(songs.get(position).getFileName(),
									folder, activity.getBaseContext());
						}
					}).start();

					// Runs on the UI thread right after the thread starts, so the download has not
					// finished yet.
					listener.onDownloadStarted();
					break;

				case 5:
					// Unlike the other options, sharing leaves the dialog open. The link joins
					// baseUrl, playerScript, "?archivo=", folder, "/" and the song's string form,
					// then passes it through AppUtils.encodeSpaces.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String url = AppUtils.encodeSpaces(Config.baseUrl + Config.playerScript
							+ "?archivo=" 
							+ folder + "/" + songs.get(position));
					intent.putExtra(Intent.EXTRA_TEXT,url);
					intent.putExtra(Intent.EXTRA_SUBJECT,resources.getString(R.string.sharestring));
					activity.startActivity(intent);
				}
			}
		});

		/** Show the Dialog **/
		dialog.show();
	}

	/**
	 * Both notifications are sent so every visible row rebinds and picks up the new background.
	 */
	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SongHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lista_personalizada, null);
			holder = new SongHolder();
			holder.container = convertView.findViewById(R.id.layoutFondo);
			holder.optionsButton = (ImageButton) convertView.findViewById(R.id.button_play);
			holder.playImage = (ImageButton) convertView.findViewById(R.id.play);
			holder.titleText = (TextView) convertView.findViewById(R.id.txtListaperso);
			// A new holder starts ready, so its first tap prepares a source.
			holder.ready = true;
			final SongHolder capturedHolder = holder;
			holder.playImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.countClick();
					// The tag is read at tap time, so a recycled row plays the song it currently
					// shows.
					int pos = (Integer) v.getTag();
					capturedHolder.position = pos;
					currentButton = capturedHolder.playImage;
					// When loading is false the tap starts playback. When it is true the tap
					// cancels and stops.
					if (!capturedHolder.loading) {
						capturedHolder.player = new MediaPlayer();
						capturedHolder.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// The stop icon is stored in playIcons as well as drawn, so the row keeps
						// it after scrolling.
						playIcons.set(pos, R.drawable.stop);
						capturedHolder.playImage.setImageResource(playIcons
								.get(pos).intValue());

						// When ready is true the source must be prepared. A local path from
						// findLocalFile is used if present, otherwise the encoded server URL.
						if (capturedHolder.ready) {
							playTask = new PlayTask();
							capturedHolder.task = playTask;
							String file = AppUtils.findLocalFile(songs.get(pos).getFileName(),
									activity.getApplicationContext());
							Log.e("file","path"+ file);
							if (file != null)
							 playTask.execute(file,capturedHolder);
							else{
								 String stringUrl = AppUtils.encodeSpaces(Config.baseUrl + Config.category + "/" + folder + "/" + songs.get(pos).getFileName());
								 playTask.execute(stringUrl,capturedHolder);
								 Log.e("cancion cargada",Config.baseUrl + Config.category + "/" + folder + "/" + songs.get(pos).getFileName());
							 }
								
						}else {
							if (!capturedHolder.player.isPlaying()) {
								capturedHolder.player.start();
							}

						}
						// loading is set as soon as the task is started, before preparation ends,
						// so a second tap during buffering takes the stop branch.
						capturedHolder.loading = true;
					} else {
						// This cancels the task, interrupting preparation if it is still running.
						capturedHolder.task.cancel(true);
						playIcons.set(pos, R.drawable.play);
						capturedHolder.playImage.setImageResource(playIcons
								.get(pos).intValue());
						// A player that is playing is stopped, and any player is released. ready is
						// reset, so the next tap prepares again.
						if (capturedHolder.player != null) {
							if (capturedHolder.player.isPlaying())
								capturedHolder.player.stop();
							capturedHolder.player.release();
							capturedHolder.player = null;
						}
						capturedHolder.loading = false;
						capturedHolder.ready = true;
					}					
				}
				
			});
			convertView.setTag(holder);
			// The play button is also kept under the R.id.play key, beside the holder in the
			// default tag.
			convertView.setTag(R.id.play, holder.playImage);

			holders.add(holder);
		} else {
			holder = (SongHolder) convertView.getTag();
		}
		// Tags are rebound on every call, so both click listeners read the position the row shows
		// now.
		holder.playImage.setTag(position);
		holder.optionsButton.setTag(position);
		holder.playImage.setImageResource(playIcons.get(position).intValue());

		String songTitle = null;
		try {
			// Encodes the title as ISO-8859-1 bytes and decodes them as UTF-8. This turns UTF-8
			// text that was read as Latin-1 back into its characters, for example "Ã©" into "é".
			// Both charsets are standard in Java, so the catch is not reached.
			songTitle = new String(songs.get(position).getTitle().getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		holder.container.setBackgroundResource(backgroundRes);
		holder.titleText.setText(songTitle);

		// A new listener is set on each bind. The field ends up holding the most recently bound
		// row's button.
		optionsButton = (ImageButton) convertView.findViewById(R.id.button_play);
		optionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				showOptionsDialog(pos);

			}
		});
		return convertView;
	}

	/**
	 * Holds one row's views together with its playback state.
	 */
	static class SongHolder {
		public View container;
		// TextView
		public TextView titleText;
		// ImageButton
		public ImageButton playImage;
		public ImageButton optionsButton;
		// Others
		public MediaPlayer player;
		public PlayTask task;
		/**
		 * The last position tapped in this row. The completion listener uses it to reset that
		 * position's icon.
		 */
		public int position;
		public boolean stopped;
		/**
		 * True from a start tap until a stop tap, a stopAll or completion.
		 */
		protected boolean loading;
		/**
		 * True when the next start tap must prepare a new source. onPrepared clears it.
		 */
		protected boolean ready;
	}

	/**
	 * A raw AsyncTask: params[0] is the local path or URL and params[1] is the SongHolder.
	 */
	class PlayTask extends AsyncTask {
		private ProgressDialog progressDialog;
		SongHolder holder;
		MediaPlayer player;
		ImageButton button;
		
		public PlayTask() {
			// Creating the dialog here lets the non-null check in onPreExecute pass, which
			// replaces it with a configured one.
			progressDialog = new ProgressDialog(activity);
		}

		protected Boolean prepareAudio(Object... params) {
			holder = (SongHolder) params[1];
			player = holder.player;
			button = holder.playImage;
			try {
				// The source is set only when both the source and the player exist.
				if (params[0] != null && player != null) {
					player.setDataSource((String) params[0]);
				}
				// This listener is replaced in onPrepared once preparation finishes.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {					
						@Override
						public void onCompletion(MediaPlayer mp) {
							holder.ready = true;
							holder.loading = false;
							button.setBackgroundResource(R.drawable.play);
							player.stop();
							player.reset();

						}
					});

				// A blocking prepare, done in doInBackground so network buffering stays off the UI
				// thread.
				player.prepare();

				return true;

			} catch (IllegalArgumentException e) {
				Log.d("IllegarArgument", e.getMessage());
				e.printStackTrace();
				return false;
			} catch (SecurityException e) {
				e.printStackTrace();
				return false;

			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
		}

		/**
		 * Runs on the UI thread. Closes the buffering dialog and starts playback if the player was
		 * prepared, and ready = false makes a later tap resume instead of preparing again.
		 */
		protected void onPrepared(Boolean isPrepared) {
			super.onPostExecute(isPrepared);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Log.d("Prepared", "//" + isPrepared);

			if (player != null && isPrepared) {
				player.start();
			}
			
			// Replaces the listener set in prepareAudio.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {

					// Restores this row's play icon, using the position stored when the row was
					// tapped, and releases the player, so the next tap prepares and plays again.
					playIcons.set(holder.position, R.drawable.play);
					holder.playImage
							.setImageResource(playIcons.get(holder.position)
									.intValue());
					holder.loading = false;
					holder.ready = true;
					mp.release();
					holder.player = null;
				}
			});
			holder.ready = false;
		}


		@Override
		protected Object doInBackground(Object[] params) {
			return prepareAudio(params);
		}
		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean returned by prepareAudio.
			onPrepared((Boolean) result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog != null) {
				progressDialog = new ProgressDialog(activity);
				
				progressDialog.setMessage("Buffering...");
				progressDialog.setIndeterminate(false);
				// Being cancelable lets the user dismiss the dialog. Dismissing it does not cancel
				// the task.
				progressDialog.setCancelable(true);
				if (progressDialog != null)
					progressDialog.show();

			}			

		}
	}

}
