package com.fentarel.android.ob.bean;

/**
 * Reply of the agreement-page request: status and the page URL.
 */
public class H5Bean {

    private String status;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
