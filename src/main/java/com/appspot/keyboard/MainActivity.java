/*
 * Turns MIDI input from a USB device into sound, either by playing pitch-shifted samples through a
 * SoundPool or by forwarding each note to an external sound module service. It also shades keys on
 * a Piano view and can record note events into an in-memory MIDI track that is saved to a file.
 * onResume finds a device and starts run() on a reader thread. That thread parses packets and
 * calls play, stop and the recording helpers, while onPause and onDestroy release the connection
 * through cleanUp. A timer lets the screen dim after a stretch with no note-on events.
 */
package com.appspot.keyboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;


public class MainActivity extends Activity implements Runnable {
	
	private UsbManager usbManger; 
	private UsbDevice device;
	/**
	 * The interface chosen in setDevice, kept in this field so cleanUp can release the same
	 * interface it claimed.
	 */
	UsbInterface usbInterface;
	private UsbEndpoint endpoint;
	private UsbDeviceConnection connection;
	/**
	 * When true, stop leaves a released note at full volume. It is set from the menu or by
	 * controller 64 (the sustain pedal), and the menu toggle saves it under "sustain".
	 */
	boolean sustain=false;
	SoundPool sp;
	/**
	 * Maps each sample note number to the SoundPool sample id. The loader thread fills it, so
	 * during loading it holds only some of the notes.
	 */
	HashMap<Integer, Integer> soundList=new HashMap<Integer, Integer>();
	/**
	 * Maps a key to the stream id that sp.play returned, so stop can lower that exact stream.
	 */
	HashMap<Integer, Integer> stopList=new HashMap<Integer, Integer>();
	Sound sound;
	ArrayList<Sound> soundArray=new ArrayList<Sound>();
	Timer timer;
	/**
	 * Set on resume and on each note-on; the idle timer measures from this time.
	 */
	long lastPlayTime;
	/**
	 * Idle period in minutes: 3 * 60 * 1000 = 180000 ms, used both as the timer period and as the
	 * dim threshold.
	 */
	int idleTime=3;
	ProgressDialog progress;
	private LinearLayout layout;
	ArrayList<Button> buttonArray=new ArrayList<Button>();
	private Piano piano;
	/**
	 * When true, notes are sent to the sound module service and the SoundPool is not used.
	 */
	boolean soundModule;
	private Menu menu;
	Handler loadingHandler;
	// Key Variables
	final static byte NoteOff = (byte)0x80;
	/**
	 * MIDI status bytes for channel 1: high nibble 8 means note off and 9 means note on, with
	 * channel 0 in the low nibble.
	 */
	final static byte NoteOn = (byte)0x90; 	// key down
	
	// Data intialization
	final static int defaultTPQ = 100;
	/**
	 * Tick time of the last recorded event, measured from timeStart, which is also in ticks.
	 */
	static long timeAtLastNote;
	static int timeSinceLastNote;
	static long timeStart;
	static boolean record = false;
	/**
	 * Holds only the track's event bytes. makeMidiFile adds the header and the end-of-track event
	 * around them.
	 */
	static ByteArrayOutputStream track=new ByteArrayOutputStream();
	static long tickOffset = -1; // in ticks
	
	/**
	 * Appends a note-off event. The time in ms is divided by 5 to get ticks: 1000 ms gives 200
	 * ticks. The value is then made relative to the recording start, and the gap since the
	 * previous event is written as the delta.
	 */
	static void recordStop(int note, int velocity){
		
		long timeNow = System.currentTimeMillis(); // in ms
		timeNow = (long)(timeNow*1.0/1000/0.005); // Convert to 5ms= 1tick
		
		timeNow = timeNow - timeStart;
		
		// Events at ticks 200 and 260 give a delta of 60. Moving timeAtLastNote to now makes the
		// next event measure from this one.
		int timeSinceLastNote = (int)(timeNow - timeAtLastNote);
		timeAtLastNote = timeNow;
		
		sendLength(timeSinceLastNote);
		sendByte(NoteOff);
		sendByte((byte)note);
        sendByte((byte)velocity);
	}
	
