package de.brilaro.cewe.xtci.enums;

/**
 * Avaiable paymentmethods. Not all of them are available for all countries.
 *
 */
public enum PaymentMethod {
   /**
    * Bezahlung im Shop
    */
   PAYMENT_AT_STORE(0, false),

   /**
    * Kreditkartendaten (erfordert gesicherte Verbindung!)
    */
   CREDIT_CARD(1, true),

   /**
    * Bankverbindung (erfordert gesicherte Verbindung!)
    */
   DEBIT_NOTE(2, true),

   /**
    * Rechnung
    */
   BILL(3, false),

   /**
    * Externe Zahlung
    */
   EXTERNAL(4, false),

   /**
    * Zahlung bei Abholung
    */
   CASH_ON_DELIVERY(8, false),

   /**
    * Online-Überweisung
    */
   ONLINE_TRANSFER(9, true),

   PAYPAL(14, true),

   PAYU(16, true),

   TRUSTLY(17, true),

   SOFORTUEBERWEISUNG(18, true),

   BRAZILIANCHECKCARD(19, true),

   PAYROLL(21, false),

   PAYDIREKT(24, true),

   MOBILE_PAY(30, true);

   /**
    * Id der Zahlungsmethode
    */
   private final int id;

   /**
    * True for methods that need extra form input, per isFormbased.
    */
   private final boolean formbased;

   private PaymentMethod(int id, boolean formbased) {
      this.id = id;
      this.formbased = formbased;
   }

   public int getId() {
      return id;
   }

   /**
    * Returns true if this paymentmethod additionally requires login information.
    *
    */
   public boolean isFormbased() {
      return formbased;
   }

   /**
    * Linear search over all constants. The ids are not contiguous (0 to 4, then 8, 9, 14 and so
    * on), so they cannot be used as an array index; an unknown id returns null.
    */
   public static PaymentMethod fromId(int id) {
      for (PaymentMethod method : PaymentMethod.values()) {
         if (method.id == id) {
            return method;
         }
      }
      return null;
   }

}
