/*
 * Checks the service against the local server. It tests that a fetched config survives in the
 * cache, that a won face drops out of both memory and the cache, and how many network failures the
 * config update retries before failing over.
 */
package com.valrera.android.sdk.fucard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valrera.android.sdk.example.ExampleHostTest;
import com.valrera.android.sdk.fucard.bean.BaseRespBean;
import com.valrera.android.sdk.fucard.bean.FuCardRewardResult;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FucardServiceTest extends ExampleHostTest {

    @Test
    public void aFreshInstallFetchesAndCachesTheConfigThatANewInstanceReadsBack() throws Exception {
        awaitConfig();
        assertEquals("100", FucardService.getInstance().getFuCardAmount());

        // With the server down, a new instance can only get 100 and nine faces from the cache.
        server.stop();
        FucardService cached = new FucardService();
        assertEquals("100", cached.getFuCardAmount());
        assertEquals(9, cached.getRemainFucards().size());
    }

    @Test
    public void winningACardDropsItFromTheRemainingFacesAndTheCache() throws Exception {
        awaitConfig();
        CompletableFuture<FuCardRewardResult> won = new CompletableFuture<>();
        FucardService.getInstance().getFuCardReward(won::complete);
        Integer face = won.get(10, TimeUnit.SECONDS).fuCardReward.index - 1;

        assertFalse(FucardService.getInstance().getRemainFucards().contains(face));
        // Fresh instances show the cache: nine faces minus the won one leaves eight.
        assertEquals(8, new FucardService().getRemainFucards().size());
        assertFalse(new FucardService().getRemainFucards().contains(face));
    }

    /** Fails over after three network failures, and at once on a server error. */
    @Test
    public void configUpdateRetriesNetworkFailuresThenFailsOver() throws Exception {
        // A path the server does not know gives an error answer, which fails over with no retries.
        assertEquals(0, failuresBeforeFailOver(address() + "nothing/"));
        server.stop();
        assertEquals(3, failuresBeforeFailOver(address()));
    }

    private int failuresBeforeFailOver(String serverUrl) throws Exception {
        // Starting a host re-inits FucardManager, so the service below posts to this address.
        start(serverUrl);
        AtomicInteger failures = new AtomicInteger();
        CompletableFuture<Integer> failOver = new CompletableFuture<>();
        BaseService<BaseRespBean> service = new BaseService<BaseRespBean>() {
            @Override
            protected String getRequestAction() {
                return FucardService.ACTION_CONFIG;
            }

            @Override
            protected void onUpdateConfigFail() {
                failures.incrementAndGet();
                // The base handling is kept so its retries still run; only the count is added.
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
