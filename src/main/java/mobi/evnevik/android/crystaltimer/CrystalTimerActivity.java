/*
 * Shows a full-screen digital clock that can be dragged away like a lock screen. A main-thread
 * Handler reposts two runnables every second: updateThread splits the formatted time into
 * single-character TextViews and recolours the AM/PM and weekday cells, while didi plays a tick
 * when enabled. Touches on unlockBackground run touchdown, touchmove and touchup, which drag
 * textView sideways or upward and end in an animation whose listener either calls unlock or snaps
 * the view back. A daemon Timer posts to handler1 to hide the control icons after the hide_format
 * delay, and a tap brings them back. onStart applies the theme and swaps in the screen-off
 * timeout, onResume lays out and registers the battery receiver, and onStop restores the timeout
 * and reports session counters through TCUManager.
 */
package mobi.evnevik.android.crystaltimer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.DrawableContainer;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evnevik.android.crystaltimer.util.Utils;
import mobi.evnevik.android.fw.DialogEx;
import mobi.evnevik.android.fw.GIFTView;
import mobi.evnevik.android.fw.TCUManager;
import mobi.evnevik.android.fw.TCUManager.TC_GIFT_CATEGORY;

/**
 * Acts as its own touch listener for the drag area, its own click listener for the set, exit and
 * ad icons, and the GIFT state callback registered in onCreate.
 */
public class CrystalTimerActivity extends Activity implements View.OnTouchListener,View.OnClickListener, TCUManager.GIFTStateCallBack{
	/**
	 * Screen size in pixels, filled by initLayout on each onResume and used for the drag
	 * thresholds and the camera zone.
	 */
	private int heightPixel;
	private int WidthPixel;
	private ImageView exit;
	private ImageView ver;
	private ImageView cross;
	private ImageView set;
	private ImageView ad;
	/**
	 * Size of the bottom-right corner zone where a press starts a vertical drag; initLayout sets
	 * it to width/118 by height/115, so a 1080x1920 screen gives a 9x16 pixel zone.
	 */
	private int cameraWidth;
	private int cameraHeight;
	/**
	 * Raw screen coordinates of the latest event that onTouch accepted.
	 */
	private int rawx;
	private int rawy;
	/**
	 * True when the "land" preference asks for landscape; decides which of cross or ver holds the
	 * toggle icon and which image Seticon picks.
	 */
	private boolean island;
	/**
	 * Clock cells: mt1 and mt2 hold the hour digits, mt4/mt5 the minutes and mt9/mt10 the seconds;
	 * mt7/mt8 are lit alternately by setampm, and mt6 plus mt11 to mt16 hold the weekday labels
	 * mon to sun.
	 */
	private TextView mt1;
	private TextView mt2;
	private TextView mt3;
	private TextView mt4;
	private TextView mt5;
	private TextView mt6;
	private TextView mt7;
	private TextView mt8;
	private TextView mt9;
	private TextView mt10;
	private TextView mt11;
	private TextView mt12;
	private TextView mt13;
	private TextView mt14;
	private TextView mt15;
	private TextView mt16;
	private TextView battery;
	/**
	 * Theme colours set by Setfontcolor in onStart; colorb paints dimmed cells, and colora is the
	 * fallback for time_color as well as the colour of the date and battery text.
	 */
	private int colora;
	private int colorb;
	/**
	 * Drawable ids picked per theme by Seticon and read later by the battery receiver to size the
	 * gauge.
	 */
	private int batteryBgResId,batteryImgResId;
	private ImageView batteryImg;
	private ImageView batteryBg;
	private ImageView charge;
	private ImageView charging;
	private ImageView lockbar;
	/**
	 * editor1 writes crystaltimer_preferences, editor2 landport_preferences and editor3
	 * showad_preferences; editor3 is used in the orientation click handlers, which can only fire
	 * after onCreate has assigned it.
	 */
	private SharedPreferences.Editor editor1,editor2,editor3,editor4;
	private SharedPreferences preferences; 
	private boolean landportIndex1;
	/**
	 * Created once TCUManager reports availability; the back key and ad clicks reach it only while
	 * enableGIFT is true.
	 */
	private GIFTView giftView;
	private boolean enableGIFT = false;
	private GIFTView openView;
	private boolean enableOPEN = false;
	private String time;
	private String time1;
	/**
	 * Pattern for time_format 0, on a 12-hour clock; DEFAULT_TIME_FORMAT2 is 24-hour with an AM/PM
	 * marker after the seconds. Both keep the digits at positions 0-1, 3-4 and 6-7.
	 */
	private String DEFAULT_TIME_FORMAT = "hh:mm:ss";
	private String DEFAULT_TIME_FORMAT2 = "HH:mm:ss aaa";
	private String DEFAULT_TIME_FORMAT1 = "E";
	/**
	 * Saved system screen-off timeout; -1 means nothing is saved, so onStart captures it once and
	 * onStop restores it and resets it to -1.
	 */
	private int mOriScreenTimeout;
	/**
	 * Rest bounds of textView from initLayout; drags move the view relative to these and
	 * onAnimationEnd lays it back to them.
	 */
	private int textViewLeft;
	private int textViewTop;
	private int textViewRight;
	private int textViewBottom;
	/**
	 * Raw point where the current gesture began; onTouch measures distances from it.
	 */
	private int startX;
	private int startY;
	/**
	 * isCamera picks a vertical over a horizontal drag; isOnmove is set when a release animation
	 * starts and makes onTouch ignore events until it is cleared; isUnlock and isOpenCamera record
	 * which release threshold was passed.
	 */
	private boolean isCamera = false;
	private boolean isOnmove = false;
	private boolean isUnlock = false;
	private boolean isOpenCamera = false;
	private LinearLayout textView = null;
	private RelativeLayout unlockBackground = null;
	/**
	 * Set on touch down and cleared on release; touchmove runs only while it is set.
	 */
	private boolean isSlide;
	/**
	 * Whether the control icons are shown; each release flips it through show or hide.
	 */
	private boolean isShow=true;
	/**
	 * Set once GIFT is available, so the ad view returns whenever the controls do.
	 */
	private boolean isShowGif=false;
	/**
	 * Session start, reset in onStart; onStop turns the gap into whole seconds for the v8 counter.
	 */
	long start = System.currentTimeMillis();
	private int currentBrightness = 0;
	private SimpleDateFormat mDateFormat;
	   /**
	    * Created with the activity on the main thread, so both clock runnables run there and may
	    * touch views.
	    */
	   Handler handler = new Handler();
		/**
		 * Tick loop, posted in onStart and removed in onStop.
		 */
		Runnable didi = new Runnable() {  
	public void run() {  
		// Reposting before the work keeps the one-second loop alive whatever the rest of the tick
		// does.
		handler.postDelayed(didi, 1000);  
		// The preference is read on every tick, so switching it in settings takes effect within a
		// second.
		boolean timesound = Utils.getBoolean(getApplicationContext(), "timesound",false);
		if(timesound){
		// Key 1 is the didi sample in spMap; a loop count of 0 plays it once.
		playSound(1, 0);}
	    }  
	   };  
	    
