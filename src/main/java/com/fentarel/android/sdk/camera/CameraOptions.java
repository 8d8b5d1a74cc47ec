/*
 * Supplies a fixed camera capability table and request factories; nothing here reads the device or
 * keeps state between calls. The option getters answer from literal arrays, so the values offered
 * never depend on the connected camera. Only three factories build real requests: start recording,
 * stop recording and take a photo, each a fresh mode request. Every other factory yields null, so
 * callers must null-check before sending. The reply readers ignore their argument, so any request,
 * even null, gives the same answer.
 */
package com.fentarel.android.sdk.camera;

import com.fentarel.android.sdk.packet.mode.ModeOneRequest;
import com.fentarel.android.sdk.packet.mode.ModeThreeRequest;
import com.fentarel.android.sdk.packet.mode.ModeTwoRequest;
import com.fentarel.android.sdk.net.BaseRequest;

/**
 * Fixed option lists for the camera. Every getter builds a new array, so callers may change it.
 * Most request factories return null, and the reply readers return constants
 * whatever the request.
 */
public class CameraOptions {

    /**
     * Ignores its argument and returns null, as most factories here do.
     */
    public BaseRequest createIsoRequest(int iso){
        return null;
    }

    public BaseRequest createMeteringPointRequest(int x,int y){
        return null;
    }

    public BaseRequest createCaptureModeRequest(int photoMode, int interval, int duration){
        return null;
    }

    public CameraManager.Size[] getResolutions(){
        // Three resolutions, largest first; getFrameRatesFor answers 60 only for the last of them.
        return new CameraManager.Size[]{
                new CameraManager.Size(3840,2160),
                new CameraManager.Size(1920,1080),
                new CameraManager.Size(1280,720)
        };
    }

    public int[] getFrameRates(){
        // Union of the rates getFrameRatesFor can return: 30 for two of the resolutions and 60 for
        // 1280x720.
        return new int[]{30,60};
    }

    public int[] getFrameRatesFor(CameraManager.Size size){
        // A size equal to a new 1280x720 Size gets only 60. Every other size falls to the 30
        // branch, including sizes absent from getResolutions. A null size throws here, because
        // equals is called on it.
        if(size.equals(new CameraManager.Size(1280,720))){
            return new int[]{60};
        }else{
            return new int[]{30};
        }
    }

    public int[] getSettingPriorityJ(){
        // Values come back in this order and are not sorted, with 99 between 0 and 4; a caller
        // that needs ascending order must sort its copy.
        return new int[]{0,99,4,5,7,1,2};
    }

    public int[] getWhiteBalanceModes(){
        // Also unsorted: 5 comes second, so an index and the value it holds differ, e.g. index 1
        // holds 5.
        return new int[]{0,5,1,2,3};
    }

    public int[] getColorModes(){
        return new int[]{0,1,2,3};
    }

    public CameraManager.ShutterSpeed[] getShutterSpeeds(){
        // Nine speeds, all with numerator 1 and with denominators falling from 8000 to 30, so the
        // list runs from the shortest fraction to the longest.
        return new CameraManager.ShutterSpeed[]{
                new CameraManager.ShutterSpeed(1,8000),
                new CameraManager.ShutterSpeed(1,4000),
                new CameraManager.ShutterSpeed(1,2000),
                new CameraManager.ShutterSpeed(1,1000),
                new CameraManager.ShutterSpeed(1,500),
                new CameraManager.ShutterSpeed(1,250),
                new CameraManager.ShutterSpeed(1,125),
                new CameraManager.ShutterSpeed(1,60),
                new CameraManager.ShutterSpeed(1,30)
        };
    }

    public int[] getIsoValues(){
        // Ten values in ascending order, from 100 to 6400.
        return new int[]{100,150,200,300,400,600,800,1600,3200,6400};
    }

    public CameraManager.ExposureValue[] getExposureCompensations(){
        // Thirteen pairs. Taking each as first over second, they rise from -3 to 3 in steps of one
        // half, e.g. (-5,2) is -2.5 and (3,2) is 1.5. (0,1) sits in the middle at index 6.
        return new CameraManager.ExposureValue[]{
                new CameraManager.ExposureValue(-3, 1),
                new CameraManager.ExposureValue(-5, 2),
                new CameraManager.ExposureValue(-2, 1),
                new CameraManager.ExposureValue(-3, 2),
                new CameraManager.ExposureValue(-1, 1),
                new CameraManager.ExposureValue(-1, 2),
                new CameraManager.ExposureValue(0, 1),
                new CameraManager.ExposureValue(1, 2),
                new CameraManager.ExposureValue(1, 1),
                new CameraManager.ExposureValue(3, 2),
                new CameraManager.ExposureValue(2, 1),
                new CameraManager.ExposureValue(5, 2),
                new CameraManager.ExposureValue(3, 1)};
    }

