/*
 * Maps each resource type to a lowercase string id and back; getById compares the id against each
 * constant's string and returns null for null or unmatched ids.
 */
package de.brilaro.cewe.xtci.enums;

public enum ReloadableResourceType {

   Sitemap("sitemap"), Logo("logo"), Vacation("vacation");

   private final String id;

   private ReloadableResourceType(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }

   public static ReloadableResourceType getById(String id) {
      if (Sitemap.id.equals(id)) {
         return Sitemap;
      } else if (Logo.id.equals(id)) {
         return Logo;
      } else if (Vacation.id.equals(id)) {
         return Vacation;
      }
      return null;
   }

}
