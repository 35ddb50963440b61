/*
 * Checks the base activity through the example host. It covers postRequest's three outcomes
 * against a live, a stopped and a non-JSON server, the back button's double-tap guard, and the
 * loading overlay and toast.
 */
package com.valrera.android.sdk.fucard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.example.ExampleHostActivity;
import com.valrera.android.sdk.example.ExampleHostTest;
import com.valrera.android.sdk.fucard.bean.FuCardConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class BaseActivityTest extends ExampleHostTest {

    /** Posts through the host and gives what its handler got, as "callback: values". */
    private String post(String action) throws Exception {
        // The handler runs on the request thread, so a future carries its outcome back; get fails
        // the test after ten seconds.
        CompletableFuture<String> outcome = new CompletableFuture<>();
        host.postRequest(action, null, new BaseActivity.RequestHandler<FuCardConfig>() {
            @Override
            public void onPostRequestFail(String action, int error, String message) {
                outcome.complete("fail: " + error);
            }

            @Override
            public void onPostRequestServerError(String action, String errorCode, String message) {
                outcome.complete("server error: " + errorCode + " " + message);
            }

            @Override
            public void onPostRequestSuccess(String action, FuCardConfig config, String data) {
                outcome.complete("success: " + config.fuCardAmount + " " + config.remainFucards);
            }
        });
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void postRequestAnswersTheParsedBeanOrTheServersError() throws Exception {
        assertEquals("success: 100 [0, 1, 2, 3, 4, 5, 6, 7, 8]", post("fucard/config"));
        // An unknown action is expected to reach the server-error handler with the server's code
        // and message, not the fail handler.
        assertEquals("server error: 1 未知请求: /nothing", post("nothing"));
    }

    @Test
    public void postRequestFailsOnNoServerAndOnABodyThatIsNotTheBean() throws Exception {
        server.stop();
        assertEquals("fail: " + BaseActivity.REQUEST_ERROR_NETWORK, post("fucard/config"));

        // A plain HTTP server on the freed port answers 200 with a six-byte HTML body. That body
        // parses as no bean and is expected as a data error.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getPort()), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        page.start();
        try {
            assertEquals("fail: " + BaseActivity.REQUEST_ERROR_DATAERROR, post("fucard/config"));
        } finally {
            // Stopped in finally so the port is released even if the assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void backFinishesButAFastSecondTapIsIgnored() {
        // Moving the clock forward a second first puts this tap past the half-second click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.findViewById(R.id.back).performClick();
        assertTrue(host.isFinishing());

        // The second host starts at the same clock time, so its tap lands within half a second of
        // the first and is expected to be ignored.
        ExampleHostActivity second = start(address());
        second.findViewById(R.id.back).performClick();
        assertFalse(second.isFinishing());
    }

    @Test
    public void loadingOverlayShowsAndHidesAndToastsShow() {
        View loading = host.findViewById(R.id.loading);
        host.showLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.avi).getVisibility());

        host.hideLoading();
        // 300 ms covers the 100 ms fade, after which the overlay is expected to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, loading.getVisibility());

        host.showToast("已领取");
        // The queue is run in case the toast is posted rather than shown at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已领取", ShadowToast.getTextOfLatestToast());
    }
}
