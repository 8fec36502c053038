package de.brilaro.cewe.applib.core.ui.task.my_account;

import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;

import java.util.List;

import std.annotations.NotInMain;

/**
 * Helpers for account features that depend on the ordering details from the XTCI service.
 */
public class UtilMyAccount {


   /**
    * Performs a service request, so it must be called off the main thread.
    */
   @NotInMain
   public static boolean isSSOPartner(XTCIService _XTCI) throws XTCIException, XTCIServiceException {

      ClientStrategyExceptions clientStrategyExceptions = _XTCI.getOrderingDetails().getContent()
              .getClientStrategyExceptions();
      if (clientStrategyExceptions != null) {
         List<ClientStrategyException> fromClientStrategyExceptions =
                 clientStrategyExceptions.getClientStrategyExceptions();
         // Only the first client strategy exception decides; a null or empty list, or a null insert
         // strategy on that first entry, means not an SSO partner.
         if (fromClientStrategyExceptions != null && fromClientStrategyExceptions.size() > 0 &&
                 "goto_url".equals(fromClientStrategyExceptions.get(0).getUserinsertStrategy())) {

            return true;
         }
      }
      return false;
   }

}
