/*
 * Bridges a native capture library to a scannerListener: the static block loads the library,
 * public native methods send commands, and the private on... methods turn each result into a
 * Message posted to an EventHandler, whose handleMessage calls the matching listener method.
 * Results travel either in the Message's Bundle, under the keys Result, SavedIndex and nfiqScore,
 * or in instance fields set just before posting, such as capture statuses, power-off seconds, iris
 * scores and iris bitmaps. Such a field is read only when the message is handled, so a second post
 * before then overwrites the first value. Raw grey images become Bitmaps through toImage, either
 * before posting or inside the handler. Connect arms a twelve-second timer that reports a time-out
 * unless onConnection cancels it first.
 */
package com.lanmelin.identifi;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class scanner {

    /**
     * Receives every callback from EventHandler. It must be non-null, since the handler calls it
     * without a check.
     */
    private scannerListener myInterface = null;
    /**
     * Created in the constructor with the no-argument Handler constructor, which binds to the
     * constructing thread's Looper. Listener callbacks therefore run on that thread, and a thread
     * without a Looper cannot construct a scanner.
     */
    private Handler handler = null;
    /**
     * Connection time-out timer, armed by Connect and cancelled and cleared by onConnection.
     */
    private CountDownTimer mCountDownTimer;

    private int IDDK_GetResultQuality = 0;
    /**
     * Iris quality values staged by onLastFrameIris and read together when ON_LAST_FRAME_IRIS is
     * handled.
     */
    private int  LeftIrisTotalScore     =0;
    private int LeftIrisUsableArea      =0;
    private int RightIrisTotalScore     =0;
    private int RightIrisUsableArea     =0;
    private byte[] imageByteArrayFromNative = new byte[640*480*2];
    /**
     * Bitmaps produced by onStreamingIris before it posts. The handler reads this shared field
     * rather than the message, so a later frame can replace it before an earlier message is
     * handled.
     */
    Bitmap[] PrivateBitMapArray = new Bitmap[2];
    /**
     * Values staged by their on... methods for the handler, which receives no Bundle for them.
     */
    private int localIrisCaptureStatus = 0;
    private int localFpCaptureStatus = 0;
    private int localPowerOffModeSeconds = 0;

    /**
     * Although not static, these have constant initialisers, so they are compile-time constants
     * and can serve as case labels like the static codes below.
     */
    private final int    ON_SET_POWEROFF_MODE       = 225;
    private final int    ON_GET_POWEROFF_MODE       = 226;
//----------------------------------------------------------------
    static {
        // Runs once when the class is initialised, before any native method can be called. On
        // Android the name maps to the shared object libidentifi-lib.so.
        System.loadLibrary("identifi-lib");
    }
//----------------------------------------------------------------
    public scanner(scannerListener listener) throws Exception
    {
        // The listener and handler are set before NativeInit, so both exist before any on...
        // method could run; every on... method dereferences handler.
        myInterface = listener;
        this.handler = new EventHandler();
        this.NativeInit();
    }

//----------------------------------------------------------------
     public void Connect( ) {
        // Starts the native connection first, then arms a timer of 12000 ms with 1000 ms ticks
        // that does nothing on each tick. If onConnection has not cancelled it within those 12
        // seconds, onFinish posts ON_CONNECTION_TIME_OUT with an empty Result string.
        this.ConnectN(); // Start Connection
//-------------------------------------------------------
        mCountDownTimer = new CountDownTimer(12000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                SendToHandler("", null, 0, 0, ON_CONNECTION_TIME_OUT);
            }
        }.start();
//-------------------------------------------------------
    }
//----------------------------------------------------------------
    private void onConnection() {
        // Cancelling first stops a late time-out from following the connection event, and clearing
        // the field drops the reference to the finished timer.
        mCountDownTimer.cancel();
        mCountDownTimer = null;
        SendToHandler("Connection", null, 0, 0, ON_CONNECTION);
    }
//----------------------------------------------------------------
    private void onDisconnection( ){
        SendToHandler("Disconnection", null, 0, 0, ON_DISCONNECTION);
    }
