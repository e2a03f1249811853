/*
 * Shows the player screen and the song list, then starts PlayerService so that it plays the chosen
 * folder's songs. Its views are held in public static fields. PlayerService.bindViews reads them
 * to update the UI and takes over the playback buttons and seek bar. onCreate builds the shared
 * static songList from AppUtils.lastPath through SongLoader, then starts the service with the
 * service's own current index. A list tap restarts the service with the tapped position. On
 * destroy it stops the service if nothing is playing; otherwise it asks the service to post its
 * notification.
 */
package com.dalravik.musicarelajante.player;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.b.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Player extends Activity implements View.OnClickListener,
		Animation.AnimationListener, AdapterView.OnItemClickListener {
	
	/**
	 * Static so PlayerService can wrap them in weak references; each new Player overwrites them,
	 * and the service picks up the new views on its next onStartCommand.
	 */
	public static  ImageView playImageView,forwardImageView,backwardImageView,nextImageView,previousImageView,listSongButton; 
	public static  ImageButton shuffleButton,repeatButton;
	public static  SeekBar progressBar; 
	public static WebView webView;
	public static TextView songTitleText,currentTimeText,totalTimeText;
	/**
	 * Exactly one of these two panels ends up visible; onAnimationEnd hides the other once the
	 * slide finishes.
	 */
	private LinearLayout playerScreen,listSongLayout;
	/**
	 * PlayerService takes this list reference when it starts a song, so a list loaded for another
	 * folder is used from the next song tapped.
	 */
	public static ArrayList<HashMap<String, String>> songList = new ArrayList<HashMap<String, String>>();
	private ListView songListView;
	/**
	 * Flipped before the slide animation starts, so onAnimationEnd reads the new state, not the
	 * old one.
	 */
	private boolean listVisible = false;
	private Button backButton;
	private ListAdapter listAdapter;
	public Intent serviceIntent;
	private String musicFolder;
	
	/**
	 * Enlaza las vistas del reproductor y sus listeners.
	 */
    private void initViews(){
    	
    	playerScreen = (LinearLayout) findViewById(R.id.playerScreen);
        listSongLayout    = (LinearLayout) findViewById(R.id.list_song_layout);
        listSongLayout.setVisibility(View.INVISIBLE);
    	
    	playImageView  	=  (ImageView) findViewById(R.id.btn_play_imageview);
    	forwardImageView  	=  (ImageView) findViewById(R.id.btn_forward_imageview);
    	backwardImageView  	=  (ImageView) findViewById(R.id.btn_backward_imagview);
    	nextImageView  	=  (ImageView) findViewById(R.id.btn_next_imageview);
    	previousImageView  	=  (ImageView) findViewById(R.id.btn_previous_imageview);
    	listSongButton  	=  (ImageView) findViewById(R.id.listsong_btn);
    	shuffleButton  	=  (ImageButton) findViewById(R.id.btnShuffle);
    	repeatButton  	=  (ImageButton) findViewById(R.id.btnRepeat);
    	progressBar =(SeekBar) findViewById(R.id.song_playing_progressbar);
    	songTitleText = (TextView) findViewById(R.id.song_title_txt);
    	currentTimeText = (TextView) findViewById(R.id.current_time_txt);
    	totalTimeText = (TextView) findViewById(R.id.total_time_txt);
        backButton   = (Button) findViewById(R.id.back_btn);

    	// These listeners hold only until PlayerService.bindViews replaces them on play, forward,
    	// backward, next, previous, shuffle and repeat; after that only listsong_btn and back_btn
    	// reach this class's onClick.
    	playImageView.setOnClickListener(this); 
    	forwardImageView.setOnClickListener(this); 
    	backwardImageView.setOnClickListener(this); 
    	nextImageView.setOnClickListener(this);
    	previousImageView.setOnClickListener(this); 
    	shuffleButton.setOnClickListener(this); 
    	repeatButton.setOnClickListener(this); 
    	listSongButton.setOnClickListener(this); 
        backButton.setOnClickListener(this);
        
		initWebView();

    }
	
	/**
	 * Configura el WebView de imágenes y carga la búsqueda inicial.
	 */
	private void initWebView()
	{
    	// JavaScript is on and the background is transparent so the image page sits over the
    	// player layout; the client below hides the view while a page loads and shows it when
    	// loading ends.
    	webView = (WebView) findViewById(R.id.webview);	
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDefaultTextEncodingName("iso-8859-1");
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false keeps every link inside this WebView instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            	hideWebView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            	showWebView();
            }

        });
            
        // Generic image search shown before any song plays; PlayerService.playSong later loads a
        // search for the song title into this same view.
        webView.loadUrl("https://www.google.com/search?q=relax+meditation&source=lnms&tbm=isch");
   

		
	}

	/**
	 * Muestra u oculta la lista de canciones con una animación.
	 */
	private void toggleSongList()
	{
    	Animation animSlide;

    	// When opening, the list is made visible before sliding in. When closing, the player
    	// screen is made visible first so it is already underneath the list as the list slides
    	// away.
    	if(!listVisible){
    		listSongLayout.setVisibility(View.VISIBLE);
    		animSlide = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
    		listVisible = true;
    	}else{
    		animSlide = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
    		listVisible = false;
    		playerScreen.setVisibility(View.VISIBLE); 
    	}
    	// Registering this class is what makes onAnimationEnd run and hide the covered panel.
    	animSlide.setAnimationListener(this);		
    	listSongLayout.startAnimation(animSlide);
	}

	/**
	 * Detiene la notificación
	 */
	public void cancelNotification(){
		
        // Removes the notification that PlayerService.showNotification posts under the same id, so
        // opening the screen clears it.
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(14566);
	}

	
    public void hideWebView(){
    	WebView webView = (WebView) findViewById(R.id.webview);
    	webView.setVisibility(10);
    }

    public void showWebView(){
    	WebView webView = (WebView) findViewById(R.id.webview);
    	webView.setVisibility(View.VISIBLE);
    }

    /**
     * Same cancel as cancelNotification, but through the activity context; onDestroy uses this
     * one.
     */
    public void clearNotification(){
    	NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancel(14566);
    }
	
	



    @Override
    public void onAnimationEnd(Animation animation) {
        View animatedView;
        // After opening (listVisible true) the player screen under the list is hidden; after
        // closing, the list itself is hidden.
        if(listVisible){
        	animatedView = playerScreen;
        }else{
        	animatedView = listSongLayout;
        }
        animatedView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()){
		// The adapter is attached on every opening; if loading failed in onCreate it is still null
		// and the list shows empty.
		case R.id.listsong_btn:
			
			
	    	toggleSongList();
			songListView.setAdapter(listAdapter);
			songListView.setOnItemClickListener(this);
			break;
			
		case R.id.back_btn:
			
	    	toggleSongList();
			break;
		}
    }

    


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		
		initViews();
		// The notification only matters while this screen is gone, so it is cleared as soon as the
		// screen is created.
		cancelNotification();
        ArrayList<HashMap<String, String>> songsListData = new ArrayList<HashMap<String, String>>();
        // The folder name only forms the song URLs; SongLoader takes the songs themselves from
        // AppUtils.songs.
        musicFolder = AppUtils.lastPath;
        SongLoader songLoader = new SongLoader(musicFolder);
        
        
        
        
        try { 
    		// Replaces the shared static list. The service reads it only in its onCreate or when a
    		// different index arrives in onStartCommand.
    		songList = songLoader.loadSongs();
    		for (int i = 0; i < songList.size(); i++) {
    			// Copies the same map references into the adapter's own list, which needs one map
    			// per row with a "songTitle" key.
    			songsListData.add(songList.get(i));
    		}
    		listAdapter           = new SimpleAdapter (this, songsListData,R.layout.listsong_item, new String[] { "songTitle" }, new int[] {R.id.songTitle });
         	}
         	catch (RuntimeException ex) {
         		// On failure songList keeps its previous value and listAdapter stays unset.
         		ex.printStackTrace();
         	}
    		
        songListView = (ListView) findViewById(R.id.listsong_listview);
 
       
        serviceIntent = new Intent(this, PlayerService.class);
        // Passing the service's own index makes onStartCommand see no change, so it only refreshes
        // the title and play icon. With -1 (no song yet) nothing starts until a list row is
        // tapped.
        serviceIntent.putExtra("songIndex", PlayerService.currentIndex);
        
        startService(serviceIntent);
        

	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		
    	// Read through the static field, so this assumes the service has been created. When paused
    	// or stopped, the service is stopped and the notification cleared.
    	if(PlayerService.mediaPlayer.isPlaying()==false){

    		stopService(serviceIntent);
    		clearNotification();


       	}
		if (PlayerService.mediaPlayer.isPlaying() ) {
			// While music plays, the service keeps running and posts an ongoing notification for
			// the current song through the ProgressListener hook.
			PlayerService.activeService.onProgress(PlayerService.currentIndex);

		}
		
		
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()){
		case R.id.listsong_listview:


			serviceIntent = new Intent(this, PlayerService.class);
	        // A position different from the service's index makes onStartCommand take the current
	        // songList and start that song; tapping the song already playing only refreshes the
	        // title and icon.
	        serviceIntent.putExtra("songIndex", position);
	        startService(serviceIntent);


			// The list closes after every tap, just as the back button closes it.
			toggleSongList();
			break;
		}
	}

}
