/*
 * Holds an immutable description of a calling client: key account, client id, name, version,
 * locale, input source and a Statistics snapshot of device and install data. Static factories fill
 * in defaults: create sets the input source to INTERNET and uses empty statistics, and createTest
 * also fixes the client id, name and version. XTCIClientDataBuilder is the mutable route; it keeps
 * SessionStatistics and converts it with asStatistics in build, which then calls createFully.
 * equals and hashCode cover every field, including the nested statistics, so instances compare by
 * value.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.model.SessionStatistics;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * The Client metadata.<br>
 * Test instances are created by {@link XTCIClientData#createTest}.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public final class XTCIClientData
{
   // CLIENT_ID is CLIENT_ID_MKV, 55, and both createTest overloads use it as the client id.
   private static final int CLIENT_ID_MKV = 55;
   private static final int CLIENT_ID_EKV = 79;
   private static final int CLIENT_ID     = CLIENT_ID_MKV;

   // Public and not final, so any code can reassign it; createTest reads it on each call, so a
   // change affects only instances created afterwards.
   public static String TEST_VERSION = "3.0.0";

   // All fields are final and set once by the private constructor without null checks, so name,
   // version, locale, input source and statistics can be null when built through createFully or
   // the builder.
   private final int            keyaccountId;
   private final int            clientId;
   private final String         clientName;
   private final String         clientVersion;
   private final Locale         locale;
   private final InputSource    inputSource;
   private final Statistics     statistics;

   private XTCIClientData(int keyaccountId, int clientId, String clientName, String clientVersion, Locale locale, InputSource inputSource, Statistics statistics)
   {
      this.keyaccountId = keyaccountId;
      this.clientId = clientId;
      this.clientName = clientName;
      this.clientVersion = clientVersion;
      this.locale = locale;
      this.inputSource = inputSource;
      this.statistics = statistics;
   }

   // Delegates to create, so the result has input source INTERNET, empty statistics and the JVM
   // default locale read at call time.
   public static XTCIClientData createTest(int keyaccountId)
   {
      return create(keyaccountId, CLIENT_ID, "wdy-test", TEST_VERSION, Locale.getDefault());
   }

   // Same as the int overload but takes the id from keyaccount.getId(), so a null keyaccount
   // throws NullPointerException.
   public static XTCIClientData createTest(XTCIKeyaccount keyaccount)
   {
      return create(keyaccount.getId(), CLIENT_ID, "wdy-test", TEST_VERSION, Locale.getDefault());
   }

   // The input source is always INTERNET here, and statistics come from Statistics.createEmpty,
   // whose installDate and lastUpdate are "0" while every other statistic is null.
   public static XTCIClientData create(int keyaccountId, int clientId, String clientName, String clientVersion, Locale locale)
   {
      return new XTCIClientData(keyaccountId, clientId, clientName, clientVersion, locale, InputSource.INTERNET, Statistics.createEmpty());
   }

   // Locale.getDefault() is evaluated on each call, so a changed default locale shows up only in
   // later instances.
   public static XTCIClientData createWithDefaultLocale(int keyaccountId, int clientId, String clientName, String clientVersion)
   {
      return create(keyaccountId, clientId, clientName, clientVersion, Locale.getDefault());
   }

   // The only factory that lets the caller choose inputSource and statistics; the builder's build
   // also ends here.
   public static XTCIClientData createFully(int keyaccountId, int clientId, String clientName, String clientVersion, Locale locale, InputSource inputSource, Statistics statistics)
   {
      return new XTCIClientData(keyaccountId, clientId, clientName, clientVersion, locale, inputSource, statistics);
   }

   public int getKeyaccountId()
   {
      return keyaccountId;
   }

   public int getClientId()
   {
      return clientId;
   }

   public String getClientName()
   {
      return clientName;
   }

   public String getClientVersion()
   {
      return clientVersion;
   }

   public Locale getLocale()
   {
      return locale;
   }

   public Statistics getStatistics()
   {
      return statistics;
   }

   public InputSource getInputSource()
   {
      return inputSource;
   }

   // Compares the ints with != and the objects with Objects.equals, so two null fields count as
   // equal; inputSource is compared by reference.
   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      XTCIClientData that = (XTCIClientData) o;

      if (keyaccountId != that.keyaccountId) return false;
      if (clientId != that.clientId) return false;
      if (!Objects.equals(clientName, that.clientName))
         return false;
      if (!Objects.equals(clientVersion, that.clientVersion))
         return false;
      if (!Objects.equals(locale, that.locale)) return false;
      if (inputSource != that.inputSource) return false;
      return Objects.equals(statistics, that.statistics);
   }

   @Override
   public int hashCode()
   {
      // Hashes the same seven fields that equals compares, which keeps the two consistent.
      return Objects.hash(keyaccountId, clientId, clientName, clientVersion, locale, inputSource, statistics);
   }

   @Override
   public String toString()
   {
      return "XTCIClientData{" + "keyaccountId=" + keyaccountId + ", clientId=" + clientId + ", clientName='" + clientName + '\'' + ", clientVersion='" + clientVersion + '\'' +
                  ", locale=" + locale + ", inputSource=" + inputSource + ", statistics=" + statistics + '}';
   }

   // A mutable builder whose field setters return void; only setStatistics returns the builder for
   // chaining. It keeps statistics as SessionStatistics and converts them in build.
   public static class XTCIClientDataBuilder
   {
      private int              keyaccountId;
      private int              clientId;
      private String           clientName;
      private String           clientVersion;
      private Locale           locale;
      private InputSource      inputSource;
      private SessionStatistics statistics;

      public XTCIClientDataBuilder()
      {
      }

      /**
       * Takes every field from prefilledData and wraps its Statistics in a new SessionStatistics;
       * prefilledData must not be null.
       */
      public XTCIClientDataBuilder(XTCIClientData prefilledData)
      {
         this.keyaccountId = prefilledData.getKeyaccountId();
         this.clientId = prefilledData.getClientId();
         this.clientName = prefilledData.getClientName();
         this.clientVersion = prefilledData.getClientVersion();
         this.locale = prefilledData.getLocale();
         this.inputSource = prefilledData.getInputSource();
         this.statistics = new SessionStatistics(prefilledData.getStatistics());
      }

      /**
       * Nothing is validated: with no setter called, build yields keyaccountId 0, clientId 0 and a
       * null name, version, locale and inputSource. create, by contrast, sets the input source to
       * INTERNET.
       */
      public XTCIClientData build()
      {
         // A missing statistics object is replaced by a new SessionStatistics stored in the
         // builder field, so later build and getStatistics calls see that same object.
         if ( statistics == null )
         {
            statistics = new SessionStatistics();
         }
         return createFully(keyaccountId, clientId, clientName, clientVersion, locale, inputSource, statistics.asStatistics());
      }

      /**
       * Accepts null, which build then replaces with a fresh SessionStatistics.
       */
      public XTCIClientDataBuilder setStatistics(SessionStatistics stat)
      {
         statistics = stat;
         return this;
      }

      /**
       * Returns the builder's own SessionStatistics, or null if none was set and build has not run
       * yet.
       */
      public SessionStatistics getStatistics()
      {
         return statistics;
      }

      public void setKeyaccountId(int keyaccountId)
      {
         this.keyaccountId = keyaccountId;
      }

      public void setClientId(int clientId)
      {
         this.clientId = clientId;
      }

      public void setClientName(String clientName)
      {
         this.clientName = clientName;
      }

      public void setClientVersion(String clientVersion)
      {
         this.clientVersion = clientVersion;
      }

      public void setLocale(Locale locale)
      {
         this.locale = locale;
      }

      public void setInputSource(InputSource inputSource)
      {
         this.inputSource = inputSource;
      }
   }

   /**
    * Client statistics.
    */
   public static class Statistics implements Serializable
   {
      /**
       * Every statistic, including counters, sizes and dates, is held as a String; all are final,
       * so an instance cannot change after construction.
       */
      private final String softwareSource;
      private final String distributionChannel;
      private final String device;
      private final String os;
      private final String osVersion;
      private final String osArch;
      private final String clientArch;
      private final String screenResolution;
      private final String cpuName;
      private final String cpuCores;
      private final String cpuSpeed;
      private final String ram;
      private final String freeDiskspace;
      private final String startupCounter;
      private final String shutdownCounter;
      private final String installDate;
      private final String lastUpdate;
      private final String screenPoints;
      private final String screenDpi;
      private final String affiliateId;

      /**
       * The parameter order differs from the field order: affiliateId comes first, then the
       * remaining nineteen fields in declaration order from softwareSource to screenDpi.
       */
      public Statistics(String affiliateId, String softwareSource, String distributionChannel, String device, String os, String osVersion, String osArch, String clientArch,
            String screenResolution, String cpuName, String cpuCores, String cpuSpeed, String ram, String freeDiskspace, String startupCounter, String shutdownCounter, String installDate,
            String lastUpdate, String screenPoints, String screenDpi)
      {
         this.affiliateId = affiliateId;
         this.softwareSource = softwareSource;
         this.distributionChannel = distributionChannel;
         this.device = device;
         this.os = os;
         this.osVersion = osVersion;
         this.osArch = osArch;
         this.clientArch = clientArch;
         this.screenResolution = screenResolution;
         this.cpuName = cpuName;
         this.cpuCores = cpuCores;
         this.cpuSpeed = cpuSpeed;
         this.ram = ram;
         this.freeDiskspace = freeDiskspace;
         this.startupCounter = startupCounter;
         this.shutdownCounter = shutdownCounter;
         this.installDate = installDate;
         this.lastUpdate = lastUpdate;
         this.screenPoints = screenPoints;
         this.screenDpi = screenDpi;
      }

      /**
       * Delegates to sessionStatistics.asStatistics(), so a null argument throws
       * NullPointerException.
       */
      public static Statistics create(SessionStatistics sessionStatistics)
      {
         return sessionStatistics.asStatistics();
      }

      /**
       * Of the twenty positional arguments, the first sixteen (affiliateId through
       * shutdownCounter) are null. The seventeenth and eighteenth set installDate and lastUpdate
       * to "0", and screenPoints and screenDpi stay null.
       */
      public static Statistics createEmpty()
      {
         return new Statistics(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "0","0", null, null);
      }

      public String getAffiliateId()
      {
         return affiliateId;
      }

      public String getClientArch()
      {
         return clientArch;
      }

      public String getCpuCores()
      {
         return cpuCores;
      }

      public String getCpuName()
      {
         return cpuName;
      }

      public String getCpuSpeed()
      {
         return cpuSpeed;
      }

      public String getDevice()
      {
         return device;
      }

      public String getDistributionChannel()
      {
         return distributionChannel;
      }

      public String getFreeDiskspace()
      {
         return freeDiskspace;
      }

      public String getInstallDate()
      {
         return installDate;
      }

      public String getLastUpdate()
      {
         return lastUpdate;
      }

      public String getOs()
      {
         return os;
      }

      public String getOsArch()
      {
         return osArch;
      }

      public String getOsVersion()
      {
         return osVersion;
      }

      public String getRam()
      {
         return ram;
      }

      public String getScreenDpi()
      {
         return screenDpi;
      }

      public String getScreenPoints()
      {
         return screenPoints;
      }

      public String getScreenResolution()
      {
         return screenResolution;
      }

      public String getShutdownCounter()
      {
         return shutdownCounter;
      }

      public String getSoftwareSource()
      {
         return softwareSource;
      }

      public String getStartupCounter()
      {
         return startupCounter;
      }

      /**
       * Compares all twenty fields with Objects.equals, so two results of createEmpty are equal;
       * this lets XTCIClientData instances made by create with identical arguments compare equal.
       */
      @Override
      public boolean equals(Object o)
      {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         Statistics that = (Statistics) o;

         if (!Objects.equals(softwareSource, that.softwareSource))
            return false;
         if (!Objects.equals(distributionChannel, that.distributionChannel))
            return false;
         if (!Objects.equals(device, that.device))
            return false;
         if (!Objects.equals(os, that.os)) return false;
         if (!Objects.equals(osVersion, that.osVersion))
            return false;
         if (!Objects.equals(osArch, that.osArch)) return false;
         if (!Objects.equals(clientArch, that.clientArch))
            return false;
         if (!Objects.equals(screenResolution, that.screenResolution))
            return false;
         if (!Objects.equals(cpuName, that.cpuName))
            return false;
         if (!Objects.equals(cpuCores, that.cpuCores))
            return false;
         if (!Objects.equals(cpuSpeed, that.cpuSpeed))
            return false;
         if (!Objects.equals(ram, that.ram)) return false;
         if (!Objects.equals(freeDiskspace, that.freeDiskspace))
            return false;
         if (!Objects.equals(startupCounter, that.startupCounter))
            return false;
         if (!Objects.equals(shutdownCounter, that.shutdownCounter))
            return false;
         if (!Objects.equals(installDate, that.installDate))
            return false;
         if (!Objects.equals(lastUpdate, that.lastUpdate))
            return false;
         if (!Objects.equals(screenPoints, that.screenPoints))
            return false;
         if (!Objects.equals(screenDpi, that.screenDpi))
            return false;
         return Objects.equals(affiliateId, that.affiliateId);
      }

      @Override
      public int hashCode()
      {
         // Hashes the same twenty fields that equals checks.
         return Objects.hash(softwareSource, distributionChannel, device, os, osVersion, osArch, clientArch, screenResolution, cpuName, cpuCores, cpuSpeed, ram, freeDiskspace, startupCounter,
               shutdownCounter, installDate, lastUpdate, screenPoints, screenDpi, affiliateId);
      }

      @Override
      public String toString()
      {
         // Each value is wrapped in single quotes, so a null field prints as 'null'.
         return "Statistics{" + "softwareSource='" + softwareSource + '\'' + ", distributionChannel='" + distributionChannel + '\'' + ", device='" + device + '\'' + ", os='" + os + '\'' +
                     ", osVersion='" + osVersion + '\'' + ", osArch='" + osArch + '\'' + ", clientArch='" + clientArch + '\'' + ", screenResolution='" + screenResolution + '\'' + ", cpuName='" +
                     cpuName + '\'' + ", cpuCores='" + cpuCores + '\'' + ", cpuSpeed='" + cpuSpeed + '\'' + ", ram='" + ram + '\'' + ", freeDiskspace='" + freeDiskspace + '\'' +
                     ", startupCounter='" + startupCounter + '\'' + ", shutdownCounter='" + shutdownCounter + '\'' + ", installDate='" + installDate + '\'' + ", lastUpdate='" + lastUpdate + '\'' +
                     ", screenPoints='" + screenPoints + '\'' + ", screenDpi='" + screenDpi + '\'' + ", affiliateId='" + affiliateId + '\'' + '}';
      }
   }
}