	// 更新时间线程
	Runnable updateThread = new Runnable() {
		// Posted at the end of onCreate and removed only in onDestroy, so it keeps running while
		// the activity is stopped.
		public void run() {
			handler.postDelayed(updateThread, 1000);
			SimpleDateFormat dateFormatter1 = new SimpleDateFormat(
					DEFAULT_TIME_FORMAT1);
			time1 = dateFormatter1.format(Calendar.getInstance().getTime());
			// time_format is stored as a string; the default "1" selects the 24-hour pattern.
			int timePatternIndex = Integer.parseInt(Utils.getString(getApplicationContext(), "time_format","1"));
			if (timePatternIndex == 0) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						DEFAULT_TIME_FORMAT);
				time = dateFormatter.format(Calendar.getInstance().getTime());
				// hour1 is 0-23 and decides whether the 12-hour text has a real leading digit.
				int hour1 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                setampm();
				// These hours render as 10, 11 or 12 in hh form (0 gives "12", 22 gives "10"), so
				// mt1 shows the real first digit; at 09:05 hh gives "09" and mt1 gets a dimmed "8"
				// in colorb instead of the "0".
				if ((hour1 >= 10 && hour1 <= 12) || (hour1 >= 22 && hour1 <= 24)||hour1==0) {
					mt1.setTextColor(colora);	
					mt1.setText(time.substring(0, 1));
				} else {
					mt1.setTextColor(colorb);
					mt1.setText("8");					
				}


			} else if (timePatternIndex == 1) {
				// For example 14:05:07 formats as "14:05:07 PM" in English locales, so the
				// substrings below line up as in the 12-hour case.
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						DEFAULT_TIME_FORMAT2);
				time = dateFormatter.format(Calendar.getInstance().getTime());	
				// In this mode both AM/PM cells stay dimmed.
				mt7.setTextColor(colorb);
				mt8.setTextColor(colorb);
				int hour1 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Before 10:00 the leading "0" is replaced by a dimmed "8", as in the 12-hour
				// branch.
				if(hour1>=10){
					mt1.setTextColor(setcolor());
					mt1.setText(time.substring(0, 1));}
				else{
					mt1.setText("8");
					mt1.setTextColor(colorb);}
			}
			boolean clocktip = Utils.getBoolean(getApplicationContext(), "clocktip",false);
			if(clocktip){
			SharedPreferences sp3 = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// period is a string preference read from the default preferences on every tick,
			// defaulting to "1".
			int period = Integer.parseInt(sp3.getString("period", "1"));
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Characters 3–8 are "mm:ss", so "00:00" matches only the tick at the top of each
			// hour. period 1 chimes every hour; period 2 only from 08:00 to 22:00.
			if((((time.substring(3, 8)).equals("00:00"))&&(hour>=8&&hour<=22))&&(period==2)){
			playSound(11, 0);}
			else if((((time.substring(3, 8)).equals("00:00")))&&(period==1)){
				playSound(11, 0);
		    }}
			// Fills the remaining digits: position 1 is the second hour digit, 3-4 the minutes and
			// 6-7 the seconds; mt3 gets no text here.
			mt2.setText(time.substring(1, 2));
			mt4.setText(time.substring(3, 4));
			mt5.setText(time.substring(4, 5));
			mt9.setText(time.substring(6, 7));
			mt10.setText(time.substring(7, 8));
          // setweekcolor only recolours and relies on yesweek having written the labels in
          // onResume; notweek blanks them on every tick instead.
          boolean weekview = Utils.getBoolean(getApplicationContext(), "weekview", true);
           if(weekview){
			setweekcolor();}
           else if(!weekview){notweek();}

		}
	};

	/**
	 * Registered in onResume and unregistered in onPause; it reads the reason extra of
	 * close-system-dialogs broadcasts and takes no action on the home-key reason.
	 */
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// The reason extra may be absent, so it is checked for null before the comparison.
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {// 表示按了home键,程序到了后台
					}
				}
			}
		}
	};

	
	/**
	 * Decides the drag mode from where the finger went down; the distance arguments are not read
	 * here.
	 */
	private void touchdown(int distantx,int distanty) {
		// A press inside the bottom-right camera zone starts a vertical drag; that mode keeps the
		// old startX because only the vertical distance is used.
		if (rawx > WidthPixel - cameraWidth && rawy > heightPixel - cameraHeight) {
			isCamera = true;
			startY = rawy;
		} else {
			isCamera = false;
			startX = rawx;
			startY = rawy;
		}
		isSlide = true;
	}

	/**
	 * Moves textView with the finger by re-laying it out while keeping its size: vertical mode
	 * sets top to distanty and keeps the height, horizontal mode shifts left and right by
	 * distantx, so rest bounds 0..1080 with distantx 200 become 200..1280.
	 */
	private void touchmove(int distantx,int distanty) {

		if (isCamera) {
			textView.layout(textViewLeft, distanty, textViewRight, textViewBottom - textViewTop + distanty);
		} else {
			textView.layout(distantx, textViewTop, textViewRight - textViewLeft
					+ distantx, textViewBottom);
		}
	}

	/**
	 * Ends a drag with an animation that animationListener finishes; the flags set here tell it
	 * whether to unlock, leave the view off screen or snap back.
	 */
	private void touchup(int distantx,int distanty){
		if (isCamera) {
			// An upward drag of more than half the screen height takes the camera path; on a 1920
			// pixel screen distanty must be below -960, and with -1000 the view slides a further
			// 920 pixels up.
			if (-distanty > 0.5 * heightPixel) {
				isOpenCamera = true;
				TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0,
						-(heightPixel + distanty));
				transAnim.setDuration(300);
				transAnim.setFillAfter(true);
				transAnim.setAnimationListener(animationListener);
				textView.startAnimation(transAnim);
			} else {
				isOpenCamera = false;
				// Animating by -distanty moves the view back down, for example 300 pixels after a
				// drag of -300.
				TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0,
						-(distanty));
				transAnim.setDuration(200);
				transAnim.setFillAfter(true);
				transAnim.setAnimationListener(animationListener);
				textView.startAnimation(transAnim);
			}
		} else {
			// A rightward drag past 40% of the width unlocks: at width 1080 the damped distantx
			// must exceed 432, and the view then slides the remaining width minus distantx.
			if (distantx > 0.4 * WidthPixel) {
				isUnlock = true;
				TranslateAnimation transAnim = new TranslateAnimation(0.0f,
						WidthPixel - distantx, 0, 0);
				transAnim.setDuration(300);
				transAnim.setFillAfter(true);
				transAnim.setAnimationListener(animationListener);
				textView.startAnimation(transAnim);
			} else {
				isUnlock = false;
				TranslateAnimation transAnim = new TranslateAnimation(0, -(distantx),
						0, 0);
				transAnim.setDuration(200);
				transAnim.setFillAfter(true);
				transAnim.setAnimationListener(animationListener);
				textView.startAnimation(transAnim);
			}
		}
		// Blocks touches until onAnimationEnd clears isOnmove; after an unlock or the camera path
		// it stays set until onResume's touchup(0,0) resets it.
		isOnmove = true;
		isSlide = false;
	}
	float downX;
	float downY;
	float moveX;
	float moveY;
	float upX;
	float upY;
	/**
	 * Handles every touch on unlockBackground: computes drag distances, adjusts brightness on move
	 * when enabled, toggles the controls on release and forwards the event to touchdown, touchmove
	 * or touchup.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		// 获取系统亮度值
		 try {
		    // System brightness on the 0-255 scale, refetched on every event so the value written
		    // at the end of a move does not carry over.
		    currentBrightness = Settings.System.getInt(
				    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		  } catch (Settings.SettingNotFoundException e) {
		    e.printStackTrace();
		  }
		// While a release animation runs, events are consumed but ignored.
		if (!(isOnmove)) {
			rawx = (int) event.getRawX();
			rawy = (int) event.getRawY();

			

			// Distances are measured from the gesture start; on ACTION_DOWN they still refer to
			// the previous gesture and touchdown ignores them.
			int distantx = rawx - startX;
	        int distanty = rawy - startY; 
	        // The division is done in float, so distantx 0 yields infinity or NaN rather than an
	        // exception; a mostly vertical move damps the horizontal distance by 5, so dx 100 with
	        // dy 300 becomes 20.
	        if((float) Math.abs(distanty)/Math.abs(distantx)>1.0f){
           distantx = distantx/5;}
	        // Leftward drags are damped by a further factor of 3, so -90 becomes -30; negative
	        // values never pass the unlock threshold.
	        if(distantx<0){
		    distantx = distantx/3;}
			switch (event.getAction()) {
			// 按下
			case MotionEvent.ACTION_DOWN: 
				 // downY is relative to the view and is the reference for the brightness drag.
				 downY=event.getY();
				touchdown(distantx,distanty);
				break;
			// 移动
			case MotionEvent.ACTION_MOVE:

				moveY=event.getY();
				// Moving down raises brightness: the target is current/255 plus deltaY/1280, so
				// 128 with a 128 pixel drag gives about 0.50 + 0.10 = 0.60 of full window
				// brightness, and negative targets become 0.
				float deltaY = moveY - downY;
                boolean light = Utils.getBoolean(getApplicationContext(), "light", false);
                if(light){
				if(currentBrightness / 255f + deltaY / 1280f>= 0){
				SetBright(currentBrightness / 255f + deltaY / 1280f);
				currentBrightness = (int) (currentBrightness / 255f + deltaY / 1280f) ;}
                else{SetBright(0);}}
				if (isSlide) {touchmove(distantx,distanty);}
				break;

			case MotionEvent.ACTION_UP:
                // Every release toggles the icons: hidden ones return, with the ad view if GIFT is
                // available, and the auto-hide timer restarts; shown ones are hidden and the timer
                // is cancelled.
                if(!(isShow)){
                	show();
                	if(isShowGif){
                	findViewById(R.id.ad).setVisibility(View.VISIBLE);}
                	restartTimerTask(second*1000, false);
                	}	
                else{
                hide();
                findViewById(R.id.ad).setVisibility(View.INVISIBLE);

                canceltask();
                }
				// touchup runs after the toggle, so a drag release both flips the icons and
				// finishes the drag.
				touchup(distantx,distanty);
				break;

			}
		}
		// Returning true consumes ACTION_DOWN, which the listener needs in order to receive the
		// MOVE and UP events that follow.
		return true;
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation arg0) {

		}

		public void onAnimationRepeat(Animation arg0) {
		}

		// Unlock sends the task back; otherwise, unless the camera path was taken, the view is
		// laid back at rest, a zero translation replaces the fill-after offset and touches are
		// enabled again. After the camera path nothing is reset here.
		public void onAnimationEnd(Animation arg0) {
			if (isUnlock) {
				unlock();
			} else {
				if (!isOpenCamera) {
					textView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom);
					TranslateAnimation transAnim = new TranslateAnimation(0, 0, 0, 0);
					textView.startAnimation(transAnim);
					isOnmove = false;
				}
			}
		}
	};

	/**
	 * Sets up the window, sounds, views, preferences and the starting orientation, then shows the
	 * controls, arms auto-hide and starts the clock loop.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which otherwise makes it throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.crystaltimer);
		InitSound();
		enableGIFT = false;
		enableOPEN = false;
		// The ad view stays hidden until onGIFTStateChange reports GIFT as available.
		findViewById(R.id.ad).setVisibility(View.GONE);
		findViewById(R.id.ad).setOnClickListener(this);
		TCUManager.getInstance().setGIFTStateCallback(this);

		// findviewbyid must run before unlockBackground gets its touch listener further down.
		findviewbyid();
		SharedPreferences settings = PreferenceManager
		.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// cb_enable is forced on at each creation, so onStart starts SleepService unless the exit
		// dialog turns it off.
		editor.putBoolean("cb_enable", true);
		editor.commit();
		editor2 = getSharedPreferences(
				"mobi.evnevik.android.landport_preferences",
				Context.MODE_PRIVATE).edit();
		preferences = getSharedPreferences(
				"mobi.evnevik.android.landport_preferences",
				Context.MODE_PRIVATE);
		island = preferences.getBoolean("land", false);
      
		// The same R.id.cross view is stored in cross in landscape and in ver in portrait; show
		// and hide choose the field by island, so only the assigned one is used.
		if (island) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			cross = (ImageView) findViewById(R.id.cross);        
			// Switches to portrait: saves land=false, clears showad so the next creation skips
			// showad, requests portrait and cancels the auto-hide task; out 6 and clickver 1 go
			// into the onStop report.
			cross.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
		              boolean pushsound = Utils.getBoolean(getApplicationContext(), "pushsound",false);
						if(pushsound){
						playSound(2, 0);}
					clickver = 1;
					out = 6;
					editor2.putBoolean("land", false).commit();
					editor3.putBoolean("showad", false).commit();
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if (task != null) {
						task.cancel();
					}
				}
			});

		} else if (!island) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ver = (ImageView) findViewById(R.id.cross);

			// Mirror of the landscape handler: saves land=true and requests landscape.
			ver.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
		              boolean pushsound = Utils.getBoolean(getApplicationContext(), "pushsound",false);
						if(pushsound){
						playSound(2, 0);}
					out = 6;
					clickver = 1;
					editor2.putBoolean("land", true).commit();
					editor3.putBoolean("showad", false).commit();
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if (task != null) {
						task.cancel();
					}
				}
			});
		}
		  set = (ImageView) findViewById(R.id.set);
		

		  set.setOnClickListener(this);
		  exit = (ImageView) findViewById(R.id.exit);
		  exit.setOnClickListener(this);
		
		// findview must run before setType and setcol, which use the mt cells.
		findview();
		setType();
		setcol();
		editor1 = getSharedPreferences(
				"mobi.evnevik.android.crystaltimer_preferences",
				Context.MODE_PRIVATE).edit();
		editor1.putBoolean("isFirstUser", false).commit();
		editor3 = getSharedPreferences(
				"mobi.evnevik.android.showad_preferences",
				Context.MODE_PRIVATE).edit();
		preferences = getSharedPreferences(
				"mobi.evnevik.android.showad_preferences",
				Context.MODE_PRIVATE);
		// showad defaults to true and is cleared by the orientation toggles, so after a toggle the
		// next creation skips showad.
		boolean isshowad = preferences.getBoolean("showad", true);
		if (isshowad) {
 
          showad();

		}
 
        // Auto-hide delay in seconds, stored as a string; the default "5" becomes 5000 ms in
        // restartTimerTask.
        second = Integer.parseInt(Utils.getString(getApplicationContext(), "hide_format","5"));

		unlockBackground.setOnTouchListener(this);

		// -1 lets onStart capture the current system timeout before overriding it.
		mOriScreenTimeout = -1;
		show();
		restartTimerTask(second*1000, false);		
		handler.post(updateThread);
				}

	/**
	 * Binds the clock, weekday, AM/PM and battery views; it needs setContentView to have run.
	 */
	private void findview() {
		mt1 = (TextView) findViewById(R.id.TextView1);
		mt2 = (TextView) findViewById(R.id.TextView2);
		mt3 = (TextView) findViewById(R.id.TextView3);
		mt4 = (TextView) findViewById(R.id.TextView4);
		mt5 = (TextView) findViewById(R.id.TextView5);
		mt6 = (TextView) findViewById(R.id.TextView6);
		mt7 = (TextView) findViewById(R.id.TextView7);
		mt8 = (TextView) findViewById(R.id.TextView8);
		mt9 = (TextView) findViewById(R.id.TextView9);
		mt10 = (TextView) findViewById(R.id.TextView10);
		mt11 = (TextView) findViewById(R.id.TextView11);
		mt12 = (TextView) findViewById(R.id.TextView12);
		mt13 = (TextView) findViewById(R.id.TextView13);
		mt14 = (TextView) findViewById(R.id.TextView14);
		mt15 = (TextView) findViewById(R.id.TextView15);
		mt16 = (TextView) findViewById(R.id.TextView16);
		battery = (TextView) findViewById(R.id.battery);
		batteryImg = (ImageView) findViewById(R.id.battery_img);
		batteryBg = (ImageView) findViewById(R.id.battery_bg);
		charge = (ImageView) findViewById(R.id.charge);
		charging = (ImageView) findViewById(R.id.charging);
	}
	
	private void setType(){
		Typeface tf = Typeface.createFromAsset(getAssets(), "font/DS-DIGIB.TTF"); 
		mt1.setTypeface(tf);
		mt2.setTypeface(tf);
		mt3.setTypeface(tf);
		mt4.setTypeface(tf);
		mt5.setTypeface(tf);
		mt6.setTypeface(tf);
		mt7.setTypeface(tf);
		mt8.setTypeface(tf);
		mt9.setTypeface(tf);
		mt10.setTypeface(tf);
		mt11.setTypeface(tf);
		mt12.setTypeface(tf);
		mt13.setTypeface(tf);
		mt14.setTypeface(tf);
		mt15.setTypeface(tf);
		mt16.setTypeface(tf);
		battery.setTypeface(tf);
	}
	
	private void notweek(){
		mt6.setText("");
		mt6.setTextColor(Color.WHITE); 
		mt11.setText("");
		mt11.setTextColor(Color.WHITE); 
		mt12.setText("");
		mt12.setTextColor(Color.WHITE); 
		mt13.setText("");
		mt13.setTextColor(Color.WHITE); 
		mt14.setText("");
		mt14.setTextColor(Color.WHITE); 
		mt15.setText("");
		mt15.setTextColor(Color.WHITE); 
		mt16.setText("");
		mt16.setTextColor(Color.WHITE); 
	}
	
	/**
	 * Writes the weekday labels in dimmed colorb; setweekcolor then lights today.
	 */
	private void yesweek(){
		mt6.setText("mon");
		mt6.setTextColor(colorb); 
		mt11.setText("tue");
		mt11.setTextColor(colorb); 
		mt12.setText("wed");
		mt12.setTextColor(colorb); 
		mt13.setText("thu");
		mt13.setTextColor(colorb); 
		mt14.setText("fri");
		mt14.setTextColor(colorb); 
		mt15.setText("sat");
		mt15.setTextColor(colorb); 
		mt16.setText("sun");
		mt16.setTextColor(colorb); 
	}

	private void setweekcolor(){
		// Each case lights today and dims the day before, over the colorb base that yesweek painted.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		switch(day){
		case Calendar.SUNDAY:
			mt16.setTextColor(setcolor());
			mt15.setTextColor(colorb);break;
		case Calendar.MONDAY:
			mt6.setTextColor(setcolor());
			mt16.setTextColor(colorb);break;
		case Calendar.TUESDAY:
			mt11.setTextColor(setcolor());
			mt6.setTextColor(colorb);break;
		case Calendar.WEDNESDAY:
			mt12.setTextColor(setcolor());
			mt11.setTextColor(colorb);
			break;
		case Calendar.THURSDAY:
			mt13.setTextColor(setcolor());
			mt12.setTextColor(colorb);break;
		case Calendar.FRIDAY:
			mt14.setTextColor(setcolor());
			mt13.setTextColor(colorb);break;
		case Calendar.SATURDAY:
			mt15.setTextColor(setcolor());
			mt14.setTextColor(colorb);break;
			default:
				break;
		}
	}
	
	/**
	 * Lights mt7 before noon and mt8 after, dimming the other.
	 */
	private void setampm(){
		if(Calendar.getInstance().get(Calendar.AM_PM)==Calendar.AM){
			mt7.setTextColor(setcolor());
			mt8.setTextColor(colorb);}
		else{
			mt8.setTextColor(setcolor());
			mt7.setTextColor(colorb);}
	}
	
	/**
	 * Reads time_color from the default preferences on each call, so a new colour shows on the
	 * next repaint, with colora as the fallback.
	 */
	private int setcolor(){
		SharedPreferences sp = PreferenceManager
		.getDefaultSharedPreferences(this);
		return sp.getInt("time_color", colora);
	}
	
	/**
	 * Colours the digit cells other than mt1, whose colour updateThread sets together with its
	 * text.
	 */
	private void setcol(){
		mt2.setTextColor(setcolor());
		mt3.setTextColor(setcolor());
		mt4.setTextColor(setcolor());
		mt5.setTextColor(setcolor());
		mt9.setTextColor(setcolor());
		mt10.setTextColor(setcolor());
	}
	
	private void findviewbyid() {
		textView = (LinearLayout) findViewById(R.id.textview);
		unlockBackground = (RelativeLayout) findViewById(R.id.nunlock_bg);
	}

	private void initWindow() {
	 getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Caches the screen size, the rest bounds and the camera zone; running in onResume keeps them
	 * in line with the current orientation. The top sits 20 dip down, which is 40 pixels at
	 * density 2.
	 */
	private void initLayout() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		heightPixel = dm.heightPixels;
		WidthPixel = dm.widthPixels;
		Log.d("LAYOUT1","textView.getLeft()="+textView.getRight()+"textView.getTop()="+textView.getTop()+"\n");
		switch (heightPixel) {
		default:textViewTop = dip2px(this, 20);
		textViewLeft = 0;
		textViewRight = WidthPixel;
		textViewBottom = heightPixel;
		cameraWidth = WidthPixel / 118;
		cameraHeight = heightPixel / 115; 
		break;
		}

	}

	/**
	 * Back, menu and home return true without default handling; back is passed to giftView while
	 * its frame is showing, and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (enableGIFT) {
				if (giftView != null && giftView.shows()) {
					result = giftView.onKeyDown(keyCode, event);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME) {
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Re-applies preference-driven display state each time the activity comes forward, then resets
	 * the drag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Dimensions must be current before touchup below and before any touch uses them.
		initLayout();

		// Paired with the unregisterReceiver calls in onPause; the battery-changed broadcast is
		// sticky, so the receiver gets the current level right away.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(homePressReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		show();
		if(isShowGif){
			findViewById(R.id.ad).setVisibility(View.VISIBLE);}
		
		// Re-read because settings may have changed while this screen was in the background.
		second = Integer.parseInt(Utils.getString(getApplicationContext(), "hide_format","5"));
		restartTimerTask(second*1000, false);
		setcol(); 
		// Dims the leading hour cell at once instead of waiting for the next tick.
		if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<10){
			mt1.setText("8");
			mt1.setTextColor(colorb);}
		boolean weekview = Utils.getBoolean(getApplicationContext(), "weekview", true);
		if(weekview){
		yesweek();
		setweekcolor();	}
		else if(!weekview){
		notweek();
			}
		// With notice on, FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible despite the
		// fullscreen flag set in onCreate.
		boolean notice = Utils.getBoolean(getApplicationContext(), "notice", false);
		if(notice){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);}
		else if(!notice){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);}
		TextView date = (TextView) findViewById(R.id.digital_date);
			SharedPreferences sp2 = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// date_format is a string index into R.array.date_format_pattern, default "0".
			int datePatternIndex = Integer.parseInt(sp2
					.getString("date_format", "0"));
			mDateFormat = new SimpleDateFormat(getApplicationContext()
					.getResources().getStringArray(R.array.date_format_pattern)[datePatternIndex]);
			Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "font/DS-DIGIB.TTF");
			date.setTypeface(typeface);
			boolean dateview = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext()).getBoolean("dateview", false);
			if(dateview){
			date.setText(mDateFormat.format(new Date()) + " ");
			date.setTextColor(colora);}
			else if(!dateview){
    		date.setText("");}
			lockbar = (ImageView) findViewById(R.id.lockbar);
			boolean lockba = Utils.getBoolean(getApplicationContext(), "lockbar",true);
			// When turned off, the lock bar keeps its space in landscape (INVISIBLE) but collapses
			// in portrait (GONE).
			if(lockba){
			lockbar.setVisibility(View.VISIBLE);}
			else if(!lockba){
				preferences = getSharedPreferences(
						"mobi.evnevik.android.landport_preferences",
						Context.MODE_PRIVATE);
				island = preferences.getBoolean("land", false);
				if (island) {
					lockbar.setVisibility(View.INVISIBLE);}
				else{
					lockbar.setVisibility(View.GONE);
				}
					
			}
            // Key that unlock passes to playSound; the default 3 maps to the unclock1 sample in
            // spMap.
            soundformat = Utils.getInt(getApplicationContext(), "sound_format","3");
     
		// Clears any fill-after transform and puts the view back; touchup(0,0) then takes the
		// below-threshold branch, resetting isUnlock or isOpenCamera, and its zero-length
		// animation ends in onAnimationEnd, which restores the rest layout and clears isOnmove.
		textView.clearAnimation();
		textView.layout(textViewLeft, 0, textViewRight, textViewBottom - textViewTop
				+ 0);
		touchup(0,0);
	}
/**
 * Session counters sent by onStop: startislanding and endislanding are 1 for portrait and 2 for
 * landscape, and out records how the screen was left (1 by default, 2 settings, 3 unlock, 4 exit,
 * 5 home, 6 orientation toggle).
 */
