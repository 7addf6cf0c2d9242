/*
 * Robolectric tests that drive DravizaSdkWrapper from outside and check what reaches the
 * Unity-side delegates and the activity's view tree. Each test clears the wrapper's singleton,
 * builds an activity whose content holds only a player view, and in most tests calls init with a
 * Recorder-made delegate. Recorder turns every delegate call into a text line on a queue, and
 * expect waits for those lines. Placement ids 0 to 9 have ads and other ids fail, so 99 and 98
 * exercise the failure paths.
 */
package com.draviza.consoliadsunitywrapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draviza.sdk.iconads.DravizaSdkUIconAdDelegate;
import com.draviza.sdk.iconads.IconAdView;
import com.draviza.sdk.inapp.CAInAppDetails;
import com.draviza.sdk.inapp.CAInAppError;
import com.draviza.sdk.nativeads.DravizaSdkUNativeAdDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives the wrapper as Unity does, with delegates recorded the way AndroidJavaProxy forwards calls. */
@RunWith(RobolectricTestRunner.class)
public class DravizaSdkWrapperTest
{
    /** Records every delegate call as "name(arg, ...)"; objects other than text and numbers by class name. */
    static final class Recorder
    {
        /**
         * A thread-safe queue, because some events arrive on worker threads, such as the icon
         * impression reported from a new Thread.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        <T> T as(Class<T> type)
        {
            // The proxy implements just the one interface and returns null for every call. That
            // suits the void callbacks used here, but a method with a primitive return type would
            // throw NullPointerException on unboxing.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
                StringBuilder s = new StringBuilder(m.getName()).append('(');
                // args is null for a method that takes no parameters, so onNativeAdFailedToLoad
                // records as "onNativeAdFailedToLoad()".
                for (int i = 0; args != null && i < args.length; i++)
                {
                    Object a = args[i];
                    // Strings are not quoted, so iconAdLoaded(ad, "6") records as
                    // "iconAdLoaded(CAUIconAd, 6)".
                    s.append(i > 0 ? ", " : "").append(a == null || a instanceof String || a instanceof Number || a instanceof Boolean ? a : a.getClass().getSimpleName());
                }
                calls.add(s.append(')').toString());
                return null;
            }));
        }

        /** Events come on their own threads in no set order: waits until each has arrived. */
        void expect(String... wanted) throws InterruptedException
        {
            // A set, so order does not matter and a repeated expected line is needed only once.
            // Calls that are not wanted are taken off the queue and dropped, so expect cannot
            // prove that no extra call came.
            Set<String> missing = new HashSet<>(Arrays.asList(wanted));
            // One 5-second deadline covers all the wanted calls. Once it has passed, poll gets a
            // non-positive timeout and returns null at once, which fails the assertion and lists
            // what is missing.
            long end = System.currentTimeMillis() + 5000;
            while (!missing.isEmpty())
            {
                String call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull("missing " + missing, call);
                missing.remove(call);
            }
        }
    }

    Activity activity;
    ViewGroup content;
    DravizaSdkWrapper wrapper;
    final Recorder unity = new Recorder();

    @Before
    public void setUp() throws Exception
    {
        // The wrapper is a process-wide singleton with no reset.
        Field instance = DravizaSdkWrapper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() runs the activity through create, start and resume before views are added.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After this, content has exactly one child, so a child count of 1 means nothing was added
        // and getChildAt(1) is the first view the wrapper adds.
        activity.setContentView(new View(activity)); // Unity's player view
        content = activity.findViewById(android.R.id.content);
        // This must follow the reset above so that instance() builds a new wrapper.
        wrapper = DravizaSdkWrapper.instance();
    }

    void init()
    {
        wrapper.init("app-key", activity, "publisher-key", false, false, unity.as(DravizaSdkDelegate.class));
    }

