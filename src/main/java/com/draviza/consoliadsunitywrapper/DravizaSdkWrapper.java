/*
 * Bridges the game engine to the native ad SDK through one shared instance. init creates the
 * plugin once; after that, the show, load, query and destroy calls pass placement ids to it as
 * decimal strings. The same instance is the SDK's listener for app-wide, interstitial, rewarded
 * video, static interstitial and in-app purchase events, and relays them to the stored delegate on
 * new threads. Banners, icon views and loaded icon ads are kept in maps keyed by the caller's
 * integer id as a string, so showing again under an id replaces what was there. View changes are
 * posted to the activity's UI thread, while map updates happen on the calling thread.
 */
package com.draviza.consoliadsunitywrapper;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draviza.sdk.AppItUpAndroidPlugin;
import com.draviza.sdk.AppItUpDelegateInterface;
import com.draviza.sdk.bannerads.CABannerPosition;
import com.draviza.sdk.iconads.CAUIconAd;
import com.draviza.sdk.iconads.CAUnityIconLoadDelegate;
import com.draviza.sdk.iconads.DravizaSdkUIconAdDelegate;
import com.draviza.sdk.iconads.IconAdView;
import com.draviza.sdk.iconads.IconAnimationConstant;
import com.draviza.sdk.inapp.CAInAppDetails;
import com.draviza.sdk.inapp.CAInAppError;
import com.draviza.sdk.interstitialads.CAInterstitialAdListener;
import com.draviza.sdk.interstitialads.CAStaticInterstitialAdListener;
import com.draviza.sdk.nativeads.CAUnityNativeAd;
import com.draviza.sdk.nativeads.DravizaSdkUNativeAdDelegate;
import com.draviza.sdk.nativeads.NativeAd;

import java.util.HashMap;

/**
 * Wrapper class to bridge Unity and native android sdk
 */
public class DravizaSdkWrapper implements AppItUpDelegateInterface,CAInterstitialAdListener, CAStaticInterstitialAdListener
{
    /**
     * Host activity from init. It supplies the UI thread and the content view, and is passed to
     * the SDK show calls.
     */
    Activity activity;
    /**
     * Created once by init. While it is null, the ad requests and queries return false or do
     * nothing.
     */
    AppItUpAndroidPlugin plugin;



    /**
     * Shown banners keyed by banner id as a string, so id 3 is stored as "3". showBanner replaces
     * the entry and destroyBanner removes it.
     */
    private HashMap<String, CAUnityBanner> banners = new HashMap<String, CAUnityBanner>();
    /**
     * Icon views on screen, keyed by builder id. IconAdListenerForwarder writes an entry once the
     * SDK reports that the icon was displayed.
     */
    HashMap<String, IconAdView> iconViews = new HashMap<String, IconAdView>();
    /**
     * Loaded icon ads keyed by icon id. An entry is written from the SDK's load callback and
     * closed when the same id is loaded again.
     */
    private HashMap<String, CAUIconAd> iconAds = new HashMap<String, CAUIconAd>();

    /**
     * Global listener set by init. Each relay checks it before starting a thread and reads it
     * again inside the thread, where a null turns the event into a no-op.
     */
    DravizaSdkDelegate delegate;
    /**
     * Volatile, so a write from the SDK's status callback is seen by the checks made on other
     * threads.
     */
    private volatile boolean initialized = false;

    private static DravizaSdkWrapper sInstance;

    private DravizaSdkWrapper()
    {

    }

    /**
     * Lazily creates the single instance on first call. The constructor is private, so this is the
     * only way to obtain one.
     */
    public static DravizaSdkWrapper instance()
    {
        if (sInstance == null)
        {
            sInstance = new DravizaSdkWrapper();
        }
        return sInstance;
    }

