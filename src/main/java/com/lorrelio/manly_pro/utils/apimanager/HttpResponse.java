package com.lorrelio.manly_pro.utils.apimanager;

/**
 * The server's response envelope: {code, message, data}. code 1 means success.
 */
public class HttpResponse<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