    @Test
    public void callsBeforeInitDoNothing() throws Exception
    {
        // Before init, every query and show returns false.
        assertFalse(wrapper.isInterstitialLoaded(1) || wrapper.isStaticInterstitialLoaded(1) || wrapper.isRewardedVideoAvailable(1)
                || wrapper.showInterstitial(1) || wrapper.showStaticInterstitial(1) || wrapper.showRewardedVideoAd(1)
                || wrapper.showBanner(1, 1, 0, 0, unity.as(DravizaSdkBannerDelegate.class)));
        // These void calls must neither throw nor add views; the next two lines check that no view
        // was added and no call arrived within 300 ms.
        wrapper.showIconAd(1, 1, 0, 0, false, 0, 0);
        wrapper.loadIconAd(1, 1, unity.as(DravizaSdkUIconAdDelegate.class));
        wrapper.showNativeAd(1, unity.as(DravizaSdkUNativeAdDelegate.class));
        wrapper.destroyBanner(1);
        wrapper.destroyIcon(1);
        assertEquals(1, content.getChildCount());
        assertNull(unity.calls.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void initReportsStatusAndFailedStatusStopsEveryQuery() throws Exception
    {
        init();
        unity.expect("initializedStatus(true)");
        // Placement 1 is configured; 99 is outside 0 to 9.
        assertTrue(wrapper.isInterstitialLoaded(1) && wrapper.isStaticInterstitialLoaded(1) && wrapper.isRewardedVideoAvailable(1));
        assertFalse(wrapper.isInterstitialLoaded(99));

        // A call made directly on the wrapper, as the ad SDK's delegate, stands for the SDK's
        // callback.
        wrapper.initializedStatus(false); // the ad SDK reporting a failed start
        unity.expect("initializedStatus(false)");
        // After a failed status, even placement 1 reports nothing loaded and every show is
        // refused.
        assertFalse(wrapper.isInterstitialLoaded(1) || wrapper.isStaticInterstitialLoaded(1) || wrapper.isRewardedVideoAvailable(1)
                || wrapper.showInterstitial(1) || wrapper.showBanner(1, 1, 0, 0, unity.as(DravizaSdkBannerDelegate.class)));
    }

    @Test
    public void fullScreenAdsRelayTheirEventsAndLoadFailuresComeAsDisplayFailures() throws Exception
    {
        init();
        assertTrue(wrapper.showInterstitial(1) && wrapper.showStaticInterstitial(2) && wrapper.showRewardedVideoAd(3));
        assertFalse(wrapper.showInterstitial(99) || wrapper.showStaticInterstitial(98));
        // The SDK reports a load failure, and it reaches Unity as a display failure. The reward of
        // 10 comes from the rewarded-video code.
        unity.expect("didDisplayInterstitial(1)", "didClickInterstitial(1)", "didCloseInterstitial(1)",
                "didFailedToDisplayInterstitial(99, No ad for placement 99)",
                "staticInterstitialAdShown(2)", "staticInterstitialAdClicked(2)", "staticInterstitialAdClosed(2)",
                "staticInterstitialAdFailedToDisplay(98, No ad for placement 98)",
                "rewardedVideoAdShown(3)", "rewardedVideoAdCompleted(3, 10)", "rewardedVideoAdClosed(3)");
    }

    @Test
    public void bannerShownAtPositionThenDestroyed() throws Exception
    {
        init();
        Recorder banner = new Recorder();
        // The first argument, 7, is the handle later passed to destroyBanner, and 4 is the
        // placement named in the events. A separate Recorder keeps banner events apart from the
        // main delegate's.
        assertTrue(wrapper.showBanner(7, 4, 0, 5, banner.as(DravizaSdkBannerDelegate.class)));
        banner.expect("bannerAdLoaded(4)");
        FrameLayout frame = (FrameLayout) content.getChildAt(1);
        // Checks that the argument 5 leads to bottom-right gravity on the frame.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) frame.getLayoutParams()).gravity);
        // Child 0 of the frame is the placeholder ad view, whose click listener reports
        // bannerAdClicked.
        frame.getChildAt(0).performClick(); // the user taps the ad
        banner.expect("bannerAdClicked(4)");

        // Destroying the banner must detach the frame and empty it, leaving only the player view.
        wrapper.destroyBanner(7);
        assertNull(frame.getParent());
        assertEquals(0, frame.getChildCount());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void iconAttachedWhenDisplayedAndReplacedIconStaysDestroyable() throws Exception
    {
        init();
        // Handle 1 is later passed to destroyIcon, and 5 is the placement.
        wrapper.showIconAd(1, 5, 0, 0, false, 10, 20);
        unity.expect("didDisplayIconAd(5)"); // reported off the UI thread, the add is posted
        // Runs the posted task that attaches the icon view.
        shadowOf(Looper.getMainLooper()).idle();
        IconAdView first = (IconAdView) content.getChildAt(1);
        first.performClick();
        unity.expect("didClickIconAd(5)");

        // Showing again on the same handle replaces the icon: the first view is detached and a new
        // one is attached.
        wrapper.showIconAd(1, 5, 0, 0, false, 10, 20);
        unity.expect("didDisplayIconAd(5)");
        shadowOf(Looper.getMainLooper()).idle();
        IconAdView second = (IconAdView) content.getChildAt(1);
        assertNull(first.getParent());
        assertNotSame(first, second);

        wrapper.destroyIcon(1);
        assertNull(second.getParent());
        // The destroyed icon is both detached and hidden.
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void unityIconLoadsOrFails() throws Exception
    {
        init();
        Recorder icon = new Recorder();
        wrapper.loadIconAd(1, 6, icon.as(DravizaSdkUIconAdDelegate.class));
        // Handles 1 and 2; placement 99 fails with the stock message.
        wrapper.loadIconAd(2, 99, icon.as(DravizaSdkUIconAdDelegate.class));
        icon.expect("iconAdLoaded(CAUIconAd, 6)", "iconAdFailedToLoad(99, No ad for placement 99)");
    }

    @Test
    public void nativeAdLoadsOrFails() throws Exception
    {
        init();
        Recorder nativeAd = new Recorder();
        wrapper.showNativeAd(8, nativeAd.as(DravizaSdkUNativeAdDelegate.class));
        wrapper.showNativeAd(99, nativeAd.as(DravizaSdkUNativeAdDelegate.class));
        // Placement 99 yields no native ad, and that reaches the delegate as a call with no
        // arguments.
        nativeAd.expect("onNativeAdLoaded(CAUnityNativeAd)", "onNativeAdFailedToLoad()");
    }

    @Test
    public void inAppPurchaseResultsReachDelegateAsJson() throws Exception
    {
        init();
        // Delivered as the ad SDK would.
        wrapper.onInAppPurchaseSuccessed(new CAInAppDetails("coins", "order-1"));
        wrapper.onInAppPurchaseRestored(new CAInAppDetails("no_ads", "order-2"));
        wrapper.onInAppPurchaseFailed(new CAInAppError(1, "cancelled"));
        // The JSON is compared as exact text, which works because toJson writes the keys in a
        // fixed order.
        unity.expect("onInAppPurchaseSuccessed({\"productId\":\"coins\",\"orderId\":\"order-1\"})",
                "onInAppPurchaseRestored({\"productId\":\"no_ads\",\"orderId\":\"order-2\"})",
                "onInAppPurchaseFailed({\"code\":1,\"message\":\"cancelled\"})");
    }
}
