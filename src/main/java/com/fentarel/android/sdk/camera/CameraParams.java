/*
 * Sets up the factory for one camera model. The Context constructor fills most option lists from a
 * raw config resource. Other methods return fixed option arrays or override parent create methods
 * with this model's request types. Query and read methods work in pairs: the query builds a
 * request, and the read casts that same request back to take its value out, with RTSP flow-control
 * replies 1 read as true and anything else as false. Video sizes map to camera codes through
 * sizeTable, and the shutter list depends on the camera mode reported by CameraManager.
 */
package com.fentarel.android.sdk.camera;

import android.content.Context;

import com.fentarel.android.sdk.R;
import com.fentarel.android.sdk.cameraparam.SetVidresParam;
import com.fentarel.android.sdk.camera.get.DivisorSetRequest;
import com.fentarel.android.sdk.camera.get.FileFormatSetRequest;
import com.fentarel.android.sdk.camera.get.LiveViewBitrateRequest;
import com.fentarel.android.sdk.camera.get.LiveViewFpsRequest;
import com.fentarel.android.sdk.camera.get.LiveViewResolutionRequest;
import com.fentarel.android.sdk.camera.get.RtspFcDebugRequest;
import com.fentarel.android.sdk.camera.get.RtspFcDebugSetRequest;
import com.fentarel.android.sdk.camera.get.RtspFcRequest;
import com.fentarel.android.sdk.camera.get.RtspFcSetRequest;
import com.fentarel.android.sdk.camera.get.TimeLapseParamsRequest;
import com.fentarel.android.sdk.camera.get.VideoFileFormatRequest;
import com.fentarel.android.sdk.camera.get.VisualModeRequest;
import com.fentarel.android.sdk.camera.set.CameraSystemTimeRequest;
import com.fentarel.android.sdk.camera.set.Param2001Request;
import com.fentarel.android.sdk.camera.set.Param2500Request;
import com.fentarel.android.sdk.camera.set.Param2501Request;
import com.fentarel.android.sdk.camera.set.Param530FloatRequest;
import com.fentarel.android.sdk.camera.set.ParamFloatRequest;
import com.fentarel.android.sdk.camera.set.PhotoModeRequest;
import com.fentarel.android.sdk.net.BaseRequest;

public class CameraParams extends CameraParamFactory {

    /**
     * The public constructor overwrites this array and photoQualities, colorModes, photoFormats
     * and fileFormats with lists from the config resource, so these starting values are only
     * defaults.
     */
    private int[] whiteBalanceModes = {};
    private int[] photoQualities = {0, 2, 3};
    private int[] colorModes = {0,1,6};
    private int[] photoFormats= {0, 2};
    /**
     * Returned by getMeteringModes as the metering mode list.
     */
    private int[] shutterSpeedsFixed = {2000, 5000, 10000, 20000};

    private int[] evSteps= {3, 5, 7};
    private int[] fileFormats= {1, 0};
    private CameraManager.Size sizeUhd = new CameraManager.Size(3840, 2160);
    private CameraManager.Size sizeFullHd =  new CameraManager.Size(1920, 1080);
    private CameraManager.Size sizeHd = new CameraManager.Size(1280, 720);

    /**
     * Nine speeds, from 1/8000 to 1/30, offered when the camera mode is 1.
     */
    CameraManager.ShutterSpeed[] shutterTableShort = {
            new CameraManager.ShutterSpeed(1, 8000),
            new CameraManager.ShutterSpeed(1, 4000),
            new CameraManager.ShutterSpeed(1, 2000),
            new CameraManager.ShutterSpeed(1, 1000),
            new CameraManager.ShutterSpeed(1, 500),
            new CameraManager.ShutterSpeed(1, 250),
            new CameraManager.ShutterSpeed(1, 125),
            new CameraManager.ShutterSpeed(1, 60),
            new CameraManager.ShutterSpeed(1, 30)
    };

