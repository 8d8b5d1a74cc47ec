/*
 * Drives an alert box that sits in an Activity's layout. It looks up the box's views once, fills
 * and reveals one of two panels through the show methods, and turns each button click into an int
 * message posted through the GalleryHandler. One panel holds a message with start and end buttons;
 * the other holds a message with top, middle and bottom buttons. Showing one panel sets the other
 * to GONE, and hide() or any button click hides the outer box.
 */
package com.fentarel.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

public class AlertBoxController implements View.OnClickListener {

  /**
   * Views are looked up right away, so the layout holding the alert box ids must already be set on
   * the Activity when this is constructed.
   */
  public AlertBoxController(Context context, GalleryHandler l) {
    this.context = context;
    this.listener = l;
    bindViews();
  }

  private void bindViews() {
    // With a non-Activity context all views stay null. The show methods and hide() then return
    // early.
    if (!(context instanceof Activity)) {
      return;
    }

    Activity act = (Activity) context;
    alertBox = (RelativeLayout) act.findViewById(R.id.gallery_alert_box);
    alertBoxWide = (RelativeLayout) act.findViewById(R.id.gallery_alert_box_w);
    alertMessage = (TextView) act.findViewById(R.id.txt_alert_message);
    startButton = (TextView) act.findViewById(R.id.txt_start_btn);
    endButton = (TextView) act.findViewById(R.id.txt_end_btn);

    // The outer box gets this listener too, but its id matches no case in onClick, so a click on
    // it does nothing.
    alertBox.setOnClickListener(this);
    startButton.setOnClickListener(this);
    endButton.setOnClickListener(this);


    alertBox3b = (RelativeLayout) act.findViewById(R.id.gallery_alert_box_w3b);
    alertMessage3b = (TextView) act.findViewById(R.id.txt_alert_message_3b);
    topButton = (TextView) act.findViewById(R.id.txt_top_btn);
    midButton = (TextView) act.findViewById(R.id.txt_mid_btn);
    bottomButton = (TextView) act.findViewById(R.id.txt_bottom_btn);

    topButton.setOnClickListener(this);
    midButton.setOnClickListener(this);
    bottomButton.setOnClickListener(this);
  }

  public void showThreeButtons(int msgid, int startBtnText, int endBtnText) {
    if (alertBox == null) {
      return;
    }

    // The wide panel shows both start and end buttons here; startButton is made VISIBLE again
    // because showTwoButtons may have set it to GONE.
    alertMessage.setText(context.getResources().getString(msgid));
    startButton.setText(context.getResources().getString(startBtnText));
    startButton.setVisibility(View.VISIBLE);
    endButton.setText(context.getResources().getString(endBtnText));
    alertBox3b.setVisibility(View.GONE);
    alertBoxWide.setVisibility(View.VISIBLE);
    alertBox.setVisibility(View.VISIBLE);
  }

  public void showTwoButtons(int msgid, int endBtnText) {
    if (alertBox == null) {
      return;
    }

    alertMessage.setText(context.getResources().getString(msgid));
    // Same wide panel as showThreeButtons, with only the end button left visible.
    startButton.setVisibility(View.GONE);
    endButton.setText(context.getResources().getString(endBtnText));
    alertBox3b.setVisibility(View.GONE);
    alertBoxWide.setVisibility(View.VISIBLE);
    alertBox.setVisibility(View.VISIBLE);
  }

  public void showFourButtons(int msgid, int topBtnText, int midBtnText, int bottomBtnText) {
    if (alertBox == null) {
      return;
    }

    alertMessage3b.setText(context.getResources().getString(msgid));
    topButton.setText(context.getResources().getString(topBtnText));
    midButton.setText(context.getResources().getString(midBtnText));
    bottomButton.setText(context.getResources().getString(bottomBtnText));
    alertBoxWide.setVisibility(View.GONE);
    alertBox3b.setVisibility(View.VISIBLE);
    alertBox.setVisibility(View.VISIBLE);
  }

  public void hide() {
    if (alertBox == null) {
      return;
    }

    alertBox.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    // Each button first hides the whole box, then posts its code through listener.sendMessage:
    // start 2000, end 2001, top 2002, middle 2003, bottom 2004. The message is handled later on
    // the handler's looper thread, not inside this call.
    switch (v.getId()) {
      case R.id.txt_start_btn: // start button clicked
        hide();
        listener.sendMessage(2000);
        break;
      case R.id.txt_end_btn: // end button clicked
        hide();
        listener.sendMessage(2001);
        break;
      case R.id.txt_top_btn:
        hide();
        listener.sendMessage(2002);
        break;
      case R.id.txt_mid_btn:
        hide();
        listener.sendMessage(2003);
        break;
      case R.id.txt_bottom_btn:
        hide();
        listener.sendMessage(2004);
        break;
      default:
        break;
    }
  }

  private Context context;
  private RelativeLayout alertBox;
  private RelativeLayout alertBoxWide;
  private TextView alertMessage;
  private TextView startButton;
  private TextView endButton;
  private RelativeLayout alertBox3b;
  private TextView alertMessage3b;
  private TextView topButton;
  private TextView midButton;
  private TextView bottomButton;
  private GalleryHandler listener;
}