//----------------------------------------------------------------
    private void onSetPowerOffMode( int PowerOffModeSeconds ){

        // Uses a bare Message with no Bundle. The seconds value goes into the shared field and is
        // read back when the handler runs ON_SET_POWEROFF_MODE.
        Message msg = new Message();
        msg.what = ON_SET_POWEROFF_MODE;
        localPowerOffModeSeconds = PowerOffModeSeconds;
        handler.sendMessage(msg);
    }
//----------------------------------------------------------------
    private void onGetPowerOffMode( int PowerOffModeSeconds ){

        // Same staging as onSetPowerOffMode and the same field, so a set and a get posted close
        // together both report whichever value was written last.
        Message msg = new Message();
        msg.what = ON_GET_POWEROFF_MODE;
        localPowerOffModeSeconds = PowerOffModeSeconds;
        handler.sendMessage(msg);
    }

//----------------------------------------------------------------
    private void onStreaming( byte[] image ) {
        // Image bytes go under Result; conversion to a Bitmap happens later on the handler's
        // thread.
        SendToHandler(null, image, 0, 0, ON_STREAMING);
    }
//----------------------------------------------------------------
    private void onStreamingRolledFp( byte[] image, int rollingState, int currentXPos ) {
        SendToHandler(null, image, rollingState, currentXPos, ON_STREAMING_ROLLED_FP);
    }

//----------------------------------------------------------------
    private void onStreamingIris( byte[] image ){
            // Unlike the fingerprint streams, the iris image is converted here on the calling
            // thread and stored in the shared field before posting. toImage returns null on
            // failure, which the handler checks.
            PrivateBitMapArray = toImage(image);
            Message msg = new Message();
            msg.what = ON_STREAMING_IRIS;
            handler.sendMessage(msg);
    }

//----------------------------------------------------------------
    private void onIrisCaptureStatus( int IrisCaptureStatus){

        // The status is staged in the shared field and read when the handler runs.
        Message msg = new Message();
        msg.what = ON_IRIS_CAPTURE_STATUS;
        localIrisCaptureStatus = IrisCaptureStatus;
        handler.sendMessage(msg);
    }

//----------------------------------------------------------------
    private void onFpCaptureStatus( int FpCaptureStatus ){

        Message msg = new Message();
        msg.what = ON_FP_CAPTURE_STATUS;
        localFpCaptureStatus = FpCaptureStatus;
        handler.sendMessage(msg);
    }

//----------------------------------------------------------------
    private void onLastFrame( byte[] lastImage, int SavedIndex ){
        // The saved index travels in the SavedIndex slot, and nfiqScore is sent as 0.
        SendToHandler(null, lastImage, SavedIndex, 0, ON_LAST_FRAME);
    }

//----------------------------------------------------------------
    private void onLastFrameRolledFp( byte[] lastImage , int SavedIndex ){
        SendToHandler(null, lastImage, SavedIndex, 0, ON_LAST_FRAME_ROLLED_FP);
    }

//----------------------------------------------------------------
    private void onLastFrameIris( byte[] LastCapturedIrisImages,
                                  int _LeftIrisTotalScore,
                                  int _LeftIrisUsableArea,
                                  int _RightIrisTotalScore,
                                  int _RightIrisUsableArea){

        // Scores are stored before posting so they are in place when the handler builds the
        // callback; the image itself goes in the Bundle.
        LeftIrisTotalScore = _LeftIrisTotalScore;
        LeftIrisUsableArea = _LeftIrisUsableArea;
        RightIrisTotalScore = _RightIrisTotalScore;
        RightIrisUsableArea = _RightIrisUsableArea;
        SendToHandler(null, LastCapturedIrisImages, 0, 0, ON_LAST_FRAME_IRIS);
    }

//----------------------------------------------------------------
    private void onGetNfiqScore( int NfiqScore, int SavedIndex ){

        // Both Result and image are null, so the Bundle holds only the two ints and no Result key.
        SendToHandler(null, null, SavedIndex, NfiqScore, ON_GET_NFIQ_SCORE);
    }
