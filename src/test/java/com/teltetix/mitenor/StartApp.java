/*
 * Launches the app's launcher activity under Robolectric with native graphics, shaped by system
 * properties, then writes its final window to target/screen.png and prints the texts on it.
 * start() first seeds state: preferences kept in target/app_data, permissions, media, Wi-Fi,
 * server settings and USB. It then builds the activity and alternates work() waits with
 * answerTheSystem(), which runs services, consents to screen recording, fakes page loads and feeds
 * camera frames. tap() and find() locate a view by its shown text across dialogs, the screen and
 * overlay windows. Whenever an action starts an activity, open() builds it and it becomes the
 * current one.
 */
package com.teltetix.mitenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.ezdisplay.service.ProjectionActivity;

import testing.AsyncQueryShadow;
import testing.MainLooper;
import testing.Microphone;
import testing.ScreenEncoderShadow;
import testing.ScreenProjection;
import testing.Services;
import testing.Cameras;
import testing.MediaStoreStandIn;

/**
 * Starts the app as its launcher does: the activity that the manifest names MAIN/LAUNCHER is
 * driven to resumed, its window is written to target/screen.png and the texts on it are printed.
 * Run by the README's start command; not part of the test run.
 *   -Dextras=key=value,...     intent extras (whole numbers are given as int, a value in single
 *                              quotes as its text)
 *   -Dserver_base_url=URL      the maker's server (the stand-in on this machine)
 *   -Dchannel_base_url=URL     the channel server (the same stand-in)
 *   -Ddevice_search_address=IP where the search for devices goes (the stand-in device)
 *   -Dwait=SECONDS             how long the screen may work before it is drawn (default 3)
 *   -Dtap=TEXT,...             then taps, one after the other, what shows each text (a button,
 *                              a list row, a tile), waiting as long after each; a screen that a
 *                              tap opens becomes the one that is drawn
 *   -Dwifi=SSID                the Wi-Fi network that the phone is on
 *   -Dgranted=PERMISSION,...   permissions that the user has given the app before (the names
 *                              after android.permission., e.g. RECORD_AUDIO)
 *   -Dmedia=FILE,...           pictures, videos (.mp4) and audio (.mp3) that the phone has, in
 *                              its media store
 *   -Dusb=cable|tethered       the phone's USB is on a device's cable, with USB tethering on
 *   -Dbroadcast=ACTION         a system broadcast, sent once the app has started
 *   -Dintent=CLASS,ACTION      an intent to one of the app's services or activities, sent once
 *                              the app has started, with -Dintent_extras=key=value,... (as
 *                              another program, e.g. a computer's over adb, starts it); the
 *                              screens that it opens are followed, and the wait starts again
 * The app's preferences are kept from one run to the next in target/app_data, as a phone keeps
 * an app's data between starts; a web view's page is fetched, as the phone's web engine would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ScreenEncoderShadow.class, AsyncQueryShadow.class, Microphone.class})
public class StartApp {

    // Reads the manifest from src/main relative to the working directory. It returns android:name
    // of the first activity, in document order, that has a LAUNCHER category; the MAIN action is
    // not checked.
    private static String launcherActivity() throws Exception {
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    return activity.getAttribute("android:name");
                }
            }
        }
        throw new IllegalStateException("the manifest names no launcher");
    }

    private static void printTexts(View view) {
        // An invisible view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews and print as "text:". An ImageButton is listed only by its content
        // description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println("button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void work() throws InterruptedException {
        // The wait property is in whole seconds, so the default of 3 gives 3000 ms. A non-integer
        // value throws NumberFormatException.
        MainLooper.work(1000L * Integer.parseInt(System.getProperty("wait", "3")));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first in child order, and the first visible match wins. A missing
        // content description compares as the text "null".
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps what shows the text, in the dialog on top or else in the screen: its row when it is in
     * a list or grid, else the nearest view that takes taps.
     */
    private static void tap(Activity activity, String text) {
        View found = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first and only while showing. The loop stops at the first
        // hit.
        for (int i = dialogs.size() - 1; i >= 0 && found == null; i--) {
            if (dialogs.get(i).isShowing()) {
                found = find(dialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        if (found == null) {
            found = find(activity.getWindow().getDecorView(), text);
        }
        // A floating window of the app's.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Overlay windows count only when neither a dialog nor the screen showed the text. The
            // ternary keeps an earlier find.
            found = found == null ? find(window, text) : found;
        }
        if (found == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        }
        // If any ancestor sits directly in a list or grid, its row gets an item click with its
        // position and id, so the adapter's listener runs instead of performClick.
        for (View view = found; view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        View target = found;
        // Otherwise the tap climbs to the nearest clickable ancestor. If none is clickable, the
        // topmost view reached is clicked.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    private static Intent putExtras(Intent intent, String extras) {
        // A comma inside a value in single quotes is the value's.
        for (String extra : extras.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
            // Entries without "=" are dropped, including the single empty entry that an empty
            // property yields.
            if (extra.contains("=")) {
                // The key ends at the first "=", so the value may itself contain "=".
                String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
                // A whole number beyond int's range still matches here and makes parseInt throw.
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (value.matches("'.*'")) {
                    intent.putExtra(key, value.substring(1, value.length() - 1));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    private static void copyFiles(File from, File to) throws Exception {
        // Only the directory's direct entries are copied. A missing source makes listFiles return
        // null and nothing is copied, but the target directory is still made.
        File[] files = from.listFiles();
        to.mkdirs();
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Opens the screen that an intent names, as the system would.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the class is not an Activity. setup() drives
        // the new one to resumed.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    // Remembers, per web view, the last URL handled, so each new URL is fetched once. Weak keys
    // let views of closed screens be collected.
    private static final Map<WebView, String> loaded = new WeakHashMap<>();

    /**
     * The phone's web engine, which Robolectric's web view lacks: the page that a web view was
     * given is fetched from its server, and the view's client is told that it loaded.
     */
    private static void loadPages(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            // put() returns the previous URL and records the new one before the fetch, so an equal
            // URL is skipped and a failed fetch is not retried. Only http and https URLs qualify.
            if (url != null && url.startsWith("http") && !url.equals(loaded.put(web, url))) {
                try (InputStream in = new URL(url).openStream()) {
                    // The body is read and discarded; what counts is that the request reaches the
                    // server.
                    in.readAllBytes();
                } catch (IOException e) {
                    // A failed fetch is only printed, and the client is still told that the page
                    // started and finished.
                    System.out.println("page not loaded: " + e);
                }
                shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        }
        // Children are visited whatever happened above, so web views nested anywhere in the window
        // are reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            loadPages(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * What the phone's system does between taps: it runs the services that the app started, the
     * user consents to the screen recording that the app asks for, and the screen that is
     * recorded goes to the recording.
     */
    private static void answerTheSystem(Activity activity) throws Exception {
        Services.deliver();
        // Gives the services' work time to ask for recording before the next started activity is
        // examined.
        MainLooper.work(1500);
        // getNextStartedActivity takes the intent off the queue, so one that is not the projection
        // request is consumed here and not seen later by start().
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (asked != null && asked.getComponent() != null && asked.getComponent().getClassName().equals(ProjectionActivity.class.getName())) {
            ScreenProjection.consentTo(asked);
            Services.deliver();
        }
        loadPages(activity.getWindow().getDecorView());
        // Five drawings of the window, 100 ms apart, are handed to ScreenProjection.
        for (int i = 0; i < 5; i++) {
            ScreenProjection.show(activity.getWindow().getDecorView());
            MainLooper.work(100);
        }
        // The live camera's preview runs on the camera's frames.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Only framework fragments are looked at. A null from Cameras.previewing sends no
            // frames; otherwise ten frames go out, 100 ms apart.
            Camera camera = fragment instanceof LiveCamViewerFragment && fragment.getView() != null
                    ? Cameras.previewing((LiveCamViewerFragment) fragment) : null;
            for (int i = 0; camera != null && i < 10; i++) {
                Cameras.frame(camera);
                MainLooper.work(100);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // Projection and cameras are set up before the app is built, so they are there from its
        // first screen.
        ScreenProjection.install();
        Cameras.give();
        Context context = RuntimeEnvironment.getApplication();
        // Preferences kept from the last run are copied into the app's data directory before
        // anything reads them. They are copied back once the screen is drawn.
        File kept = new File("target/app_data/shared_prefs"), preferences = new File(context.getDataDir(), "shared_prefs");
        copyFiles(kept, preferences);
        // Names are comma separated, and the empty entry of an unset property is skipped.
        for (String permission : System.getProperty("granted", "").split(",")) {
            if (!permission.isEmpty()) {
                shadowOf((Application) context).grantPermissions("android.permission." + permission);
                // Drawing over other apps is a setting that the user turns on.
                if (permission.equals("SYSTEM_ALERT_WINDOW")) {
                    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
                }
            }
        }
        for (String media : System.getProperty("media", "").split(",")) {
            if (!media.isEmpty()) {
                MediaStoreStandIn.give(new File(media));
            }
        }
        if (System.getProperty("wifi") != null) {
            // The SSID goes on the Wi-Fi info, and the connectivity shadow reports a connected
            // Wi-Fi network, both before the app is built.
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID(System.getProperty("wifi"));
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        // Written after the kept preferences were copied in, so a property overrides the kept
        // value. commit() puts it on disk before the app starts.
        for (String setting : new String[]{"server_base_url", "channel_base_url", "device_search_address"}) {
            if (System.getProperty(setting) != null) {
                context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit().putString(setting, System.getProperty(setting)).commit();
            }
        }
        Services.bind();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, launcherActivity());
        putExtras(intent, System.getProperty("extras", ""));
        // "tethered" turns rndis on, and any other value, "cable" included, means the cable with
        // tethering off. The broadcast is sticky, so the app sees it when it starts.
        if (System.getProperty("usb") != null) {
            context.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true)
                    .putExtra("rndis", System.getProperty("usb").equals("tethered")));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        work();
        if (System.getProperty("broadcast") != null) {
            context.sendBroadcast(new Intent(System.getProperty("broadcast")));
            MainLooper.work(100);
        }
        if (System.getProperty("intent") != null) {
            // CLASS and ACTION are separated by a comma. A value without a comma throws
            // ArrayIndexOutOfBoundsException.
            String[] target = System.getProperty("intent").split(",");
            Intent sent = putExtras(new Intent(target[1]).setClassName(context, target[0]), System.getProperty("intent_extras", ""));
            // An activity class is built as the system would open it; anything else is started as
            // a service and delivered.
            if (Activity.class.isAssignableFrom(Class.forName(target[0]))) {
                open(sent);
                // The screens that it opens, one after the other.
                for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null && started.getComponent() != null;
                     started = shadowOf(activity).getNextStartedActivity()) {
                    activity = open(started);
                }
            } else {
                context.startService(sent);
                Services.deliver();
            }
            work();
        }
        answerTheSystem(activity);
        // Taps run in order. After each one, a screen it started becomes the current one, and then
        // the wait and answerTheSystem follow, as after the start.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (text.isEmpty()) {
                continue;
            }
            System.out.println("tap: " + text);
            // "[Back]" is not a text to find but the back key.
            if (text.equals("[Back]")) {
                activity.onBackPressed();
            } else {
                tap(activity, text);
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                activity = open(started);
            }
            work();
            answerTheSystem(activity);
        }
        // type now names the activity whose window is drawn, and the report prints it.
        type = activity.getClass();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw() put
        // real pixels in it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saved before printing, so the next run starts from the preferences that this run left.
        copyFiles(preferences, kept);
        System.out.println("screen: " + type.getName() + " -> " + png.getAbsolutePath());
        printTexts(root);
        // Texts of dialogs still showing follow the screen's texts, each dialog under a "dialog:"
        // line.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }
}
