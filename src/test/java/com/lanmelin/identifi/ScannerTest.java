/*
 * Exercises scanner end to end: setUp writes synthetic finger.raw and iris.raw frames into the
 * device folder, and a dynamic proxy records the method name and arguments of every listener call
 * in two parallel lists. Each test makes requests, idles Robolectric's main Looper so the queued
 * callbacks run, and then checks the recorded calls through count and last. The pixel patterns
 * make orientation checkable: the grey value read at a corner shows whether a frame was flipped or
 * mirrored.
 */
package com.lanmelin.identifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives scanner against the stand-in device of stubs/identifi-lib, in the folder IDENTIFI_DEVICE. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * These are the sizes the raw files are written with; the tests expect the same widths and
     * heights back in the Bitmaps.
     */
    private static final int W = 200, H = 250, EYE_W = 320, EYE_H = 240;
    /**
     * If IDENTIFI_DEVICE is unset, getenv returns null, and new File(null) throws
     * NullPointerException as soon as JUnit creates the test instance.
     */
    private final File device = new File(System.getenv("IDENTIFI_DEVICE"));
    /**
     * Entry i of args holds the arguments of the call named at entry i; a call without parameters
     * records null.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private byte[] finger;
    private scanner scanner;

    @Before
    public void setUp() throws Exception {
        // A finger whose grey value is its row, and two eyes whose grey value grows along x.
        finger = new byte[W * H];
        // Byte i lies in row i / W, so a row's grey equals its index, 0 to H - 1 = 249. Values
        // above 127 wrap negative in the byte but read back through grey's & 0xff.
        for (int i = 0; i < finger.length; i++) finger[i] = (byte) (i / W);
        byte[] iris = new byte[EYE_W * EYE_H * 2];
        for (int i = 0; i < EYE_W * EYE_H; i++) {
            // First eye: grey x / 2, from 0 up to 159 at x = 319. Second eye, stored right after
            // the first: 128 + x / 4, from 128 up to 207.
            iris[i] = (byte) (i % EYE_W / 2);
            iris[EYE_W * EYE_H + i] = (byte) (128 + i % EYE_W / 4);
        }
        // Recreates the folder, because connectWithoutDeviceTimesOutAfterTwelveSeconds deletes it.
        device.mkdirs();
        write("finger.raw", finger);
        write("iris.raw", iris);
        // Returning null fits every listener method, since all of them return void.
        scannerListener listener = (scannerListener) Proxy.newProxyInstance(
                scannerListener.class.getClassLoader(), new Class<?>[] {scannerListener.class},
                (proxy, method, a) -> {
                    names.add(method.getName());
                    args.add(a);
                    return null;
                });
        scanner = new scanner(listener);
    }

    private void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(device, name).toPath(), bytes);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String name) {
        return (int) names.stream().filter(name::equals).count();
    }

    /** The arguments of the last call of name; fails when there was none. */
    private Object[] last(String name) {
        // lastIndexOf picks the latest of repeated calls, such as the streamed frames before the
        // final one.
        int i = names.lastIndexOf(name);
        assertTrue(name + " was not called; calls: " + names, i >= 0);
        return args.get(i);
    }

    private static int grey(Bitmap bitmap, int x, int y) {
        // getPixel returns ARGB, and its low byte is the blue channel, which in these grey frames
        // carries the grey level 0 to 255.
        return bitmap.getPixel(x, y) & 0xff;
    }

    @Test
    public void connectAnswersAndCancelsTheTimeout() throws Exception {
        scanner.Connect();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls in real time as well as idling, for at most 10 s, so onConnection is caught
        // however long the connect takes.
        while (count("onConnection") == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, count("onConnection"));
        // Moving the clock past 12 s would fire a timeout still pending after the connection, so a
        // count of 0 shows it was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(0, count("onConnectionTimeOut"));
    }

    @Test
    public void connectWithoutDeviceTimesOutAfterTwelveSeconds() {
        // With the folder gone, Connect finds no device. Idling 11.9 s and then 0.1 s more pins
        // the timeout to exactly 12 s of Looper time.
        for (File f : device.listFiles()) f.delete();
        device.delete();
        scanner.Connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11900));
        assertEquals(0, count("onConnectionTimeOut"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, count("onConnectionTimeOut"));
        assertEquals(0, count("onConnection"));
    }

    @Test
    public void disconnect() {
        scanner.Disconnect();
        idle();
        assertEquals(1, count("onDisconnection"));
    }

    @Test
    public void flatCapturesStreamFlippedFramesAndSaveAtTheNextIndex() {
        scanner.StartCaptureOneFinger();
        scanner.StartCaptureTwoFinger();
        scanner.StartCaptureFourFinger();
        idle();
        assertEquals(1, last("onFpCaptureStatus")[0]);
        Bitmap streamed = (Bitmap) last("onStreaming")[0];
        assertEquals(W, streamed.getWidth());
        assertEquals(H, streamed.getHeight());
        // The top-left pixel holds the last row's grey 249 and the bottom-right holds 0, so the
        // Bitmap has its rows reversed while the _RAW bytes match the file. All columns of a row
        // share one grey, so a left-right mirror would not show here.
        assertEquals(H - 1, grey(streamed, 0, 0));
        assertEquals(0, grey(streamed, W - 1, H - 1));
        Object[] frame = last("onLastFrame");
        assertEquals(H - 1, grey((Bitmap) frame[0], 0, 0));
        assertEquals(2, frame[1]);
        Object[] raw = last("onLastFrame_RAW");
        assertArrayEquals(finger, (byte[]) raw[0]);
        assertEquals(2, raw[1]);
        assertEquals(3, count("onLastFrame_RAW"));
    }

    @Test
    public void rolledCaptureHandsOnRollingStateAndPosition() {
        scanner.StartCaptureRollFinger();
        idle();
        List<String> rolled = new ArrayList<>();
        // Collects state@x from every onStreamingRolledFp in call order, so the expected list
        // checks both the values and their sequence.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals("onStreamingRolledFp")) {
                rolled.add(args.get(i)[1] + "@" + args.get(i)[2]);
            }
        }
        assertEquals(List.of("1@40", "1@80", "1@120", "2@160"), rolled);
        Object[] frame = last("onLastFrameRolledFp");
        assertEquals(H - 1, grey((Bitmap) frame[0], 0, 0));
        assertEquals(0, frame[1]);
        assertArrayEquals(finger, (byte[]) last("onLastFrameRolledFp_RAW")[0]);
    }

    @Test
    public void irisCaptureMirrorsEachEyeAndGivesTheSecondFirst() {
        scanner.StartCaptureIris();
        idle();
        assertEquals(1, last("onIrisCaptureStatus")[0]);
        Object[] streamed = last("onStreamingIris");
        // image0's pixel at (0,0) is 128 + 319 / 4 = 207, the second eye's value at x = 319, so
        // image0 is the second eye mirrored. image1's is 319 / 2 = 159, the first eye mirrored.
        assertEquals(128 + (EYE_W - 1) / 4, grey((Bitmap) streamed[0], 0, 0));
        assertEquals((EYE_W - 1) / 2, grey((Bitmap) streamed[1], 0, 0));
        Object[] frame = last("onLastFrameIris");
        assertEquals(EYE_W, ((Bitmap) frame[0]).getWidth());
        assertEquals(EYE_H, ((Bitmap) frame[1]).getHeight());
        assertEquals(128 + (EYE_W - 1) / 4, grey((Bitmap) frame[0], 0, 0));
        // At x = 319, image1 reads 0, the first eye's grey at x = 0, so the final frame is
        // mirrored as well.
        assertEquals(0, grey((Bitmap) frame[1], EYE_W - 1, 0));
        // left eye (second half): low contrast, all usable; right eye: more contrast, dark edge
        assertArrayEquals(new Object[] {36, 100, 72, 89}, new Object[] {frame[2], frame[3], frame[4], frame[5]});
    }

    @Test
    public void savedCaptureGivesNfiqWsqAndSegmentedImage() {
        scanner.StartCaptureOneFinger();
        // The NFIQ request is made before idling yet is answered for the capture made just before
        // it, so requests are expected to be handled in call order.
        scanner.GetNfiqScoreFromImageSavedAt(0);
        idle();
        assertArrayEquals(new Object[] {1, 0}, last("onGetNfiqScore"));
        scanner.GetWSQEncodedFpImageFromImageSavedAt(0);
        scanner.GetSegmentedFpImageSavedAt(0);
        idle();
        assertArrayEquals(new Object[] {finger, 0}, last("onGetWSQEncodedFpImage"));
        assertArrayEquals(new Object[] {finger, 0}, last("onGetSegmentedFpImage_RAW"));

        // Slot 3 was never filled: NFIQ answers 0 and the WSQ image is empty, and each answer
        // still echoes the index 3.
        scanner.GetNfiqScoreFromImageSavedAt(3);
        scanner.GetWSQEncodedFpImageFromImageSavedAt(3);
        idle();
        assertArrayEquals(new Object[] {0, 3}, last("onGetNfiqScore"));
        assertArrayEquals(new Object[] {new byte[0], 3}, last("onGetWSQEncodedFpImage"));
    }

    @Test
    public void clearingForgetsSavedCaptures() {
        scanner.StartCaptureOneFinger();
        // Clearing empties the saved slots, so slot 0 then reads as an empty array and the next
        // capture saves at 0 again.
        scanner.ClearSavedFpImage();
        scanner.GetSegmentedFpImageSavedAt(0);
        idle();
        assertEquals(1, count("onSavedFpImagesCleared"));
        assertArrayEquals(new byte[0], (byte[]) last("onGetSegmentedFpImage_RAW")[0]);
        scanner.StartCaptureOneFinger();
        idle();
        assertEquals(0, last("onLastFrame")[1]);
    }

    @Test
    public void cancelFingerAndIrisCapture() {
        scanner.CancelFpCapture();
        scanner.CancelIrisCapture();
        idle();
        assertEquals(1, count("onCancelFpCapture"));
        assertEquals(1, count("onCancelIrisCapture"));
    }

    @Test
    public void deviceStringsAndBattery() {
        scanner.GetDeviceSerialNumber();
        scanner.GetModelNumber();
        scanner.GetFirmwareVersion();
        scanner.GetReaderDescription();
        scanner.GetBatteryPercentage();
        scanner.StartCaptureIris();
        scanner.GetBatteryPercentage();
        idle();
        assertEquals("STUB0000000001", last("onGetDeviceSerialNumber")[0]);
        assertEquals("STUB-FI-1", last("onGetModelNumber")[0]);
        assertEquals("0.1.0-stub", last("onGetFirmwareVersion")[0]);
        assertEquals("Stand-in fingerprint and iris reader", last("onGetReaderDescription")[0]);
        // indexOf takes the first battery answer (100, before the iris capture) and last takes the
        // final one (99, after it).
        assertEquals(100, args.get(names.indexOf("onGetBatteryPercentage"))[0]);
        assertEquals(99, last("onGetBatteryPercentage")[0]);
    }

    @Test
    public void sensorPowerOffOnAndStatus() {
        scanner.SetFpPowerOff();
        scanner.SetIrisPowerOff();
        idle();
        scanner.GetFpPowerStatus();
        scanner.GetIrisPowerStatus();
        idle();
        assertEquals(1, count("onSetFpPowerOff"));
        assertEquals(1, count("onSetIrisPowerOff"));
        // Power status is expected to read 0 after power-off and 1 after power-on; the power-on
        // answers carry 1 as well.
        assertEquals(0, last("onGetFpPowerStatus")[0]);
        assertEquals(0, last("onGetIrisPowerStatus")[0]);
        scanner.SetFpPowerOn();
        scanner.SetIrisPowerOn();
        scanner.GetFpPowerStatus();
        scanner.GetIrisPowerStatus();
        idle();
        assertEquals(1, last("onSetFpPowerOn")[0]);
        assertEquals(1, last("onSetIrisPowerOn")[0]);
        assertEquals(1, last("onGetFpPowerStatus")[0]);
        assertEquals(1, last("onGetIrisPowerStatus")[0]);
    }

    @Test
    public void powerOffModeIsSetAndGot() {
        // The value given to SetPowerOffMode is echoed by its callback and read back unchanged by
        // GetPowerOffMode.
        scanner.SetPowerOffMode(30);
        idle();
        assertEquals(30, last("onSetPowerOffMode")[0]);
        scanner.GetPowerOffMode();
        idle();
        assertEquals(30, last("onGetPowerOffMode")[0]);
    }

    @Test
    public void libraryVersion() {
        assertEquals("identifi-lib stand-in 1.0", scanner.GetLibraryVersion());
    }

    @Test
    public void frameOfUnknownLengthReachesNoListenerCall() throws Exception {
        // 50 bytes fit neither the W * H finger frame nor any other size the tests use. Each
        // capture is then expected to report only its capture status, with no streamed, last-frame
        // or saved callback, so names holds exactly those two calls.
        write("finger.raw", new byte[50]);
        scanner.StartCaptureOneFinger();
        scanner.StartCaptureRollFinger();
        idle();
        assertEquals(List.of("onFpCaptureStatus", "onFpCaptureStatus"), names);
    }
}
