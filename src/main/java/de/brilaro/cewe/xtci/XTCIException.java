/*
 * Carries a server-side refusal as an exception: the response constructor pulls the error text,
 * error code and coupon code out of the response head, and the static helpers then classify any
 * Throwable by walking its cause chain for XTCIException instances whose code matches. isException
 * is the shared matcher that isNetworkException and isCouponException build on.
 * getResponseFromThrowable returns the stored response of the first match, while isKnownException
 * looks only at the given throwable itself. Instances created without a response keep a null
 * response and coupon code, and keep code 0 unless one is passed in.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.core.lang.Objects;

import java.util.concurrent.TimeoutException;

/**
 * An instance of this class is thrown if the communication with the PPI server was successful, but the server denied
 * the desired action. The concrete reason is in the errorcode.
 *
 */
public class XTCIException extends CodeException {

   private static final long serialVersionUID = 1197590697424380625L;

   public static final int XTCI_1_CLIENT_DISABLED = 1;

   public static final int XTCI_2_USERNOTEXISTSORINACTIVE = 2;

   public static final int XTCI_5_EMAILADDRESS_ISINVALID = 5;

   public static final int XTCI_10_DUPLICATE_ORDER = 10;

   public static final int XTCI_26_ERROR_RECEIVING_UPLOAD = 26;

   public static final int XTCI_32_CURRENTLY_ALREADY_UPLOADING_POSITION = 32;

   public static final int XTCI_49_ALREADY_LOGGED_IN = 49;

   public static final int XTCI_64_COUPON_ALREADY_ENTERED = 64;

   public static final int XTCI_65_COUPONS_CANNOT_BE_COMBINED = 65;

   public static final int XTCI_66_COUPON_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD = 66;

   public static final int XTCI_67_COUPON_NOT_VALID_FOR_CURRENT_CLIENT = 67;

   public static final int XTCI_68_USERALREADYEXISTS = 68;

   public static final int XTCI_70_COUPON_NOT_AVAILABLE = 70;

   public static final int XTCI_71_COUPON_NEEDS_MINIMUM_QUANITY = 71;

   public static final int XTCI_72_COUPON_ALREADY_EXPIRED = 72;

   public static final int XTCI_73_COUPON_NEEDS_MINIMUM_VALUE = 73;

   public static final int XTCI_74_COUPON_NOT_VALID_FOR_CURRENT_ARTICLES = 74;

   public static final int XTCI_75_COUPON_ONLY_VALID_FOR_NEW_CUSTOMERS = 75;

   public static final int XTCI_76_COUPON_ALREADY_SENT = 76;

   public static final int XTCI_77_COUPON_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE = 77;

   public static final int XTCI_78_COUPON_ONLY_VALID_FOR_EXISTING_CUSTOMERS = 78;

   public static final int XTCI_79_COUPON_ALREADY_CASHED = 79;

   public static final int XTCI_80_SECANSWERISWRONG = 80;

   public static final int XTCI_81_NPWD_USERDOESNOTEXIST = 81;

   public static final int XTCI_93_LOGIN_NOT_FOUND = 93;

   public static final int XTCI_96_INVALID_SHIPMENT_METHOD = 96;

   public static final int XTCI_508_PRICE_DOES_NOT_EXIST_FOR_PARTNER_AND_DELIVERY_TYPE = 508;

   public static final int XTCI_534_NO_MATCHING_PRODUCT_PRICES_FOR_ONLINE_PARTNER = 534;

   public static final int XTCI_1005_NO_SERVERS = 1005;

   /**
    * Stays 0 when a constructor without a response or code is used; since isKnownException rejects
    * codes at or below 0, such exceptions never count as known.
    */
   protected int mErrorcode;

   protected String mCouponCode;

   protected XTCIResponse mXTCIResponse;

