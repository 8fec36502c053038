/*
 * Carries the client environment statistics sent with a session as a session_statistics element,
 * whose twenty values are all string attributes. It converts both ways with
 * XTCIClientData.Statistics: one constructor copies each value in, and asStatistics builds a new
 * Statistics from the same twenty values. The typed setters format numbers and sizes into the
 * string form that the attributes hold. The plain string setters store text unchanged.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.xml.serializer.reflection.*;
import java.util.Date;

@Root(name = "session_statistics")
public class SessionStatistics implements java.io.Serializable {

    @Attribute(name = "affiliate_id")
    protected String affiliateId;

    @Attribute(name = "software_source")
    protected String softwareSource;

    @Attribute(name = "distribution_channel")
    protected String distributionChannel;

    @Attribute(name = "device")
    protected String device;

    /**
     * Field names keep their capitals, such as OS or RAM. The XML attribute names come from the
     * annotations, not from these names.
     */
    @Attribute(name = "os")
    protected String OS;

    @Attribute(name = "os_version")
    protected String OSVersion;

    @Attribute(name = "os_arch")
    protected String OSArch;

    @Attribute(name = "client_arch")
    protected String clientArch;

    @Attribute(name = "screen_resolution")
    protected String screenResolution;

    @Attribute(name = "cpu_name")
    protected String CPUName;

    @Attribute(name = "cpu_cores")
    protected String CPUCores;

    @Attribute(name = "cpu_speed")
    protected String CPUSpeed;

    /**
     * Holds a byte count as decimal text when set through setRAM(long).
     */
    @Attribute(name = "ram")
    protected String RAM;

    @Attribute(name = "free_disk_space")
    protected String freeDiskSpace;

    @Attribute(name = "startup_counter")
    protected String startupCounter;

    @Attribute(name = "shutdown_counter")
    protected String shutdownCounter;

    @Attribute(name = "install_date")
    protected String installDate;

    @Attribute(name = "last_update")
    protected String lastUpdate;

    @Attribute(name = "screen_points")
    protected String screenPoints;

    @Attribute(name = "screen_dpi")
    protected String screenDPI;

    /**
     * Leaves every attribute null, for filling through the setters.
     */
    public SessionStatistics() {
    }

    public SessionStatistics(XTCIClientData.Statistics s) {
        // A null source leaves every value null, the same state the empty constructor gives.
        if (s == null) {
            return;
        }
        // Values are copied one by one as strings; nothing is parsed or checked.
        affiliateId = s.getAffiliateId();
        softwareSource = s.getSoftwareSource();
        distributionChannel = s.getDistributionChannel();
        device = s.getDevice();
        OS = s.getOs();
        OSVersion = s.getOsVersion();
        OSArch = s.getOsArch();
        clientArch = s.getClientArch();
        screenResolution = s.getScreenResolution();
        CPUName = s.getCpuName();
        CPUCores = s.getCpuCores();
        CPUSpeed = s.getCpuSpeed();
        RAM = s.getRam();
        freeDiskSpace = s.getFreeDiskspace();
        startupCounter = s.getStartupCounter();
        shutdownCounter = s.getShutdownCounter();
        installDate = s.getInstallDate();
        lastUpdate = s.getLastUpdate();
        screenPoints = s.getScreenPoints();
        screenDPI = s.getScreenDpi();
    }

    public XTCIClientData.Statistics asStatistics() {
        // The arguments are positional, so their order must stay in step with the Statistics
        // constructor. Swapping two of them would still compile but would mix up the values. A
        // round trip through the copying constructor and this method keeps all twenty values in
        // place.
        return new XTCIClientData.Statistics(affiliateId, softwareSource, distributionChannel, device, OS, OSVersion,
                OSArch, clientArch, screenResolution, CPUName, CPUCores, CPUSpeed, RAM, freeDiskSpace, startupCounter,
                shutdownCounter, installDate, lastUpdate, screenPoints, screenDPI);
    }

    public void setScreenDPI(double dpi) {
        // String.valueOf uses Java's double form, so 96 becomes "96.0" and 1.5 stays "1.5".
        this.screenDPI = String.valueOf(dpi);
    }

    public void setScreenResolution(int width, int height) {
        // Joins the two numbers with a lowercase x, so 1920 and 1080 give "1920x1080".
        this.screenResolution = width + "x" + height;
    }

    public void setScreenPoints(int width, int height) {
        // Uses the same width x height form as the resolution, so 1280 and 800 give "1280x800".
        this.screenPoints = width + "x" + height;
    }

    public void setCPUCores(int cores) {
        this.CPUCores = String.valueOf(cores);
    }

    public void setRAM(long bytes) {
        // Stores plain decimal bytes with no unit conversion, so 8589934592 is stored as
        // "8589934592".
        this.RAM = String.valueOf(bytes);
    }

    public void setFreeDiskSpace(long bytes) {
        // Uses the same decimal byte text as setRAM(long). A negative value is stored as given.
        this.freeDiskSpace = String.valueOf(bytes);
    }

    public String getAffiliateId() {
        return affiliateId;
    }

    public void setAffiliateId(String affiliateId) {
        this.affiliateId = affiliateId;
    }

    public String getSoftwareSource() {
        return softwareSource;
    }

    public void setSoftwareSource(String softwareSource) {
        this.softwareSource = softwareSource;
    }

    public String getDistributionChannel() {
        return distributionChannel;
    }

    public void setDistributionChannel(String distributionChannel) {
        this.distributionChannel = distributionChannel;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }

    public String getOSArch() {
        return OSArch;
    }

    public void setOSArch(String OSArch) {
        this.OSArch = OSArch;
    }

    public String getClientArch() {
        return clientArch;
    }

    public void setClientArch(String clientArch) {
        this.clientArch = clientArch;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    /**
     * Stores the text as given, with no check that it follows the width x height form of the int
     * overload.
     */
    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public String getCPUName() {
        return CPUName;
    }

    public void setCPUName(String CPUName) {
        this.CPUName = CPUName;
    }

    public String getCPUCores() {
        return CPUCores;
    }

    public void setCPUCores(String CPUCores) {
        this.CPUCores = CPUCores;
    }

    public String getCPUSpeed() {
        return CPUSpeed;
    }

    public void setCPUSpeed(String CPUSpeed) {
        this.CPUSpeed = CPUSpeed;
    }

    public String getRAM() {
        return RAM;
    }

    public void setRAM(String RAM) {
        this.RAM = RAM;
    }

    public String getFreeDiskSpace() {
        return freeDiskSpace;
    }

    public void setFreeDiskSpace(String freeDiskSpace) {
        this.freeDiskSpace = freeDiskSpace;
    }

    public String getStartupCounter() {
        return startupCounter;
    }

    public void setStartupCounter(String startupCounter) {
        this.startupCounter = startupCounter;
    }

    public String getShutdownCounter() {
        return shutdownCounter;
    }

    public void setShutdownCounter(String shutdownCounter) {
        this.shutdownCounter = shutdownCounter;
    }

    public String getInstallDate() {
        return installDate;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getScreenPoints() {
        return screenPoints;
    }

    public void setScreenPoints(String screenPoints) {
        this.screenPoints = screenPoints;
    }

    public String getScreenDPI() {
        return screenDPI;
    }

    public void setScreenDPI(String screenDPI) {
        this.screenDPI = screenDPI;
    }

}