long end;
long  userTime;
int enter,out,startislanding,endislanding,clickver,clickad,clicksetting,clickexit;
	/**
	 * Starts the tick loop, resets the counters, starts or stops SleepService, applies the theme
	 * and overrides the screen-off timeout.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		handler.post(didi);
		start = System.currentTimeMillis();
		enter =1;
		if(!island){startislanding =1;}
		else{startislanding =2;}
		clickver = 0;
		clickad = 0;
		clicksetting = 0;
		clickexit = 0;
		out = 1;
		boolean enAutolock = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cb_enable", true);
		if(enAutolock){
		   startService(new Intent(this,SleepService.class));}
		else if(!enAutolock){
		   stopService(new Intent(this,SleepService.class));}	
		SharedPreferences sp = PreferenceManager
		.getDefaultSharedPreferences(this);
		ImageView nunlockBg =  (ImageView) findViewById(R.id.lockscreen_bg);
        // theme is a string preference, default "6"; values 1-6 select drawables and colours, and
        // other values leave the current ones.
        int theme = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"theme", "6"));
        SetBackground(theme);
		// A chosen picture overrides the theme background when a file exists at that path.
		String picPath = sp.getString("select_pic","0");
		if(new File(picPath).exists()){
		nunlockBg.setImageDrawable(DrawableContainer.createFromPath(picPath));}
		// colora and colorb are set here, before the clock ticks and onResume paint with them.
		Setfontcolor(theme);
		Seticon(theme);
		ContentResolver resolver = getContentResolver();
		// Saves the system timeout only when none is saved, so a second onStart before onStop
		// cannot capture the overridden value.
		if (mOriScreenTimeout == -1) {
			mOriScreenTimeout = Settings.System.getInt(resolver,Settings.System.SCREEN_OFF_TIMEOUT, 0);
		}
          // screen_timeout is in milliseconds, default "30000" (30 seconds), and is written into
          // the system setting while the screen is visible.
          int screenTimeout = Integer.parseInt(sp
            .getString("screen_timeout","30000"));
		Settings.System.putInt(resolver,Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout);
								
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		end = System.currentTimeMillis();
		// Whole seconds; 95 400 ms gives 95.
		userTime = (end - start)/1000;
		if(!island){endislanding =1;}
		else{endislanding =2;}
		Map<String, String> params = new HashMap<String, String>();
		params.put("v1", String.valueOf(enter));
		params.put("v2", String.valueOf(startislanding));
		params.put("v3", String.valueOf(endislanding));
		params.put("v4", String.valueOf(clickver));
		params.put("v5", String.valueOf(clickad));
		params.put("v6", String.valueOf(clicksetting));
		params.put("v7", String.valueOf(clickexit));
		params.put("v8", String.valueOf(userTime));
		params.put("v9", String.valueOf(out));
		params.put("v20", "3101");
		// Counters go out as strings under keys v1 to v9, with v20 fixed at "3101".
		TCUManager.getInstance().trackGeneric(params);
		ContentResolver resolver = getContentResolver();
		// The tick loop is removed only inside this check, that is when a saved timeout was
		// restored.
		if (mOriScreenTimeout != -1) {
			Settings.System.putInt(resolver,Settings.System.SCREEN_OFF_TIMEOUT, mOriScreenTimeout);
			mOriScreenTimeout = -1;
		    handler.removeCallbacks(didi);
		}
	}

	/**
	 * Frees giftView and stops the clock loop, the hide timer and the SoundPool.
	 */
	@Override
	protected void onDestroy() {
		if (giftView != null) {
			giftView.destory();
		}
		handler.removeCallbacks(updateThread);
		timer.cancel();
		sp.release();
		super.onDestroy();
	}

	/**
	 * Cancels the auto-hide task, plays the chosen unlock sound if enabled and moves the whole
	 * task back without finishing, so the activity can come back with its state.
	 */
	private void unlock() {	
		if(task!=null){
			task.cancel();
		}
        boolean unlocksound = Utils.getBoolean(getApplicationContext(), "unlocksound",false);
		if(unlocksound){
		playSound(soundformat, 0);}
		this.moveTaskToBack(true);
		out = 3;
	}
	/**
	 * Converts dip to pixels rounded to the nearest: 13 dip at density 1.5 is 19.5, and adding 0.5
	 * before truncation gives 20.
	 */
	private static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mBatteryInfoReceiver);
		unregisterReceiver(homePressReceiver);
	}  
	/**
	 * Handles the ad, set and exit icons; each sets its counter and plays the click sound when
	 * pushsound is on.
	 */
	public void onClick(View v) {
		if(v.getId()==R.id.ad){//广告	
			clickad = 1;
			if (enableGIFT && giftView != null) {
				giftView.showGIFT(true);}			
        boolean pushsound = Utils.getBoolean(getApplicationContext(), "pushsound",false);
		if(pushsound){
		playSound(2, 0);}}
		
		// Opening settings cancels the auto-hide task; onResume restarts it on return.
		if(v.getId()==R.id.set){//设置
			out = 2;
			clicksetting = 1;
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);		
			canceltask();
            boolean pushsound = Utils.getBoolean(getApplicationContext(), "pushsound",false);
			if(pushsound){
			playSound(2, 0);}
		}
		if(v.getId()==R.id.exit){//退出
			clickexit = 1;
			showExit();
            boolean pushsound = Utils.getBoolean(getApplicationContext(), "pushsound",false);
			if(pushsound){
			playSound(2, 0);}	
		}
	}
	private boolean landport() {

		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Daemon timer thread for the auto-hide task, cancelled in onDestroy.
	 */
	private Timer timer  = new Timer(true);
	private int second;
	private int soundformat;
	/**
	 * A TimerTask can be scheduled only once, so this cancels the current one and, unless isClose,
	 * schedules a new one that sends message 1 to handler1 after delay_millis; nothing happens
	 * while task is null.
	 */
	private void restartTimerTask(int delay_millis,boolean isClose ){
		if(timer != null &&task !=null){
			task.cancel();
			if(!isClose){task = new TimerTask() {
				public void run() {  
					Message message = new Message();  
					message.what = 1;  
					handler1.sendMessage(message);				
				}};
			   timer.schedule(task, delay_millis);
			}
		}
	}
	
	
	/**
	 * Shows the toggle, exit and set icons; island must match how onCreate assigned cross or ver.
	 */
	private void show(){
		if(island){cross.setVisibility(View.VISIBLE);}
		else { ver.setVisibility(View.VISIBLE);}
		exit.setVisibility(View.VISIBLE);
		set.setVisibility(View.VISIBLE);
		isShow=true;
	}
	
	private void hide(){
		if(island){cross.setVisibility(View.INVISIBLE);}
		else { ver.setVisibility(View.INVISIBLE);}
		exit.setVisibility(View.INVISIBLE);
		set.setVisibility(View.INVISIBLE);
		isShow=false;
	}
	
	/**
	 * Exit dialog: the positive button goes home, finishes, turns cb_enable off, stops
	 * SleepService and re-enables showad; the neutral button goes home and moves the task back.
	 */
	private void showExit(){
		DialogEx dialog = new DialogEx(this,R.style.DialogEx,true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnExitButtonClickListener(new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface,
					int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					Intent homeIntent = new Intent("android.intent.action.MAIN");
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(homeIntent);
					finish();     
					canceltask();
						out = 4;
						editor3.putBoolean("showad", true).commit();
					   SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
					    SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("cb_enable", false);
						editor.commit();
						stopService(new Intent(CrystalTimerActivity.this,SleepService.class));
				}else if(which==DialogInterface.BUTTON_NEUTRAL){
					Intent homeIntent = new Intent("android.intent.action.MAIN");
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(homeIntent);
					out = 5;
					moveTaskToBack(true);
					canceltask();
				}
				}
				});
				dialog.show();
				
				}
				
    /**
     * Acts only on the first report of availability; the view work runs on the UI thread through
     * runOnUiThread.
     */
    public void onGIFTStateChange(boolean giftAvil) {
		if (!enableGIFT && giftAvil) {

			enableGIFT = giftAvil;
			if (enableGIFT) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						giftView = new GIFTView(CrystalTimerActivity.this);
						giftView.setHost(CrystalTimerActivity.this);
						giftView.initGIFTFrame(TC_GIFT_CATEGORY.GIFT);
						findViewById(R.id.ad).setVisibility(View.VISIBLE);
						 isShowGif=true;
					}
				});
			}
		}
	}
	
    
    /**
     * Same pattern for the OPEN frame, which is shown at once; ignored once the activity is
     * finishing.
     */
    public void onOPENStateChange(boolean openAvil) {
    	if(isFinishing()){
    		return;
    	}
    	if(!enableOPEN && openAvil){

		enableOPEN = openAvil;
			if (enableOPEN) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						openView = new GIFTView(CrystalTimerActivity.this);
						openView.setHost(CrystalTimerActivity.this);
						openView.initGIFTFrame(TC_GIFT_CATEGORY.OPEN);
						if(openView != null){
						openView.showGIFT(true);}
					}
				});
			}
		}
	}
       
    
    /**
     * Cancels the pending auto-hide without scheduling another; restartTimerTask later replaces
     * it.
     */
    private void canceltask(){
    	if(task!=null){
    	task.cancel();}
    }
    
	/**
	 * Takes the not_de route when the launching intent carries from="not_de" and stat="1", then
	 * removes those extras so later calls with the same intent take the issueTCCKU route.
	 */
	private void showad(){
			String from = getIntent().getStringExtra("from");
			String stat = getIntent().getStringExtra("stat");
			String rid_n2 = getIntent().getStringExtra("rid_n2");
			if ("not_de".equals(from) && "1".equals(stat)) {
				TCUManager.getInstance().issueTCCKUFromNOTDE(this, rid_n2);
				
				Intent intent = getIntent();
				intent.removeExtra("from");
				intent.removeExtra("stat");	
				setIntent(intent);
			}

			else{TCUManager.getInstance().issueTCCKU(this);}
	}
	
	/**
	 * SoundPool plus a map from this class's sound keys (1-11) to the sample ids returned by load.
	 */
	SoundPool sp;
    HashMap<Integer, Integer> spMap; 
	
	/**
	 * Keys: 1 tick, 2 click, 3-6 unlock sounds, 7-11 tip sounds, with 11 used for the hourly
	 * chime.
	 */
	public void InitSound() {
		sp = new SoundPool(5,AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap<Integer, Integer>();
		spMap.put(1, sp.load(this, R.raw.didi, 1));
		spMap.put(2, sp.load(this, R.raw.click, 1));
		spMap.put(6, sp.load(this, R.raw.unclock4, 1));
		spMap.put(3, sp.load(this, R.raw.unclock1, 1));
		spMap.put(4, sp.load(this, R.raw.unclock2, 1));
		spMap.put(5, sp.load(this, R.raw.unclock3, 1));
		spMap.put(7, sp.load(this, R.raw.tip1, 1));
		spMap.put(8, sp.load(this, R.raw.tip2, 1));
		spMap.put(9, sp.load(this, R.raw.tip3, 1));
		spMap.put(10, sp.load(this, R.raw.tip4, 1));
		spMap.put(11, sp.load(this, R.raw.tip5, 1));
	}
	/**
	 * Plays at the music stream's current volume ratio, e.g. 5 of 15 gives 0.33 on both channels;
	 * number is the loop count, and sound must be a key from InitSound because spMap.get is
	 * unboxed.
	 */
	public void playSound(int sound, int number) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = volumnCurrent / audioMaxVolumn;
		sp.play(spMap.get(sound), volumnRatio, volumnRatio, 1, number, 1);
	}
	
	/**
	 * light is a window brightness fraction where 1 is full; it affects only this window.
	 */
	private void SetBright(float light){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness  = light;
        getWindow().setAttributes(lp);
	}
	
	/**
	 * Sets the lockscreen_bg image for themes 1-6; other values leave it unchanged.
	 */
	private void SetBackground(int num){
		ImageView nunlockBg =  (ImageView) findViewById(R.id.lockscreen_bg);
		switch(num){
		case 1:nunlockBg.setImageResource(R.drawable.theme1_bg_s);break;
		case 2:nunlockBg.setImageResource(R.drawable.theme2_bg_s);break;
		case 3:nunlockBg.setImageResource(R.drawable.theme3_bg_s);break;
		case 4:nunlockBg.setImageResource(R.drawable.theme4_bg_s);break;
		case 5:nunlockBg.setImageResource(R.drawable.theme5_bg_s);break;
		case 6:nunlockBg.setImageResource(R.drawable.t);break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the bright and dim text colours for themes 1-6; other values keep the previous pair.
	 */
	private void Setfontcolor(int num){
		switch(num){
		case 1:colora=getResources().getColor(R.color.theme1a);
		colorb=getResources().getColor(R.color.theme1b);
		break;
		case 2:colora=getResources().getColor(R.color.theme2a);
		colorb=getResources().getColor(R.color.theme2b);
		break;
		case 3:colora=getResources().getColor(R.color.theme3a);
		colorb=getResources().getColor(R.color.theme3b);
		break;
		case 4:colora=getResources().getColor(R.color.theme4a);
		colorb=getResources().getColor(R.color.theme4b);
		break;
		case 5:colora=getResources().getColor(R.color.theme5a);
		colorb=getResources().getColor(R.color.theme5b);
		break;
		case 6:colora=getResources().getColor(R.color.aaaaa);
		colorb=getResources().getColor(R.color.bbbbb);
		break;
			default:
				break;
		}
	}
	
	/**
	 * Looks the icons up itself, so it does not depend on which fields onCreate assigned; the
	 * toggle gets the ver image in landscape and the cross image in portrait.
	 */
	private void Seticon(int num){
		ImageView ad = (ImageView) findViewById(R.id.ad);
		ImageView cross = (ImageView) findViewById(R.id.cross);
		ImageView set = (ImageView) findViewById(R.id.set);
		ImageView exit = (ImageView) findViewById(R.id.exit);
		ImageView batteryBg = (ImageView) findViewById(R.id.battery_bg);
		ImageView charge = (ImageView) findViewById(R.id.charge);
		ImageView charging = (ImageView) findViewById(R.id.charging);
		switch(num){
		case 1:ad.setImageResource(R.drawable.theme1_ads);
		      if(island){cross.setImageResource(R.drawable.theme1_ver);}
		      else{cross.setImageResource(R.drawable.theme1_cross);}
		      set.setImageResource(R.drawable.theme1_set);
		      exit.setImageResource(R.drawable.theme1_exit);
		      batteryBgResId = R.drawable.theme1_b;
                batteryImgResId = R.drawable.theme1_b2;
                batteryBg.setImageResource(R.drawable.theme1_b);
                charge.setImageResource(R.drawable.theme1_c);
                charging.setImageResource(R.drawable.theme1_c2);
		      break;
		case 2:ad.setImageResource(R.drawable.theme2_ads);
	          if(island){cross.setImageResource(R.drawable.theme2_ver);}
	          else{cross.setImageResource(R.drawable.theme2_cross);}
	          set.setImageResource(R.drawable.theme2_set);
	          exit.setImageResource(R.drawable.theme2_exit);
	          batteryBgResId = R.drawable.theme2_b;
              batteryImgResId = R.drawable.theme2_b2;
              batteryBg.setImageResource(R.drawable.theme2_b);
              charge.setImageResource(R.drawable.theme2_c);
              charging.setImageResource(R.drawable.theme2_c2);
	          break;
		case 3:ad.setImageResource(R.drawable.theme3_ads);
	          if(island){cross.setImageResource(R.drawable.theme3_ver);}
	          else{cross.setImageResource(R.drawable.theme3_cross);}
	          set.setImageResource(R.drawable.theme3_set);
	          exit.setImageResource(R.drawable.theme3_exit);
	          batteryBgResId = R.drawable.theme3_b;
	                  batteryImgResId = R.drawable.theme3_b2;
                batteryBg.setImageResource(R.drawable.theme3_b);
                charge.setImageResource(R.drawable.theme3_c);
                charging.setImageResource(R.drawable.theme3_c2);
	          break;
		case 4:ad.setImageResource(R.drawable.theme4_ads);
            if(island){cross.setImageResource(R.drawable.theme4_ver);}
            else{cross.setImageResource(R.drawable.theme4_cross);}
            set.setImageResource(R.drawable.theme4_set);
            exit.setImageResource(R.drawable.theme4_exit);
            batteryBgResId = R.drawable.theme4_b;
                   batteryImgResId = R.drawable.theme4_b2;
              batteryBg.setImageResource(R.drawable.theme4_b);
              charge.setImageResource(R.drawable.theme4_c);
              charging.setImageResource(R.drawable.theme4_c2);
            break;
		case 5:ad.setImageResource(R.drawable.theme5_ads);
           if(island){cross.setImageResource(R.drawable.theme5_ver);}
           else{cross.setImageResource(R.drawable.theme5_cross);}
           set.setImageResource(R.drawable.theme5_set);
           exit.setImageResource(R.drawable.theme5_exit);
           batteryBgResId = R.drawable.theme5_b;
                batteryImgResId = R.drawable.theme5_b2;
                  batteryBg.setImageResource(R.drawable.theme5_b);
                  charge.setImageResource(R.drawable.theme5_c);
                  charging.setImageResource(R.drawable.theme5_c2);
           break;
		case 6:ad.setImageResource(R.drawable.ads);
        if(island){cross.setImageResource(R.drawable.ver);}
        else{cross.setImageResource(R.drawable.cross);}
        set.setImageResource(R.drawable.set);
        exit.setImageResource(R.drawable.exit);
        batteryBgResId = R.drawable.battery_bg;
                batteryImgResId = R.drawable.battery_img;
              batteryBg.setImageResource(R.drawable.battery_bg);
              charge.setImageResource(R.drawable.chrage);
              charging.setImageResource(R.drawable.charging);
              break;
		
		default:
			break;
		}
	}
	
	
    /**
     * Shows charging icons while charging, otherwise the percentage and a gauge sized from the
     * level; hides all of it when batteryview is off.
     */
    private BroadcastReceiver mBatteryInfoReceiver =new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int  level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                
                boolean batteryview = Utils.getBoolean(getApplicationContext(), "batteryview",false); 
               if(batteryview){
            	batteryImg.setVisibility(View.VISIBLE);
            	batteryBg.setVisibility(View.VISIBLE);
                if(intent.getIntExtra("status",BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING){
                	batteryImg.setVisibility(View.INVISIBLE);
                	batteryBg.setVisibility(View.INVISIBLE);
                  charge.setVisibility(View.VISIBLE);
                  charging.setVisibility(View.VISIBLE);
                  battery.setVisibility(View.INVISIBLE);
                  
                }else{
                        battery.setVisibility(View.VISIBLE);
                        charging.setVisibility(View.INVISIBLE);
                        charge.setVisibility(View.INVISIBLE);                    
                        // Integer math, so level 37 of scale 100 gives "37%".
                        battery.setText(String.valueOf(level*100/scale) + "%");
                        battery.setTextColor(colora);
                        batteryImg.setBackgroundResource(batteryImgResId);
                        // The theme's background bitmap sets the gauge size: its height/2.5 for
                        // the height and a level-dependent fraction of its width.
                        Bitmap bgWidth=BitmapFactory.decodeResource(getResources(), batteryBgResId);
                        int  width=bgWidth.getWidth();
                        int  height=(int) (bgWidth.getHeight()/2.5);
                        ViewGroup.LayoutParams lp=batteryImg.getLayoutParams();  
                        // The buckets use the raw level; with a 200 pixel background, level 60
                        // gives 100 pixels and level 15 gives 36.
                        if(level>=100){lp.width=(int) (width / 1.3);}
                        else if(level>=80&&level<100){lp.width=(int) (width / 1.6);	}
                        else if(level>55&&level<80){lp.width=width / 2;}
                        else if(level>=45&&level<=55){lp.width=(int) (width / 2.5);}
                        else if(level>=20&&level<45){lp.width=(int) (width / 3.5);}       
                        else if(level<20){lp.width=(int) (width / 5.5);}
                        lp.height=height;
                        batteryImg.setLayoutParams(lp);
                    }
                }else if(!batteryview){
                	 battery.setText("");
                     charging.setVisibility(View.INVISIBLE);
                     charge.setVisibility(View.INVISIBLE);
                	 batteryImg.setVisibility(View.INVISIBLE);
                	 batteryBg.setVisibility(View.INVISIBLE);}
            
            }

        }
    };
    /**
     * Runs on the main thread, so the timer thread's message 1 can hide views here.
     */
    final Handler handler1 = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 1: 

            	hide();
                findViewById(R.id.ad).setVisibility(View.INVISIBLE);          
                break; 
            }  
            super.handleMessage(msg);  
        }  
    }; 

    /**
     * Initial task, never scheduled itself, so the null check in restartTimerTask passes on the
     * first call and canceltask has something to cancel.
     */
    TimerTask task = new TimerTask() {
        public void run() {  
            Message message = new Message();  
            message.what = 1;  
            handler1.sendMessage(message);  
        }  
    }; 
}