    public int[] getPhotoFormats(){
        return new int[]{1,2,3};
    }

    public int[] getPhotoQualities(){
        return new int[]{0,2};
    }

    public int[] getToggleStates(){
        // 1 is listed before 0, so index order is the reverse of numeric order.
        return new int[]{1,0};
    }

    public int[] getMeteringModes(){
        // Returns null rather than an empty array, unlike the getters above; callers must
        // null-check before reading a length.
        return null;
    }

    public int[] getFileFormats(){
        // Null as well, like getMeteringModes.
        return null
                ;
    }

    public BaseRequest createResetSettingsRequest(){
        return null;
    }

    public BaseRequest createSystemTimeRequest(){
        return null;
    }

    public BaseRequest createRtspFlowControlQuery(){
        return null;
    }

    public BaseRequest createStopRecordRequest(){
        // Stop maps to ModeTwoRequest, start to ModeOneRequest and taking a photo to
        // ModeThreeRequest; each call makes a new object.
        return new ModeTwoRequest();
    }

    public BaseRequest createStartRecordRequest(){
        return new ModeOneRequest();
    }

    public BaseRequest createColorModeQuery(){
        return null;
    }

    public BaseRequest createMeteringQuery(){
        return null;
    }

    public BaseRequest createPowerOnRequest(){
        return null;
    }

    public BaseRequest createTakePhotoRequest(){
        return new ModeThreeRequest();
    }

    public BaseRequest createRtspFlowControlDebugQuery(){
        return null;
    }

    public BaseRequest createTimeLapseQuery(){
        return null;
    }

    public BaseRequest createFlickerQuery(){
        return null;
    }

    public BaseRequest createFileFormatQuery(){
        return null;
    }

    public BaseRequest createStopCaptureRequest(){
        return null;
    }

    public BaseRequest createLiveFpsRequest(int fps){
        return null;
    }

    public BaseRequest createAeModeRequest(int mode){
        return null;
    }

    public BaseRequest createWhiteBalanceRequest(int mode){
        return null;
    }

    public BaseRequest createVideoFormatRequest(int format){
        return null;
    }

    public BaseRequest createColorModeRequest(int mode){
        return null;
    }

    public BaseRequest createPhotoRatioRequest(int ratio){
        return null;
    }

    public BaseRequest createMeteringRequest(int mode){
        return null;
    }

    public BaseRequest createPhotoQualityRequest(int quality){
        return null;
    }

    public BaseRequest createCameraModeRequest(int mode){
        return null;
    }

    public BaseRequest createCaptureFormatRequest(int format){
        return null;
    }

    public BaseRequest createVisualTrackRequest(int on){
        return null;
    }

    public BaseRequest createExposureValueRequest(CameraManager.ExposureValue ev){
        return null;
    }

    public BaseRequest createLiveResolutionRequest(int width, int height){
        return null;
    }

    public BaseRequest createPhotoFormatRequest(int format){
        return null;
    }

    public BaseRequest createLiveBitrateRequest(int kbps){
        return null;
    }

    /**
     * Returns 0 for any request, like the other int readers except readMeteringMode, readFileFormat
     * and readTimeLapse, which return 1. The boolean readers return false.
     */
    public int readColorMode(BaseRequest request){
        return 0;
    }

    public int readFlickerMode(BaseRequest request){
        return 0;
    }

    public int readPowerOnResult(BaseRequest request){
        return 0;
    }

    public int readResetSettingsResult(BaseRequest request){
        return 0;
    }

    public boolean readRtspFlowControlSetOn(BaseRequest setting){
        return false;
    }

    public boolean readRtspFlowControlOn(BaseRequest setting){
        return false;
    }

    public boolean readRtspFlowControlDebugOn(BaseRequest setting){
        return false;
    }

    public boolean readRtspFlowControlDebugSetOn(BaseRequest setting){
        return false;
    }

    public BaseRequest createShutterSpeedRequest(CameraManager.ShutterSpeed shutterSpeed){
        return null;
    }

    public int readMeteringMode(BaseRequest request) {
        return 1;
    }

    public int readFileFormat(BaseRequest request) {
        return 1;
    }

    public int readTimeLapse(BaseRequest request) {
        return 1;
    }

    public BaseRequest createRtspFlowControlRequest(int on) {
        return null;
    }

    /**
     * Both the size and the rate are ignored; getFrameRatesFor is not consulted.
     */
    public BaseRequest createVideoSizeRequest(CameraManager.Size resolution, int rate) {
        return null;
    }

    public BaseRequest createRtspFlowControlDebugRequest(int on) {
        return null;
    }

    public BaseRequest createTimeLapseRequest(int value) {
        return null;
    }
}
