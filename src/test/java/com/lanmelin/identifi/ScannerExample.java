/*
 * Runs a whole session as a chain of callbacks: run only connects, and each callback makes the
 * next request, so the order connect, device strings, capture, NFIQ and WSQ, iris, disconnect
 * comes from which callback fires. The listener is called on the Looper of the thread that created
 * scanner, here Robolectric's main Looper, so run must keep idling it. The loop ends when
 * onDisconnection sets the flag or after 30 s. DeviceDesc collects the strings the callbacks
 * report and is printed at the end.
 */
package com.lanmelin.identifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library: connect, read the device's strings and battery, capture one
 * finger, ask its NFIQ score and WSQ image, capture the iris, disconnect. Each callback is printed.
 * Run with: mvn -q test -Dtest=ScannerExample -Didentifi.device=stubs/identifi-lib/device
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    /**
     * Filled in piece by piece by the callbacks, so its ToString shows null for any field that no
     * callback sets.
     */
    private final DeviceDesc deviceDesc = new DeviceDesc();
    private scanner scanner;
    /**
     * Written only by onDisconnection and read by run's loop; both run on the test thread, because
     * callbacks execute while that thread idles the Looper.
     */
    private boolean disconnected = false;

    @Test
    public void run() throws Exception {
        // The field must be assigned before Connect, because the Listener's callbacks use it to
        // make the next request.
        scanner = new scanner(new Listener());
        System.out.println("GetLibraryVersion: " + scanner.GetLibraryVersion());
        scanner.Connect();
        // Each pass sleeps 10 ms of real time and then advances Robolectric's clock by 10 ms, so
        // delayed messages such as the connection timeout can come due and queued callbacks run.
        long deadline = System.currentTimeMillis() + 30000;
        while (!disconnected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("no onDisconnection within 30 s", disconnected);
        System.out.println("DeviceDesc:\n" + deviceDesc.ToString());
    }

    /**
     * Formats the size as width x height, e.g. 200x250 for a frame 200 wide and 250 high.
     */
    private static String size(Bitmap image) {
        return image.getWidth() + "x" + image.getHeight();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * An inner class, so the callbacks can reach scanner, deviceDesc and disconnected; callbacks
     * outside the chain only print.
     */
    private class Listener implements scannerListener {

        public void onConnectionTimeOut() { print("onConnectionTimeOut"); }

        /**
         * All requests go out back to back without waiting, and each answer arrives later as its
         * own callback. The capture is started last, and its onLastFrame continues the chain.
         */
        public void onConnection() {
            print("onConnection");
            deviceDesc.SetIsHandleOpened(true);
            scanner.GetDeviceSerialNumber();
            scanner.GetModelNumber();
            scanner.GetFirmwareVersion();
            scanner.GetReaderDescription();
            scanner.GetBatteryPercentage();
            scanner.StartCaptureOneFinger();
        }

        public void onDisconnection() {
            print("onDisconnection");
            disconnected = true;
        }

        public void onSetPowerOffMode(int PowerOffModeSeconds) { print("onSetPowerOffMode " + PowerOffModeSeconds); }
        public void onGetPowerOffMode(int PowerOffModeSeconds) { print("onGetPowerOffMode " + PowerOffModeSeconds); }

        public void onStreaming(Bitmap image) { print("onStreaming " + size(image)); }

        public void onStreamingRolledFp(Bitmap image, int RollingState, int RolledCurrentXPos) {
            print("onStreamingRolledFp " + size(image) + " state " + RollingState + " x " + RolledCurrentXPos);
        }

        public void onStreamingIris(Bitmap image0, Bitmap image1) {
            print("onStreamingIris " + size(image0) + " " + size(image1));
        }

        public void onIrisCaptureStatus(int IrisCaptureStatus) { print("onIrisCaptureStatus " + IrisCaptureStatus); }
        public void onFpCaptureStatus(int FpCaptureStatus) { print("onFpCaptureStatus " + FpCaptureStatus); }

        /**
         * Both queries name the slot this capture was just saved at, so their answers refer to
         * this finger.
         */
        public void onLastFrame(Bitmap lastImage, int SavedIndex) {
            print("onLastFrame " + size(lastImage) + " saved at " + SavedIndex);
            scanner.GetNfiqScoreFromImageSavedAt(SavedIndex);
            scanner.GetWSQEncodedFpImageFromImageSavedAt(SavedIndex);
        }

        public void onLastFrame_RAW(byte[] lastImage, int SavedIndex) {
            print("onLastFrame_RAW " + lastImage.length + " bytes saved at " + SavedIndex);
        }

        public void onLastFrameRolledFp(Bitmap lastImage, int SavedIndex) {
            print("onLastFrameRolledFp " + size(lastImage) + " saved at " + SavedIndex);
        }

        public void onLastFrameRolledFp_RAW(byte[] lastImage, int SavedIndex) {
            print("onLastFrameRolledFp_RAW " + lastImage.length + " bytes saved at " + SavedIndex);
        }

        public void onLastFrameIris(Bitmap image0, Bitmap image1, int LeftIrisTotalScore, int LeftIrisUsableArea,
                                    int RightIrisTotalScore, int RightIrisUsableArea) {
            print("onLastFrameIris " + size(image0) + " " + size(image1)
                    + " left " + LeftIrisTotalScore + "/" + LeftIrisUsableArea
                    + " right " + RightIrisTotalScore + "/" + RightIrisUsableArea);
            // Disconnecting after the iris result ends the chain; the resulting onDisconnection
            // lets run's loop exit.
            scanner.Disconnect();
        }

        public void onCancelFpCapture() { print("onCancelFpCapture"); }
        public void onCancelIrisCapture() { print("onCancelIrisCapture"); }

        public void onGetNfiqScore(int NfiqScore, int SavedIndex) {
            print("onGetNfiqScore " + NfiqScore + " of " + SavedIndex);
        }

        public void onGetWSQEncodedFpImage(byte[] SavedWsqImage, int SavedIndex) {
            print("onGetWSQEncodedFpImage " + SavedWsqImage.length + " bytes of " + SavedIndex);
            // The iris capture starts from the WSQ answer, so it begins only after the fingerprint
            // queries are answered.
            scanner.StartCaptureIris();
        }

        public void onGetSegmentedFpImage_RAW(byte[] SavedSegmentedFpImage, int SavedIndex) {
            print("onGetSegmentedFpImage_RAW " + SavedSegmentedFpImage.length + " bytes of " + SavedIndex);
        }

        public void onSavedFpImagesCleared() { print("onSavedFpImagesCleared"); }

        public void onGetFirmwareVersion(String FirmwareVersion) {
            print("onGetFirmwareVersion " + FirmwareVersion);
            // Each device string lands in DeviceDesc; the model number fills its product-name
            // field.
            deviceDesc.SetFirmwareVersion(FirmwareVersion);
        }

        public void onGetReaderDescription(String ReaderDescription) { print("onGetReaderDescription " + ReaderDescription); }
        public void onGetBatteryPercentage(int BatteryPercentage) { print("onGetBatteryPercentage " + BatteryPercentage); }

        public void onGetDeviceSerialNumber(String strSerialNumber) {
            print("onGetDeviceSerialNumber " + strSerialNumber);
            deviceDesc.SetSerialNumber(strSerialNumber);
        }

        public void onGetModelNumber(String ModelNumber) {
            print("onGetModelNumber " + ModelNumber);
            deviceDesc.SetProductName(ModelNumber);
        }

        public void onSetIrisPowerOff() { print("onSetIrisPowerOff"); }
        public void onSetIrisPowerOn(int status) { print("onSetIrisPowerOn " + status); }
        public void onGetIrisPowerStatus(int status) { print("onGetIrisPowerStatus " + status); }
        public void onSetFpPowerOff() { print("onSetFpPowerOff"); }
        public void onSetFpPowerOn(int status) { print("onSetFpPowerOn " + status); }
        public void onGetFpPowerStatus(int status) { print("onGetFpPowerStatus " + status); }
    }
}
