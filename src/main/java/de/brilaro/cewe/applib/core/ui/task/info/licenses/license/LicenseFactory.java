/*
 * Turns a license URL into a readable license name through a fixed table of exact URL matches. A
 * null URL is reported as a custom license, and any URL not in the table is returned unchanged.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

/**
 * Create a license string from a license url. If we do not know the actual license name we return the license url again.
 */
public class LicenseFactory {

   public static String getStringLicense(String licenseUrl) {

      // Null is checked first, so the equals calls below are never made on null.
      if (licenseUrl == null) {
         return "Custom license";
      }
      if(licenseUrl.equals("http://brilaro.com")) {
         return "WDY License";
      } else if (licenseUrl.equals("http://www.apache.org/licenses/LICENSE-2.0")) {
         return "Apache License, Version 2.0";
      } else if (licenseUrl.equals("http://opensource.org/licenses/MIT")) {
         return "MIT license";
      } else if (licenseUrl.equals("https://www.mozilla.org/en-US/MPL/1.1/")) {
         return "Mozilla Public License, Version 1.1";
      } else if (licenseUrl.equals("http://opensource.org/licenses/eclipse-1.0.php")) {
         return "Eclipse Public License, Version 1.0";
      } else if (licenseUrl.equals("http://files.brilaro.de/cewe/license/will-agreement.html")) {
         return "WILL Standard SDK License";
      } else if (licenseUrl.equals("https://creativecommons.org/licenses/by/4.0/")) {
         return "CC-BY 4.0";
      } else if (licenseUrl.equals("https://www.gnu.org/licenses/old-licenses/lgpl-2.1.txt")) {
         return "GNU Lesser General Public License";
      } else if(licenseUrl.equals("https://github.com/ianlancetaylor/libbacktrace/blob/master/LICENSE")) {
         return "BSD License";
      }

      else return licenseUrl;
   }
}
