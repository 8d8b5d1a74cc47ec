// Stand-in for the Baidu speech SDK's sample glue (not served): one recognition event's parameters.
package com.baidu.speech.recog;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecogResult {
    public String[] resultsRecognition = new String[0];
    public String resultType;
    public int error;
    public int subError;
    public String desc;

    static RecogResult parse(String json) {
        RecogResult r = new RecogResult();
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            JSONArray texts = o.optJSONArray("results_recognition");
            if (texts != null) {
                r.resultsRecognition = new String[texts.length()];
                for (int i = 0; i < texts.length(); i++) {
                    r.resultsRecognition[i] = texts.getString(i);
                }
            }
            r.resultType = o.optString("result_type");
            r.error = o.optInt("error");
            r.subError = o.optInt("sub_error");
            r.desc = o.optString("desc");
        } catch (Exception ignored) {
        }
        return r;
    }

    /** Error classes as the engine reads them: 0 none, 1 fatal, 2 retry. */
    int errorType() {
        if (error == 0) {
            return 0;
        }
        return error == 9 ? 1 : 2;
    }
}
