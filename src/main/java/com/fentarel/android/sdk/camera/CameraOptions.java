package com.fentarel.android.sdk.camera;

import com.fentarel.android.sdk.packet.mode.ModeOneRequest;
import com.fentarel.android.sdk.packet.mode.ModeThreeRequest;
import com.fentarel.android.sdk.packet.mode.ModeTwoRequest;
import com.fentarel.android.sdk.net.BaseRequest;

/**
 * Fixed option lists for the camera. Every getter builds a new array, so callers may change it.
 * Most setting factories return null, and the flag, enabled and priority queries return constants
 * whatever the request.
 */
public class CameraOptions {

    public BaseRequest createIsoValue(int parameter){
        return null;
    }

    public BaseRequest createRangeValue(int parameter,int value){
        return null;
    }

    public BaseRequest createStdLut(int parameter, int gimbal, int value){
        return null;
    }

    public CameraManager.Size[] getResolutions(){
        return new CameraManager.Size[]{
                new CameraManager.Size(3840,2160),
                new CameraManager.Size(1920,1080),
                new CameraManager.Size(1280,720)
        };
    }

    /**
     * Lists every rate. getFrameRatesFor narrows this list to one rate per size.
     */
    public int[] getFrameRates(){
        return new int[]{30,60};
    }

    public int[] getFrameRatesFor(CameraManager.Size size){
        // Only a size equal to 1280x720 gets 60 fps. Every other size gets 30, including sizes not
        // listed in getResolutions.
        if(size.equals(new CameraManager.Size(1280,720))){
            return new int[]{60};
        }else{
            return new int[]{30};
        }
    }

    public int[] getSettingPriorityJ(){
        // Codes are listed in the order they are offered, not sorted, so a code's index differs
        // from its value.
        return new int[]{0,99,4,5,7,1,2};
    }

    public int[] getWhiteBalanceModes(){
        return new int[]{0,5,1,2,3};
    }

    public int[] getColorModes(){
        return new int[]{0,1,2,3};
    }

    public CameraManager.ShutterSpeed[] getShutterSpeeds(){
        // Ordered from fastest to slowest as numerator/denominator: 1/8000 s down to 1/30 s.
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
        // ISO values in ascending order.
        return new int[]{100,150,200,300,400,600,800,1600,3200,6400};
    }

    public CameraManager.ExposureValue[] getExposureCompensations(){
        // Numerator/denominator pairs in half-stop steps, ascending from -3 to +3 EV (13 entries).
        // For example, (-5, 2) is -2.5 EV. Whole steps use denominator 1, so -2 is (-2, 1), not
        // (-4, 2).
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
        // The on state (1) is listed before the off state (0).
        return new int[]{1,0};
    }

    /**
     * Returns null rather than an empty array, so callers must check for null.
     */
    public int[] getMeteringModes(){
        return null;
    }

    public int[] getFileFormats(){
        return null
                ;
    }

    public BaseRequest createZoomSetting(){
        return null;
    }

    public BaseRequest createAudioSetting(){
        return null;
    }

    public BaseRequest createSceneSetting(){
        return null;
    }

    /**
     * Only the color, white balance and photo factories return a request, and each call returns a
     * new one.
     */
    public BaseRequest createColorSetting(){
        return new ModeTwoRequest();
    }

    public BaseRequest createWhiteBalanceSetting(){
        return new ModeOneRequest();
    }

    public BaseRequest createShutterSetting(){
        return null;
    }

    public BaseRequest createIsoSetting(){
        return null;
    }

    public BaseRequest createExposureSetting(){
        return null;
    }

    public BaseRequest createPhotoSetting(){
        return new ModeThreeRequest();
    }

    public BaseRequest createFlashSetting(){
        return null;
    }

    public BaseRequest createTimerSetting(){
        return null;
    }

    public BaseRequest createFocusSetting(){
        return null;
    }

    public BaseRequest createVideoFormatSetting(){
        return null;
    }

    public BaseRequest createNoneSetting(){
        return null;
    }

    public BaseRequest createStdEv(int gimbalId){
        return null;
    }

    public BaseRequest createShutterValue(int waypoint){
        return null;
    }

    public BaseRequest createExposureValue(int yaw){
        return null;
    }

    public BaseRequest createTimeValue(int index){
        return null;
    }

    public BaseRequest createHueValue(int tag){
        return null;
    }

    public BaseRequest createSharpnessValue(int action){
        return null;
    }

    public BaseRequest createFocusValue(int action){
        return null;
    }

    public BaseRequest createContrastValue(int action){
        return null;
    }

    public BaseRequest createZoomValue(int action){
        return null;
    }

    public BaseRequest createFlashValue(int action){
        return null;
    }

    public BaseRequest createStdContrast(int id){
        return null;
    }

    public BaseRequest createRatioValue(CameraManager.ExposureValue ev){
        return null;
    }

    public BaseRequest createStdRange(int min, int max){
        return null;
    }

    public BaseRequest createSaturationValue(int orientation){
        return null;
    }

    public BaseRequest createStdTime(int timelapse){
        return null;
    }

    /**
     * Returns 0 for any request. isSettingEnabled and its variants return false, and the priority
     * queries return 1.
     */
    public int getSettingFlag(BaseRequest request){
        return 0;
    }

    public int getSettingFlagC(BaseRequest request){
        return 0;
    }

    public int getSettingFlagE(BaseRequest request){
        return 0;
    }

    public int getSettingFlagF(BaseRequest request){
        return 0;
    }

    public boolean isSettingEnabled(BaseRequest setting){
        return false;
    }

    public boolean isSettingEnabledH(BaseRequest setting){
        return false;
    }

    public boolean isSettingEnabledJ(BaseRequest setting){
        return false;
    }

    public boolean isSettingEnabledI(BaseRequest setting){
        return false;
    }

    public BaseRequest createFractionValue(CameraManager.ShutterSpeed shutterSpeed){
        return null;
    }

    public int getSettingPriority(BaseRequest request) {
        return 1;
    }

    public int getSettingPriorityD(BaseRequest request) {
        return 1;
    }

    public int getSettingPriorityK(BaseRequest request) {
        return 1;
    }

    public BaseRequest createStdSaturation(int gimbalId) {
        return null;
    }

    public BaseRequest createSizeIndex(CameraManager.Size photoSize, int gimbalId) {
        return null;
    }

    public BaseRequest createStdFlash(int unit) {
        return null;
    }

    public BaseRequest createStdIso(int quality) {
        return null;
    }
}
