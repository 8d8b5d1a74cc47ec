/*
 * Asks the help-manual endpoint for manuals matching a product name, file type and language, and
 * turns the reply into CollegeManualInfo objects. buildParams sends the three fields as JSON, plus
 * the page number for videos. parseResponse reads the reply's result code and, on success, fills
 * the list that getCollegeManuals returns.
 */
package com.fentarel.android.ob.http.manual;

import android.text.TextUtils;

import com.fentarel.android.ob.entity.CollegeManualInfo;
import com.fentarel.android.ob.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fentarel.android.sdk.SdkLog;

public class CollegeManualRequest extends HttpRequest{
	private String productName;
	private String fileType;
	private String language;
	private int pageNo;
	private List<CollegeManualInfo> collegeManuals;
	 
	public CollegeManualRequest(String productName, String fileType, String language){
		this(productName, fileType, language, 1);
	}
	
	public CollegeManualRequest(String productName, String fileType, String language, int pageNo) {
		this.productName = productName;
		this.fileType = fileType;
		this.language = language;
		this.pageNo = pageNo;
	}
	
	@Override
	public void buildParams() throws JSONException {
		JSONObject requestParas = new JSONObject();
		requestParas.put("productName", productName);
		requestParas.put("fileType",fileType);
		requestParas.put("language",language);
		// fileType must be non-null here. Only "video" adds pageNo, sent as a string: page 3 gives
		// "pageNo":"3", and the three-argument constructor sends page 1.
		if (fileType.equals("video")) {
			requestParas.put("pageNo",String.valueOf(pageNo));
		}
		this.params = requestParas.toString();
		SdkLog.info("dev.log","requestParas: "+params);
	}
	
	public List<CollegeManualInfo> getCollegeManuals() {
		return collegeManuals;
	}
	
	@Override
	public void parseResponse() throws JSONException {
		JSONObject jsonObject = new JSONObject(response);
		// The reply's "message" field holds the result code as a numeric string, e.g. "10000";
		// HttpSender reads this value to decide on a relogin broadcast.
		resultCode = Integer.valueOf(jsonObject.getString("message"));
		// 10000 marks a successful request
		if (resultCode == 10000) {
			JSONObject data = jsonObject.getJSONObject("data");
			JSONArray collegeManualList = data.getJSONArray("helpList");
			// When the code isn't 10000 or helpList is empty, the list is never built and stays
			// null on a fresh request, so callers must check for null.
			if (collegeManualList !=null && collegeManualList.length() > 0) {
				collegeManuals = new ArrayList<CollegeManualInfo>();
				for (int i=0; i<collegeManualList.length(); i++) {
					JSONObject collegeManual = collegeManualList.getJSONObject(i);
					CollegeManualInfo collegeManualInfo = new CollegeManualInfo();
					double fileSize = collegeManual.getDouble("fileSize");
					String imageUrl = collegeManual.getString("imageUrl");
					String docUrl = collegeManual.getString("docUrl");
					String language = collegeManual.getString("language");
					String productName = collegeManual.getString("productName");
					String fileType = collegeManual.getString("fileType");
					String manualName = collegeManual.getString("Name");
					String updateDate = collegeManual.getString("updatedAt");
					String fileName = null;
					// The file name is the text after the last slash, so ".../docs/guide.pdf"
					// gives "guide.pdf". A URL with no slash is kept whole, and an empty one
					// leaves the name null.
					if (!TextUtils.isEmpty(docUrl)) {
						fileName = docUrl.substring(docUrl.lastIndexOf("/")+1);
					}
					
					collegeManualInfo.setCollegeManualFileSize(fileSize);
					collegeManualInfo.setCollegeManualImageUrl(imageUrl);
					collegeManualInfo.setCollegeManualDocUrl(docUrl);
					collegeManualInfo.setCollegeManualLanguage(language);
					collegeManualInfo.setCollegeManualFileType(fileType);
					collegeManualInfo.setCollegeManualProductName(productName);
					collegeManualInfo.setCollegeManualName(manualName);
					collegeManualInfo.setCollegeManualUpdateDate(updateDate);
					collegeManualInfo.setCollegeManualFileName(fileName);

					collegeManuals.add(collegeManualInfo);
				}
			}
		}
	}
	@Override
	public String getUrl() {
		return "https://usercenter.example/helpManual";
	}

}
