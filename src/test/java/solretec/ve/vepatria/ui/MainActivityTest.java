/*
 * Drives MainActivity with a seeded session. It checks the portal's first load with the token
 * header, refresh and back, load-error messages, the session ending on 401 and on logout links,
 * link rewriting, downloads with permission and headers, the account sheet, and locking after a
 * long pause. Each test rebuilds the activity from the preferences written in saveSession, and the
 * helpers read the web view's shadow to see what was loaded.
 */
package solretec.ve.vepatria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.util.AndroidJsInterface;
import app.util.AppUtils;
import solretec.ve.vepatria.R;
import solretec.ve.vepatria.ui.access.AccessActivity;
import solretec.ve.vepatria.ui.access.PinActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The portal's login page; loads and overrides are compared against it exactly, with no query.
     */
    private static final String LOGIN = "http://127.0.0.1:8765/login";
    private Context context;

    /**
     * Seeds a signed-in session: a token, a PIN hash, an active user and three saved users. Three
     * users fill the account list, so adding shows the full toast. Tests that clear the session
     * call this again before the next activity.
     */
    @Before
    public void saveSession() {
        context = RuntimeEnvironment.getApplication();
        AppUtils.putStringPref(context, "key_token", "tok");
        AppUtils.putStringPref(context, "pin_hash", "h");
        AppUtils.putStringPref(context, "user_active", "V12345678");
        AppUtils.putStringSetPref(context, "users", new HashSet<>(Arrays.asList("V1000000", "E84000001", "V20000000")));
    }

    private static ActivityController<MainActivity> controller() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("pin", 1)).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static String startedClass(Activity activity) {
        // Pops the next started intent, so repeated calls see later starts in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * WebResourceRequest is an interface, so a dynamic proxy implements it. Every boolean method
     * answers false and every other method answers the parsed Uri, which serves getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false : Uri.parse(url));
    }

    /**
     * A cleared session means an empty token and PIN hash, the intro screen started, and this
     * activity finishing.
     */
    private void assertSessionCleared(MainActivity activity) {
        assertEquals("", AppUtils.getStringPref(context, "key_token"));
        assertEquals("", AppUtils.getStringPref(context, "pin_hash"));
        assertEquals(IntroActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePortalLoadsWithTheTokenRefreshesAndGoesBack() throws Exception {
        MainActivity activity = controller().get();
        ShadowWebView web = shadowOf(webView(activity));
        // The first load goes to the login page with the stored token as the X-AUTH-TOKEN header,
        // and the JS bridge is registered as Android.
        assertEquals(LOGIN, web.getLastLoadedUrl());
        assertEquals("tok", web.getLastAdditionalHttpHeaders().get("X-AUTH-TOKEN"));
        assertTrue(web.getJavascriptInterface("Android") instanceof AndroidJsInterface);

        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection. The test depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh))).onRefresh();
        assertEquals(1, web.getReloadInvocations());

        // With history available, back is consumed by the web view going back instead of closing
        // the activity.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void loadErrorsShowTheirMessage() {
        MainActivity activity = controller().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        TextView error = activity.findViewById(R.id.error_text);
        // The codes are WebViewClient error constants, paired by index with the expected messages:
        // SSL handshake, timeout, connect, host lookup and unknown.
        int[] codes = {-11, -8, -6, -2, -1};
        int[] messages = {R.string.ERROR_FAILED_SSL_HANDSHAKE, R.string.ERROR_TIMEOUT, R.string.ERROR_CONNECT,
                R.string.ERROR_HOST_LOOKUP, R.string.ERROR_UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            client.onReceivedError(view, codes[i], "", LOGIN);
            // The message is checked after onPageFinished, so the failed page's finish must not
            // undo the error view. The error text stays shown and the web view stays gone.
            client.onPageFinished(view, LOGIN);
            assertEquals(activity.getString(messages[i]), error.getText().toString());
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void anUnauthorizedAnswerEndsTheSession() {
        MainActivity activity = controller().get();
        WebView view = webView(activity);
        // A 401 for the page must end the session just as logout does.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(LOGIN),
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        assertSessionCleared(activity);
    }

    @Test
    public void portalLinksAreHandled() {
        // Both logout links are taken over and end the session. Each round reseeds first, because
        // the previous round cleared it.
        for (String link : new String[]{"http://127.0.0.1:8765/logout", "http://127.0.0.1:8765/logout_app"}) {
            saveSession();
            MainActivity activity = controller().get();
            WebView view = webView(activity);
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(link)));
            assertSessionCleared(activity);
        }
        saveSession();
        MainActivity activity = controller().get();
        WebView view = webView(activity);
        // Loading a blank page first proves that the next last-loaded URL came from the override
        // itself.
        view.loadUrl("about:blank");
        // A login link with a query is replaced by the plain login URL and sent again with the
        // token header.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(LOGIN + "?next=1")));
        assertEquals(LOGIN, shadowOf(view).getLastLoadedUrl());
        assertEquals("tok", shadowOf(view).getLastAdditionalHttpHeaders().get("X-AUTH-TOKEN"));
        view.loadUrl("about:blank");
        // A login path on another host also leads to the portal's own login page; this call uses
        // the String overload.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/login"));
        assertEquals(LOGIN, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadsAskForPermissionThenGoToTheDownloadManager() {
        MainActivity activity = controller().get();
        String url = "http://127.0.0.1:8765/files/7";
        // Without the storage permission, the first download only asks for it and queues nothing.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "UA/1",
                "attachment; filename=informe.pdf", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once permission is granted, a quoted filename in the disposition is unquoted for the
        // destination.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "UA/1",
                "attachment; filename=\"informe.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // Portal downloads carry Cookie first, then the token, then the user agent from the
        // callback.
        assertEquals(Arrays.asList("Cookie", "X-AUTH-TOKEN", "User-Agent"),
                Arrays.asList(headers.get(0).first, headers.get(1).first, headers.get(2).first));
        assertEquals("tok", headers.get(1).second);
        assertEquals("UA/1", headers.get(2).second);
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        assertEquals("informe.pdf", shadowOf(request).getDestination().getLastPathSegment());

        // For another host with a bare attachment disposition, the name comes from the URL path.
        // The first header is then User-Agent rather than Cookie.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://other.example/files/datos.pdf",
                "UA/1", "attachment", "application/pdf", 10);
        DownloadManager.Request foreign = shadowOf(manager).getRequest(1);
        assertEquals("User-Agent", shadowOf(foreign).getRequestHeaders().get(0).first);
        assertEquals("datos.pdf", shadowOf(foreign).getDestination().getLastPathSegment());
    }

    @Test
    public void theAccountSheetListsTogglesAddsSwitchesAndRemovesUsers() {
        MainActivity activity = controller().get();
        // Stored IDs are shown with a hyphen after the type letter. The list is compared as a set,
        // since the row order is not fixed.
        assertEquals("V-12345678", ((TextView) activity.findViewById(R.id.active_user_text)).getText().toString());
        HashSet<String> listed = new HashSet<>();
        for (int id : new int[]{R.id.user_one_text, R.id.user_two_text, R.id.user_three_text}) {
            listed.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("V-1000000", "E-84000001", "V-20000000")), listed);

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.sheet));
        activity.findViewById(R.id.sheet_toggle).performClick();
        // Idling for a second lets the sheet's state change settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_user_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sheet_overlay).getVisibility());
        activity.findViewById(R.id.sheet_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.sheet_overlay).getVisibility());

        activity.findViewById(R.id.add_user_button).performClick();
        // With three saved users, add only shows the full_user toast.
        assertEquals(activity.getString(R.string.full_user), ShadowToast.getTextOfLatestToast());

        String first = ((TextView) activity.findViewById(R.id.user_one_text)).getText().toString();
        activity.findViewById(R.id.remove_user_one_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remove_user_message).getVisibility());
        dialog.findViewById(R.id.cancel_button).performClick();
        // Cancel closes the dialog and keeps all three users.
        assertFalse(dialog.isShowing());
        assertEquals(3, AppUtils.getStringSetPref(context, "users").size());
        activity.findViewById(R.id.remove_user_one_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Confirm removes the user shown in row one, compared in its stored form without the
        // hyphen. With two users left, row three is hidden.
        assertFalse(AppUtils.getStringSetPref(context, "users").contains(first.replace("-", "")));
        assertEquals(View.GONE, activity.findViewById(R.id.user_three_row).getVisibility());

        activity.findViewById(R.id.add_user_button).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessActivity.class.getName(), add.getComponent().getClassName());
        // With room again, add starts the access screen with add_user set to 1 and no change_user
        // extra.
        assertEquals(1, add.getIntExtra("add_user", 0));
        assertFalse(add.hasExtra("change_user"));

        String second = ((TextView) activity.findViewById(R.id.user_one_text)).getText().toString();
        activity.findViewById(R.id.user_one_row).performClick();
        Intent change = shadowOf(activity).getNextStartedActivity();
        // Tapping a row starts a switch with change_user set to 1 and that user's stored ID as u.
        assertEquals(1, change.getIntExtra("change_user", 0));
        assertEquals(second.replace("-", ""), change.getStringExtra("u"));

        // Writes what a successful switch leaves in the preferences. On RESULT_OK the portal
        // reloads with the new token and shows the new active user.
        AppUtils.putStringPref(context, "key_token", "new");
        AppUtils.putStringPref(context, "user_active", second.replace("-", ""));
        shadowOf(activity).receiveResult(change, Activity.RESULT_OK, null);
        assertEquals("new", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("X-AUTH-TOKEN"));
        assertEquals(second, ((TextView) activity.findViewById(R.id.active_user_text)).getText().toString());

        activity.findViewById(R.id.img_lock).performClick();
        assertEquals(PinActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void aLongPauseLocksThePortal() {
        ActivityController<MainActivity> controller = controller();
        controller.pause();
        // Written after pause, so it is the stamp resume reads. A stamp in seconds that is 121
        // seconds old is enough to send the user to the PIN screen.
        AppUtils.putStringPref(context, "onPause", String.valueOf(System.currentTimeMillis() / 1000 - 121));
        controller.resume();
        assertEquals(PinActivity.class.getName(), startedClass(controller.get()));
    }
}
