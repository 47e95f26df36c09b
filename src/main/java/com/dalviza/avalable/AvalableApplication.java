/*
 * Holds process-wide state. This includes a one-shot in-memory cache, a static stack of intents
 * that drives custom back navigation, lazily built service objects, a five-thread pool, typed
 * accessors over one SharedPreferences file, and a lazily created Pubnub client. onCreate builds
 * the pool and configures the image loader; runTask, clearOldCache and logout depend on both. The
 * navigation methods push the current activity's intent onto activityStack before leaving it, and
 * back or backFromChat pop it and restart that activity unless it was marked startForResult.
 * logout tears this state down in order, and most steps are guarded so one failure does not stop
 * the rest.
 */
package com.dalviza.avalable;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pubnub.api.Pubnub;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.location.LocationServices;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.AvalableServices;
import com.dalviza.avalable.social.FacebookServices;
import com.dalviza.avalable.twitter.TwitterServices;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvalableApplication extends Application
{
	private static boolean startOnlineApp;
	/**
	 * Intents of screens to return to, with the most recent on top. next, nextForResult,
	 * nextNotFinish and push add to it; getBack, back and backFromChat pop it; nextNotBack,
	 * clearStack and logout empty it.
	 */
	public static Stack<Intent> activityStack = new Stack<Intent>();
	/**
	 * Static, so the flag set by activeApp or inActiveApp is shared by every caller in the
	 * process.
	 */
	private static boolean isActive = false;
	public static boolean firstActive = true;
	/**
	 * Five worker threads, created in onCreate; tasks beyond five wait in the pool's queue.
	 */
	private ExecutorService RUN;
	/**
	 * Static map of values handed between screens; getTempCache removes what it returns, so each
	 * value is read once.
	 */
	private static Map<String, Object> TEMP_CACHE = new HashMap<String, Object>();

	public void setTempCache(String key, Object obj)
	{
		// A second put under the same key replaces the earlier value.
		TEMP_CACHE.put(key, obj);
	}

	public void clearTempCache()
	{
		TEMP_CACHE.clear();
	}
	public void clearTempCache(String key)
	{
		TEMP_CACHE.remove(key);
	}

	public boolean hasTempCache(String key)
	{
		return TEMP_CACHE.containsKey(key);
	}

	/**
	 * A non-null value is removed as it is read, so a second call returns null. A key mapped to
	 * null is left in place, so hasTempCache still reports it.
	 */
	public Object getTempCache(String key)
	{
		Object obj = TEMP_CACHE.get(key);
		if(obj != null)
			TEMP_CACHE.remove(key);
		return obj;
	}
	/**
	 * Returns "" when the key is absent, maps to null, or holds something that is not a String;
	 * the ClassCastException is swallowed. A non-null entry is consumed by getTempCache even when
	 * the cast fails.
	 */
	public String getTempCacheString(String key)
	{
		Object obj = getTempCache(key);
		if(obj != null)
		{
			try
			{
				return (String)obj;
			}catch(Exception e){}
		}
		return "";
	}

	@Override
	public void onCreate()
	{
		RUN = Executors.newFixedThreadPool(5);

		// In debug builds on API 9 and later, thread-policy violations such as disk or network
		// work on the main thread show a dialog, and VM-policy violations kill the process.
		if (Log.DEBUG)
		{
			if (Build.VERSION.SDK_INT >= 9)
			{
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyDialog().build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyDeath().build());
			}
		}

		super.onCreate();
		
        // Falls back to 600 px when the image_width resource cannot be read or parsed; a resource
        // value of "480" gives 480.
        int maxImageSize = 600;
        try
        {
        	maxImageSize = Integer.parseInt(getString(R.string.image_width));
        }
        catch (Exception e) {  }
		
		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
		// Disc cache files are named by an MD5 hash of the image URI.
		builder = builder.discCacheFileNameGenerator(new Md5FileNameGenerator());
		// LIFO loads the most recently requested images first, and the memory cache may use 40% of
		// the app's memory. Images held in memory are bounded to maxImageSize in each dimension.
		builder = builder.tasksProcessingOrder(QueueProcessingType.LIFO).memoryCacheSizePercentage(40).memoryCacheExtraOptions(maxImageSize, maxImageSize);
		
		if(Log.DEBUG)
			builder = builder.writeDebugLogs();
		
		
		 // Initialize ImageLoader with configuration.
        ImageLoaderConfiguration config = builder.writeDebugLogs().build();
        // Must run before any other ImageLoader call; logout and clearOldCache use this instance.
        ImageLoader.getInstance().init(config);
	}

	/**
	 * Built on demand by getPubnub and dropped by logout.
	 */
	private Pubnub pubnub;

	public void runOnlineApp(final Runnable runnable)
	{

	}

	/**
	 * Each service is created on its first getter call and then reused; logout resets
	 * twitterServices so the next call builds a new one.
	 */
	private AvalableServices services;
	private LocationServices locationServices;
	private FacebookServices facebookServices;
	private TwitterServices twitterServices;
	private SharedPreferences PREFS;
	private UserProfile myProfile;
	private boolean reqWhoIsOnline;

	public void clearStack()
	{
		activityStack.clear();
	}

	/**
	 * Returns null on an empty stack instead of throwing EmptyStackException.
	 */
	public Intent getBack()
	{
		if (!activityStack.isEmpty())
		{
			return activityStack.pop();
		}
		return null;
	}

	public void push(Intent intent)
	{
		activityStack.push(intent);
	}

	public boolean backFromChat(Activity activity, String friendId)
	{
		return backFromChat(activity, null, friendId);
	}
	
	/**
	 * Pops the top intent and sets "user_id" on it to friendId, replacing any earlier value. With
	 * an empty stack it opens backActivity instead, and if that is also null it does nothing. The
	 * result is true only when an intent was popped, so the fallback path returns false even
	 * though it navigated.
	 */
	public boolean backFromChat(Activity activity, Class<? extends Activity> backActivity, String friendId)
	{
		boolean haveIntent = false;
		if (!activityStack.isEmpty())
		{
			Intent intent = activityStack.pop();
			intent.putExtra("user_id", friendId);
			// an activity started for result is still alive underneath, so it is not restarted
			boolean startForResult = intent.getBooleanExtra("startForResult", false);
			if (!startForResult)
				activity.startActivity(intent);
			activity.finish();
			// Called right after finish so the fade applies to this transition.
			activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			haveIntent = true;
		}
		else if (backActivity != null)
		{
			Intent intent = new Intent(activity, backActivity);
			activity.startActivity(intent);
			activity.finish();
			activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return haveIntent;
	}

	public boolean back(Activity activity)
	{
		return back(activity, null);
	}

	public boolean back(Activity activity, Class<? extends Activity> backActivity)
	{
		boolean haveIntent = false;
		System.out.println("activityStack.isEmpty() : " + activityStack.isEmpty());
		System.out.println("activityStack.size() : " + activityStack.size());
		if (!activityStack.isEmpty())
		{
			Intent intent = activityStack.pop();
			// Starting from true means a null entry popped from the stack starts nothing; the
			// current activity is still finished.
			boolean startForResult = true;
			if (intent != null)
				startForResult = intent.getBooleanExtra("startForResult", false);
			if (!startForResult)
				activity.startActivity(intent);
			activity.finish();
			activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			haveIntent = true;
		}
		else if (backActivity != null)
		{
			Intent intent = new Intent(activity, backActivity);
			activity.startActivity(intent);
			activity.finish();
			activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		return haveIntent;
	}

	/**
	 * The current activity is finished, so back later recreates it from the pushed intent.
	 * Example: A calls next to open B, leaving the stack as [A]; B calls back, which pops A,
	 * starts it and finishes B.
	 */
	public void next(Activity activity, Intent previous, Intent next)
	{
		activityStack.push(previous);
		activity.startActivity(next);
		activity.finish();
		activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
	}
	/**
	 * Emptying the stack means back has nothing to return to from the new screen. NEW_TASK with
	 * CLEAR_TOP starts it as a fresh entry point.
	 */
	public void nextNotBack(Activity activity, Intent next)
	{
		activityStack.clear();
		next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(next);
		activity.finish();
		activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
	}

	public void next(Activity activity, Intent next)
	{
		// The activity's own launching intent is what back will restart.
		next(activity, activity.getIntent(), next);
	}
	
	/**
	 * The caller stays alive waiting for the result. Trace: A calls nextForResult for B, and the
	 * stack holds a marked copy of A's intent. When B calls back, the marked entry is popped, so B
	 * only finishes, revealing the running A, which receives the result.
	 */
	public void nextForResult(Activity activity, Intent next, int requestCode)
	{
		Intent intent = new Intent(activity.getIntent());
		// The flag is written onto a copy of the activity's intent, so a later next from this
		// activity pushes its intent without it; this activity is not finished.
		intent.putExtra("startForResult", true);
		activityStack.push(intent);
		activity.startActivityForResult(next, requestCode);
		activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
	}

	/**
	 * Same marking as nextForResult without a request code, so back from the new screen just
	 * finishes it and returns to this still-running activity.
	 */
	public void nextNotFinish(Activity activity, Intent next)
	{
		Intent intent = new Intent(activity.getIntent());
		intent.putExtra("startForResult", true);
		activityStack.push(intent);
		activity.startActivity(next);
		activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
	}

	public AvalableServices getServices()
	{
		if (services == null)
		{
			services = new AvalableServices(this);
		}
		return services;
	}

	public LocationServices getLocationServices()
	{
		if (locationServices == null)
		{
			locationServices = new LocationServices(getBaseContext());
		}
		return locationServices;
	}

	public FacebookServices getFacebookServices()
	{
		if (facebookServices == null)
		{
			facebookServices = new FacebookServices(this);
		}
		return facebookServices;
	}
	public TwitterServices getTwitterServices()
	{
		if (twitterServices == null)
		{
			twitterServices = new TwitterServices(this);
		}
		return twitterServices;
	}
	/**
	 * Queues the runnable on the pool and returns at once; no result or exception reaches the
	 * caller.
	 */
	public void runTask(Runnable run)
	{
		RUN.execute(run);
	}

	/**
	 * Reads the JVM default locale; setLocale only forwards a locale to the location services.
	 */
	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	public void setLocale(Locale locale)
	{
		getLocationServices().setLocale(locale);
	}

	public String getDBString(String key)
	{
		return getDBString(key, "");
	}
	public Set<String> getDBStringSet(String key)
	{
		// An absent key yields a new empty set.
		return PREFS().getStringSet(key, new HashSet<String>());
	}

	/**
	 * Opens the private preferences file named by the APP_NAME resource once and caches it, so
	 * every DB accessor shares one file.
	 */
	private SharedPreferences PREFS()
	{
		if (PREFS == null)
			PREFS = getApplicationContext().getSharedPreferences(getString(R.string.APP_NAME), MODE_PRIVATE);
		return PREFS;
	}

	public String getDBString(String key, String defaultValue)
	{
		return PREFS().getString(key, defaultValue);
	}

	public int getDBInt(String key)
	{
		return getDBInt(key, 0);
	}

	public int getDBInt(String key, int defaultValue)
	{
		return PREFS().getInt(key, defaultValue);
	}

	public long getDBLong(String key)
	{
		return getDBLong(key, 0);
	}

	public long getDBLong(String key, long defaultValue)
	{
		return PREFS().getLong(key, defaultValue);
	}

	public float getDBFloat(String key)
	{
		return getDBFloat(key, 0.0f);
	}

	public float getDBFloat(String key, float defaultValue)
	{
		return PREFS().getFloat(key, defaultValue);
	}

	public boolean getDBBoolean(String key)
	{
		return getDBBoolean(key, false);
	}

	public boolean getDBBoolean(String key, boolean defaultValue)
	{
		return PREFS().getBoolean(key, defaultValue);
	}

	public SharedPreferences.Editor getDBEditor()
	{
		return PREFS().edit();
	}

	/**
	 * All removals go through one editor and are written by a single commit; with no keys the
	 * commit writes nothing.
	 */
	public void removeDBKey(String... keys)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		for (String key : keys)
		{
			edit.remove(key);
		}
		// commit writes synchronously, so the calling thread waits for the disk write.
		edit.commit();
	}
	
	/**
	 * Wipes every key, including user_id and token, after which getPubnub returns null.
	 */
	public void clearAllDBKey()
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * Each setter commits on its own; to write several values at once, use getDBEditor and commit
	 * once.
	 */
	public void setDBString(String key, String value)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.putString(key, value);
		edit.commit();
	}
	public void setDBStringSet(String key, Set<String> value)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.putStringSet(key, value);
		edit.commit();
	}

	public void setDBLong(String key, long value)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.putLong(key, value);
		edit.commit();
	}

	public void setDBInt(String key, int value)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void setDBFloat(String key, float value)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.putFloat(key, value);
		edit.commit();
	}

	public void setDBBoolean(String key, boolean value)
	{
		SharedPreferences.Editor edit = PREFS().edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public UserProfile getMyProfile()
	{
		return myProfile;
	}

	/**
	 * A non-null profile also stores its user id and token, then calls resetToken after the commit
	 * so the services pick up the new token. A null profile clears only the in-memory field and
	 * leaves stored keys as they are.
	 */
	public void setMyProfile(UserProfile myProfile)
	{
		this.myProfile = myProfile;
		if (myProfile != null)
		{
			SharedPreferences.Editor edit = getDBEditor();
			edit.putString("user_id", myProfile.getUserId());
			edit.putString("token", myProfile.getAuthenticationToken());
			edit.commit();
			getServices().resetToken();
		}
	}

	/**
	 * Shows the largest whole unit of time since postDate, which must not be null. A 90-minute gap
	 * gives hours = 1; 45 days gives 45/365 = 0 years and 45/30 = 1 month; 400 days gives 1 year.
	 * Months come from 30-day blocks, so 360 to 364 days reads as 12 months.
	 */
	public String toPostFeedTime(Date postDate)
	{
		final long msPerDay = 86400000;
		final long msPerHour = 3600000;
		final long msPerMinute = 60000;
		final long msPerSecond = 1000;

		long diff = System.currentTimeMillis() - postDate.getTime();
		int numDays = (int) (diff / msPerDay);
		String res = "";
		if (numDays > 0)
		{
			int year = numDays / 365;
			int month = numDays / 30;
			if (year > 0)
			{
				res = getString(R.string.POSTED_YEAR_TIMES, year);
			}
			else if (month > 0)
			{
				res = getString(R.string.POSTED_MONTH_TIMES, month);
			}
			else
			{
				res = getString(R.string.POSTED_DAY_TIMES, numDays);
			}
		}
		else
		{
			int numSecond = (int) ((diff / msPerSecond) % 60);
			int numMinute = (int) ((diff / msPerMinute) % 60);
			int numHours = (int) ((diff / msPerHour) % 24);

			if (numHours > 0)
			{
				res = getString(R.string.POSTED_HOUR_TIMES, numHours);
			}
			else if (numMinute > 0)
			{
				res = getString(R.string.POSTED_MINUTE_TIMES, numMinute);
			}
			else
			{
				// Gaps under one second, and dates in the future where every part is zero or
				// negative, are shown as 1 second.
				if (numSecond < 1)
					numSecond = 1;
				res = getString(R.string.POSTED_SECOND_TIMES, numSecond);
			}
		}
		return res;
	}

	/**
	 * Same rules as toPostFeedTime with the short string resources; a null date gives "".
	 */
	public String toPostCommentTime(Date postDate)
	{
		if (postDate == null)
			return "";
		final long msPerDay = 86400000;
		final long msPerHour = 3600000;
		final long msPerMinute = 60000;
		final long msPerSecond = 1000;

		long diff = System.currentTimeMillis() - postDate.getTime();
		
		int numDays = (int) (diff / msPerDay);
		String res = "";
		if (numDays > 0)
		{
			int year = numDays / 365;
			int month = numDays / 30;
			if (year > 0)
			{
				res = getString(R.string.POSTED_SHORT_YEAR_TIMES, year);
			}
			else if (month > 0)
			{
				res = getString(R.string.POSTED_SHORT_MONTH_TIMES, month);
			}
			else
			{
				res = getString(R.string.POSTED_SHORT_DAY_TIMES, numDays);
			}
		}
		else
		{
			int numSecond = (int) ((diff / msPerSecond) % 60);
			int numMinute = (int) ((diff / msPerMinute) % 60);
			int numHours = (int) ((diff / msPerHour) % 24);
			if (numHours > 0)
			{
				res = getString(R.string.POSTED_SHORT_HOUR_TIMES, numHours);
			}
			else if (numMinute > 0)
			{
				res = getString(R.string.POSTED_SHORT_MINUTE_TIMES, numMinute);
			}
			else
			{
				if (numSecond < 1)
					numSecond = 1;
				res = getString(R.string.POSTED_SHORT_SECOND_TIMES, numSecond);
			}
		}
		return res;
	}

	public void activeApp()
	{
		isActive = true;
	}

	public void inActiveApp()
	{
		isActive = false;
	}

	public boolean isActiveApp()
	{
		return isActive;
	}

	public boolean isStartOnlineApp()
	{
		return startOnlineApp;
	}

	public void setStartOnlineApp(boolean startOnlineApp)
	{
		AvalableApplication.startOnlineApp = startOnlineApp;
	}

	/**
	 * Returns null while no user_id is stored, or when building the client throws; that failure is
	 * only logged, and the next call tries again.
	 */
	public Pubnub getPubnub()
	{
		// No client is created until a user id is stored. The UUID is taken from that id when the
		// client is first built after start or logout.
		if(Utils.empty(getDBString("user_id")))
		{
			return null;
		}
		
		if (pubnub == null)
		{
			try
			{
				String publish_key = getString(R.string.pubnub_publish_key);
				String subscribe_key = getString(R.string.pubnub_subscribe_key);
				String secret_key = getString(R.string.pubnub_secret_key);
				// Boolean.valueOf is true only for "true" in any letter case; any other value
				// turns SSL off.
				boolean ssl_on = Boolean.valueOf(getString(R.string.pubnub_ssl_on));
				pubnub = new Pubnub(publish_key, subscribe_key, secret_key, ssl_on);
				pubnub.setUUID(getDBString("user_id"));
				pubnub.setResumeOnReconnect(true);
				pubnub.setCacheBusting(false);
			}
			catch (Exception e)
			{
				Log.e("PUBNUB", e);
			}
		}
		return pubnub;
	}

	public void setReqWhoIsOnline(boolean reqWhoIsOnline)
	{
		this.reqWhoIsOnline = reqWhoIsOnline;
	}

	/**
	 * Goes through getPubnub, so it may first build a client when a user id is stored and none
	 * exists yet.
	 */
	public void unsubscribeAllPubnub()
	{
		Pubnub pubnub = getPubnub();
		if(pubnub != null)
		{
			try
			{
				pubnub.unsubscribeAll();
			}
			catch (Exception e)
			{
				Log.e("PUBNUB", e);
			}
		}
	}

	public void logout(Activity activity)
	{
		TEMP_CACHE.clear();
		// Must run before clearAllDBKey: once user_id is gone, getPubnub returns null and the
		// subscriptions can no longer be reached.
		unsubscribeAllPubnub();
		// The next user's client is built with that user's id as its UUID.
		pubnub = null;
		try
		{
			clearStack();
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			// Disc and memory image caches are cleared separately so a failure in one still lets
			// the other run.
			ImageLoader.getInstance().clearDiscCache();
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			ImageLoader.getInstance().clearMemoryCache();
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			clearAllDBKey();
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			// Clears the local database through DBHelper, alongside the preferences cleared above.
			DBHelper.getDBHelper(this).clearAllDB();
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			setMyProfile(null);
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			getFacebookServices().logout();
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
		try
		{
			getTwitterServices().logout(activity);
			// The next user gets a new instance, which makes a new client.
			twitterServices = null;
		}
		catch (Exception e)
		{
			Log.e("LOGOUT", e);
		}
	}

	/**
	 * Runs on the pool and ignores all errors. time is an age in milliseconds, so 86400000 removes
	 * files not modified within the last day. The cache directory is found as the parent of the
	 * file that the disc cache returns for the key "".
	 */
	public void clearOldCache(final int time)
	{
		try
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Deletes the disc cache files last written more than time ms ago.
						for (File f : ImageLoader.getInstance().getDiscCache().get("").getParentFile().listFiles())
							if (System.currentTimeMillis() - f.lastModified() > time)
								f.delete();
					}
					catch (Exception e1)
					{
					}
				}
			};
			// The directory listing and deletions run on a pool thread, off the caller's thread.
			runTask(run);
		}
		catch (Exception e)
		{
		}
	}
}
