/*
 * Shows remote images through Universal Image Loader, either in a view or by handing a decoded
 * bitmap to a callback. Each public method builds the same display options: EXIF orientation is
 * honoured, the disk cache is on and the memory cache is off. It stores those options and the
 * loader singleton in the static fields, turns on slow-network handling, and then starts an
 * asynchronous load whose listener reacts to start, failure or completion. The three view methods
 * clear the view for a null URL instead of loading. The static fields are overwritten on every
 * call and are read only within the call that sets them.
 */
package branerel.FIFA.ScoreRecorder.AppMain.utilities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import branerel.com.app.fifa.R;

public class ImageLoaderUtils {

    private static DisplayImageOptions options;
    private static ImageLoader imageLoader;

    public static ArrayList<String> listOfColors = new ArrayList<>();

    /**
     * Shows imageUrl in imageView with every listener callback left empty, so this code sets no
     * placeholder or fallback image on failure.
     */
    public static void loadImage(String imageUrl, ImageView imageView) {
        if (imageUrl == null) {
            // Resource id 0 clears the drawable, so a null URL blanks the view instead of leaving
            // the previous image in it.
            imageView.setImageResource(0);
        } else {
            options =
                    new DisplayImageOptions.Builder()
                            .considerExifParams(true)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();
            imageLoader = ImageLoader.getInstance();
            // This flag is set on the shared singleton, so it applies to every later load, not
            // only to this one.
            imageLoader.handleSlowNetwork(true);
            imageLoader.displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * This profile variant also drives a spinner. The bar becomes visible when loading starts and
     * is hidden on completion or failure, and a failed load falls back to the placeholder
     * drawable. A null URL hides the bar, clears the view and returns false. Any other URL returns
     * true.
     */
    public static boolean loadProfileImage(String imageUrl, final CircleImageView imageView, final ProgressBar progressBar) {
        boolean isLoadStarted = false;
        if (imageUrl == null) {
            progressBar.setVisibility(View.GONE);
            imageView.setImageResource(0);
        } else {
            options =
                    new DisplayImageOptions.Builder()
                            .considerExifParams(true)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.handleSlowNetwork(true);
            imageLoader.displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.ic_dp_placeholder);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            // This is set as soon as displayImage returns, before the asynchronous load finishes,
            // so true means the load was started, not that it succeeded.
            isLoadStarted = true;
        }
        return isLoadStarted;
    }

    /**
     * Works like the spinner version without a progress bar. A null URL clears the view and
     * returns false; otherwise the load starts, the method returns true, and the placeholder is
     * used if the load fails. NavigationViewManager uses this for the drawer header avatar.
     */
    public static boolean loadProfileImage(String imageUrl, final CircleImageView imageView) {
        boolean isLoadStarted = false;
        if (imageUrl == null) {
            imageView.setImageResource(0);
        } else {
            options =
                    new DisplayImageOptions.Builder()
                            .considerExifParams(true)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.handleSlowNetwork(true);
            imageLoader.displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setImageResource(R.drawable.ic_dp_placeholder);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            isLoadStarted = true;
        }
        return isLoadStarted;
    }

    /**
     * Loads the image without any view and passes either the decoded bitmap or a fixed error
     * message to imageLoadListener. This method has no null branch; imageUrl goes straight to the
     * loader.
     */
    public static void loadAppBackground(String imageUrl, final ImageLoadListener imageLoadListener) {
        options =
                new DisplayImageOptions.Builder()
                        .considerExifParams(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.handleSlowNetwork(true);
        imageLoader.loadImage(imageUrl, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageLoadListener.onImageFailed("Unable to get app background.");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageLoadListener.onImageLoad(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Callback for loadAppBackground. A completed load calls onImageLoad and a failed load calls
     * onImageFailed. A cancelled load calls neither.
     */
    public interface ImageLoadListener {
        void onImageLoad(Bitmap bitmap);

        void onImageFailed(String error);
    }
}
