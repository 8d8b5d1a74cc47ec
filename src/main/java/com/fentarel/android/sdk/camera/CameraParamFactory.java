/*
 * Maps camera operations onto request objects: each create method builds a BaseRequest for one
 * setting or command, and each query method builds a request whose reply the matching read method
 * takes back by casting that same object to its concrete type. Fractional exposure and shutter
 * values become floats here, and video sizes are turned into a table index. Subclasses override
 * single methods to send other request types for a given camera.
 */
package com.fentarel.android.sdk.camera;

import com.fentarel.android.sdk.cameraparam.CameraCommandRequest;
import com.fentarel.android.sdk.cameraparam.CameraControlRequest;
import com.fentarel.android.sdk.cameraparam.CameraControlRequestAlt;
import com.fentarel.android.sdk.cameraparam.CaptureImageRequest;
import com.fentarel.android.sdk.cameraparam.ColorModeParamRequest;
import com.fentarel.android.sdk.cameraparam.ColorModeParamSetRequest;
import com.fentarel.android.sdk.cameraparam.EvParamRequest;
import com.fentarel.android.sdk.cameraparam.EvParamSetRequest;
import com.fentarel.android.sdk.cameraparam.ExpModeParamSetRequest;
import com.fentarel.android.sdk.cameraparam.FlickerParamRequest;
import com.fentarel.android.sdk.cameraparam.FlickerParamSet;
import com.fentarel.android.sdk.cameraparam.IsoParamSet;
import com.fentarel.android.sdk.cameraparam.MeteringParamRequest;
import com.fentarel.android.sdk.cameraparam.MeteringParamSet;
import com.fentarel.android.sdk.cameraparam.PhotoFmtParamSet;
import com.fentarel.android.sdk.cameraparam.PhotoModeParamSet;
import com.fentarel.android.sdk.cameraparam.PhotoQualParamSet;
import com.fentarel.android.sdk.cameraparam.PhotoRatioParamSet;
import com.fentarel.android.sdk.cameraparam.SetVidresParam;
import com.fentarel.android.sdk.cameraparam.SetWbmodeParam;
import com.fentarel.android.sdk.cameraparam.ShutterSpeedParamSet;
import com.fentarel.android.sdk.cameraparam.SpotAreaParamSet;
import com.fentarel.android.sdk.cameraparam.VidFmtParamSet;
import com.fentarel.android.sdk.camera.set.ParamFloatShortRequest;
import com.fentarel.android.sdk.net.BaseRequest;

/**
 * Package-private, so outside code reaches these methods through the public subclass CameraParams.
 */
class CameraParamFactory extends CameraOptions {

    private EvParamRequest lookupCache = new EvParamRequest();

    @Override
    public BaseRequest createStartRecordRequest() {
        return new CameraControlRequest();
    }

    @Override
    public BaseRequest createStopRecordRequest() {
        return new CameraControlRequestAlt();
    }

    @Override
    public BaseRequest createTakePhotoRequest() {
        return new CaptureImageRequest();
    }

    @Override
    public BaseRequest createIsoRequest(int iso) {
        return new IsoParamSet(iso);
    }

    @Override
    public BaseRequest createExposureValueRequest(CameraManager.ExposureValue ratio) {
        // The float cast makes this a real division, so numerator 1 over denominator 3 sends about
        // 0.333 instead of 0. A zero denominator gives an infinite or NaN float rather than an
        // exception.
        return new EvParamSetRequest((float) ratio.numerator / ratio.denominator);
    }

    @Override
    public BaseRequest createAeModeRequest(int value) {
        return new ExpModeParamSetRequest(value);
    }

    @Override
    public BaseRequest createWhiteBalanceRequest(int value) {
        return new SetWbmodeParam(value);
    }

    @Override
    public BaseRequest createMeteringRequest(int value) {
        return new MeteringParamSet(value);
    }

