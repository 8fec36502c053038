/*
 * Parses customer service contact data, given as an XML string, into lists of phone and email
 * entries, and keeps a customer service link. Both constructors lead into init. One takes the raw
 * XML and link directly. The other first gets terms from TimedCacheTerms, using the XTCI of the
 * controller's CWMXTCIService module, and passes on their customerService and customerServiceLink
 * fields. The entries are built once, and the getters return the same lists each time.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import std.annotations.NotInMain;

public class HotlineDynamic
{
   private String mRawHotlineData;
   private List<HotlinePhoneDynamic> mPhones;
   private List<HotlineEmailDynamic> mEmails;

   private String mLinkCustomerService;

   @NotInMain
   public HotlineDynamic(UIController _controller)
   {
      CWMXTCIService xtci = _controller.getCEWE().getModule(CWMXTCIService.class);
      TimedCacheTerms.Terms terms = TimedCacheTerms.loadOrFetchTerms(_controller, xtci.getXTCI());

      init(terms.customerService, terms.customerServiceLink);
   }

   public HotlineDynamic(String _rawHotlineData, String _linkCustomerService)
   {
      init(_rawHotlineData, _linkCustomerService);
   }

   /**
    * The lists and link are set before parsing, so a parse failure still leaves empty, non-null
    * lists and the given link.
    */
   private void init(String _rawHotlineData, String _linkCustomerService)
   {
      mRawHotlineData = _rawHotlineData;

      mPhones = new ArrayList<>();
      mEmails = new ArrayList<>();

      mLinkCustomerService = _linkCustomerService;

      Document document = null;

      try
      {
         document = XMLHelper.load(mRawHotlineData);
      }
      catch (SAXException | ParserConfigurationException | IOException e)
      {
         LoggerFactory.getLogger(getClass()).error("Could not load dynamic hotline data!");
      }

      if(document == null)
      {
         return;
      }

      // This matches at any depth below the root, so every email and phone element is collected
      // however deeply it is nested.
      NodeList emails = document.getDocumentElement().getElementsByTagName("email");
      NodeList phones = document.getDocumentElement().getElementsByTagName("phone");

      for(int i = 0; i < emails.getLength(); i++)
      {
         mEmails.add(new HotlineEmailDynamic((Element) emails.item(i)));
      }

      for(int i = 0; i < phones.getLength(); i++)
      {
         mPhones.add(new HotlinePhoneDynamic((Element) phones.item(i)));
      }
   }

   public List<HotlinePhoneDynamic> getPhones()
   {
      return mPhones;
   }

   public List<HotlineEmailDynamic> getEmails()
   {
      return mEmails;
   }

   public String getLinkCustomerService()
   {
      return mLinkCustomerService;
   }
}
