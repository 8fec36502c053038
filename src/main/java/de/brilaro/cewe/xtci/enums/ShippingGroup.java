package de.brilaro.cewe.xtci.enums;

import de.brilaro.core.collections.Collections;

import java.util.List;

/**
 * The available ShippingGroups to define the shipping method for a certain shippable item. Each shipping group differs
 * a certain type of product group.
 *
 */
public enum ShippingGroup {

   /**
    * Digitially printed photo product
    */
   DIGITALPHOTO(1),

   /**
    * May contain poster, photo albums and the like. If you're unsure about a product, use the PPI directly from the
    * product catalog.
    */
   POSTER(3),

   /**
    * May contain giftbox articles, photo calendar and the like.
    */
   GIFT(4),

   /**
    * May contain photo books articles
    */
   PHOTOBOOK(5),

   /**
    * May contain desktop and wall calendar articles
    */
   CALENDAR(6),

   /**
    * May contain any type of Postcard product. i.e. Postcard, Framed postcard set, Postcard flipbook
    */
   POSTCARD(7),

   /**
    * May contain decoration articles, like photo mug, fabrick cushion, coaster.
    */
   DECORATION(10),

   GREETING_CARD(13),

   /**
    * Not any valid product anymore
    */
   PREMIUMPHOTO(18),

   ON_SITE(23),

   /**
    * The ids are not contiguous, and lookup goes through the id, so adding a constant only needs a
    * unique id.
    */
   ;

   private final int id;

   private ShippingGroup(int id) {
      this.id = id;
   }

   public int getId() {
      return id;
   }

   /**
    * Returns null for an id without a constant; fromId delegates here.
    */
   public static ShippingGroup getGroupById(int id) {
      for (ShippingGroup group : ShippingGroup.values()) {
         if (group.id == id) {
            return group;
         }
      }
      return null;
   }

   public static ShippingGroup fromId(int id) {
      return getGroupById(id);
   }

   public static List<ShippingGroup> all() {
      // Built from values(), so the list follows the declaration order of the constants.
      return Collections.asList(ShippingGroup.values());
   }
}