    /**
     * Eighteen speeds, offered in every other camera mode; after 1/1 the numerator exceeds the
     * denominator, up to 8/1.
     */
    CameraManager.ShutterSpeed[] shutterTableLong = {
            new CameraManager.ShutterSpeed(1, 8000),
            new CameraManager.ShutterSpeed(1, 4000),
            new CameraManager.ShutterSpeed(1, 2000),
            new CameraManager.ShutterSpeed(1, 1000),
            new CameraManager.ShutterSpeed(1, 500),
            new CameraManager.ShutterSpeed(1, 250),
            new CameraManager.ShutterSpeed(1, 125),
            new CameraManager.ShutterSpeed(1, 60),
            new CameraManager.ShutterSpeed(1, 30),
            new CameraManager.ShutterSpeed(1, 16),
            new CameraManager.ShutterSpeed(1, 8),
            new CameraManager.ShutterSpeed(1, 4),
            new CameraManager.ShutterSpeed(1, 2),
            new CameraManager.ShutterSpeed(1, 1),

            new CameraManager.ShutterSpeed(2, 1),
            new CameraManager.ShutterSpeed(4, 1),
            new CameraManager.ShutterSpeed(6, 1),
            new CameraManager.ShutterSpeed(8, 1),
    };

    private CameraParamLoader configLoader;

    /**
     * Private, so every instance goes through the Context constructor and has its lists loaded.
     */
    private CameraParams() {
        // use context constructor
    }

    public CameraParams(Context context) {
        // Loads the bundled raw resource; the getter results below are assigned over the field
        // defaults.
        configLoader = new CameraParamLoader(context, R.raw.v18s);
        whiteBalanceModes = configLoader.getWhiteBalanceValues();
        photoQualities = configLoader.getPhotoQualityValues();
        colorModes = configLoader.getColorModeValues();
        photoFormats = configLoader.getPhotoFormatValues();
        fileFormats = configLoader.getFileFormatValues();
    }

    @Override
    public int[] getIsoValues() {
        // Same list as getSettingPriorityJ: a new array of 100 to 3200, doubling at each step.
        return getSettingPriorityJ();
    }

    @Override
    public int[] getColorModes() {
        // Returns the field itself, so a caller that changes the array changes what later calls
        // see; the same holds for the other list getters here.
        return colorModes;
    }

    @Override
    public int[] getWhiteBalanceModes() {
        return whiteBalanceModes;
    }

    @Override
    public int[] getSettingPriorityJ() {
        return new int[]{100,200,400,800,1600,3200};
    }

    @Override
    public int[] getPhotoQualities() {
        return photoQualities;
    }

    @Override
    public int[] getPhotoFormats() {
        return photoFormats;
    }

    @Override
    public int[] getMeteringModes() {
        return shutterSpeedsFixed;
    }

    @Override
    public int[] getFileFormats() {
        return fileFormats;
    }

    @Override
    public int[] getToggleStates() {
        return super.getToggleStates();
    }

    /**
     * This override and the next three replace the parent's photo, record and mode requests with
     * this camera's request types.
     */
    @Override
    public BaseRequest createTakePhotoRequest() {
        return new ParamFloatRequest();
    }


    @Override
    public BaseRequest createStartRecordRequest() {
        return new Param2500Request();
    }

    @Override
    public BaseRequest createStopRecordRequest() {
        return new Param2501Request();
    }

    @Override
    public BaseRequest createCameraModeRequest(int value) {
        return new Param530FloatRequest(value);
    }

    // Rows of {width, height, frame rate, value sent to the camera}.
    private int[][] sizeTable = {
            {3840, 2160, 30, 0}, {2688, 1520, 30, 1}, {1920, 1080, 30, 2}, {1920, 1080, 60, 3}, {1280, 720, 60, 4}};

    @Override
    public CameraManager.Size[] getResolutions() {
        // Each call builds a new array, but it holds the shared Size objects, and getFrameRatesFor
        // compares against those same objects.
        return new CameraManager.Size[]{
                sizeUhd,
                sizeFullHd,
                sizeHd
        };
    }

    @Override
    public int[] getFrameRatesFor(CameraManager.Size resolution) {
        // HD offers only 60 fps and Full HD 30 or 60; any other size, such as 3840x2160 or
        // 2688x1520, gets only 30, which matches the rows of sizeTable.
        if (resolution.equals(sizeHd)) {
            return new int[]{60};
        } else if (resolution.equals(sizeFullHd)){
            return new int[]{30, 60};
        } else {
            return new int[]{30};
        }
    }

    @Override
    public BaseRequest createVideoSizeRequest(CameraManager.Size resolution, int rate) {
        // Code 0, the 3840x2160 at 30 row, is sent when no row matches, for example 1280x720 at
        // 30.
        int value = 0;
        for(int i = 0; i<sizeTable.length; i++) {
            if (sizeTable[i][0] == resolution.width && sizeTable[i][1] == resolution.height &&
                    sizeTable[i][2] == rate) {
                // Sends the row's fourth column, not its index: 1920x1080 at 60 matches the fourth
                // row and sends 3.
                value = sizeTable[i][3];
            }
        }

        return new SetVidresParam(value);
    }

