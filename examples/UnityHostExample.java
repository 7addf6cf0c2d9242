import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.draviza.consoliadsunitywrapper.DravizaSdkBannerDelegate;
import com.draviza.consoliadsunitywrapper.DravizaSdkDelegate;
import com.draviza.consoliadsunitywrapper.DravizaSdkWrapper;
import com.draviza.sdk.iconads.DravizaSdkUIconAdDelegate;
import com.draviza.sdk.nativeads.DravizaSdkUNativeAdDelegate;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity game's part of the ad bridge, as its C# drives it through AndroidJavaObject and
 * AndroidJavaProxy. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /** Like an AndroidJavaProxy: prints every call the bridge makes on it. */
    static <T> T printing(Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
            return null;
        }));
    }

    /** One game frame: events arrive on their own threads, and the UI thread runs what was posted. */
    static void frame() throws InterruptedException
    {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void game() throws Exception
    {
        // Unity's activity: its content view holds the player view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new View(activity));

        DravizaSdkWrapper ads = DravizaSdkWrapper.instance();
        ads.init("example-app-key", activity, "example-publisher-key", false, true, printing(DravizaSdkDelegate.class));
        frame();

        System.out.println("showBanner -> " + ads.showBanner(1, 0, 0, 1, printing(DravizaSdkBannerDelegate.class)));
        frame();
        ads.destroyBanner(1);

        if (ads.isInterstitialLoaded(1))
        {
            System.out.println("showInterstitial -> " + ads.showInterstitial(1));
        }
        frame();
        if (ads.isRewardedVideoAvailable(2))
        {
            System.out.println("showRewardedVideoAd -> " + ads.showRewardedVideoAd(2));
        }
        frame();

        ads.showIconAd(1, 3, 0, 0, false, 16, 16);
        frame();
        ads.destroyIcon(1);

        ads.loadIconAd(1, 4, printing(DravizaSdkUIconAdDelegate.class));
        ads.showNativeAd(5, printing(DravizaSdkUNativeAdDelegate.class));
        frame();
    }
}
