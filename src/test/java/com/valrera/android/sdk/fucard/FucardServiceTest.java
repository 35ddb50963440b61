package com.valrera.android.sdk.fucard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valrera.android.sdk.example.Hosts;
import com.valrera.android.sdk.fucard.bean.FuCardConfig;
import com.valrera.android.sdk.fucard.bean.FuCardRewardResult;
import com.valrera.fucard.server.FucardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FucardServiceTest {

    private FucardServer server;

    @Before
    public void startServer() throws Exception {
        server = new FucardServer(0, "100");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aFreshInstallFetchesAndCachesTheConfigThatANewInstanceReadsBack() throws Exception {
        Hosts.start(Hosts.address(server));
        Hosts.awaitConfig();
        assertEquals("100", FucardService.getInstance().getFuCardAmount());

        server.stop();
        FucardService cached = new FucardService();
        assertEquals("100", cached.getFuCardAmount());
        assertEquals(9, cached.getRemainFucards().size());
    }

    @Test
    public void winningACardDropsItFromTheRemainingFacesAndTheCache() throws Exception {
        Hosts.start(Hosts.address(server));
        Hosts.awaitConfig();
        CompletableFuture<FuCardRewardResult> won = new CompletableFuture<>();
        FucardService.getInstance().getFuCardReward(won::complete);
        Integer face = won.get(10, TimeUnit.SECONDS).fuCardReward.index - 1;

        assertFalse(FucardService.getInstance().getRemainFucards().contains(face));
        assertEquals(8, new FucardService().getRemainFucards().size());
        assertFalse(new FucardService().getRemainFucards().contains(face));
    }

    /** Fails over after three network failures, and at once on a server error. */
    @Test
    public void configUpdateRetriesNetworkFailuresThenFailsOver() throws Exception {
        assertEquals(0, failuresBeforeFailOver(Hosts.address(server) + "nothing/"));
        server.stop();
        assertEquals(3, failuresBeforeFailOver(Hosts.address(server)));
    }

    private int failuresBeforeFailOver(String serverUrl) throws Exception {
        Hosts.start(serverUrl);
        AtomicInteger failures = new AtomicInteger();
        CompletableFuture<Integer> failOver = new CompletableFuture<>();
        BaseService<FuCardConfig> service = new BaseService<FuCardConfig>() {
            @Override
            protected String getRequestAction() {
                return FucardService.ACTION_CONFIG;
            }

            @Override
            protected void onUpdateConfigFail() {
                failures.incrementAndGet();
                super.onUpdateConfigFail();
            }

            @Override
            protected void onUpdateConfigFailOver() {
                failOver.complete(failures.get());
            }
        };
        service.checkConfigUpdate();
        return failOver.get(10, TimeUnit.SECONDS);
    }
}
