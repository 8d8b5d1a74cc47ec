/*
 * Shows a spinner progress dialog that a touch outside will not cancel, and dismisses it again;
 * both methods ignore a null dialog, and showing is skipped when the dialog is already visible.
 */
package com.fentarel.android.ob.product;

import android.app.ProgressDialog;

public class ProgressDialogUtil {
	public static void showProgress(ProgressDialog pd, String message){
		if(pd == null ) return;
		if(pd.isShowing()) return;
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(message);
	}
	
	public static void dismissProgress(ProgressDialog pd){
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}
}
