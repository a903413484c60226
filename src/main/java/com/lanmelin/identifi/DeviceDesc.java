/*
 * Holds descriptive text about one device, together with an integer handle and a flag for whether
 * that handle is open. Each value is read and written through paired Get and Set methods, and
 * ToString renders them as a multi-line text block.
 */
package com.lanmelin.identifi;

class DeviceDesc
{
    private final int MAX_STR_LEN = 128;
    private String serialNumber;
    private String productName;
    private String fwVersion;
    private String devRevision;
    private int handle;
    private boolean IsHandleOpened;
    private String interfaceType;

    public String GetSerialNumber() {
        return serialNumber;
    }

    public void SetSerialNumber(String SerialNumber) {
        serialNumber = SerialNumber;
    }

    public String GetProductName() {
        return productName;

    }

    public void SetProductName(String ProductName) {
        productName = ProductName;
    }

    public String GetFirmwareVersion() {
        return fwVersion;
    }

    public void SetFirmwareVersion(String FirmwareVersion) {
        fwVersion = FirmwareVersion;
    }

    public String GetDeviceRevision() {
        return devRevision;
    }

    public void SetDeviceRevision(String DeviceRevision) {
        devRevision = DeviceRevision;
    }

    public int GetHandle() {
        return handle;
    }

    public void SetHandle(int Handle) {
        handle = Handle;
    }

    public boolean GetIsHandleOpened() {
        return IsHandleOpened;
    }

    public void SetIsHandleOpened(boolean IsHandleOpened) {
        this.IsHandleOpened = IsHandleOpened;
    }

    /**
     * The capitalised name means this does not override Object.toString, so printing or
     * concatenating the object will not use it. Fields are written in the order firmware,
     * revision, product name, serial number, handle and open flag, each ended by CRLF except the
     * last. A null field is written as the text null.
     */
    public String ToString() {
        String DevDescr = "";
        DevDescr += this.GetFirmwareVersion() + "\r\n";
        DevDescr += this.GetDeviceRevision() + "\r\n";
        DevDescr += this.GetProductName() + "\r\n";
        DevDescr += this.GetSerialNumber() + "\r\n";
        DevDescr += this.GetHandle() + "\r\n";
        DevDescr += this.GetIsHandleOpened();
        return DevDescr;
    }

}