   /**
    * The response and its head, error text and error code are dereferenced unchecked, so each must
    * be present. Message example: error text "Coupon expired", code 72 and request null give
    * "Coupon expired ErrorCode: 72"; a non-null request appends " Request was: " plus the request.
    */
   public XTCIException(XTCIResponse xtciResponse, String request) {
      super(xtciResponse.getHead().getErrortext().getValue()
            + " ErrorCode: "
            + xtciResponse.getHead().getErrorcode().getValue()
            + (request != null ? " Request was: " + request : ""));
      mErrorcode = xtciResponse.getHead().getErrorcode().getValue();
      mCouponCode = xtciResponse.getHead().getErrorcode().getCouponCode();
      mXTCIResponse = xtciResponse;
   }

   protected XTCIException() {
      super();
   }

   public XTCIException(String message, Throwable cause) {
      super(message, cause);
   }

   public XTCIException(String message) {
      super(message);
   }

   public XTCIException(Throwable cause) {
      super(cause);
   }

   /**
    * Records the code without a response, so getResponse and getCouponCode return null, and
    * getResponseFromThrowable for this code yields null even though the code matches.
    */
   public XTCIException(int code, Throwable cause) {
      super("ErrorCode: " + code, cause);
      mErrorcode = code;
   }

   /**
    * Adds no state of its own; each constructor forwards to the matching parent one, so callers
    * can catch this case by type while the code and response behave as in the parent. The response
    * constructor passes a null request, so the message has no request suffix.
    */
   public static class InvalidPickupPoint extends XTCIException {

      public InvalidPickupPoint(XTCIResponse xtciResponse) {
         super(xtciResponse, null);
      }

      public InvalidPickupPoint() {
         super();
      }

      public InvalidPickupPoint(String message, Throwable cause) {
         super(message, cause);
      }

      public InvalidPickupPoint(String message) {
         super(message);
      }

      public InvalidPickupPoint(Throwable cause) {
         super(cause);
      }

      public InvalidPickupPoint(int code, Throwable cause) {
         super(code, cause);
      }

   }

   public XTCIResponse getResponse() {
      return mXTCIResponse;
   }

   /**
    * Inspects the exception chain and returns the intended XTCIResponse. However, if the desired response code is not
    * included in the chain, the method returns null.
    *
    */
   public static XTCIResponse getResponseFromThrowable(Throwable t, int errorcode) {
      // Starts at t itself, so a matching XTCIException passed in directly is found without
      // unwrapping; the first match in the cause chain wins, even if it carries no response.
      Throwable deepest = t;
      while (deepest != null) {
         if (deepest instanceof XTCIException) {
            XTCIException xtciException = (XTCIException)deepest;
            if (xtciException.getErrorcode() == errorcode) {
               return xtciException.getResponse();
            }
         }
         deepest = deepest.getCause();
      }
      return null;
   }

   @Override
   public int getErrorcode() {
      return mErrorcode;
   }

   public String getCouponCode() {
      return mCouponCode;
   }

   /**
    * Each check walks the whole cause chain; code -1 alone is not enough and only counts when
    * Objects.traceContains also finds a TimeoutException in t.
    */
   public static boolean isNetworkException(Throwable t) {
      return isException(t, -10006)
             || isException(t, -10004)
             || isException(t, -10002)
             || isException(t, XTCIException.XTCI_32_CURRENTLY_ALREADY_UPLOADING_POSITION)
             || isException(t, XTCIException.XTCI_26_ERROR_RECEIVING_UPLOAD)
             || (isException(t, -1) && Objects.traceContains(t, TimeoutException.class));
   }

