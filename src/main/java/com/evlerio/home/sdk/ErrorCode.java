/*
 * Integer codes passed to QueryCallback; zero means success.
 */
package com.evlerio.home.sdk;

public class ErrorCode {
    public static final int OK = 0;

    // server发生严重错误
    public static final int SERVER_ERROR = -1;
}
