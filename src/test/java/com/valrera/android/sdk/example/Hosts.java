package com.valrera.android.sdk.example;

import android.content.Intent;

import com.valrera.android.sdk.fucard.FucardService;
import com.valrera.fucard.server.FucardServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the example host as a launcher would, against the stand-in server.
 */
public class Hosts {

    public static String address(FucardServer server) {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public static ExampleHostActivity start(String serverUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_SERVER_URL, serverUrl);
        return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
    }

    /** Waits up to ten seconds for what a request on another thread brings. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the config update that the host's start began. */
    public static void awaitConfig() throws InterruptedException {
        await(() -> !FucardService.getInstance().getFuCardAmount().isEmpty());
    }
}