//----------------------------------------------------------------
    private void onGetWSQEncodedFpImage( byte[] SavedWsqImage, int SavedIndex ){

        // The WSQ bytes go under Result and reach the listener unconverted.
        SendToHandler(null, SavedWsqImage, SavedIndex, 0, ON_GET_WSQ_ENCODED_FP_IMAGE);
    }
//----------------------------------------------------------------
    private void onGetSegmentedFpImage_RAW( byte[] SavedSegmentedFpImage, int SavedIndex ){

        SendToHandler(null, SavedSegmentedFpImage, SavedIndex, 0, ON_GET_SEGMENTED_FP_IMAGE_RAW);
    }

//----------------------------------------------------------------
    private void onCancelFpCapture( ) {

        // Pass is the marker the handler checks before calling onCancelFpCapture.
        SendToHandler("Pass", null, 0,0, ON_CANCEL_FP_CAPTURE);
    }

//----------------------------------------------------------------
    private void onCancelIrisCapture( ){

        SendToHandler("Pass", null, 0, 0, ON_CANCEL_IRIS_CAPTURE);
    }

//----------------------------------------------------------------
    private void onSavedFpImagesCleared( ){

        SendToHandler("Pass", null, 0, 0, ON_SAVED_FP_IMAGES_CLEARED);
    }

//----------------------------------------------------------------
    private void onGetFirmwareVersion( String FirmwareVersion ) {

        SendToHandler(FirmwareVersion, null,0, 0, ON_GET_FIRMWARE_VERSION);
    }
//----------------------------------------------------------------
    private void onGetDeviceInfo( String DeviceInfo ) {

        SendToHandler(DeviceInfo, null,0, 0, ON_GET_DEVICE_INFO);
    }
//----------------------------------------------------------------
    private void onGetReaderDescription( String ReaderDescription ) {

        SendToHandler(ReaderDescription, null,0, 0, ON_GET_READER_DESCRIPTION);
    }
