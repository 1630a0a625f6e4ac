package com.evlerio.home.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evlerio.home.services.DkHomeAgentService;
import com.evlerio.home.services.HomeAppProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent is one per class loader, so each test starts a new home app process, whose start kills
 * the one an earlier test left: the agent then binds again to this test's service.
 */
@RunWith(RobolectricTestRunner.class)
public class DkHomeAgentQueryTest {

    private Application mApp;
    /**
     * Kept so a test can kill this test's process.
     */
    private HomeAppProcess mHome;
    private DkHomeAgent mAgent;
    private final List<String> mAnswers = new ArrayList<>();

    @Before
    public void connect() {
        mApp = RuntimeEnvironment.getApplication();
        mHome = HomeAppProcess.start(mApp);
        mAgent = DkHomeAgent.init(mApp);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyQueryAnswersOkWithTheServiceBooksIntact() throws Exception {
        // This service is built directly rather than through HomeAppProcess, so calls on its stub
        // stay in-process and give the expected lists.
        IDkHome local = (IDkHome) Robolectric.buildService(DkHomeAgentService.class).create().get().onBind(null);
        List<List<DkHomeBookInfo>> got = new ArrayList<>();
        // Each answer must name this agent, report OK and arrive on the main thread; got keeps
        // them in the order they were asked.
        QueryCallback<List<DkHomeBookInfo>> keep = (agent, errorCode, books) -> {
            assertSame(mAgent, agent);
            assertEquals(ErrorCode.OK, errorCode);
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(books);
        };

        mAgent.queryBookshelfBooks(keep);
        mAgent.queryRecommendBooks(keep);
        mAgent.searchBooks("AUSTEN", keep);
        mAgent.queryPreloadBooks(keep);
        // The preload transaction runs on a worker thread, and its answer is posted back.
        for (long end = System.currentTimeMillis() + 5000; got.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(4, got.size());
        assertBooks(local.getBookshelfBooks(), got.get(0));
        assertBooks(local.getRecommendBooks(), got.get(1));
        assertBooks(local.getSearchBooks("AUSTEN"), got.get(2));
        // The upper-case key still finds two books, because the service compares lower-cased
        // titles and authors.
        assertEquals(2, got.get(2).size());
        assertBooks(local.getPreloadBooks(), got.get(3));
    }

    @Test
    public void aFailedTransactionAnswersServerErrorWithNull() {
        mAgent.queryBookshelfBooks(this::answer);
        // The process dies after the query is sent but before the main looper has run it, so the
        // transaction meets a dead binder.
        mHome.kill();
        shadowOf(Looper.getMainLooper()).idle();

        // The failed transaction answers -1 with null books, recorded as "-1 null".
        assertEquals(List.of("-1 null"), mAnswers);
    }

    @Test
    public void afterTheServiceDiesQueriesWaitAndReachTheNewBindingInOrder() {
        // The new process kills the one from connect, so the agent must bind again. Until the
        // looper runs, the three queries get no answer; afterwards they answer in call order.
        HomeAppProcess.start(mApp);
        mAgent.searchBooks("emma", this::answer);
        mAgent.queryBookshelfBooks(this::answer);
        mAgent.queryRecommendBooks(this::answer);
        assertEquals(List.of(), mAnswers);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0 [b2002]", "0 [b1001, b1002]", "0 [b2001, b2002]"), mAnswers);
    }

    private void answer(DkHomeAgent agent, int errorCode, List<DkHomeBookInfo> books) {
        // Null books stay null, so a failure is recorded as "null" rather than as an empty list.
        List<String> ids = null;
        if (books != null) {
            ids = new ArrayList<>();
            for (DkHomeBookInfo book : books)
                ids.add(book.bookId);
        }
        mAnswers.add(errorCode + " " + ids);
    }

    private static void assertBooks(List<DkHomeBookInfo> expected, List<DkHomeBookInfo> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            DkHomeBookInfo e = expected.get(i);
            DkHomeBookInfo a = actual.get(i);
            // A distinct object shows that the book crossed a Parcel instead of being the
            // service's own instance.
            assertNotSame(e, a);
            // Wrapping all twelve fields in lists compares them in a single assertion and shows
            // every field on failure.
            assertEquals(List.of(e.title, e.bookId, e.author, e.progress, e.score, e.discussCount, e.discuss,
                            e.coverLocalUri, e.onlineCoverUri, e.summary, e.lasePurchasedTime, e.newChapterCount),
                    List.of(a.title, a.bookId, a.author, a.progress, a.score, a.discussCount, a.discuss,
                            a.coverLocalUri, a.onlineCoverUri, a.summary, a.lasePurchasedTime, a.newChapterCount));
        }
    }
}
