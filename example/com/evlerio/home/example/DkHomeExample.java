/*
 * Runs the SDK the way a caller app would, under Robolectric. It starts the home process,
 * initializes the agent and sends five queries whose callbacks print their answers and count them
 * in mAnswers. It then runs the main looper until all five have answered or five seconds pass.
 * Next it asks for three navigations and prints the started intents in the order they were
 * started. Last, it prints the message that init(null) fails with.
 */
package com.evlerio.home.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evlerio.home.sdk.DkHomeAgent;
import com.evlerio.home.sdk.DkHomeBookInfo;
import com.evlerio.home.sdk.QueryCallback;
import com.evlerio.home.services.HomeAppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK as a caller app uses it, against the home app's stand-in service in stubs/. Run with
 * mvn -B -q test -Dtest=DkHomeExample
 */
@RunWith(RobolectricTestRunner.class)
public class DkHomeExample {

    /**
     * Raised once per answer by print; the wait loop in run stops when it reaches 5, the number of
     * queries sent.
     */
    private int mAnswers;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the home app's process is up, and bindService reaches its service.
        HomeAppProcess.start(app);

        DkHomeAgent agent = DkHomeAgent.init(app);
        List<DkHomeBookInfo> shelf = new ArrayList<>();
        // Unlike the other queries, the bookshelf callback keeps its books, so that openBook below
        // has a real id; if no books came back, shelf.get(0) throws IndexOutOfBoundsException.
        agent.queryBookshelfBooks((a, errorCode, books) -> {
            print("bookshelf", errorCode, books);
            if (books != null)
                shelf.addAll(books);
        });
        agent.queryRecommendBooks(printer("recommend"));
        agent.queryPreloadBooks(printer("preload"));
        agent.searchBooks("austen", printer("search \"austen\""));
        agent.searchBooks("tolstoy", printer("search \"tolstoy\""));
        // The preload answer comes from a worker thread, posted back to the main thread.
        for (long end = System.currentTimeMillis() + 5000; mAnswers < 5 && System.currentTimeMillis() < end; ) {
            // The sleep gives the worker thread time to post its answer, and idle then runs
            // whatever has been posted. The deadline lets run carry on with fewer than five
            // answers instead of waiting forever.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        agent.gotoBookshelf();
        agent.gotoBookstore();
        agent.openBook(shelf.get(0).bookId);
        // The navigations start no activity until the main looper runs, as DkHomeAgentGotoTest
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Inserting each intent at index 0 undoes the newest-first order of
        // getNextStartedActivity, leaving shelf, store, book.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(0, intent);
        for (Intent intent : started)
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString()
                    + (intent.hasExtra("miback") ? " miback=" + intent.getBooleanExtra("miback", false) : ""));

        // DkHomeAgentInitTest expects a RuntimeException here; catching it prints the message
        // instead of ending the run.
        try {
            DkHomeAgent.init(null);
        } catch (RuntimeException e) {
            System.out.println("init(null): " + e.getMessage());
        }
    }

    /**
     * One callback per query label, all sharing print and therefore the mAnswers count.
     */
    private QueryCallback<List<DkHomeBookInfo>> printer(String query) {
        return (agent, errorCode, books) -> print(query, errorCode, books);
    }

    /**
     * The error code is printed even when books is null; in that case only that line appears.
     */
    private void print(String query, int errorCode, List<DkHomeBookInfo> books) {
        mAnswers++;
        System.out.println(query + ": error code " + errorCode);
        if (books != null) {
            for (DkHomeBookInfo book : books)
                System.out.println("  " + book.bookId + " " + book.title);
        }
    }
}
