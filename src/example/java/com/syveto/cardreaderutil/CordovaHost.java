package com.syveto.cardreaderutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.decard.x8.hangzhou.citizencard.CardReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as a Cordova app's activity does it, with Android from Robolectric: an
 * AppCompatActivity, Cordova's own web view and bridge with the plugin registered from
 * plugin.xml, and the JavaScript side of the bridge as cordova.js uses it. Beside the calls, it
 * takes the steps of the phone, the user and the reader.
 */
public class CordovaHost {
    /**
     * This is both the Cordova service name and the prefix of each callback id.
     */
    private static final String SERVICE = "CardReaderUtil";
    final AppCompatActivity activity;
    private final CordovaInterfaceImpl cordova;
    private final CordovaWebViewImpl webView;
    private final ExposedJsApi bridge;
    private final int bridgeSecret;
    final BluetoothAdapter adapter;
    /**
     * Pre-incremented for each call, so the ids run CardReaderUtil1, CardReaderUtil2, and so on,
     * and never repeat within one host.
     */
    private int calls;
    /**
     * Index into the list of shown toasts, so each toast is reported once.
     */
    private int toastsSeen;

    public CordovaHost() throws Exception {
        // CardReader's card is set through a static call, so each host starts with no card,
        // whatever an earlier host or test put in.
        CardReader.putCard(null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // plugin.xml is read from the working directory; its entries register the plugin with the
        // web view.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaPreferences preferences = parser.getPreferences();
        // Cordova's web view client otherwise asks ServiceWorkerController, which Robolectric lacks.
        preferences.set("ResolveServiceWorkerRequests", false);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences));
        // The web view must be initialised before onCordovaInit, which takes its plugin manager.
        webView.init(cordova, parser.getPluginEntries(), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
        WebView view = (WebView) webView.getView();
        // cordova.js starts the bridge with a prompt, and the answer is the bridge's secret.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Every later exec and retrieve must pass the number this prompt returns.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** cordova.exec(ok, fail, "CardReaderUtil", action, args): what JavaScript receives. */
    public List<String> exec(String action, String jsonArgs) throws Exception {
        // The bridge returns what was queued during the call itself. idle then runs work the
        // plugin posted to the main thread, and whatever that produced is fetched too.
        List<String> results = decode(bridge.exec(bridgeSecret, SERVICE, action, SERVICE + ++calls, jsonArgs));
        idle();
        results.addAll(retrieve());
        return results;
    }

    /** A call's callback on the bridge, for the plugin's own calls that take one. */
    public CallbackContext callback() {
        // This shares the counter with exec, so its ids never clash with a call's.
        return new CallbackContext(SERVICE + ++calls, webView);
    }

    /** Results that reach JavaScript later, as cordova.js polls for them. */
    public List<String> retrieve() throws Exception {
        return decode(bridge.retrieveJsMessages(bridgeSecret, false));
    }

    /** Cordova's encoding of plugin results: "length message" pairs, each "S" or "F", status, id, payload. */
    private static List<String> decode(String messages) {
        List<String> results = new ArrayList<>();
        // A null or empty reply gives an empty list; decoding also stops at a '*'.
        for (int at = 0; messages != null && at < messages.length() && messages.charAt(at) != '*'; ) {
            int space = messages.indexOf(' ', at);
            // For example, "28 S01 CardReaderUtil1 ssuccess" has a length of 28, which covers "S01
            // CardReaderUtil1 ssuccess" exactly.
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            at = end;
            // The payload is everything after the second space, so it may itself hold spaces.
            String payload = message.substring(message.indexOf(' ', message.indexOf(' ') + 1) + 1);
            // The status runs from index 2 to the first space; the character at index 1 is
            // skipped. In the example, the status is 1.
            int status = Integer.parseInt(message.substring(2, message.indexOf(' ')));
            // Status 0 is Cordova's NO_RESULT and is left out, so a call that answers later shows
            // nothing yet.
            if (status != 0) {
                results.add((message.charAt(0) == 'S' ? "success: " : "error: ")
                        + (payload.startsWith("s") ? payload.substring(1) : payload));
            }
        }
        return results;
    }

    public void hasBle(boolean ble) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
    }

    /** The user's answer to the last permission request, delivered as CordovaActivity does. */
    public void answerPermission(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // There is one result per requested permission, all carrying the same answer.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            // The grant is also recorded at application level, so a later permission check sees
            // it, not only the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The user's answer to the request to switch Bluetooth on, delivered as CordovaActivity does. */
    public void answerBluetooth(boolean on) {
        // This takes the pending request off the list, so the next answer finds the next one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The adapter's state is set before the result is delivered, so code that checks it in the
        // callback sees the user's answer.
        shadowOf(adapter).setEnabled(on);
        cordova.onActivityResult(request.requestCode, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /** A reader advertises itself to each LE scan that runs. */
    public void advertise(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The list is copied, since a callback may stop the scan and remove itself during the
        // loop. The RSSI of -60 and the empty scan record are fixed.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        idle();
    }

    public void tapRow(int row) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        idle();
    }

    /** A tap on the dialog's button of that text, its only one being 连接. */
    public void tapButton(String text) {
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        // A tap on any other text does nothing, but the main looper still runs.
        if (text.contentEquals(button.getText())) {
            button.performClick();
        }
        idle();
    }

    /** Time passes on the phone, such as the end of a running scan. */
    public void waitSeconds(int seconds) {
        // Advances the clock and runs delayed tasks that fall due, such as a scan's stop timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The toasts shown since the last call. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            // The text is read by reflection from the toast's shadow.
            texts.add(ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text"));
        }
        return texts;
    }

    /** The rows of the dialog that shows, as the user sees them; null when none shows. */
    public List<String> dialogRows() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        List<String> rows = new ArrayList<>();
        ListAdapter rowAdapter = dialog.getListView().getAdapter();
        for (int i = 0; i < rowAdapter.getCount(); i++) {
            // The newline between name and address becomes a space, so a row prints on one line,
            // for example "DC-X8 00:15:83:00:6A:01".
            rows.add(((TextView) rowAdapter.getView(i, null, dialog.getListView())).getText().toString().replace('\n', ' '));
        }
        return rows;
    }

    private static void idle() {
        // Runs everything due on the main looper, so the plugin's posted work is done before a
        // step returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
