package de.brilaro.cewe.xtci;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Contains the data that is required by the XTCIClient to communicate with the server.
 *
 */
public final class XTCIServerData implements Serializable {

   private static final long serialVersionUID = -3735007173325358979L;

   /**
    * xtci live server
    */
   private static final String URL_LIVE = "https://live.orders.example/xtci2.3/controller";

   private static final String URL_LIVE_DTD = "https://live.orders.example/xtci2.3/dtd";

   /**
    * xtci for stage
    */
   private static final String URL_TEST = "https://test.orders.example/xtci2.3/controller";

   private static final String URL_TEST_DTD = "https://test.orders.example/xtci2.3/dtd";

   /**
    * if the connection to the server is secured
    */
   private final boolean https;

   /**
    * the address of the photo print server
    */
   private final URL url;

   /**
    * the address of the dtds of the server
    */
   private final URL dtdUrl;

   /**
    * The https flag is stored separately from the URL and is part of equals and hashCode.
    */
   private XTCIServerData(final boolean https, URL url, URL dtdUrl) {
      this.https = https;
      this.url = url;
      this.dtdUrl = dtdUrl;
   }

   public static XTCIServerData create(URL url, URL dtdUrl) {
      boolean https = url.toString().toLowerCase().startsWith("https");
      return new XTCIServerData(https, url, dtdUrl);
   }

   public static XTCIServerData createLive() {
      try {
         return new XTCIServerData(true, new URL(URL_LIVE), new URL(URL_LIVE_DTD));
      } catch (MalformedURLException e) {
         // The live and test URLs are fixed constants, so a MalformedURLException here means the
         // constants themselves are broken. It is rethrown as an unchecked error rather than a
         // checked exception.
         throw new InternalError();
      }
   }

   public static XTCIServerData createTest() {
      try {
         // The system properties xtci.test.url / xtci.test.dtd point the test server at another one (e.g. a local stand-in).
         return create(new URL(System.getProperty("xtci.test.url", URL_TEST)), new URL(System.getProperty("xtci.test.dtd", URL_TEST_DTD)));
      } catch (MalformedURLException e) {
         throw new InternalError();
      }
   }

   /**
    * Checks, if the api is the live api
    *
    */
   public boolean isLive() {
      // Compares the URL text with the live constant, so a URL created with create() counts as
      // live only if its string is exactly equal, including case and any trailing slash.
      return getUrl().toString().equals(URL_LIVE);
   }

   public boolean isHttps() {
      return https;
   }

   public URL getUrl() {
      return url;
   }

   public URL getDtdUrl() {
      return dtdUrl;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // The URL hash codes come from java.net.URL. Its equals and hashCode may resolve host names,
      // so these calls can block on the network.
      result = prime * result + ((dtdUrl == null) ? 0 : dtdUrl.hashCode());
      result = prime * result + (https ? 1231 : 1237);
      result = prime * result + ((url == null) ? 0 : url.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      XTCIServerData other = (XTCIServerData)obj;
      if (dtdUrl == null) {
         if (other.dtdUrl != null) {
            return false;
         }
      } else if (!dtdUrl.equals(other.dtdUrl)) {
         return false;
      }
      if (https != other.https) {
         return false;
      }
      if (url == null) {
         if (other.url != null) {
            return false;
         }
      } else if (!url.equals(other.url)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "XTCIServerData [https=" + https + ", url=" + url + ", dtdUrl=" + dtdUrl + "]";
   }
}