//----------------------------------------------------------------
    private void onGetBatteryPercentage( int BatteryPercentage ){

        // Builds its own Bundle because SendToHandler stores Result only as a String or a byte
        // array, while the handler reads this Result with getInt.
        Bundle bundle = new Bundle();
        bundle.putInt("Result", BatteryPercentage);
        Message msg = new Message();
        msg.what = ON_GET_BATTERY_PERCENTAGE;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
//----------------------------------------------------------------
    private void onGetDeviceSerialNumber( String strSerialNumber ){

        SendToHandler(strSerialNumber, null,0, 0, ON_GET_DEVICE_SERIAL_NUMBER );
    }
//----------------------------------------------------------------
    private void onGetModelNumber( String ModelNumber ){

        SendToHandler(ModelNumber, null,0, 0, ON_GET_MODEL_NUMBER );
    }

//----------------------------------------------------------------
    private void onSetFpPowerOff( ){

        // An empty string is passed, though the handler does not read Result for this code.
        SendToHandler("", null,0, 0,  ON_SET_FP_POWER_OFF);
    }

//----------------------------------------------------------------
    private void onSetFpPowerOn( int status ){

        // Collapses status into a string: 0 becomes "0", and every other value, negatives
        // included, becomes "1".
        if(status == 0) {
            SendToHandler("0", null, 0, 0, ON_SET_FP_POWER_ON);
        }
        else {
            SendToHandler("1", null, 0, 0, ON_SET_FP_POWER_ON);
        }
    }
//----------------------------------------------------------------
    private void onGetFpPowerStatus( int status ){
        if(status == 0) {
            SendToHandler("0", null, 0, 0, ON_GET_FP_POWER_STATUS);
        }
        else {
            SendToHandler("1", null, 0, 0, ON_GET_FP_POWER_STATUS);
        }
    }

//----------------------------------------------------------------
    private void onSetIrisPowerOff( ){

        SendToHandler("", null,0, 0,  ON_SET_IRIS_POWER_OFF);
    }

//----------------------------------------------------------------
    private void onSetIrisPowerOn( int status ){

        if(status == 0) {
            SendToHandler("0", null, 0, 0, ON_SET_IRIS_POWER_ON);
        }
        else {
            SendToHandler("1", null, 0, 0, ON_SET_IRIS_POWER_ON);
        }
    }
//----------------------------------------------------------------
    private void onGetIrisPowerStatus( int status ){
        if(status == 0) {
            SendToHandler("0", null, 0, 0, ON_GET_IRIS_POWER_STATUS);
        }
        else {
            SendToHandler("1", null, 0, 0, ON_GET_IRIS_POWER_STATUS);
        }
    }

//----------------------------------------------------------------
    private Bitmap[]  toImage(byte[] outImage) {
        try {
            Bitmap[] bOutput;
            // Each grey sample becomes four bytes: the same value in the first three and 0xff in
            // the fourth, giving an opaque grey ARGB_8888 pixel. For example, 400 by 500 = 200000
            // samples grow to 800000 bytes.
            byte bytes[] = new byte[outImage.length * 4];
            for (int i = 0; i < outImage.length; i++) {
                bytes[i * 4 + 2] = outImage[i];
                bytes[i * 4 + 1] = outImage[i];
                bytes[i * 4] = outImage[i];
                bytes[i * 4 + 3] = (byte) 0xff;
            }
            int iWidth = 10;
            int iHeight = 10;
            int imageCount = 1;
            // Two-image buffers hold both eyes back to back
            if (outImage.length == (640*480*2))
            {
                // 640*480*2 = 614400 bytes means two 640 by 480 images of 307200 samples each.
                imageCount = 2;
                iWidth = 640;
                iHeight = 480;
            }
            else if (outImage.length == (320*240*2))
            {
                imageCount = 2;
                iWidth = 320;
                iHeight = 240;
            }
            else if (outImage.length == (400*375))
            {
                iWidth = 400;
                iHeight = 375;
            }
            else if (outImage.length == (800*750))
            {
                iWidth = 800;
                iHeight = 750;
            }
            else if (outImage.length == (800*500))
            {
                iWidth = 800;
                iHeight = 500;
            }
            else if (outImage.length == (1600*1000))
            {
                iWidth = 1600;
                iHeight = 1000;
            }
            else if (outImage.length == (200*250))
            {
                iWidth = 200;
                iHeight = 250;
            }
            else if (outImage.length == (400*500))
            {
                iWidth = 400;
                iHeight = 500;
            }
            else if (outImage.length == (800*750))
            {
                iWidth = 800;
                iHeight = 750;
            }
            else if (outImage.length == (1600*1500))
            {
                iWidth = 1600;
                iHeight = 1500;
            }

            // A single image is flipped top to bottom by the y scale of -1 while being copied into
            // a new Bitmap.
            if (imageCount == 1){
                Bitmap bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
                bm.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                bOutput = new Bitmap[1];

                Matrix matrix = new Matrix();
                matrix.preScale(1.0f, -1.0f);
                Bitmap flippedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                bOutput[0] = flippedBitmap;
            }
            else {
                bOutput = new Bitmap[2];

                Bitmap bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
                // ByteBuffer.wrap with an offset starts reading at that offset. Here the first
                // half of the expanded buffer, iWidth*iHeight*4 bytes (1228800 for 640 by 480),
                // fills this bitmap, which is mirrored left to right and stored at index 1.
                bm.copyPixelsFromBuffer(ByteBuffer.wrap(bytes, 0, iWidth*iHeight* 4));
                Matrix matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);
                bOutput[1] = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
                // The second half, starting at that same byte count, is mirrored the same way and
                // stored at index 0, so element 0 always comes from the later half.
                bm.copyPixelsFromBuffer(ByteBuffer.wrap(bytes, iWidth*iHeight* 4,iWidth*iHeight* 4));
                matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);
                bOutput[0] = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            }

            return bOutput;
        } catch (Exception ex) {
            System.out.println("Something went wrong. " + ex.toString() + " outImage.length = " + outImage.length );
            return null;
        }
    }
