/*
 * Stand-in for the Paper key-value store (io.paperdb), which no registry serves. Written from the
 * app's calls: init, book(), and Book's read and write.
 */
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {

    private static Context appContext;
    private static Book book;

    /**
     * Opens the store in the app's files folder. A new application context gets its own store.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        if (application != appContext) {
            appContext = application;
            book = new Book(new File(application.getFilesDir(), "io.paperdb"));
        }
    }

    public static synchronized Book book() {
        return book;
    }
}
