/*
 * Downloads a URL with OkHttp into the app's files directory and reports fractional progress and
 * completion to a DownloadCallback. A static set of URLs in flight stops a second download of the
 * same URL and shows a toast instead; the URL leaves the set when the call fails or its response
 * has been handled. Each download builds its own client, whose network interceptor wraps the
 * response body in ProgressResponseBody. saveStream writes to a temporary file, then renames it
 * over the target, named by the URL with non-word characters removed.
 */
package com.lorrelio.manly_pro.utils;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    private static final Set<String> activeDownloads = new HashSet<>();

    public static boolean isDownloading(String url) {
        return activeDownloads.contains(url);
    }

    public static synchronized void download(final String url, final DownloadCallback callback) {

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                // Wrapping the body at the network level means the progress listener counts bytes
                // as saveStream reads them later.
                final Response response = chain.proceed(chain.request());

                return response
                        .newBuilder()
                        .body(new ProgressResponseBody(response.body(), new ProgressResponseBody.ProgressListener() {
                            @Override
                            public void onStart(long contentLength) {
                                Log.e("msc", "contentLength = " + contentLength);
                            }

                            @Override
                            public void onProgress(long totalBytesRead, boolean done) {
                                // Progress is reported only when the server sent a length; with an
                                // unknown length (-1) the callback gets no onProgress calls. For
                                // 512 of 2048 bytes it receives 0.25.
                                long contentLength = response.body().contentLength();
                                if (contentLength > 0) {
                                    callback.onProgress((float) totalBytesRead / contentLength);
                                }
                            }
                        }))
                        .build();
            }
        };

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(interceptor)
                .build();

        // The check and the add happen under one lock, so two calls for the same URL cannot both
        // get past it.
        synchronized (activeDownloads) {
            if (isDownloading(url)) {
                Toast.makeText(ManlyApplication.getAppContext(), "Downloding...", Toast.LENGTH_SHORT).show();
                return;
            }
            activeDownloads.add(url);
        }

        Log.e("msc", "newCall");
        Call call = client.newCall(request);
        // enqueue runs the request on OkHttp's dispatcher threads, so the callback methods below
        // are invoked off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (activeDownloads) {
                    // Removing the URL lets a later call for it start again.
                    activeDownloads.remove(url);
                }
                e.printStackTrace();
                callback.onStart();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                Log.e("msc", "onResponse");

                try {
                    // Reading the body here drives the progress listener, so onProgress calls
                    // happen during saveStream, before onFinished.
                    saveStream(response.body().byteStream(), url);
                    callback.onFinished(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (activeDownloads) {
                        activeDownloads.remove(url);
                    }
                    callback.onStart();
                } finally {
                    synchronized (activeDownloads) {
                        activeDownloads.remove(url);
                    }
                    response.body().close();
                }
            }
        });
    }

    public static void saveStream(InputStream inputStream, String url) throws Exception {
        // Copies in 2048-byte chunks.
        int DEFAULT_BUFFER_SIZE = 1024 * 2;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        File targetFolder = new File(AppContext.getAppContext().getFilesDir(), "Manly");
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        // The suffix is the current millisecond count modulo 100000 (0 to 99999), so writes of one
        // URL started at different milliseconds use different temporary files.
        File tempFile = new File(targetFolder, toSafeFileName(url) + "temp" + System.currentTimeMillis() % 100000);
        File targetFile = new File(targetFolder, toSafeFileName(url));

        if (tempFile.exists()) {
            tempFile.delete();
        }

        FileOutputStream outputStream = new FileOutputStream(tempFile);
        boolean written = false;
        try {
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            outputStream.flush();
            written = true;
        } finally {
            outputStream.close();
            // On a read or write error the partial temporary file is deleted and the exception
            // reaches onResponse's catch block.
            if (!written) {
                tempFile.delete();
            }
        }

        // File.renameTo's behaviour with an existing target varies by platform, so the old file is
        // removed first.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        tempFile.renameTo(targetFile);
    }

    public static String toSafeFileName(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url.replaceAll("[^\\w]", "");
        }
        // Null or empty URLs all map to this single fixed name.
        return "a_fail_name";
    }
}
