/*
 * Application subclass that runs once as the process starts. It records itself for the static
 * `getInstance` and configures the shared Universal Image Loader. It then sets up Parse with its
 * model subclasses and local datastore, and finally the Parse Facebook helper, which therefore
 * starts with Parse already configured.
 */
package branerel.FIFA.ScoreRecorder.AppMain.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

public class ApplicationInitializer extends Application {

    public static final String TAG = ApplicationInitializer.class.getSimpleName();

    /**
     * Null until `onCreate` runs, so `getInstance` returns null before then.
     */
    private static ApplicationInitializer mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        initImageLoader(getApplicationContext());
        initParse();
        ParseFacebookUtils.initialize(getApplicationContext());
    }

    private void initParse() {
        // Subclasses are registered before `Parse.initialize`, as Parse requires, so objects of
        // these classes come back as `ScoreTable` and `CustomParseUser` instances.
        ParseObject.registerSubclass(ScoreTable.class);
        ParseObject.registerSubclass(CustomParseUser.class);
        Parse.enableLocalDatastore(getApplicationContext());

        // The server address is read from a string resource rather than written here.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }

    /**
     * Thread priority works out to `NORM_PRIORITY` minus 2, which is 3, with two loader threads.
     * The disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes under MD5-hashed file names. LIFO
     * order loads the most recently requested image first, such as rows just scrolled into view.
     */
    private void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option,
        //  with respect to your app's needs.
        // For example, you can use
        //  different memory cache settings, file name generator, cache size, etc
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(2)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .build();
        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);
    }

    public static ApplicationInitializer getInstance() {
        return mInstance;
    }
}
