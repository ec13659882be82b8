/*
 * Exercises DownloadManager directly: each call gives an Observable that await drives to its end.
 * The tests then check the emitted values, the error, or what the server recorded. await
 * subscribes through test() and pumps the main looper in 50 ms steps until the observable
 * completes, errors or 20 seconds pass. On a timeout the observer comes back unfinished, so the
 * assertion that follows fails. The cases covered are a value carried whole through a form body
 * and a query, a session sent by withAuth for one call only, and an HTTP error or non-JSON body
 * reaching onError.
 */
package com.alnolia.xijing.common;

import com.alnolia.common.network.DownloadManager;
import com.alnolia.xijing.AppHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the app's HTTP client (com.alnolia.common.network.DownloadManager) that every call
 * of XijingApi rests on, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /** Runs the main looper until the observable has ended (its results arrive on the main thread). */
    static <T> TestObserver<T> await(Observable<T> observable) {
        TestObserver<T> observer = observable.test();
        long end = System.currentTimeMillis() + 20000;
        // The loop stops at the first of completion, error or deadline; results are delivered on
        // the main thread, so they only arrive while the looper is pumped.
        while (observer.completions() == 0 && observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            AppHost.settle(50);
        }
        return observer;
    }

    @Test
    public void formBodyAndQueryCarryTheValueIntact() {
        // The value holds '&' and '='. If encoding went wrong, these would split it into extra
        // parameters, and the page name read back would be cut short.
        String record = "[{\"page\":\"Home-Video Detail&x=1\"}]";
        Map<String, String> params = Collections.singletonMap("cj", record);
        // Counting the records first makes the check depend only on the two records this test
        // adds.
        int before = AppHost.server().getBackend().trackingRecords().size();

        await(DownloadManager.getInstance().post("http://stats.example/dm.gif", params)).assertComplete();
        await(DownloadManager.getInstance().get("http://stats.example/dm.gif", params)).assertComplete();

        List<JsonElement> records = AppHost.server().getBackend().trackingRecords();
        // One record per method: the POST form body and the GET query each add one.
        assertEquals(before + 2, records.size());
        for (JsonElement sent : records.subList(before, before + 2)) {
            assertEquals("Home-Video Detail&x=1", sent.getAsJsonObject().get("page").getAsString());
        }
    }

    @Test
    public void withAuthSendsTheSessionOnlyOnThatCall() {
        Map<String, String> alice = Collections.singletonMap("userid", "1001");
        String url = "http://api.example/api/v1.0/up";

        // Dave (1004) follows Alice; a call without a session is anonymous and follows no one.
        String asDave = await(DownloadManager.getInstance().withAuth("userid=1004; sessionid=none").get(url, alice)).values().get(0);
        // The same call without withAuth must not carry the session from the call before it, so
        // the answer is anonymous.
        String plain = await(DownloadManager.getInstance().get(url, alice)).values().get(0);

        assertTrue(asDave, isFocus(asDave));
        assertTrue(plain, !isFocus(plain));
    }

    @Test
    public void httpErrorAndUnparsableBodyReachOnError() {
        TestObserver<String> missing = await(DownloadManager.getInstance().get("http://api.example/api/v1.0/no/such/path"));
        missing.assertNoValues();
        // The error message carries the 404 status of the unknown path.
        assertTrue(missing.errors().get(0).getMessage(), missing.errors().get(0).getMessage().contains("404"));

        // The media host answers a video, not JSON: fetchEntity must fail, not hand out an entity.
        await(DownloadManager.getInstance().fetchEntity("http://video.example/v/clip.mp4", null, JsonObject.class))
                .assertNoValues().assertError(Exception.class);
    }

    private static boolean isFocus(String body) {
        JsonObject data = new com.google.gson.JsonParser().parse(body).getAsJsonObject().getAsJsonObject("data");
        JsonElement focus = data.get("isfoucs");
        // isfoucs may come as a boolean or as a number; a number counts as true when it is
        // non-zero.
        return focus.getAsJsonPrimitive().isBoolean() ? focus.getAsBoolean() : focus.getAsInt() != 0;
    }
}
