/*
 * Shows either the user agreement or the privacy policy, chosen by the boolean extra
 * "title_is_protocol". The title is set from that flag. A JSON request naming the language and
 * document type is then posted. A successful reply supplies the page URL, which is loaded into the
 * WebView on the main thread. A failed request or an unparseable reply replaces the WebView with
 * the network-error text. Links open inside the same WebView, and Back walks its history before
 * closing the screen.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.H5Bean;
import com.fentarel.android.ob.device.HttpHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户协议，隐私政策
 */

public class WebViewActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {

    private WebView webView;
    private ProgressBar progressBar;
    private String pageUrl;
    private boolean titleIsProtocol;//true 用户协议 false 隐私协议
    private TextView networkErrorView;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void initData() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void initViews() {
        bindViews();
        // bindViews must come first: it sets titleIsProtocol, which loadAgreement reads to choose
        // the request type.
        loadAgreement();
    }

    private void bindViews() {
        progressBar = (ProgressBar) findView(R.id.pro_h5);
        webView = (WebView) findView(R.id.webView);
        networkErrorView = (TextView)findView(R.id.tv_network_error);
        TextView title = (TextView) findView(R.id.tv_activity_title);
        // Without the extra, the flag stays false and the privacy policy is shown.
        if(getIntent()!=null){
            titleIsProtocol = getIntent().getBooleanExtra("title_is_protocol",false);
        }
        if (titleIsProtocol){
            title.setText(R.string.user_agreement);
        }else{
            title.setText(R.string.privacy_policy);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this::onCloseClicked);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //覆盖WebView默认通过第三方或者是系统浏览器打开网页的行为，使得网页可以在WebView中打开
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);// 不支持缩放
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar hides only at 100; any lower value shows it with that progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
    }

    private void loadAgreement(){
        //请求协议的body
        JSONObject jsonBody = new JSONObject();
        try {
            // Any locale whose language code ends in "zh" asks for zh-cn; every other language
            // asks for en-us.
            if(isChineseLocale()){
                jsonBody.put("language", "zh-cn");
            }else{
                jsonBody.put("language", "en-us");
            }
            if (titleIsProtocol) {
                jsonBody.put("type", "useragreement");
            } else {
                jsonBody.put("type", "privacypolicy");
            }
        } catch (JSONException e) {
            // If a put throws, the body is sent without the keys that had not yet been added.
            e.printStackTrace();
        }
        String jsonParams = jsonBody.toString();
        HttpHelper.getInstance().postJsonAsync("https://usercenter.vendor.example/getLatestAgreementVersion", jsonParams,this,this);
    }

    @Override
    protected void setupToolbar() {

    }

    private void onCloseClicked(View v){
        finish();
    }

    private boolean isChineseLocale(){
        return getResources().getConfiguration().locale.getLanguage().endsWith("zh");
    }

    @Override
    public void onSuccess(String response) {
        if(response!=null){
            Gson gson = new Gson();
            H5Bean h5message;
            try {
                h5message = gson.fromJson(response,H5Bean.class);
            } catch (JsonParseException e) {
                h5message = null;
            }
            // A parse failure and an empty reply both end here and show the error view.
            if (h5message == null) {
                runOnUiThread(this::showNetworkError);
                return;
            }
            // A reply missing status or data returns without changing either view.
            if (h5message.getStatus()==null ||h5message.getData()==null){
                return;
            }
            // Any status other than "success" is also ignored, leaving the views as they were.
            if (h5message.getStatus().equals("success")){
                // Stored so loadPageUrl can load this address.
                pageUrl = h5message.getData().getUrl();
                // The view changes and the page load are posted to the main thread, since this
                // callback may arrive on another thread.
                runOnUiThread(() -> {
                    //设置错误页不可见，WebView可见
                    networkErrorView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    loadPageUrl();
                });
            }
        }
    }

    private void loadPageUrl(){
        // Called only from the runnable in onSuccess, after pageUrl has been set.
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onFailure(IOException e) {
        runOnUiThread(this::showNetworkError);
    }

    private void showNetworkError(){
        //设置错误页为可见，WebView不可见
        networkErrorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back first steps through pages opened inside the WebView. With no history, the
            // screen finishes and the key still goes on to super.onKeyDown.
            if (webView.canGoBack()){
                webView.goBack();
                return true;
            }else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