//----------------------------------------------------------------

    private void SendToHandler(String Result, byte[] image, int SavedIndex, int nfiqScore, int ActionNo) {
        Bundle bundle = new Bundle();
        if (Result != null) {
            bundle.putString("Result", Result);
        } else {
            if (image != null) {
                bundle.putByteArray("Result", image);
            }
        }
        bundle.putInt("nfiqScore", nfiqScore);
        bundle.putInt("SavedIndex", SavedIndex);
        Message msg = new Message();
        msg.what = ActionNo;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

//----------------------------------------------------------------
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Codes without a case pass through the switch with no effect.
            switch (msg.what) {
                case ON_CONNECTION_TIME_OUT:
                    myInterface.onConnectionTimeOut();
                    break;

                case ON_CONNECTION:
                    myInterface.onConnection();
                    break;

                case ON_DISCONNECTION:
                    myInterface.onDisconnection();
                    break;

                case ON_SET_POWEROFF_MODE:
                    myInterface.onSetPowerOffMode(localPowerOffModeSeconds);
                    break;

                case ON_GET_POWEROFF_MODE:
                    myInterface.onGetPowerOffMode(localPowerOffModeSeconds);
                    break;

                case ON_STREAMING:
                    byte[] image = msg.getData().getByteArray("Result");
                    // Only the first Bitmap is passed on.
                    Bitmap[] x = toImage(image);
                    if (x != null) { myInterface.onStreaming(x[0]); }
                    break;

                case ON_STREAMING_ROLLED_FP:
                    // Rolling state travels under "SavedIndex", x position under "nfiqScore"
                    image = msg.getData().getByteArray("Result");
                    x = toImage(image);
                    int RollingState = msg.getData().getInt("SavedIndex");
                    int RolledCurrentXPos = msg.getData().getInt("nfiqScore");
                    if (x != null) { myInterface.onStreamingRolledFp(x[0], RollingState ,RolledCurrentXPos); }
                    break;

                case ON_STREAMING_IRIS:
                    // Guards against toImage having returned null in onStreamingIris; the two
                    // elements are passed in array order.
                    if (PrivateBitMapArray != null) {
                        myInterface.onStreamingIris(PrivateBitMapArray[0], PrivateBitMapArray[1]);
                    }
                    break;

                case ON_IRIS_CAPTURE_STATUS:
                    myInterface.onIrisCaptureStatus(localIrisCaptureStatus);
                    break;

                case ON_FP_CAPTURE_STATUS:
                    myInterface.onFpCaptureStatus(localFpCaptureStatus);
                    break;

                case ON_LAST_FRAME:
                    image = msg.getData().getByteArray("Result");
                    int SavedIndex = msg.getData().getInt("SavedIndex");
                    // The listener gets the Bitmap and then the raw bytes, and gets neither if
                    // conversion failed.
                    x = toImage(image);
                    if (x != null) {
                        myInterface.onLastFrame(x[0], SavedIndex);
                        myInterface.onLastFrame_RAW(image, SavedIndex);
                    }
                    break;

                case ON_LAST_FRAME_ROLLED_FP:
                    image = msg.getData().getByteArray("Result");
                    SavedIndex = msg.getData().getInt("SavedIndex");
                    x = toImage(image);
                    if (x != null) {
                        myInterface.onLastFrameRolledFp(x[0], SavedIndex);
                        myInterface.onLastFrameRolledFp_RAW(image, SavedIndex);
                    }
                    break;

                case ON_LAST_FRAME_IRIS:
                    image = msg.getData().getByteArray("Result");
                    x = toImage(image);
                    if (x != null) {
                        // Needs a two-image buffer so that toImage returns two Bitmaps. The scores
                        // come from the fields set in onLastFrameIris.
                        myInterface.onLastFrameIris( x[0], x[1], LeftIrisTotalScore,
                                LeftIrisUsableArea, RightIrisTotalScore, RightIrisUsableArea);
                    }
                    break;

                case ON_CANCEL_FP_CAPTURE:
                    String strCancel = msg.getData().getString("Result");
                    // Only the Pass marker triggers the listener, and every shown sender passes
                    // Pass.
                    if(strCancel.equals("Pass")) {
                        myInterface.onCancelFpCapture();
                    }
                    break;
                case ON_CANCEL_IRIS_CAPTURE:
                    String strCancelIris = msg.getData().getString("Result");
                    if(strCancelIris.equals("Pass")) {
                        myInterface.onCancelIrisCapture();
                    }
                    break;

                case ON_GET_NFIQ_SCORE:
                    // Reads nfiqScore and SavedIndex in the order the listener expects, which is
                    // the reverse of SendToHandler's parameter order.
                    myInterface.onGetNfiqScore( msg.getData().getInt("nfiqScore") , msg.getData().getInt("SavedIndex"));
                    break;

                case ON_GET_WSQ_ENCODED_FP_IMAGE:
                    // Passes the bytes through unconverted, or null if none were sent.
                    myInterface.onGetWSQEncodedFpImage( msg.getData().getByteArray("Result") , msg.getData().getInt("SavedIndex"));
                    break;

                case ON_GET_SEGMENTED_FP_IMAGE_RAW:
                    myInterface.onGetSegmentedFpImage_RAW( msg.getData().getByteArray("Result") , msg.getData().getInt("SavedIndex"));
                    break;

                case ON_SAVED_FP_IMAGES_CLEARED:
                    myInterface.onSavedFpImagesCleared();
                    break;

                case ON_GET_FIRMWARE_VERSION:
                    String strFirmVersion = msg.getData().getString("Result");
                    myInterface.onGetFirmwareVersion(strFirmVersion);
                    break;

                case ON_GET_READER_DESCRIPTION:
                    String strReaderDescription = msg.getData().getString("Result");
                    myInterface.onGetReaderDescription(strReaderDescription);
                    break;

                case ON_GET_BATTERY_PERCENTAGE:
                    // Read with getInt because onGetBatteryPercentage stored an int under Result.
                    myInterface.onGetBatteryPercentage(msg.getData().getInt("Result"));
                    break;

                case ON_GET_DEVICE_SERIAL_NUMBER:
                    String strSerialNumber = msg.getData().getString("Result");
                    myInterface.onGetDeviceSerialNumber(strSerialNumber);
                    break;

                case ON_GET_MODEL_NUMBER:
                    String strModelNumber = msg.getData().getString("Result");
                    myInterface.onGetModelNumber(strModelNumber);
                    break;

                case ON_SET_IRIS_POWER_OFF:
                    myInterface.onSetIrisPowerOff( );
                    break;

                case ON_SET_IRIS_POWER_ON:
                    String IrisPowerOnStatus = msg.getData().getString("Result");
                    if (IrisPowerOnStatus == "1") {
                        myInterface.onSetIrisPowerOn(1);
                    } else {
                        myInterface.onSetIrisPowerOn(0);
                    }
                    break;

                case ON_GET_IRIS_POWER_STATUS:
                    String strIrisPowerStat = msg.getData().getString("Result");
                    if (strIrisPowerStat == "1") {
                        myInterface.onGetIrisPowerStatus(1);
                    } else {
                        myInterface.onGetIrisPowerStatus(0);
                    }
                    break;

                case ON_SET_FP_POWER_OFF:
                    myInterface.onSetFpPowerOff( );
                    break;

                case ON_SET_FP_POWER_ON:
                    String strFpPowerOnStatus = msg.getData().getString("Result");
                    if (strFpPowerOnStatus == "1") {
                        myInterface.onSetFpPowerOn(1);
                    } else {
                        myInterface.onSetFpPowerOn(0);
                    }
                    break;

                case ON_GET_FP_POWER_STATUS:
                    String strPowerStat = msg.getData().getString("Result");
                    if (strPowerStat == "1") {
                        myInterface.onGetFpPowerStatus(1);
                    } else {
                        myInterface.onGetFpPowerStatus(0);
                    }
                    break;
            }
        }
    }

