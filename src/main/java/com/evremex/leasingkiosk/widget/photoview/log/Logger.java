/*
 * Declares five pairs of methods named by single letters; each takes a tag and a message, the
 * second of each pair also a Throwable, and returns an int.
 */
package com.evremex.leasingkiosk.widget.photoview.log;

public interface Logger {

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);
}
