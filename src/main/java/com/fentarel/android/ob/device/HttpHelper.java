package com.fentarel.android.ob.device;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import b.aa;
import b.ab;
import b.ac;
import b.s;
import b.u;
import b.v;
import b.w;
import b.z;

import com.fentarel.android.module.startpage.util.NetworkUtils;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.CrashLogInfo;
import com.fentarel.android.ob.view.LoadingDialog;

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

    public w httpClient;

    private final u jsonMediaType = u.b("application/json;charset=utf-8");

    private final String logTag = "HttpHelper";

    private LoadingDialog loadingDialog;


    public interface HttpCallback {
        void onSuccess(String string);

        void onFailure(IOException e);
    }

    private HttpHelper() {
        w.a builder = new w.a();
        httpClient = builder.b(connectTimeout, TimeUnit.SECONDS)
                .c(readTimeout, TimeUnit.SECONDS)
                .a(writeTimeout, TimeUnit.SECONDS)
                .a();
    }

    /**
     * Created on first call and reused afterwards, so every caller shares one client and one
     * loading-dialog field.
     */
    public static HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /**
     * Returns "" without sending anything when paramsJson is null or empty. A failed or rejected
     * request also yields "".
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

    /**
     * file must be non-null, because its name is read here before postFile's null check. On
     * failure this returns null, not "" as requestConnectDrone does.
     */
    public String uploadCrashLog(CrashLogInfo logInfo, File file) {

        s.a urlBuilder = new s.a()
                .a("https")
                .d("usercenter.example")
                .e("autoUploadFile")
                .a("droneSn", logInfo.getDroneSn())
                .a("droneProduct", logInfo.getDroneProduct())
                .a("droneVersion", logInfo.getDroneVersion())
                .a("bulidVersion", logInfo.getBulidVersion())
                .a("uploadTime", logInfo.getUploadTime())
                .a("fileName", file.getName());
        return postFile(urlBuilder.c(), file);
    }

    /**
     * Every exception is caught, so this always returns a string: the response body text when the
     * checks below pass, otherwise "".
     */
    private String postJson(String url, String json) {
        Log.d(logTag, "url is " + url + ", json is " + json);
        String resultJson = "";
        aa body = aa.a(jsonMediaType, json);
        z request = new z
                .a()
                .a(url)
                .a(body)
                .a();
        try {
            ab response = httpClient.a(request).a();
            if (response != null && response.f() != null && response.c()) {
                resultJson = response.f().d();
                Log.d(logTag, "response is " + resultJson);
                return resultJson;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJson;
    }


    /**
     * Returns null for a null file, a response with no body, or an IOException. Other exceptions
     * reach the caller.
     */
    private String postFile(s url, File file) {
        if (file != null) {
            aa fileBody = aa.a(jsonMediaType, file);
            v requestBody = new v.a()
                    .a("data", file.getName(), fileBody)
                    .a();
            z request = new z
                    .a()
                    .a(url)
                    .a(requestBody)
                    .a();
            try {
                ab response = httpClient.a(request).a();
                ac body = response.f();
                if (body != null) {
                    String str = body.d();
                    return str;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * context must be an Activity (see showLoading). With no network only a toast is shown, and
     * callback is never called. The dialog field is shared, so these callbacks dismiss whichever
     * dialog the most recent call created.
     */
    public void postJsonAsync(final String url, final String json, final HttpCallback callback, final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.no_network));
        } else {
            showLoading(context);
            Log.d(logTag, "url is " + url + ", json is " + json);
            aa body = aa.a(jsonMediaType, json);
            z request = new z
                    .a()
                    .a(url)
                    .a(body)
                    .a();
            httpClient.a(request).a(new b.f() {
                @Override
                public void a(b.e call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                        loadingDialog.dismiss();
                    }
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        loadingDialog.dismiss();
                        // Looper.prepare gives this callback thread a looper so the toast can be
                        // created here. Looper.loop then blocks this thread until that looper
                        // quits.
                        Looper.prepare();
                        ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.no_network));
                        Looper.loop();
                    }
                }

                @Override
                public void a(b.e call, ab response) {
                    if (response.f() == null) {
                        loadingDialog.dismiss();
                    } else {
                        if (response.b() == 404) {
                            Looper.prepare();
                            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.no_network));
                            Looper.loop();
                            // Runs only after Looper.loop above returns.
                            loadingDialog.dismiss();
                        }
                        if (response.f() != null && response.c()) {
                            String string = response.f().d();
                            if (callback != null) {
                                callback.onSuccess(string);
                            }
                            loadingDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * A non-Activity context makes the cast throw ClassCastException. Nothing is shown once the
     * activity is finishing.
     */
    private void showLoading(Context context) {
        loadingDialog = new LoadingDialog(context);
        Activity activity = (Activity) context;
        if (!loadingDialog.isShowing() && !activity.isFinishing()) {
            loadingDialog.show();
        }
    }
}