//----------------------------------------------------------------

    private static final int ON_CONNECTION_TIME_OUT             = 88;
    /**
     * These are message codes used as case labels in one switch, so every value handled there must
     * be distinct. ON_GET_DEVICE_INFO shares a value and has no case of its own.
     */
    private static final int ON_CONNECTION                      = 87;
    private static final int ON_DISCONNECTION                   = 86;
    private static final int ON_GET_FIRMWARE_VERSION            = 4;
    private static final int ON_GET_BATTERY_PERCENTAGE          = 6;
    private static final int ON_GET_DEVICE_SERIAL_NUMBER        = 7;
    private static final int ON_GET_MODEL_NUMBER                = 8;
    private static final int ON_STREAMING                       = 89;
    private static final int ON_STREAMING_ROLLED_FP             = 189;
    private static final int ON_STREAMING_IRIS                  = 90;
    private static final int ON_FP_CAPTURE_STATUS               = 191;
    private static final int  ON_IRIS_CAPTURE_STATUS              = 91;
    private static final int ON_LAST_FRAME                      = 99;
    private static final int ON_LAST_FRAME_ROLLED_FP            = 199;
    private static final int ON_LAST_FRAME_IRIS                 = 121;
    private static final int ON_CANCEL_IRIS_CAPTURE             = 35;
    private static final int ON_CANCEL_FP_CAPTURE               = 5;
    private static final int ON_GET_NFIQ_SCORE                  = 103;
    private static final int ON_GET_WSQ_ENCODED_FP_IMAGE        = 100;
    private static final int ON_GET_SEGMENTED_FP_IMAGE_RAW      = 102;
    private static final int ON_SAVED_FP_IMAGES_CLEARED         = 101;
    // Device info is delivered through the firmware version callback
    private static final int ON_GET_DEVICE_INFO                 = ON_GET_FIRMWARE_VERSION;
    private static final int ON_GET_READER_DESCRIPTION          = 44;
    private static final int  ON_SET_IRIS_POWER_OFF             = 1110;
    private static final int  ON_SET_IRIS_POWER_ON              = 1111;
    private static final int  ON_GET_IRIS_POWER_STATUS          = 1112;
    private static final int  ON_SET_FP_POWER_OFF               = 110;
    private static final int ON_SET_FP_POWER_ON                 = 111;
    private static final int  ON_GET_FP_POWER_STATUS            = 112;
