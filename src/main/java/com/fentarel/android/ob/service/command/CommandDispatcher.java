package com.fentarel.android.ob.service.command;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.FloatCommand;
import com.fentarel.android.sdk.command.FourFloatRequest;
import com.fentarel.android.sdk.command.HomeRequest;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.command.ToggleCommand;
import com.fentarel.android.sdk.command.TrimCommand;
import com.fentarel.android.sdk.command.VelocityCommand;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.speechmanager.SpeechManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Maps numeric command ids to drone requests, camera actions or a broadcast. Each outcome goes
 * back to the listener as onPerformDone(action, code).
 */
public class CommandDispatcher implements CommandController {

    /**
     * Runs on the main looper, so every result reaches the listener on the UI thread. msg.what is
     * the id given to obtainMessage. The bundle's resultCode holds the transport result, and only
     * 200 counts as a reply.
     */
    private ResultHandler resultHandler = new ResultHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int resultCode = msg.getData().getInt("resultCode");
            int what = msg.what;
            // For most ids a 200 counts as success only when the command's own state is 0 or 5.
            // Any other state is reported as 80001, which notifyResult turns into code 2.
            switch (what) {
                case 1:
                    if (resultCode == 200) {
                        // armCmd is replaced on every startArm, so this reads the latest arm
                        // request.
                        int driveState = armCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                notifyResult(what, resultCode);
                                break;
                            default:
                                notifyResult(what, 80001);
                        }
                    } else {
                        notifyResult(what, resultCode);
                    }
                    break;
                case 2:
                    if (resultCode == 200) {
                        int driveState = takeoffCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                notifyResult(what, resultCode);
                                break;
                            default:
                                notifyResult(what, 80001);
                        }
                    } else {
                        notifyResult(what, resultCode);
                    }
                    break;
                // Ids 6-13 and 22 all store into moveCmd. If two moves overlap, the status read
                // here is from the latest request, not necessarily the one that sent this message.
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (resultCode == 200){
                    	int status = moveCmd.getStatus();
                    	
                        switch (status) {
                            case 0:
                            case 5:
                                notifyResult(what, resultCode);
                                break;
                            default:
                                notifyResult(what, 80001);
                        }                    }
                    else{
                        notifyResult(what, resultCode);
                    }
                    break;
                case 19:
                    if (resultCode == 200) {
                        int driveState = landCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                notifyResult(what, resultCode);
                                break;
                            default:
                                notifyResult(what, 80001);
                        }
                    } else {
                        notifyResult(what, resultCode);
                    }
                    break;

                // The control state is zeroed before resultCode is checked, so it is reset even
                // when the hover request fails.
                case 22://悬停
                    DroneState.getInstance().setControlState((float)0,(float)0,(float)0,(float)0,(float)0, (float)0,(float)0, 11,2);
                    if (resultCode == 200){
                        int status = moveCmd.getStatus();
                        switch (status) {
                            case 0:
                            case 5:
                                notifyResult(what, resultCode);
                                break;
                            default:
                                notifyResult(what, 80001);
                        }
                    }
                    else{
                        notifyResult(what, resultCode);
                    }
                    break;
                case 25:
                    if (resultCode == 200){
                        int status = ledCmd.getState();
                        switch (status) {
                            case 0:
                            case 5:
                                notifyResult(what, resultCode);
                                break;
                            default:
                                notifyResult(what, 80001);
                        }
                    }
                    else{
                        notifyResult(what, resultCode);
                    }
                    break;
                // Id 27 is the mode change sent by execute(1). Success is not reported here;
                // instead arming starts 800 ms later and its result comes back as message 1.
                // Failures are reported under action 1, so the listener only sees id 1 for the
                // whole sequence.
                case 27:
                    if (resultCode == 200) {
                        int driveState = modeCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                // startArm runs on this Timer's background thread. Only its result
                                // message comes back through the main looper.
                                if (armTimer == null) {
                                    armTimer = new Timer();
                                }
                                armTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        startArm();
                                    }
                                },800L);
                                break;
                            default:
                                notifyResult(1, 80001);
                        }
                    } else {
                        notifyResult(1, resultCode);
                    }
                    break;
                // Ids 28-30 come from execute(5) and are reported as action 5. The success codes
                // 6, 5 and 7 tell follow, altitude and calibration apart. They pass through
                // notifyResult unchanged, since only 200, 80001 and 80002 are remapped.
                case 28://follow
                    if (resultCode == 200) {
                        int driveState = followCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                notifyResult(5, 6);
                                break;
                            default:
                                notifyResult(5, 80001);
                        }
                    } else {
                        notifyResult(5, resultCode);
                    }
                    break;
                case 29://altitude
                    if (resultCode == 200) {
                        int driveState = altitudeCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                notifyResult(5, 5);
                                break;
                            default:
                                notifyResult(5, 80001);
                        }
                    } else {
                        notifyResult(5, resultCode);
                    }
                    break;
                case 30://calibration
                    if (resultCode == 200) {
                        int driveState = calibrationCmd.getState();
                        switch (driveState) {
                            case 0:
                            case 5:
                                notifyResult(5, 7);
                                break;
                            default:
                                notifyResult(5, 80001);
                        }
                    } else {
                        notifyResult(5, resultCode);
                    }
                    break;
                // Ids without a case here, such as 23 and 24, report resultCode without checking
                // the command's state.
                default:
                    notifyResult(what, resultCode);
                    break;
            }

        }

    };

    /**
     * Each field keeps the last request of its kind, so the handler can read its state once the
     * reply arrives.
     */
    private TimerRequest modeCmd; //mode变化指令
    private RangeCommand armCmd;
    private TrimCommand takeoffCmd;
    private VelocityCommand landCmd;
    private FloatCommand followCmd; //follow指令
    private FloatCommand altitudeCmd;
    private HomeRequest calibrationCmd;
    private ToggleCommand ledCmd;
    private FourFloatRequest moveCmd;
    private Timer armTimer;
	private SpeechManager listener;

	@Override
	public void setListener(SpeechManager listener) {
		this.listener = listener;//此处就是SpeechManager的实例
	}

	@Override
	public void execute(int executCmd) {
		// A refused command is reported with code 3 and nothing is sent. This path needs a
		// listener, since it is called without a null check. An id that passes canExecute but has
		// no case below does nothing and reports nothing.
		if (canExecute(executCmd)) {//看是否可以进行当前任务.
            switch (executCmd) {
                case 1:
                    startMode();
                    break;
                case 2:
                    startTakeoff();
                    break;
                case 3://切换为拍照录像模式
                    startSdkModeZero();
                    break;
                case 4://切换为抓拍模式
                    startSdkModeOne();
                    break;
                case 5:
                    startFlightAction();
                    break;
                case 6:
                    startMoveForward();
                    break;
                case 7:
                    startMoveBackward();
                    break;
                case 8:
                    startMoveLeft();
                    break;
                case 9:
                    startMoveRight();
                    break;
                case 10:
                    startMoveUp();
                    break;
                case 11:
                    startMoveDown();
                    break;
                case 12:
                    startTurnLeft();
                    break;
                case 13:
                    startTurnRight();
                    break;
                case 14:
                    sendAction14();
                    break;
                case 15:
                    sendAction15();
                    break;
                case 16:
                    sendAction16();
                    break;
                case 17:
                    sendAction17();
                    break;
                case 18:
                    sendAction18();
                    break;
                case 19:
                    startLand();
                    break;
                case 20:
                    sendAction20();
                    break;
                case 21:
                    takeSelfie();
                    break;
                case 22://暂停
                    startHover();
                    break;
                case 23://步进1
                    startMoveOneStep();
                    break;
                case 24://步进2
                    startMoveTwoSteps();
                    break;
                case 25://灯光设置
                    startLed(true);
                    break;
                default:
                    break;
            }
        } else {
			listener.onPerformDone(executCmd, 3);
		}
	}

	private boolean canExecute(int taskId) {
		// Ids not listed here fall through to true. So does id 5 when its refusal condition is not
		// met.
		switch(taskId) {
			case 1:
				// Id 1 runs only while landed state is not 2. Ids 2 and 19 run only when it is 2.
				return !isInAir();
			case 2:
			case 19:
				return isInAir();
			case 4:
                // Id 4 needs record status other than 1 and flight mode other than 6.
                return !(isRecording() || !isNotBusy());
			case 5:
			{
			    // Id 5 is refused only when currentFlightState is 3 and either flight mode is 6 or
			    // the logging limit is 1.
			    if (3 == currentFlightState()&&(!isNotBusy() || isLoggingActive())) {
                    return false;
                }
			}
			break;
			case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 22:
                return isActionAllowed();
            case 23:
            case 24:
                // Step moves run only in flight mode 11.
                return getFlightMode() == 11;
            case 25://屏幕灯
                return ProductManager.getInstance().isFeatureSupported(16);
		}
		return true;
	}

	/**
	 * Codes are remapped for the listener: 200 becomes 1, and 80001 or 80002 become 2. Other codes
	 * pass through unchanged, for example 3, or 5-7 from the action-5 paths. Nothing is reported
	 * when no listener is set.
	 */
	public void notifyResult(int action, int controllerResult) {
        int newControllerResult = controllerResult;
        switch (controllerResult) {
            case 200:
                newControllerResult = 1;
                break;
            case 80001:
            case CameraManager.ERROR_TIMEOUT:
                newControllerResult = 2;
                break;
            default:
                break;
        }
        if (listener != null) {
            listener.onPerformDone(action, newControllerResult);
        }
    }
	
	@Override
	public void release() {
	    // Queued results and posted callbacks are cleared before the handler is dropped, so none
	    // reaches the listener after release.
	    if (armTimer != null) {
	        armTimer.cancel();
	        armTimer = null;
	    }
	    resultHandler.removeCallbacksAndMessages(null);
	    resultHandler = null;
		listener = null;
	}

	//发送飞行启动电机指令.
	private void startArm() {
        ResultHandler handler = resultHandler;
        if (handler == null) {
            return;
        }
        armCmd = new RangeCommand();
        RequestRouter.dispatch(MyApplication.getInstance(), armCmd,
                handler.obtainMessage(1));
    }

    private void postResult(Runnable task) {
        ResultHandler handler = resultHandler;
        if (handler != null) {
            handler.post(task);
        }
    }

    //mode变化指令
    private void startMode() {
        modeCmd = new TimerRequest();
        RequestRouter.dispatch(MyApplication.getInstance(), modeCmd,
                resultHandler.obtainMessage(27));
    }

	private void startTakeoff() {
        takeoffCmd = new TrimCommand();
        RequestRouter.dispatch(MyApplication.getInstance(), takeoffCmd,
                resultHandler.obtainMessage(2));
    }

	private void startLand() {
        landCmd = new VelocityCommand();
        RequestRouter.dispatch(MyApplication.getInstance(), landCmd,
                resultHandler.obtainMessage(19));
    }

	/**
	 * Switches the camera to mode 0 only if needed, then takes a photo. Camera callbacks are
	 * posted to the main looper before being reported as action 3. A failed mode switch is
	 * reported the same way as a failed photo.
	 */
	private void startSdkModeZero() {//拍照录像模式
        final CameraManager cameraManager =CameraManager.getInstance();
        int cameraMode = cameraManager.getCameraMode();

        if(cameraMode != 0){
            cameraManager.setCameraMode(0, new CameraManager.ResultCallback() {
                @Override
                public void onSuccess() {
                   cameraManager.takePhoto(new CameraManager.CaptureCallback() {
                       @Override
                       public void onStart() {

                       }

                       @Override
                       public void onSuccess() {
                            postResult(()->notifySuccess());
                       }
                       private void notifySuccess(){
                           notifyResult(3, 200);
                       }

                       @Override
                       public void onFailure(int i) {
                            postResult(()->notifyFailure());
                       }
                       private void notifyFailure(){
                           notifyResult(3, 80001);
                       }

                       @Override
                       public void onFinish() {

                       }
                   });
                }

                @Override
                public void onFailure(int i) {
                    postResult(()->notifyFailure());
                }
                private void notifyFailure(){
                    notifyResult(3, 80001);
                }
            });
        }else{
            cameraManager.takePhoto(new CameraManager.CaptureCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {
                    postResult(()->notifySuccess());
                }
                private void notifySuccess(){
                    notifyResult(3, 200);
                }

                @Override
                public void onFailure(int i) {
                    postResult(()->notifyFailure());
                }
                private void notifyFailure(){
                    notifyResult(3, 80001);
                }

                @Override
                public void onFinish() {

                }
            });
        }
	}

	/**
	 * Same flow as mode 0, but with mode 1 and a snapshot, reported as action 4.
	 */
	private void startSdkModeOne() {
	    final CameraManager cameraManager =CameraManager.getInstance();
		int cameraMode = cameraManager.getCameraMode();
		if(cameraMode != 1){
            cameraManager.setCameraMode(1, new CameraManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    cameraManager.takeSnapshot(new CameraManager.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            postResult(()->notifySuccess());
                        }

                        private void notifySuccess() {
                            // Reports 1 directly, the same code notifyResult(4, 200) would give.
                            if (listener != null)listener.onPerformDone(4, 1);
                        }

                        @Override
                        public void onFailure(int i) {
                            postResult(()->notifyFailure());
                        }

                        private void notifyFailure() {
                            notifyResult(4, 80001);
                        }
                    });//抓拍模式
                }

                @Override
                public void onFailure(int i) {
                    postResult(()->notifyFailure());
                }

                private void notifyFailure() {
                    notifyResult(4, 80001);
                }
            });
        }else{
            cameraManager.takeSnapshot(new CameraManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    postResult(()->notifySuccess());
                }
                private void notifySuccess(){
                    notifyResult(4, 200);
                }

                @Override
                public void onFailure(int i) {
                    postResult(()->notifyFailure());
                }
                private void notifyFailure(){
                    notifyResult(4, 80001);
                }
            });//抓拍模式
        }
	}

	private void startFlightAction() {
        // With state 0 or anything unlisted, calibration runs if landed state is 2. Otherwise 3 is
        // reported without a null check on the listener.
        switch (currentFlightState()) {
            case 1:
                startFollow();
                break;
            case 2:
                startAltitude();
                break;
            case 3:
                startSdkCallback();
                break;
            case 4:
                startCalibration();
                break;
            default:
                if(isInAir()) {
                    startCalibration();
                }else{
                    listener.onPerformDone(5, 3);
                }
                break;
        }
	}

	/**
	 * Checked in priority order: link level 5 gives 1, and landed state 4 gives 2. Flight mode not
	 * 11 gives 3 when record status is 1, else 0. Anything else gives 4. Example: link 3, landed
	 * state 2, mode 11 gives 4.
	 */
	private int currentFlightState() {
	    int linkLevel = DeviceHelper.getInstance().getLinkLevel();
	    int status = 4;
        if(linkLevel == 5){
            status = 1;
        }else if(DeviceHelper.getInstance().getLandedState() == 4){
            status = 2;
        }else if(getFlightMode() != 11){
            status = CameraManager.getInstance().getRecordStatus() == 1 ? 3 : 0;
        }
        return status;
    }

	private void startFollow() {
        followCmd = new FloatCommand();
        RequestRouter.dispatch(MyApplication.getInstance(), followCmd,
                resultHandler.obtainMessage(28));

    }

	private void startAltitude() {
        altitudeCmd = new FloatCommand();
        RequestRouter.dispatch(MyApplication.getInstance(), altitudeCmd,
                resultHandler.obtainMessage(29));
    }

	private void startSdkCallback() {
	    // Reported as action 5, with 200 becoming 1 and 80001 becoming 2.
	    CameraManager.getInstance().stopRecording(new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                postResult(()->notifySuccess());
            }
            private void notifySuccess(){
                notifyResult(5, 200);
            }

            @Override
            public void onFailure(int i) {
                postResult(()->notifyFailure());
            }
            private void notifyFailure(){
                notifyResult(5, 80001);
            }
        });
	}

	private void startCalibration() {
        calibrationCmd = new HomeRequest();
        RequestRouter.dispatch(MyApplication.getInstance(), calibrationCmd,
                resultHandler.obtainMessage(30));
    }

	//Take Selfie
    private void takeSelfie() {
		
        // Success (code 1) is reported after the broadcast is sent. On the mode-switch path a
        // failed switch sends no broadcast and is reported as code 2.
        final CameraManager cameraManager =CameraManager.getInstance();

        int cameraMode = cameraManager.getCameraMode();

        if(cameraMode != 0){
            cameraManager.setCameraMode(0, new CameraManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    postResult(()->sendSelfieBroadcast());
                }
                private void sendSelfieBroadcast(){
                    Intent intent = new Intent("action_cmd_takeselfia");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                    notifyResult(21, 200);
                }

                @Override
                public void onFailure(int i) {
                    postResult(()->notifyResult(21, 80001));
                }
            });
        }else{
            Intent intent = new Intent("action_cmd_takeselfia");
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            notifyResult(21, 200);
        }
	}
	/**
	 * Ids 14-18 and 20 trigger nothing and always report 2. They need a listener to be set.
	 */
	private void sendAction20() {
        listener.onPerformDone(20, 2);
	}
	private void sendAction18() {
        listener.onPerformDone(18, 2);
	}
	private void sendAction17() {
        listener.onPerformDone(17, 2);
	}
	private void sendAction16() {
        listener.onPerformDone(16, 2);
	}
	private void sendAction15() {
        listener.onPerformDone(15, 2);
	}
	private void sendAction14() {
        listener.onPerformDone(14, 2);
	}

	private void startTurnLeft() {
        // Ids do not follow the first argument's order: id 12 sends 8, id 13 sends 7, id 9 sends
        // 6, id 6 sends 1. Check both when adding or changing a move.
        moveCmd = new FourFloatRequest(8, 30.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(12));
    }

    private void startTurnRight() {
        moveCmd = new FourFloatRequest(7, 30.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(13));
    }

	private void startMoveRight() {

        moveCmd = new FourFloatRequest(6, 50.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(9));
	}

    private void startMoveLeft() {
        moveCmd = new FourFloatRequest(5, 50.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(8));
    }

    private void startMoveDown() {
        moveCmd = new FourFloatRequest(4, 50.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(11));
    }

    private void startMoveUp() {
		
	  moveCmd = new FourFloatRequest(3, 50.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(10));
	}

	private void startMoveBackward() {

        moveCmd = new FourFloatRequest(2, 50.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(7));
	}

	private void startMoveForward() {
		
      moveCmd = new FourFloatRequest(1, 50.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(6));
	}
	private void startHover() {
	  // Hover and both steps use first argument 9 and differ only in the second value: 0, 1 or 2.
	  moveCmd = new FourFloatRequest(9, 0.0F, 0, 0.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(22));
	}
	private void startMoveOneStep() {
	    moveCmd = new FourFloatRequest(9, 1.0F, 0, 0.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(23));
    }
    private void startMoveTwoSteps() {
        moveCmd = new FourFloatRequest(9, 2.0F, 0, 0.0F);
        RequestRouter.dispatch(MyApplication.getInstance(), moveCmd,
                resultHandler.obtainMessage(24));
    }

    private void startLed(boolean isClick) {
        // execute always passes true.
        ledCmd = new ToggleCommand(isClick);
        RequestRouter.dispatch(MyApplication.getInstance(), ledCmd,
                resultHandler.obtainMessage(25));
	}

    /* 公共使用方法类 */

    //获取飞行状态，位于DroneState，参考DroneState类
    private int getFlightMode() {
        return DroneState.getInstance().getFlightMode();
    }

    //判断drone是否连接
    private boolean isInAir() {
        // True only when landed state is 2. This gates takeoff, land, the moves and hover.
        return DeviceHelper.getInstance().getLandedState() == 2;
    }

    //是否处于远程模式
    private boolean isRecording() {
        return CameraManager.getInstance().getRecordStatus() == 1;
    }

    //是否处于忙状态
    private boolean isNotBusy() {
        return getFlightMode() != 6;
    }

    //是否支持相关功能
    private boolean isActionAllowed() {
        // Allowed only when feature 306 is supported, landed state is 2, and flight mode is none
        // of 2, 3, 6 or 9.
        return ProductManager.getInstance().isFeatureSupported(
            306) && isInAir() && !(
            getFlightMode() == 2 || getFlightMode() == 3 ||
                getFlightMode() == 9 || getFlightMode() == 6);
    }

    private boolean isLoggingActive() {
        LoggingData loggingData = DeviceHelper.getInstance().getLoggingData();
        // Missing logging data counts as inactive.
        return loggingData != null && loggingData.getLimit() == 1;
    }

    /**
     * Being static, this class holds no reference to the dispatcher. The anonymous subclass
     * assigned above does.
     */
    private static class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }
    }

}
