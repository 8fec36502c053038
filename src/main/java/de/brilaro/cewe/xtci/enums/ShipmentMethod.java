package de.brilaro.cewe.xtci.enums;

/**
 * Available shipment methods. Not all of them are available for all countries. NOTE: This enum class is temporary,
 * it's content should be replaced by enums that are absolutely country specific.
 *
 */
public enum ShipmentMethod {

   /**
    * Standard Deliverymethod
    */
   STANDARD_DELIVERY(0, false),

   /**
    * Delivery and pick up at hermes partner shops
    */
   HERMES_SHOP(92, true),

   /**
    * Delivery and pick up at dhl packstation
    */
   DHL_PACKSTATION(96, true),

   /**
    * Delivery and pick up at swipbox packstation
    */
   SWIP_BOX(98, true),

   /**
    * Delivery and pick up at postoffice of mondial relay
    */
   MONDIAL_RELAY(103, true),

   /**
    * Pick up at postoffice
    */
   POST_OFFICE(105, true),

   /**
    * Pick up at work place (only available for employees of internal partners)
    */
   WORKING_PLACE(140, false),

   /**
    * DE-only, currently
    */
   PPL_HOME(50, false),

   /**
    * DE-only currently
    */
   PPL_PICKUP(97, true),

   /**
    * Foxpost delivery and pickup points in Hungary.
    */
   FOXPOST(106, true),

   /**
    * Delivery only at colisprive relay point (only for French digital apps)
    */
   COLIS_PRIVE_RELAIS(108, true),

   /**
    * Colis privee delivery plattform
    */
   ABRICOLIS(109, true),

   /**
    * only dtd-api
    */
   UPS_POLAND(240, false),

   /**
    * only dtd-api
    */
   DHL_POLAND(250, false),

   /**
    * only xsd-api
    */
   DPD_AUSTRIA(270, false),

   /**
    * only xsd-api
    */
   POST_AT(280, false),

   /**
    * Bpost, available in Belgium
    */
   BPOST(110, true),

   /**
    * Slovakia only
    */
   DPD_SLOVAKIA(260, false),
   /**
    * The ids are not in order and not contiguous; lookup is by id, never by ordinal, so constants
    * may be added anywhere in the list.
    */
   ;

   private final int id;

   private final boolean arePickupPointsAvailable;

   private ShipmentMethod(int id, boolean arePickupPointsAvailable) {
      this.id = id;
      this.arePickupPointsAvailable = arePickupPointsAvailable;
   }

   public int getId() {
      return id;
   }

   /**
    * Tells whether this method delivers to pickup points.
    */
   public boolean arePickupPointsAvailable() {
      return arePickupPointsAvailable;
   }

   /**
    * Returns the first constant with that id or null when there is none; each id must stay unique
    * or later duplicates become unreachable. fromId is an alias for this method.
    */
   public static ShipmentMethod getById(int id) {
      for (ShipmentMethod method : values()) {
         if (method.getId() == id) {
            return method;
         }
      }
      return null;
   }

   public static ShipmentMethod fromId(int id) {
      return getById(id);
   }

}