   /**
    * True if any exception in the cause chain carries one of the listed coupon codes, including
    * the two negative codes matched here as literals.
    */
   public static boolean isCouponException(Throwable t) {
      return isException(t, XTCI_66_COUPON_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD)
             || isException(t, XTCI_67_COUPON_NOT_VALID_FOR_CURRENT_CLIENT)
             || isException(t, XTCI_70_COUPON_NOT_AVAILABLE)
             || isException(t, XTCI_71_COUPON_NEEDS_MINIMUM_QUANITY)
             || isException(t, XTCI_72_COUPON_ALREADY_EXPIRED)
             || isException(t, XTCI_73_COUPON_NEEDS_MINIMUM_VALUE)
             || isException(t, XTCI_74_COUPON_NOT_VALID_FOR_CURRENT_ARTICLES)
             || isException(t, XTCI_75_COUPON_ONLY_VALID_FOR_NEW_CUSTOMERS)
             || isException(t, XTCI_76_COUPON_ALREADY_SENT)
             || isException(t, XTCI_77_COUPON_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE)
             || isException(t, XTCI_78_COUPON_ONLY_VALID_FOR_EXISTING_CUSTOMERS)
             || isException(t, XTCI_79_COUPON_ALREADY_CASHED)
             || isException(t, -73)
             || isException(t, -74)
             || isException(t, XTCIException.XTCI_65_COUPONS_CANNOT_BE_COMBINED)
             || isException(t, XTCIException.XTCI_64_COUPON_ALREADY_ENTERED);
   }

   /**
    * Compares every XTCIException found along the cause chain, not just the outermost one, against
    * each given code; with no codes passed nothing can match and the result is false.
    */
   public static boolean isException(Throwable t, int... code) {
      Throwable throwable = t;
      while (throwable != null) {
         if (throwable instanceof XTCIException) {
            XTCIException xtciException = (XTCIException)throwable;
            final int errorcode = xtciException.getErrorcode();
            for (int i = 0; i < code.length; i++) {
               if (errorcode == code[i]) {
                  return true;
               }
            }
         }
         throwable = throwable.getCause();
      }
      return false;
   }

   /**
    * Unlike isException, inspects only th itself: a RuntimeException wrapping an XTCIException
    * with code 68 returns false here. Code 0, as left by the constructors that take no code, and
    * negative codes are rejected before the switch.
    */
   public static boolean isKnownException(Throwable th) {
      if (!(th instanceof XTCIException)) {
         return false;
      }

      final int errorcode = ((XTCIException)th).mErrorcode;
      if (errorcode <= 0) {
         return false;
      }

      // The listed coupon, account and literal codes fall through to true; any other positive
      // code, including 10, 26 and 32, returns false.
      switch (errorcode) {
         case XTCI_81_NPWD_USERDOESNOTEXIST:
         case XTCI_80_SECANSWERISWRONG:
         case XTCI_79_COUPON_ALREADY_CASHED:
         case XTCI_78_COUPON_ONLY_VALID_FOR_EXISTING_CUSTOMERS:
         case XTCI_77_COUPON_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE:
         case XTCI_76_COUPON_ALREADY_SENT:
         case XTCI_75_COUPON_ONLY_VALID_FOR_NEW_CUSTOMERS:
         case XTCI_74_COUPON_NOT_VALID_FOR_CURRENT_ARTICLES:
         case XTCI_73_COUPON_NEEDS_MINIMUM_VALUE:
         case XTCI_72_COUPON_ALREADY_EXPIRED:
         case XTCI_71_COUPON_NEEDS_MINIMUM_QUANITY:
         case XTCI_70_COUPON_NOT_AVAILABLE:
         case XTCI_68_USERALREADYEXISTS:
         case XTCI_67_COUPON_NOT_VALID_FOR_CURRENT_CLIENT:
         case XTCI_66_COUPON_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD:
         case XTCI_65_COUPONS_CANNOT_BE_COMBINED:
         case XTCI_64_COUPON_ALREADY_ENTERED:

         case XTCI_2_USERNOTEXISTSORINACTIVE:
         case XTCI_5_EMAILADDRESS_ISINVALID:
         case 14:
         case 95:
         case 1000:
         case 1002:
         case XTCIException.XTCI_1005_NO_SERVERS:
            return true;
         default:
            return false;
      }
   }
}
