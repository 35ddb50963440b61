/*
 * Each test starts a local fu card server, then a host pointed at it, and stops the server
 * afterwards. Tests that wait on the network thread poll with await.
 */
package com.valrera.android.sdk.example;

import android.content.Intent;

import com.valrera.android.sdk.fucard.FucardService;
import com.valrera.fucard.server.FucardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Before each test, starts the stand-in server on a free port and the example host against it, as
 * a launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleHostTest {

    protected FucardServer server;
    protected ExampleHostActivity host;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the server pick a free port; the tests expect the config's amount to be 100.
        server = new FucardServer(0, "100");
        host = start(address());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String address() {
        // The trailing slash matters, because FucardManager appends actions with no separator.
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    protected static ExampleHostActivity start(String serverUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_SERVER_URL, serverUrl);
        return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
    }

    /** Waits up to ten seconds for what a request on another thread brings. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 200 checks 50 ms apart make up the ten seconds. On timeout the method returns quietly,
        // and the caller's next assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the config update that the host's start began. */
    protected static void awaitConfig() throws InterruptedException {
        await(() -> !FucardService.getInstance().getFuCardAmount().isEmpty());
    }
}