	/**
	 * Same timing steps as recordStop, but writes the note-on status byte.
	 */
	void recordPlay(int note, int velocity){
		
		long timeNow = System.currentTimeMillis(); // in ms
		timeNow = (long)(timeNow*1.0/1000/0.005); // Convert to 5ms= 1tick
		
		timeNow = timeNow - timeStart;
		
		int timeSinceLastNote = (int)(timeNow - timeAtLastNote);
		timeAtLastNote = timeNow;
		
		sendLength(timeSinceLastNote);
		sendByte(NoteOn);
		sendByte((byte)note);
        sendByte((byte)velocity);
	}
	
	/**
	 * Writes x as a MIDI variable-length number: 7 bits per byte, most significant group first,
	 * with the high bit set on every byte but the last. For x = 200 it writes 0x81 and then 0x48,
	 * since 200 = 1*128 + 72.
	 */
	static void sendLength(int x) {
		int n = x;
		if (x >= 0x200000) {
			sendByte((byte) ((x / 0x200000) + 0x80));
			x %= 0x200000;
		}
		// The test uses the original value n rather than the reduced x, so a zero middle group is
		// still written. For x = 0x4000 the bytes are 81 80 00; testing x here would drop the 80.
		if (n >= 0x4000) {
			sendByte((byte) ((x / 0x4000) | 0x80));
			x %= 0x4000;
		}
		if (n >= 0x80) {
			sendByte((byte) ((x / 0x80) | 0x80));
			x %= 0x80;
		}
		sendByte((byte) x);
	}
	
	/**
	 * Bytes only go into memory here; nothing reaches storage until makeMidiFile runs.
	 */
	static void sendByte(byte b){
		track.write(b);
	}
	
	/**
	 * Starts a new track. timeAtLastNote is reset to 0 and timeStart is set in ticks, so the first
	 * event's delta counts from the moment recording began.
	 */
	static void initMidiFile(){
		track.reset();
		timeAtLastNote = 0;
		timeStart = System.currentTimeMillis(); // in ms
		timeStart = (long)(timeStart*1.0/1000/0.005); // Convert to 5ms= 1tick
	}
	
