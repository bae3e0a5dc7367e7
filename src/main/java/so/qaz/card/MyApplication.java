/*
 * Runs one-time, process-wide setup before any activity: sets the analytics scenario, configures
 * and initializes the ImageLoader singleton, and creates the SharedPreferences and LoginManager
 * kept in static fields. Other classes read those statics directly (ManagerHomeActivity builds its
 * request URLs from mLoginManager), so they stay null until onCreate has run.
 */
package so.qaz.card;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import so.qaz.card.util.LoginManager;

public class MyApplication extends Application {
	public static boolean isInBackground = false;
	public static boolean reloadSendAbleCardList = true;
	public static boolean reloadUserCardList = true;
	
	public static String currentVipPhone = "";
	
	public static SharedPreferences mSharedPreferences = null;
	
	public static LoginManager mLoginManager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
		
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
		// NORM_PRIORITY - 2 is 3, so image loading threads run below normal priority.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.memoryCache(new WeakMemoryCache());
		// The memory cache is 20 MB, with decoded images capped at 480x800, and the disk cache is
		// 200 MB with MD5-named files; queued tasks run in FIFO order.
		config.memoryCacheSize(20 * 1024 * 1024);
		config.memoryCacheExtraOptions(480, 800);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(200 * 1024 * 1024);
		config.tasksProcessingOrder(QueueProcessingType.FIFO);
		
		// ImageLoader must be initialized before any code uses it; Application.onCreate runs
		// before any activity is created.
		ImageLoader.getInstance().init(config.build());
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mLoginManager = new LoginManager(this.getApplicationContext());
	}
}