    @Override
    public BaseRequest createMeteringQuery() {
        return new MeteringParamRequest();
    }

    @Override
    public int readMeteringMode(BaseRequest request) {
        // Pass the object built by createMeteringQuery; any other request type throws
        // ClassCastException.
        return ((MeteringParamRequest)request).getMetering();
    }

    @Override
    public BaseRequest createShutterSpeedRequest(CameraManager.ShutterSpeed shutterSpeed) {
        // Multiplying by 1.0f forces float division, so 1/8000 becomes 0.000125 and 2/1 becomes
        // 2.0.
        return new ShutterSpeedParamSet(shutterSpeed.numerator*1.0f / shutterSpeed.denominator);
    }

    @Override
    public BaseRequest createCameraModeRequest(int value) {
        return new PhotoModeParamSet(value);
    }

    @Override
    public int[] getPhotoFormats() {
        // A new array is built on every call, so a caller can change it without affecting later
        // calls.
        return new int[] {2,3};
    }

    @Override
    public BaseRequest createPhotoRatioRequest(int value) {
        return new PhotoRatioParamSet(value);
    }

    @Override
    public BaseRequest createPhotoQualityRequest(int value) {
        return new PhotoQualParamSet(value);
    }

    @Override
    public BaseRequest createPhotoFormatRequest(int value) {
        return new PhotoFmtParamSet(value);
    }

    @Override
    public BaseRequest createColorModeRequest(int value) {
        return new ColorModeParamSetRequest(value);
    }

    @Override
    public BaseRequest createCaptureFormatRequest(int value) {
        // Sends the value as a FlickerParamSet; CameraParams replaces this with a file-format
        // request.
        return new FlickerParamSet(value);
    }

    @Override
    public BaseRequest createColorModeQuery() {
        return new ColorModeParamRequest();
    }

    @Override
    public int readColorMode(BaseRequest request) {
        // Same cast rule as readMeteringMode, for the request from createColorModeQuery.
        return ((ColorModeParamRequest)request).getColorMode();
    }

    @Override
    public BaseRequest createVideoFormatRequest(int index) {
        return new VidFmtParamSet(index);
    }

    @Override
    public BaseRequest createFlickerQuery() {
        return new FlickerParamRequest();
    }

    @Override
    public int readFlickerMode(BaseRequest request) {
        // Expects the request from createFlickerQuery.
        return ((FlickerParamRequest)request).getFlicker();
    }

    // Rows of {width, height, frame rate}; the row index is the value sent to the camera.
    private int[][] resolutionTable = {};

    @Override
    public BaseRequest createVideoSizeRequest(CameraManager.Size resolution, int rate) {
        // Index 0 is the fallback when no row matches; with the table empty here, the loop never
        // runs and 0 is always sent.
        int value = 0;
        // There is no break, so if two rows matched, the later index would be sent.
        for(int i=0;i<resolutionTable.length;i++) {
            if (resolutionTable[i][0] == resolution.width && resolutionTable[i][1] == resolution.height &&
                    resolutionTable[i][2] == rate) {
                value = i;
            }
        }

        return new SetVidresParam(value);
    }

    @Override
    public BaseRequest createPowerOnRequest() {
        return new ParamFloatShortRequest();
    }

    @Override
    public int readPowerOnResult(BaseRequest request) {
        // Expects the request from createPowerOnRequest; any other type fails the cast.
        return ((ParamFloatShortRequest)request).getResult();
    }

    @Override
    public BaseRequest createResetSettingsRequest() {
        return new CameraCommandRequest();
    }

    @Override
    public int readResetSettingsResult(BaseRequest request) {
        // Expects the request from createResetSettingsRequest.
        return ((CameraCommandRequest)request).getResult();
    }

    @Override
    public BaseRequest createMeteringPointRequest(int x, int y) {
        // The coordinates pass through unchanged, with no range check or scaling.
        return new SpotAreaParamSet(x,y);
    }
}
