/*
 * Sends HTTP requests to a user-center service through one shared OkHttp client with 10-second
 * connect, read and write timeouts. requestConnectDrone and uploadCrashLog are blocking calls that
 * return the response text. postJsonAsync queues a JSON post, shows a loading dialog and reports
 * through HttpCallback. Every request URL passes through resolveUrl, which may swap the host part
 * for a base given as a system property. The loading dialog is one field shared by all calls, so
 * each new async call replaces the dialog that earlier callbacks dismiss.
 */
package com.fentarel.android.ob.device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.fentarel.android.module.startpage.util.NetworkUtils;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.CrashLogInfo;
import com.fentarel.android.module.startpage.views.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class HttpHelper {

    private final int connectTimeout = 10;
    private final int readTimeout = 10;
    private final int writeTimeout = 10;

    private final String userCenterUrl = "https://usercenter.example";
    private final String serverUrl = "http://203.0.113.10:8080";
    private final String connectDronePath = "/connectDrone";

    private static HttpHelper instance;

    public OkHttpClient httpClient;

    private final MediaType jsonMediaType = MediaType.parse("application/json;charset=utf-8");

    private final String logTag = "HttpHelper";

    private LoadingDialog loadingDialog;


    public interface HttpCallback {
        void onSuccess(String string);

        void onFailure(IOException e);
    }

    /**
     * The user-center hosts the code names are mapped onto the base URL in the system property
     * "fentarel.usercenter.url" when it is set (runs and tests point it at the local stand-in
     * server); without it the URL is used as written.
     */
    public static String resolveUrl(String url) {
        String base = System.getProperty("fentarel.usercenter.url");
        if (TextUtils.isEmpty(base) || url == null) {
            return url;
        }
        // The pattern matches only at the start, for http or https, with an optional ".vendor"
        // before ".example"; the rest of the URL, path and query, is kept after the new base.
        // Because replaceFirst reads base as a replacement string, a dollar sign or backslash in
        // it is treated specially.
        return url.replaceFirst("^https?://usercenter(\\.vendor)?\\.example", base);
    }

    private HttpHelper() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Builds the single client shared by every request; each timeout is 10 seconds.
        httpClient = builder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();
    }

    public static HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /**
     * Runs the network call on the calling thread, so on Android it must be called off the main
     * thread. An empty or null paramsJson returns "" without sending any request.
     */
    public String requestConnectDrone(String paramsJson) {
        String result = "";

        String urlStr = "";
        if (!TextUtils.isEmpty(paramsJson)) {
            urlStr = String.format("%s%s", userCenterUrl, connectDronePath);
            result = postJson(urlStr, paramsJson);
        }
        return result;

    }

    public String uploadCrashLog(CrashLogInfo logInfo, File file) {

        // Parameters are added through HttpUrl's builder, which encodes them into the query. The
        // file name is sent both here and as the multipart file name.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(resolveUrl(userCenterUrl)).newBuilder()
                .addPathSegment("autoUploadFile")
                .addQueryParameter("droneSn", logInfo.getDroneSn())
                .addQueryParameter("droneProduct", logInfo.getDroneProduct())
                .addQueryParameter("droneVersion", logInfo.getDroneVersion())
                .addQueryParameter("bulidVersion", logInfo.getBulidVersion())
                .addQueryParameter("uploadTime", logInfo.getUploadTime())
                .addQueryParameter("fileName", file.getName());
        return postFile(urlBuilder.build(), file);
    }

    private String postJson(String url, String json) {
        Log.d(logTag, "url is " + url + ", json is " + json);
        // Returns "" for a non-2xx status, a missing body or any exception, and the body text
        // otherwise. The try-with-resources closes the response on every path.
        String resultJson = "";
        RequestBody body = RequestBody.create(jsonMediaType, json);
        Request request = new Request
                .Builder()
                .url(resolveUrl(url))
                .post(body)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response != null && response.body() != null && response.isSuccessful()) {
                resultJson = response.body().string();
                Log.d(logTag, "response is " + resultJson);
                return resultJson;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJson;
    }


    /**
     * Returns null when file is null or the call throws an IOException. Otherwise it returns the
     * body text whatever the status code, so an error page comes back as a normal string. The part
     * is named "data" and labelled with the JSON media type.
     */
    private String postFile(HttpUrl url, File file) {
        if (file != null) {
            RequestBody fileBody = RequestBody.create(jsonMediaType, file);
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("data", file.getName(), fileBody)
                    .build();
            Request request = new Request
                    .Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            try {
                Response response = httpClient.newCall(request).execute();
                ResponseBody body = response.body();
                if (body != null) {
                    return body.string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public void postJsonAsync(final String url, final String json, final HttpCallback callback, final Context context) {
        // With no network only a toast is shown, and callback is never called.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.no_network));
        } else {
            showLoading(context);
            Log.d(logTag, "url is " + url + ", json is " + json);
            RequestBody body = RequestBody.create(jsonMediaType, json);
            Request request = new Request
                    .Builder()
                    .url(resolveUrl(url))
                    .post(body)
                    .build();
            // OkHttp runs these callbacks on its own worker threads, so HttpCallback methods are
            // not called on the main thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                        loadingDialog.dismiss();
                    }
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        loadingDialog.dismiss();
                        // The toast is shown from the main thread; this callback thread goes back
                        // to the client's pool.
                        new Handler(Looper.getMainLooper()).post(() ->
                                ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.no_network)));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Each outcome dismisses the loading dialog. A 404 shows the no-network toast
                    // and dismisses without calling callback, a 2xx passes the body text to
                    // onSuccess, and any other code reaches onFailure as an IOException naming the
                    // code, for example "HTTP 500".
                    if (response.body() == null) {
                        loadingDialog.dismiss();
                    } else {
                        if (response.code() == 404) {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.no_network)));
                            loadingDialog.dismiss();
                        }
                        if (response.body() != null && response.isSuccessful()) {
                            String string = response.body().string();
                            if (callback != null) {
                                callback.onSuccess(string);
                            }
                            loadingDialog.dismiss();
                        } else if (response.code() != 404) {
                            if (callback != null) {
                                callback.onFailure(new IOException("HTTP " + response.code()));
                            }
                            loadingDialog.dismiss();
                        }
                    }
                    // Closes the response after the body is read or skipped, so its connection is
                    // released.
                    response.close();
                }
            });
        }
    }

    private void showLoading(Context context) {
        loadingDialog = new LoadingDialog(context);
        // The context must be an Activity, or this cast throws ClassCastException. The dialog is
        // not shown while that activity is finishing.
        Activity activity = (Activity) context;
        if (!loadingDialog.isShowing() && !activity.isFinishing()) {
            loadingDialog.show();
        }
    }
}