//----------------------------------------------------------------
private native void ConnectN( );

    /**
     * Every native method here returns void except GetLibraryVersion, so command results cannot
     * come back as return values. The private on... methods above are the Java methods that post
     * results to the listener.
     */
    public native void StartCaptureOneFinger( );
    public native void CancelFpCapture();
    public native void ClearSavedFpImage( );

    public native void StartCaptureFourFinger( );
    public native void StartCaptureRollFinger( );
    public native void StartCaptureTwoFinger( );

    public native void StartCaptureIris( );
    public native void CancelIrisCapture( );
    public native void Disconnect( );

    /**
     * Each takes the index of a saved fingerprint image. The matching on... method carries an
     * index back in the SavedIndex slot, which the handler passes to the listener with the result.
     */
    public native void GetNfiqScoreFromImageSavedAt(int IndexNo );
    public native void GetWSQEncodedFpImageFromImageSavedAt( int IndexNo );
    public native void GetSegmentedFpImageSavedAt( int IndexNo );
    public native void GetDeviceSerialNumber( );
    public native void GetModelNumber( );
    public native void GetFirmwareVersion( );
    public native void GetReaderDescription( );

    public native void SetIrisPowerOff( );
    public native void SetIrisPowerOn( );
    public native void GetIrisPowerStatus( );

    public native void SetFpPowerOff( );
    public native void SetFpPowerOn( );
    public native void GetFpPowerStatus( );

    /**
     * onSetPowerOffMode and onGetPowerOffMode stage their value in the same field before posting.
     */
    public native void SetPowerOffMode( int irPowerOffModeSeconds );
    public native void GetPowerOffMode( );

    public native void GetBatteryPercentage( );

    public native String GetLibraryVersion( );

	/**
	 * Called by the constructor after the listener and handler are set.
	 */
	private native void NativeInit( ); 
}
