package de.brilaro.cewe.xtci.enums;

/**
 * Double Optin Type
 *
 */
public enum DOI {
   /**
    * keine Bestätigung des Accounts notwendig
    */
   NONE("none"),

   /**
    * E-Mail mit Hash-Wert zur Bestätigung des Accounts
    */
   SENDHASH("sendhash");

   private final String id;

   private DOI(String id) {
      this.id = id;
   }

   public String getId() {
      return id;
   }

   /**
    * Matches the lower-case ids exactly; an unknown id or null returns null instead of throwing.
    */
   public static DOI getDOIById(String id) {
      if (NONE.id.equals(id)) {
         return NONE;
      } else if (SENDHASH.id.equals(id)) {
         return SENDHASH;
      }
      return null;
   }

}
