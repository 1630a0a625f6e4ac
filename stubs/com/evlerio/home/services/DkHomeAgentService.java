/*
 * Stand-in for the home app's DkHomeAgentService, the service in com.evlerio.home that the SDK binds
 * to. That app can't be had here, so this one serves the books of books.tsv (in stubs/) over IDkHome.
 */
package com.evlerio.home.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evlerio.home.sdk.DkHomeBookInfo;
import com.evlerio.home.sdk.IDkHome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DkHomeAgentService extends Service {

    // List name (shelf, recommend, preload) to its books, in file order.
    private final Map<String, List<DkHomeBookInfo>> mLists = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DkHomeAgentService.class.getResourceAsStream("/books.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\t", -1);
                mLists.computeIfAbsent(f[0], name -> new ArrayList<>()).add(new DkHomeBookInfo(
                        f[1], f[2], f[3], Float.parseFloat(f[4]), Float.parseFloat(f[5]),
                        Integer.parseInt(f[6]), f[7], f[8], f[9], f[10], Long.parseLong(f[11]),
                        Integer.parseInt(f[12])));
            }
        } catch (IOException e) {
            throw new IllegalStateException("books.tsv can't be read", e);
        }
    }

    private List<DkHomeBookInfo> list(String name) {
        return mLists.getOrDefault(name, new ArrayList<>());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IDkHome.Stub() {
            @Override
            public List<DkHomeBookInfo> getBookshelfBooks() {
                return list("shelf");
            }

            @Override
            public List<DkHomeBookInfo> getRecommendBooks() {
                return list("recommend");
            }

            @Override
            public List<DkHomeBookInfo> getPreloadBooks() {
                return list("preload");
            }

            // Books of all lists, each once, whose title or author holds the key, ignoring case.
            @Override
            public List<DkHomeBookInfo> getSearchBooks(String key) {
                if (key == null || key.isEmpty())
                    return new ArrayList<>();
                Map<String, DkHomeBookInfo> found = new LinkedHashMap<>();
                String lowerKey = key.toLowerCase(Locale.ROOT);
                for (List<DkHomeBookInfo> books : mLists.values()) {
                    for (DkHomeBookInfo book : books) {
                        if (book.title.toLowerCase(Locale.ROOT).contains(lowerKey)
                                || book.author.toLowerCase(Locale.ROOT).contains(lowerKey))
                            found.putIfAbsent(book.bookId, book);
                    }
                }
                return new ArrayList<>(found.values());
            }
        };
    }
}