    @Override
    public CameraManager.ShutterSpeed[] getShutterSpeeds() {
        // Reads the mode from the CameraManager singleton on each call, so the returned list
        // follows mode changes.
        if (CameraManager.getInstance().getCameraMode() == 1) {
            return shutterTableShort;
        } else {
            return shutterTableLong;
        }
    }

    @Override
    public BaseRequest createSystemTimeRequest() {
        return new CameraSystemTimeRequest();
    }


    @Override
    public BaseRequest createCaptureFormatRequest(int value) {
        // Replaces the parent's flicker request with a file-format request; createFileFormatQuery
        // and readFileFormat read the setting back.
        return new FileFormatSetRequest(value);
    }

    @Override
    public BaseRequest createFileFormatQuery() {
        return new VideoFileFormatRequest();
    }

    @Override
    public int readFileFormat(BaseRequest request) {
        // Expects the request from createFileFormatQuery.
        return ((VideoFileFormatRequest)request).getFileFormat();
    }

    @Override
    public BaseRequest createVisualTrackRequest(int value) {
        return new VisualModeRequest(value);
    }

    @Override
    public BaseRequest createRtspFlowControlRequest(int value) {
        return new RtspFcSetRequest(value);
    }

    @Override
    public boolean readRtspFlowControlSetOn(BaseRequest request) {
        // 1 means on; 0 and any other value read as off.
        int value = ((RtspFcSetRequest)request).getValue();
        if(value == 0)return false;
        else if(value == 1)return true;
        return false;
    }

    @Override
    public BaseRequest createRtspFlowControlQuery() {
        return new RtspFcRequest();
    }

    @Override
    public boolean readRtspFlowControlOn(BaseRequest request) {
        // Same mapping as readRtspFlowControlSetOn, applied to the reply to the flow-control
        // query.
        int v = ((RtspFcRequest)request).getFlowControl();
        if(v==0)return false;
        else if(v==1)return true;

        return false;
    }

    @Override
    public BaseRequest createRtspFlowControlDebugRequest(int value) {
        return new RtspFcDebugSetRequest(value);
    }

    @Override
    public boolean readRtspFlowControlDebugSetOn(BaseRequest request) {
        // Only 1 reads as on.
        int v = ((RtspFcDebugSetRequest)request).getValue();
        if(v==0)return false;
        else if(v==1)return true;

        return false;
    }

    @Override
    public BaseRequest createRtspFlowControlDebugQuery() {
        return new RtspFcDebugRequest();
    }

    @Override
    public boolean readRtspFlowControlDebugOn(BaseRequest request) {
        // Only 1 reads as on; 0 and unknown values give false.
        int v = ((RtspFcDebugRequest)request).getFlowControl();
        if(v==0)return false;
        else if(v==1)return true;

        return false;
    }

    @Override
    public BaseRequest createLiveBitrateRequest(int value) {
        return new LiveViewBitrateRequest(value);
    }

    @Override
    public BaseRequest createLiveResolutionRequest(int width, int height) {
        // Width and height pass through unchanged, with no check against getResolutions.
        return new LiveViewResolutionRequest(width,height);
    }

    @Override
    public BaseRequest createLiveFpsRequest(int fps) {
        return new LiveViewFpsRequest(fps);
    }

    @Override
    public BaseRequest createTimeLapseRequest(int value) {
        // The time-lapse value is sent as a divisor, and readTimeLapse reads the divisor back from
        // the request built by createTimeLapseQuery.
        return new DivisorSetRequest(value);
    }

    @Override
    public BaseRequest createTimeLapseQuery() {
        return new TimeLapseParamsRequest();
    }

    @Override
    public int readTimeLapse(BaseRequest request) {
        return ((TimeLapseParamsRequest)request).getDivisor();
    }

    @Override
    public BaseRequest createCaptureModeRequest(int photoMode, int interval, int duration) {
        // One request carries all three values, passed through as given.
        return new PhotoModeRequest(photoMode,interval,duration);
    }

    @Override
    public BaseRequest createStopCaptureRequest() {
        return new Param2001Request();
    }
}
