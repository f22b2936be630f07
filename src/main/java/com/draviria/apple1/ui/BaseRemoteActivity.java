/*
 * Base screen that can lay a blurred, faded-in overlay over its content and routes hardware volume
 * keys to a connected remote service. dimWithBitmap or dimBackground starts a BackgroundDimTask,
 * which blurs either a given bitmap or a capture of contentView off the UI thread and puts the
 * result (or a solid colour) on dimOverlay. fadeInOverlay then animates the overlay in and calls
 * onOverlayShown when it finishes. The dimmed flag is shared by these steps and by hideOverlay, so
 * a hide that arrives mid-way stops the rest of the sequence. onCreate must run first, because it
 * fetches the service, smart bar and blur helper from the application object.
 */
package com.draviria.apple1.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.account.BlurHelper;
import com.draviria.apple1.permission.PermissionManager;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.smartbar.SmartActionBarController;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class derived from FragmentActivity for screens that include a
 * smart bar and a blurred background
 */
public abstract class BaseRemoteActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    protected RemoteService remoteService;
    protected SmartActionBarController smartBar;
    protected BlurHelper backgroundRenderer;

    protected View contentView;
    protected View dimOverlay;

    /**
     * True from a successful dimWithBitmap until hideOverlay; getAndSet in dimWithBitmap makes
     * repeated dim requests start at most one task while dimmed.
     */
    private AtomicBoolean dimmed = new AtomicBoolean();

    private class BackgroundDimTask extends BackgroundTask<Void, Void, Bitmap> {

        /**
         * Chooses both the blur path in doInBackground and the fade length in onPostExecute: 10 ms
         * for a supplied bitmap, 500 ms for a view capture.
         */
        private boolean bitmapProvided;
        private Bitmap backgroundBitmap;

        // takes a Bitmap containing the background image
        public BackgroundDimTask(Bitmap inputBitmap) {
            backgroundBitmap = inputBitmap;
            bitmapProvided = backgroundBitmap != null;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap outputBitmap;

            // blur the image
            if (bitmapProvided) {
                outputBitmap = backgroundRenderer.blur(backgroundBitmap);
            } else {
                // With no supplied bitmap, backgroundBitmap holds whatever onPreExecute read from
                // the drawing cache; it is handed to blurView together with contentView, and the
                // reference is then dropped.
                outputBitmap = backgroundRenderer.blurView(BaseRemoteActivity.this, backgroundBitmap, contentView);
                backgroundBitmap = null;
            }

            return outputBitmap;
        }

        @Override
        protected void onPreExecute() {
            // set a static image as background
            contentView.setBackgroundResource(R.drawable.background);

            // The static background is applied just before the drawing cache is read here, and
            // onPostExecute removes it again after the blur.
            if (backgroundBitmap == null) {
                backgroundBitmap = contentView.getDrawingCache();
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Bitmap outputBitmap) {
            // blurred background
            if (outputBitmap != null) {
                // View.setBackground exists from API 16 (Jelly Bean); older releases use the
                // deprecated setBackgroundDrawable with the same drawable.
                if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                    dimOverlay.setBackground(new BitmapDrawable(getResources(), outputBitmap));
                } else {
                    dimOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), outputBitmap));
                }
            } else {// blurring failed -> fallback on a solid color
                dimOverlay.setBackgroundColor(getResources().getColor(R.color.dim_background_color));
            }

            // remove the static background again
            contentView.setBackgroundResource(0);

            // start fading in the overlay
            final int animationLength = bitmapProvided ? 10 : 500;
            fadeInOverlay(animationLength);
        }

    }

    // smoothly fade a view in
    private void fadeInOverlay(int millis) {
        // If hideOverlay ran before the blur finished, nothing is animated and the overlay stays
        // hidden, even though onPostExecute has already set its background.
        if (dimmed.get()) {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(millis);

            dimOverlay.setVisibility(View.VISIBLE);
            dimOverlay.startAnimation(anim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // A hide that arrives while the animation is running cancels it instead of
                    // letting it finish.
                    if (!dimmed.get()) {
                        animation.cancel();
                        hideOverlay();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (dimmed.get()) {
                        // contentView is removed only when the blur helper reports itself
                        // available; otherwise it stays visible underneath the overlay.
                        if (backgroundRenderer.isAvailable()) {
                            // hide the content behind the overlay
                            contentView.setVisibility(View.GONE);
                        }

                        onOverlayShown();

                    } else { // hide has already been called
                        hideOverlay();
                    }
                }
            });
        }
    }

    /**
     * start dimming the background and display a blurred
     * version of the given Bitmap
     * @param bitmap the input Bitmap
     */
    protected void dimWithBitmap(Bitmap bitmap) {
        // The task starts only when this call flips dimmed from false to true; a second call while
        // dimmed does nothing.
        if (!dimmed.getAndSet(true)) {
            new BackgroundDimTask(bitmap).execute();
        }
    }

    /**
     * start dimming the background and display a blurred
     * clone of the current view
     */
    protected void dimBackground() {
        dimWithBitmap(null);
    }

    /**
     * is used by the default implementation of {@link #dimWithBitmap(Bitmap)}
     * and {@link #dimBackground()} to update the UI after the overlay is
     * displayed
     */
    protected abstract void onOverlayShown();

    /**
     * Hide the overlay and the blurred background.
     */
    protected void hideOverlay() {
        // Clearing the overlay background releases the blurred bitmap drawable, and contentView is
        // shown again in case onAnimationEnd had set it to GONE.
        if (dimmed.get()) {
            dimmed.set(false);
            dimOverlay.setBackgroundResource(0);
            dimOverlay.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.requestAllowedOrientation(this);
        // Casting assumes the application object is a RemoteApplication; all three fields come
        // from that shared object, not from this activity.
        this.remoteService = ((RemoteApplication) this.getApplicationContext())
                .getRemoteService();
        this.smartBar = ((RemoteApplication) this.getApplicationContext())
                .getSmartBar();
        this.backgroundRenderer = ((RemoteApplication) this
                .getApplicationContext()).getBlurHelper();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While connected, volume keys are consumed: ACTION_DOWN adjusts the remote volume, and
        // ACTION_UP also returns true, so neither event reaches the default handling that would
        // change the device volume.
        if (remoteService.isConnected()) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        remoteService.volumeUp();
                    }
                    return true;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        remoteService.volumeDown();
                    }
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionManager gets the result first; the default handling runs only when it returns
        // false.
        if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