	/**
	 * writeInt(1) after the chunk length 6 produces the two 16-bit fields 0 and 1, meaning format
	 * 0 with one track. The track length adds 4 for the closing bytes 00 FF 2F 00, which are a
	 * zero delta followed by the end-of-track meta event. If any write fails, the stack trace is
	 * printed and the file may be left incomplete.
	 */
	static void makeMidiFile(){
		try{
			DataOutputStream data=new DataOutputStream(new FileOutputStream("/sdcard/midirecording.mid"));
			data.writeBytes("MThd");
			data.writeInt(6);
			data.writeInt(1);
			data.writeShort(defaultTPQ);
			data.writeBytes("MTrk");
			data.writeInt(track.size()+4);
			data.write(track.toByteArray());
			data.writeInt(0x00FF2F00);
			data.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes back from the sound module app with an instrument name. Request 2 comes
        // back from the recording app with the record flag.
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 1) {

            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
            	MenuItem mi=menu.findItem(R.id.instrument);
            	// The name is shown on the menu item and saved under "instrumentName", so
            	// onCreateOptionsMenu can show it again after a restart.
            	String s=data.getStringExtra("instrument");
            	mi.setTitle(s);
            	setSoundModule(true);
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	SharedPreferences.Editor editor = pref.edit();
            	editor.putString("instrumentName", s);
    	        editor.commit();
            }
        }else if (requestCode == 2){
        	if (resultCode == RESULT_OK) {
        		// If the extra is missing, the flag defaults to true, which starts a new
        		// recording.
        		record=data.getBooleanExtra("record", true);
        		// Turning recording on starts a new track; turning it off writes the file.
        		if (record){
        			initMidiFile();
        		}else{
        			makeMidiFile();
        		}
        	}
        }
    }
	
	/**
	 * Stores the mode both in the field and in the preferences. Switching on clears the highlight
	 * from every sound button and pauses the ad. Switching off only resumes the ad; loadSound is
	 * what highlights the chosen button.
	 */
	void setSoundModule(boolean n){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor editor = pref.edit();
    	if (n){
    		soundModule=true;
    		editor.putBoolean("soundModule", true);
    		for (Button bb:buttonArray){
    			bb.setBackgroundResource(R.drawable.border);
    		}
    		if (adView!=null){
    			adView.pause();
    		}
    	}else{
    		soundModule=false;
    		editor.putBoolean("soundModule", false);
    		if (adView!=null){
    			adView.resume();
    		}
    	}
        editor.commit();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds a vertical layout with one button per sample set, then the piano, then a banner
		// ad.
		super.onCreate(savedInstanceState);
		loadingHandler=new Handler();
		layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		setContentView(layout);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		soundModule=pref.getBoolean("soundModule", false);
		

		// Sample resources are named by fileName plus the note number, so this set loads raw/r48,
		// raw/r60, raw/r72 and raw/r84. play relies on notes being in ascending order.
		sound=new Sound();
		sound.manufactor="Roland";
		sound.fileName="r";
		sound.equiment="SC88";
		sound.notes = new ArrayList<Integer>( Arrays.asList(48, 60, 72, 84));
		sound.id=0;
		soundArray.add(sound);

		
		sound=new Sound();
		sound.manufactor="Korg";
		sound.fileName="k";
		sound.equiment="01/WFD";
		sound.notes = new ArrayList<Integer>( Arrays.asList(36, 43, 48, 53, 60, 64, 67, 72, 77, 81));
		sound.id=1;
		soundArray.add(sound);

		

		sound=new Sound();
		sound.manufactor="Yamaha";
		sound.fileName="y";
		sound.equiment="XG";
		sound.notes = new ArrayList<Integer>( Arrays.asList(44,48,60, 67, 72, 78, 86));
		sound.id=2;
		soundArray.add(sound);

		// The index of each button in buttonArray equals the id of its Sound, which is how
		// loadSound can find the button from the id.
		for (Sound s:soundArray){
				Button btn=new Button(this);
				btn.setText(s.manufactor+" "+s.equiment);
				btn.setTextColor(Color.WHITE);
				btn.setBackgroundResource(R.drawable.border);
				buttonArray.add(btn);
				layout.addView(btn);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						btn.getLayoutParams());
				params.rightMargin = 4;
				btn.setLayoutParams(params);
				// A click loads that set, leaves sound module mode and saves the id under
				// "select", so the same set is reloaded on the next start.
				btn.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
				    loadSound(s.id);
				    
				    setSoundModule(false);
				    
				    SharedPreferences pref = getSharedPreferences("setting", MODE_WORLD_READABLE);
				    SharedPreferences.Editor editor = pref.edit();
				    editor.putInt("select", s.id);
				    editor.commit();
				    
				  }
				});
		}
		
	
		
		// Samples are loaded at startup only when sound module mode is off; otherwise the external
		// service makes the sound.
		SharedPreferences pref2 = getSharedPreferences("setting", MODE_WORLD_READABLE);
		int select=pref2.getInt("select", 0);
		
		if (!soundModule){
			loadSound(select);
		}
		sustain=pref.getBoolean("sustain", false);

		piano = new Piano(this);
		layout.addView(piano);
		
		adView=new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		layout.addView(adView);
		AdRequest adRequest=new AdRequest.Builder()
			.build();
		adView.loadAd(adRequest);

	}
	
	/**
	 * n must be a valid index into buttonArray and soundArray. The previous pool is released and
	 * the sample map cleared before loading, so no stale sample ids from the old pool remain.
	 */
	void loadSound(int n){
		for (Button bb:buttonArray){
			bb.setBackgroundResource(R.drawable.border);
		}
		buttonArray.get(n).setBackgroundResource(R.drawable.border_black);
		
		soundList.clear();
		if (sp!=null){
			sp.release();
		}
		
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    	// The pool allows up to 14 streams at once. It plays on the music stream when the
    	// speakerphone is on and on the voice call stream otherwise.
    	if (am.isSpeakerphoneOn()){
    		sp=new SoundPool(14, AudioManager.STREAM_MUSIC, 0);
    	}else{
    		sp=new SoundPool(14, AudioManager.STREAM_VOICE_CALL, 0);
    	}
    	
		sound=soundArray.get(n);
		progress = new ProgressDialog(this);
		progress.setTitle(sound.manufactor+" "+sound.equiment);
		progress.setMessage("Loading sound ...");
		progress.setProgress(0);
		progress.setMax(sound.notes.size());
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.show();		
		
		// Loading runs off the UI thread and pauses 100 ms after each sample. Progress updates are
		// posted through loadingHandler because the dialog is a view.
		final Thread loadThread = new Thread() {
			@Override
			public void run() {
				try {
					for (final int soundId:sound.notes){
						final int resId = getResources().getIdentifier(
								"raw/" + sound.fileName+ soundId, null,
								getApplicationContext().getPackageName());
						final int id = sp.load(getApplicationContext(), resId, 1);
						// play checks this map for every note up to the one it chooses, so keys
						// that need a sample not yet loaded stay silent until loading reaches it.
						soundList.put(soundId, id);
						Thread.sleep(100);
						loadingHandler.post(new Runnable(){
							@Override
							public void run(){
								progress.incrementProgressBy(1);
								progress.setMessage("Loading sound ... " + id);
							}
						});
					}
					progress.dismiss();
				} catch (Exception e) {
					// A toast needs a looper, so the error goes to the UI thread like the progress.
					loadingHandler.post(() -> Toast.makeText(
							getApplicationContext(),
							"Load Sound Error for " + sound.manufactor + " : "
									+ e.toString(), Toast.LENGTH_LONG).show());
				}
			}
		};
		loadThread.start();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Reset on every resume because cleanUp cleared it, so the new reader thread's loop can
		// run.
		running=true;

		
		Intent intent = getIntent();
		String action=intent.getAction();
		usbManger = (UsbManager) getSystemService(Context.USB_SERVICE);
		device = intent
				.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			
			// if resume from USB plug event, device is not null, otherwise, search for device
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
				setDevice(device);
			}else{
	        	// When the activity was not started by an attach event, the first device in the
	        	// manager's map is used, if there is one.
	        	HashMap<String, UsbDevice> deviceList = usbManger.getDeviceList();
	        	Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	        	if (deviceIterator.hasNext()){
	        		setDevice(deviceIterator.next());
	        	}    		
	    	}
			
        
		// Restarting the idle count here gives a full idle window after each resume.
		lastPlayTime=System.currentTimeMillis();
		if (timer!=null){
			timer.cancel();
		}
		timer=new Timer();
		// The first check runs at once, then every 180000 ms; any timer left from an earlier
		// resume is cancelled first.
		timer.schedule(new getInactivePeriod(), 0, idleTime*60*1000);  //idle time
		layout.setKeepScreenOn(true); // make sure screen will not be blank
	}
	
	/**
	 * Uses the first interface that has endpoints and its first IN endpoint (direction 0x80). It
	 * claims the interface with force, then starts run() on a new thread to read MIDI packets.
	 * Without an IN endpoint there is nothing to read, and nothing is claimed.
	 */
	private void setDevice(UsbDevice device){
		try{
		if (device != null) {
			for (int j = 0; j < device.getInterfaceCount(); j++) {
				UsbInterface ui = device.getInterface(j);
				if (ui.getEndpointCount() > 0) {
					usbInterface = ui;
					break;
				}
			}
			// Cleared so an IN endpoint from a previously used device is never reused.
			endpoint = null;
			// If no interface has endpoints, usbInterface keeps its earlier value. When that value
			// is null the call throws, and the catch shows the error.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					endpoint = ep;
					break;
				}
			}
			connection = usbManger.openDevice(device);
			if (connection!=null){
				if (endpoint!=null && connection.claimInterface(usbInterface, true)){
					// The field is set before the thread starts, so the new thread passes the
					// identity check in run() and any older reader leaves its loop.
					reader=new Thread(this);
		            reader.start();    
				}else{
					Toast.makeText(getApplicationContext(), "No interface claim", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			Toast.makeText(getApplicationContext(), "No device", Toast.LENGTH_SHORT).show();
		}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Play Error: " + e.toString(),
                    Toast.LENGTH_LONG).show();
			displayError(e);
		}
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.main, m);
        // Kept so onActivityResult can retitle the instrument item later.
        menu=m;
        if (soundModule){ // if soundModule is set.
        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	String name=pref.getString("instrumentName", "Sound Module");
        	MenuItem mi=menu.findItem(R.id.instrument);
        	mi.setTitle(name);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The instrument and record items open the companion apps with request codes 1 and 2,
            // which onActivityResult handles. Otherwise they open the store page, falling back to
            // the web page when no app can handle the market link.
            case R.id.donate:
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/make-donation.html"));
				startActivity(i);
                return true;
            case R.id.instrument: // Go to Sound Module if it is installed
            	if (isPackageInstalled("com.appspot.soundmodule",this)){
            		Intent intent = new Intent();
				    intent.setComponent(new ComponentName("com.appspot.soundmodule", "com.appspot.soundmodule.MainActivity"));
				    startActivityForResult(intent, 1);
            	}else{
            		try {
            			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.appspot.soundmodule")));
            		}catch (ActivityNotFoundException e) {
            			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.appspot.soundmodule")));
            		}
            	}
                return true;
            case R.id.record: // Go to MidiRecording when it is installed
            	if (isPackageInstalled("com.appspot.midirecording",this)){
            		Intent intent = new Intent();
				    intent.setComponent(new ComponentName("com.appspot.midirecording", "com.appspot.midirecording.MainActivity"));
				    startActivityForResult(intent, 2);
            	}else{
            		try {
            			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.appspot.midirecording")));
            		}catch (ActivityNotFoundException e) {
            			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.appspot.midirecording")));
            		}
            	}
                return true;
            // Flips sustain, shows its new state and saves it so onCreate can restore it.
            case R.id.sustain:
            	if (sustain){
                	sustain=false;
                	Toast.makeText(getApplicationContext(), "Sustain Off",Toast.LENGTH_SHORT).show();
                }else{
                	sustain=true;
                	Toast.makeText(getApplicationContext(), "Sustain On",Toast.LENGTH_SHORT).show();
                }
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    	SharedPreferences.Editor editor = pref.edit();
		    	editor.putBoolean("sustain", sustain);
		        editor.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Installation is tested by whether getPackageInfo throws NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Picks the first sample note at or above key, or the last sample if key lies above them all,
	 * and shifts the pitch by 2^(delta/12). With samples 48, 60, 72 and 84, key 65 uses 72 with
	 * delta -7, giving a rate of about 0.667. Key 90 uses 84 with delta 6, giving a rate of about
	 * 1.414.
	 */
	void play(int key, final int velocity){
		try{
			int id=0;
			int prev=0;
			for (int k: sound.notes){
				prev=k;
				// Returns without playing if any sample up to the chosen one is missing from
				// soundList, for example while it is still loading.
				if (!soundList.containsKey(k)){
					return;
				}

				id=soundList.get(k);
				if (key<=k){
					break;
				}
			}

			int deltaKey=key-prev;
			float deltaRate=(float)Math.pow(Math.pow(2,1.0/12),deltaKey); // 12 tone scale
			// Velocity 0 to 127 maps to volume 0 to 1, so 64 gives about 0.504.
			float vol=(float)(velocity/127.0);
			
			// With an empty notes list, id stays 0 and nothing plays.
			if (id>0){
				// A second note-on for the same key replaces the stored stream id, so stop can
				// only reach the newest stream.
				stopList.put(key, sp.play(id, vol, vol, 0, 0, deltaRate));
			}
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Play Error: " + e.toString(),
                    Toast.LENGTH_LONG).show();
			displayError(e);
		}
	}
	/**
	 * The stream is not stopped; its volume drops to 0.1 so the sample fades quietly. Under
	 * sustain the volume stays as it was. The entry is removed either way, so releasing the pedal
	 * later does not quiet notes that were already released.
	 */
	void stop(int key){
		try{
			if (stopList.containsKey(key)){
				int id=stopList.get(key);
				if (!sustain){
					sp.setVolume(id, 0.1f, 0.1f);
				}
				stopList.remove(key);

			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Stop Error: " + e.toString(),
                    Toast.LENGTH_LONG).show();
			displayError(e);
		}
	}
	
	/**
	 * Cleared by cleanUp and set again by onResume; both this field and reader are volatile
	 * because the reader thread checks them in its loop.
	 */
	volatile boolean running=true;
	// The thread that setDevice started last; an older reader ends after its current transfer.
	volatile Thread reader;
	@Override
	public void run() {
		// USB MIDI packets are 4 bytes. The low nibble of byte 0 is the code index (8 = note off,
		// 9 = note on, 11 = control change). Bytes 2 and 3 carry the note or controller and the
		// velocity or value. A note-on with velocity 0 is a note-off.
		byte[] buffer=new byte[endpoint.getMaxPacketSize()];
		// The loop ends when running is cleared or when setDevice has started a newer reader.
		while (running && reader==Thread.currentThread()){
			try{
				// The 1000 ms timeout lets the loop check its flags again at least once a second
				// while no data arrives.
				int num=connection.bulkTransfer(endpoint, buffer, buffer.length, 1000);
				if (num>=4){
					for (int i=0;i<num;i+=4){
						int command=buffer[i]&0xf;
						if (command==8||command==9||command==11){
							byte key=(byte)(buffer[i+2]&0x7f);
							byte velocity=(byte)(buffer[i+3]&0x7f);
							// Since && binds tighter than ||, this reads as command 8, or command
							// 9 with velocity 0.
							if (command==8||command==9&&velocity==0){
								if (!soundModule){
									stop(key);
								}else{ //to sound module
									Intent intent = new Intent();
									intent.putExtra("key", (int) key);
									intent.putExtra("velocity", 0);
									intent.putExtra("sustain", sustain);
								    intent.setComponent(new ComponentName("com.appspot.soundmodule", "com.appspot.soundmodule.SoundModuleService"));
								    startService(intent);
								}
								piano.ShadeNote(key, false);
								// A recorded event goes both to the recording service and into
								// this activity's own track.
								if (record){//record event
									Intent intent = new Intent();
									intent.putExtra("key", (int) key);
									intent.putExtra("velocity", 0);
								    intent.setComponent(new ComponentName("com.appspot.midirecording", "com.appspot.midirecording.MidiRecordingService"));
								    startService(intent);
								    recordStop(key, 0);
								}
							}else if (command==9){
								
								if (!soundModule){
									play(key, velocity);
								}else{ //to sound module
									Intent intent = new Intent();
									intent.putExtra("key", (int) key);
									intent.putExtra("velocity", (int) velocity);
									intent.putExtra("sustain", sustain);
								    intent.setComponent(new ComponentName("com.appspot.soundmodule", "com.appspot.soundmodule.SoundModuleService"));
								    startService(intent);
								    
								}
								
								piano.ShadeNote(key, true);
								// Only note-on counts as activity for the idle timer; releases and
								// pedal changes do not.
								lastPlayTime=System.currentTimeMillis();
								runOnUiThread(() -> layout.setKeepScreenOn(true)); // make sure screen will not be blank; views belong to the UI thread
								if (record){ //record event
									Intent intent = new Intent();
									intent.putExtra("key", (int) key);
									intent.putExtra("velocity", (int) velocity);
								    intent.setComponent(new ComponentName("com.appspot.midirecording", "com.appspot.midirecording.MidiRecordingService"));
								    startService(intent);
								    recordPlay(key, velocity);
								}
							}else if (command==11){
								if (key==64){ // sustain pedal
									// Controller 64 values from 64 to 127 turn sustain on; lower
									// values turn it off.
									if (velocity>=64){
										sustain=true;
									}else{
										sustain=false;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				displayError(e);
			}
		}
	}
	
	void displayError(Exception e){
	}
	
	/**
	 * Releases the claimed interface before closing the connection. Clearing running ends the
	 * reader thread after its current transfer; a resume before then starts a new reader, and the
	 * old one ends all the same.
	 */
	void cleanUp(){
		try{
			if (connection!=null){
				connection.releaseInterface(usbInterface);
				connection.close();
			}
			running=false;
			if (timer!=null){
				timer.cancel();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error at cleanup: " + e.toString(),
                    Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The USB connection and the timer are released each time the activity leaves the foreground,
	 * and onResume opens them again.
	 */
	@Override
	public void onPause(){
		super.onPause();
		cleanUp();
	}
	
	@Override
	public void onDestroy(){
		// The SoundPool is released only here, since onPause must keep it for when the activity
		// comes back.
		super.onDestroy();
		cleanUp();
		if (sp!=null){
			sp.release();
		}
	}

	/**
	 * Runs on the timer thread and moves to the UI thread because the layout is a view. Once no
	 * note-on has arrived for idleTime minutes, it lets the screen dim, and the next note-on in
	 * run() keeps the screen on again.
	 */
	class getInactivePeriod extends TimerTask {
	    public void run() {
	     runOnUiThread(new Runnable() {
	         public void run() {
	        	long current = System.currentTimeMillis();
	        	if (current-lastPlayTime>=idleTime*60*1000){ // if idle for idleTime minutes
	        		layout.setKeepScreenOn(false); // let screen to dim itself
	        	}
	         }
	       });
	    }
	  }
	
	/**
	 * Created in onCreate and null until then. It is paused in sound module mode and resumed
	 * otherwise.
	 */
	AdView adView;

}
