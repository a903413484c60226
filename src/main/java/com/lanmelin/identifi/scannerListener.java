/*
 * Callback contract through which a scanner reports every result instead of returning it:
 * connection and timeout, power settings, live frames, finished captures, queries on saved
 * fingers, and device information. A caller chains work by making the next request from inside a
 * callback. Each finished fingerprint carries a SavedIndex, and the NFIQ, WSQ and segmented-image
 * queries later use that index to name the finger.
 */
package com.lanmelin.identifi;

import android.graphics.Bitmap;

/**
 * Receives every event of a scanner. scanner's handler calls these on the thread whose Looper it
 * was created on.
 */
public interface scannerListener {

    void onConnectionTimeOut( );
    void onConnection( );
    void onDisconnection( );

    void onSetPowerOffMode( int PowerOffModeSeconds );
    void onGetPowerOffMode( int PowerOffModeSeconds );

    void onStreaming( Bitmap image );
    /**
     * The tests expect RollingState to be 1 on every streamed frame of a roll except the last,
     * which has 2, while RolledCurrentXPos rises from frame to frame.
     */
    void onStreamingRolledFp( Bitmap image, int RollingState, int RolledCurrentXPos );
    void onStreamingIris( Bitmap image0, Bitmap image1 );

    void onIrisCaptureStatus( int IrisCaptureStatus );
    void onFpCaptureStatus( int FpCaptureStatus );

    /**
     * The Bitmap and _RAW variants report the same capture; the tests expect the raw bytes
     * unchanged and SavedIndex counting from 0.
     */
    void onLastFrame( Bitmap lastImage, int SavedIndex );
    void onLastFrame_RAW( byte[] lastImage, int SavedIndex );
    void onLastFrameRolledFp( Bitmap lastImage, int SavedIndex );
    void onLastFrameRolledFp_RAW( byte[] lastImage, int SavedIndex );
    void onLastFrameIris( Bitmap image0, Bitmap image1,
                          int LeftIrisTotalScore,
                          int LeftIrisUsableArea,
                          int RightIrisTotalScore,
                          int RightIrisUsableArea );

    void onCancelFpCapture( );
    void onCancelIrisCapture( );

    void onGetNfiqScore( int NfiqScore, int SavedIndex );
    void onGetWSQEncodedFpImage( byte[] SavedWsqImage, int SavedIndex );
    void onGetSegmentedFpImage_RAW( byte[] SavedSegmentedFpImage, int SavedIndex );
    void onSavedFpImagesCleared( );

    void onGetFirmwareVersion( String FirmwareVersion );
    void onGetReaderDescription( String ReaderDescription );
    void onGetBatteryPercentage( int BatteryPercentage );
    void onGetDeviceSerialNumber( String strSerialNumber );
    void onGetModelNumber( String ModelNumber );

    void onSetIrisPowerOff( );
    void onSetIrisPowerOn( int status );
    void onGetIrisPowerStatus( int status );

    void onSetFpPowerOff( );
    void onSetFpPowerOn( int status );
    void onGetFpPowerStatus( int status );
}