    /**
     * Removes the banner stored under builderId at once and destroys it later on the UI thread.
     * The banner is held in a final local, so the queued destroy still reaches it after the map
     * entry is gone. Unknown ids, and calls before init, do nothing.
     */
    public void destroyBanner(int builderId)
    {
        if(initialized && plugin != null)
        {
            // Keyed as the decimal string, matching the key showBanner uses when it stores the
            // banner.
            String key = "" + builderId;
            if (banners.containsKey(key))
            {
                final CAUnityBanner banner = banners.get(key);
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        banner.destroyBanner(activity);
                    }
                });
                banners.remove(key);
            }
        }
    }

    /**
     * The map entry is removed at once, as for banners, while hiding and detaching run later on
     * the UI thread. A stored null view is left in the map untouched.
     */
    public void destroyIcon(int builderId)
    {
        if(initialized && plugin != null)
        {
            final String key = "" + builderId;
            if (iconViews.containsKey(key))
            {
                final IconAdView view = iconViews.get(key);
                if(view != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Hides the ad first, then detaches the view only if it still has a
                            // parent.
                            view.hideAd();

                            if(view.getParent() != null)
                            {
                                ((ViewGroup)activity.findViewById(android.R.id.content)).removeView(view);
                            }
                        }
                    });
                    iconViews.remove(key);
                }
            }
        }
    }

    /**
     * Most SDK callbacks in this class follow one pattern: skip when there is no delegate,
     * otherwise start a thread that re-reads the field and forwards the event. The delegate code
     * therefore never runs on the SDK's calling thread.
     */
    public void didClickInterstitial(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.didClickInterstitial(placementKey);
            }})).start();
        }
    }

    public void didCloseInterstitial(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.didCloseInterstitial(placementKey);
            }})).start();
        }
    }

    public void didDisplayInterstitial(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.didDisplayInterstitial(placementKey);
            }})).start();
        }
    }

    public void didFailedToLoadInterstitialAd(final String placementKey, final String errorMessage)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.didFailedToDisplayInterstitial(placementKey, errorMessage);
            }})).start();
        }
    }

    /**
     * Only the first call, while plugin is still null, stores the delegate and activity and builds
     * the plugin. Later calls are ignored, even with different arguments.
     */
    public void init(String appKey, Activity activity, String unityGamePublisherKey, boolean enableUnityAuction, boolean enablePublisherTesting, DravizaSdkDelegate delegate)
    {
        if(plugin == null)
        {
            this.delegate = delegate;
            this.activity = activity;

            // Set before the plugin is built, so the gates pass until the SDK's initializedStatus
            // callback reports otherwise.
            initialized = true;
            plugin = new AppItUpAndroidPlugin(this.activity, appKey, this, enableUnityAuction, enablePublisherTesting);
        }
    }

    /**
     * Stores the SDK's reported state first, so a false closes every initialized gate before the
     * delegate hears of it.
     */
    public void initializedStatus(final boolean status)
    {
        initialized = status;
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.initializedStatus(status);
            }})).start();
        }
    }

    /**
     * Returns false before init instead of calling the plugin. The other availability checks below
     * use the same gate.
     */
    public boolean isInterstitialLoaded(int placementId)
    {
        if(initialized && plugin != null)
        {
            return plugin.isInterstitialLoaded(placementId);
        }
        return false;
    }

    public boolean isRewardedVideoAvailable(int placementId)
    {
        if(initialized && plugin != null)
        {
            return plugin.isRewardedVideoAvailable(placementId);
        }
        return false;
    }

    public boolean isStaticInterstitialLoaded(int placementId)
    {
        if(initialized && plugin != null)
        {
            return plugin.isStaticInterstitialLoaded(placementId);
        }
        return false;
    }

    /**
     * Loads an icon ad for placementId and remembers it under iconId. A null delegate, or a call
     * before init, does nothing and reports nothing.
     */
    public void loadIconAd(final int iconId,final int placementId,final DravizaSdkUIconAdDelegate delegate)
    {
        if(initialized && plugin != null && delegate != null)
        {
            final String key = "" + iconId;


            // close the previously loaded icon ad for this id
            if (iconAds.containsKey(key))
            {
                CAUIconAd ad = iconAds.get(key);
                ad.trackAdClose();
                // Removed before the new request is made, so a failed load leaves no ad stored
                // under this id.
                iconAds.remove(key);
            }

            // The placement id travels as a string, so 12 becomes "12". The result arrives through
            // the anonymous load delegate below.
            plugin.loadIconForUnityPlatform("" + placementId, new CAUnityIconLoadDelegate(){
                public void iconAdFailedToLoad(final String placementKey, final String errorMessage)
                {
                    if (delegate != null)
                    {
                        (new Thread (new Runnable(){public void run(){
                            if (delegate != null) delegate.iconAdFailedToLoad(placementKey, errorMessage);
                        }})).start();
                    }
                }

                public void iconAdLoaded(final CAUIconAd iconAd, final String placementKey)
                {
                    // A null ad produces no callback at all, neither loaded nor failed.
                    if (iconAd != null && delegate != null)
                    {
                        // The caller's delegate is attached to the ad before the ad is stored and
                        // announced.
                        iconAd.setIconAdDelegate(delegate);
                        // Put from the SDK's callback thread under the captured key, replacing any
                        // ad stored there in the meantime.
                        iconAds.put(key, iconAd);

                        (new Thread (new Runnable(){public void run(){
                            if (delegate != null) delegate.iconAdLoaded(iconAd, placementKey);
                        }})).start();
                    }
                }

            });
        }
    }

    public void onError(final String error)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.onError(error);
            }})).start();
        }
    }

    public void onInAppPurchaseFailed(final CAInAppError error)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                // The error is turned into JSON inside the new thread, so the delegate receives a
                // string.
                if (delegate != null) delegate.onInAppPurchaseFailed(error.toJson());
            }})).start();
        }
    }

    public void onInAppPurchaseRestored(final CAInAppDetails inAppDetails)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                // As with failures, the purchase details are turned into a JSON string on the
                // relay thread.
                if (delegate != null) delegate.onInAppPurchaseRestored(inAppDetails.toJson());
            }})).start();
        }
    }

    public void onInAppPurchaseSuccessed(final CAInAppDetails inAppDetails)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.onInAppPurchaseSuccessed(inAppDetails.toJson());
            }})).start();
        }
    }

    public void rewardedVideoAdClicked(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdClicked(placementKey);
            }})).start();
        }
    }

    public void rewardedVideoAdClosed(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdClosed(placementKey);
            }})).start();
        }
    }

    public void rewardedVideoAdCompleted(final String placementKey, final int amount)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdCompleted(placementKey, amount);
            }})).start();
        }
    }

    public void rewardedVideoAdFailed(final String placementKey, final String errorMessage)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdFailed(placementKey, errorMessage);
            }})).start();
        }
    }

    public void rewardedVideoAdLoaded(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdLoaded(placementKey);
            }})).start();
        }
    }

    public void rewardedVideoAdShown(final String placementKey)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdShown(placementKey);
            }})).start();
        }
    }

    public void rewardedVideoAdShownFailed(final String placementKey, final String errorMessage)
    {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.rewardedVideoAdShownFailed(placementKey, errorMessage);
            }})).start();
        }
    }




    /**
     * Shows a banner for placementId, attaches its frame to the content view and stores it under
     * bannerId, replacing any banner already there. Returns the SDK's result. It returns false
     * before init, and when the SDK declines nothing is stored or reported.
     */
    public boolean showBanner(final int bannerId,final int placementId,final int bannerSize,final int  positionInInteger,  final DravizaSdkBannerDelegate delegate)
    {
        boolean shown = false;
        if(initialized && plugin != null)
        {

            //listener that forwards the banner events to the delegate
            BannerListenerForwarder listener = new BannerListenerForwarder(this, delegate);



            // Holds the frame, controller and listener that are passed to the SDK, built from the
            // integer size and position.
            final CAUnityBanner cabanner = new CAUnityBanner(bannerSize, positionInInteger, listener, activity);

            // The SDK is always given TOPLEFT. The requested position is applied through the
            // gravity on the frame's layout params when the frame is added below.
            shown = plugin.showBanner("" + placementId, activity, cabanner.getBannerSize(), CABannerPosition.TOPLEFT, cabanner.getBannerFrame() , cabanner.getBannerController(), cabanner.getBannerListener());

            if(shown == true)
            {
                final FrameLayout bannerFrame= cabanner.getBannerFrame();

                // A frame that already has a parent is detached first, since a view can have only
                // one parent and addView throws otherwise.
                if(bannerFrame.getParent() != null)
                {
                    ViewGroup contentView = activity.findViewById(android.R.id.content);
                    try
                    {
                        contentView.removeView(bannerFrame);
                    }
                    catch (Exception e)
                    {
                    }
                }
                final ViewGroup viewContent= activity.findViewById(android.R.id.content);
                //show ads on main thread
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // A wrap-content size combined with the banner's gravity places the frame
                        // inside the content view.
                        viewContent.addView(bannerFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,cabanner.getAdPositionGravity()));
                    }
                });

                String key = "" + bannerId;
                // Must come before the put. destroyBanner looks the id up in the map, so calling
                // it afterwards would destroy the banner just shown.
                destroyBanner(bannerId);

                banners.put(key, cabanner);

                if (delegate != null)
                {
                    (new Thread(new Runnable(){public void run(){
                    // The load report carries the placement id as a string, so 5 becomes "5", and
                    // not the banner id. The other banner events arrive through
                    // BannerListenerForwarder.
                    if (delegate != null) delegate.bannerAdLoaded("" + placementId);
                    }})).start();
                }
            }
        }
        return shown;
    }

    /**
     * The view is built and the SDK call is made on the UI thread. The arguments travel in an
     * IconAdShowRunnable.
     */
    public void showIconAd(int builderId, int placementId, int iconSize, int animationType, boolean isRepeat, int marginLeft, int marginTop)
    {
        if(initialized && plugin != null)
        {
            // If called before init, no runnable is posted and no icon callback is ever made.
            IconAdShowRunnable runnable = new IconAdShowRunnable(this,animationType,isRepeat,marginLeft,marginTop,builderId, placementId, iconSize);
            //should run on the main looper, not a background thread
            activity.runOnUiThread(runnable);
        }
    }

    public boolean showInterstitial(int placementId)
    {
        if(initialized && plugin != null)
        {
            // Passes this instance as the listener argument, matching the CAInterstitialAdListener
            // it implements.
            return plugin.showInterstitial("" + placementId, activity, this);
        }
        return false;
    }


    /**
     * Fetches a native ad synchronously and reports the outcome on a new thread. A non-null ad is
     * wrapped, given the delegate and announced as loaded; a null ad is reported as a failure.
     * Nothing is reported before init or when the delegate is null.
     */
    public void showNativeAd(int placementId,final DravizaSdkUNativeAdDelegate delegate)
    {
        String key = "" + placementId;

        if(initialized && plugin != null && delegate !=null)
        {
            NativeAd nativeAd = plugin.showNativeUnity(key);


            if (nativeAd != null) {

                final CAUnityNativeAd unityNativeAd = new CAUnityNativeAd(nativeAd);

                unityNativeAd.setDravizaSdkUNativeAdDelegate(delegate);


                if (delegate != null) {
                    (new Thread(new Runnable() {
                        public void run() {
                            if (delegate != null) delegate.onNativeAdLoaded(unityNativeAd);
                        }
                    })).start();
                }
            } else{
                if (delegate != null) {
                    (new Thread(new Runnable() {
                        public void run() {
                            if (delegate != null) delegate.onNativeAdFailedToLoad();
                        }
                    })).start();
                }
            }
        }
    }

    public boolean showRewardedVideoAd(int placementId)
    {
        if(initialized && plugin != null)
        {
            // No listener is passed here. The plugin already received this instance as its
            // delegate in init.
            return plugin.showRewardedVideoAd("" + placementId, activity);
        }
        return false;
    }

    public boolean showStaticInterstitial(int placementId)
    {
        if(initialized && plugin != null)
        {
            // Same flow as showInterstitial, with this instance passed as the static interstitial
            // listener.
            return plugin.showStaticInterstitial("" + placementId, activity, this);
        }
        return false;
    }


    public void staticInterstitialAdClicked(final String placementKey) {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.staticInterstitialAdClicked(placementKey);
            }})).start();
        }

    }



    public void staticInterstitialAdClosed(final String placementKey) {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.staticInterstitialAdClosed(placementKey);
            }})).start();
        }


    }



    public void staticInterstitialAdFailedToLoad(final String placementKey, final String errorMessage) {


        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.staticInterstitialAdFailedToDisplay(placementKey, errorMessage);
            }})).start();
        }

    }


    public void staticInterstitialAdShown(final String placementKey) {
        if (delegate != null)
        {
            (new Thread (new Runnable(){public void run(){
                if (delegate != null) delegate.staticInterstitialAdShown(placementKey);
            }})).start();
        }

    }



    /**
     * Builds an unattached icon view with wrap-content size, left and top margins from the
     * arguments, right and bottom margins of 0, and the animation chosen from the integer type.
     * IconAdListenerForwarder adds it to the screen once the ad is displayed.
     */
    final IconAdView createIconView( Activity activity, int animationType, boolean isRepeat, int marginLeft, int marginTop)
    {
        IconAdView iconView = new IconAdView(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginLeft, marginTop, 0, 0);
        iconView.setLayoutParams(layoutParams);
        // The integer type is converted by IconAnimationConstant.fromInteger, and isRepeat is
        // passed along unchanged.
        iconView.setAnimationType(IconAnimationConstant.fromInteger(animationType), isRepeat);
        return iconView;
    }

    public void nativeAdClicked(String placementKey)
    {
    }
}
