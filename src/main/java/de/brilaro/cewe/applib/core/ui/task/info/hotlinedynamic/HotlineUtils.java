/*
 * Builds HTML-formatted hotline descriptions from a HotlineDynamic and returns them as Spanned
 * text via Html.fromHtml. getShortServiceText gives a compact summary of opening days and times.
 * getServiceText gives the full listing: mailto links whose body carries app and device details,
 * phone numbers with their hours, an optional FAQ link and cost footnotes. The private file
 * lastCrashes.txt is shared state: appendTicketCodeToLogFile writes a ticket id into it, and
 * getServiceText reads its last line into each mail body.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Supportiety;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class HotlineUtils {

	/**
	 * Name of the file in the app's private files directory, used both for writing ticket ids and
	 * for reading the last crash code.
	 */
	private static String LOG_TICKET_CODE_TXT = "lastCrashes.txt";

	public static Spanned getShortServiceText(UIController uiController, HotlineDynamic hotline) {
		// Defaults to adding the contact-medium hint and to the multi-line day layout.
		return getShortServiceText(uiController, hotline, true, false);
	}

	/**
	 * Erzeugt kurze Hotline Beschreibung
	 */
	public static Spanned getShortServiceText(UIController uiController, HotlineDynamic hotline, boolean addMediumHint,
			boolean isInAppHotlineNameTextView) {
		// Picks one of two layouts. If the first phone's first availability has exactly one
		// period, that period's days and times are shown. If it has several, the distinct weekdays
		// are counted instead. With no phone, availability or period, the builder stays empty and
		// an empty Spanned is returned.
		Context context = uiController.getContext();
		StringBuilder builder = new StringBuilder();

		// Ein ganzer Block
		boolean isSeamLess = hotline.getPhones().size() > 0 && hotline.getPhones().get(0).getHotlineAvailabilities()
				.size() > 0 && hotline.getPhones().get(0).getHotlineAvailabilities().get(0)
				.getAvailabilityPeriodList().size() == 1;
		if (isSeamLess) {
			List<HotlineAvailabilityPeriod> periods = hotline.getPhones().get(0).getHotlineAvailabilities().get(0)
					.getAvailabilityPeriodList();
			for (HotlineAvailabilityPeriod period : periods) {
				Integer dayFrom = period.getDayFrom();
				Integer dayTo = period.getDayTo();
				// The in-app name view gets short locale weekday names on one line instead of
				// formatDay text with line breaks.
				if (!isInAppHotlineNameTextView) {
					String pDayFrom = uiController.formatDay(dayFrom);
					String pDayTo = uiController.formatDay(dayTo);
					if (dayFrom.intValue() == dayTo.intValue()) {
						builder.append(context.getString(R.string.hotline_detail_interval_day, pDayFrom));
					} else {
						builder.append(context.getString(R.string.hotline_detail_interval_days, pDayFrom, pDayTo));
					}
					builder.append("<br/>");
				} else {
					// in Calendar.DAY_OF_WEEK Werte (1-7) umrechnen
					dayFrom = dayFrom + 1;
					// Examples of the conversion: 0 becomes 1 (Calendar.SUNDAY), 5 becomes 6
					// (FRIDAY), and 7 becomes 8 and wraps to 1.
					while (dayFrom > 7) {
						dayFrom = dayFrom - 7;
					}
					dayTo = dayTo + 1;
					while (dayTo > 7) {
						dayTo = dayTo - 7;
					}
					SimpleDateFormat sdfEE = new SimpleDateFormat("EE");
					Calendar cal = Calendar.getInstance();
					// Steps forward from today one day at a time until the weekday matches, so
					// "EE" yields the short weekday name in the default locale. The dayTo loop
					// continues from that date. Both loops end only for values in 1..7.
					while (cal.get(Calendar.DAY_OF_WEEK) != dayFrom) {
						cal.add(Calendar.DAY_OF_WEEK, 1);
					}
					CharSequence stringDayFrom = sdfEE.format(cal.getTime());
					while (cal.get(Calendar.DAY_OF_WEEK) != dayTo) {
						cal.add(Calendar.DAY_OF_WEEK, 1);
					}
					CharSequence stringDayTo = sdfEE.format(cal.getTime());
					builder.append(String.format("%s - %s ", stringDayFrom, stringDayTo));
				}

				String pTimeFrom = uiController.formatClockTime(period.getTimeFrom());
				String pTimeTo = uiController.formatClockTime(period.getTimeTo());
				String pTimeMoreInformation = "";
				builder.append(context.getString(R.string.hotline_detail_interval_times, pTimeFrom, pTimeTo,
						pTimeMoreInformation));
				builder.append("<br/>");
			}
			if (addMediumHint) {
				builder.append(context.getString(R.string.hotline_by_phone_and_email));
			}
		} else if (hotline.getPhones().size() > 0 && hotline.getPhones().get(0).getHotlineAvailabilities().size() > 0
				&& hotline.getPhones().get(0).getHotlineAvailabilities().get(0).getAvailabilityPeriodList().size() > 0) {
			//Anzahl der Tage in der Woche an denen die Hotline erreichbar ist ermitteln
			List<HotlineAvailabilityPeriod> periods = hotline.getPhones().get(0).getHotlineAvailabilities().get(0)
					.getAvailabilityPeriodList();
			Set<Integer> distinctDaysAvailable = new HashSet<>();
			for (HotlineAvailabilityPeriod period : periods) {
				// Using min and max makes a reversed range count the same days. For example,
				// periods 1-5 and 6-3 give the set {1..6}, so sum is 6 and the plural string is
				// formatted with 6.
				int dayFrom = Math.min(period.getDayFrom(), period.getDayTo());
				int dayTo = Math.max(period.getDayFrom(), period.getDayTo());
				for (int i=dayFrom; i<=dayTo; i++) {
					distinctDaysAvailable.add(i);
				}
			}
			int sum = distinctDaysAvailable.size();
			if (sum > 0) {
				builder.append(context.getResources().getQuantityString(R.plurals.x_days_per_week, sum,sum));
				if (!isInAppHotlineNameTextView) {
					builder.append("<br/>");
				} else {
					builder.append(" ");
				}
			}
			// emailEmpty is true when at least one email entry exists, and phoneEmpty when at
			// least one phone exists; the hint below names whichever media are present.
			boolean emailEmpty = hotline.getEmails() != null && hotline.getEmails().size() > 0;
			boolean phoneEmpty = hotline.getPhones() != null && hotline.getPhones().size() > 0;
			if (addMediumHint) {
				if (emailEmpty && phoneEmpty) {
					builder.append(context.getString(R.string.hotline_by_phone_and_email));
				} else if (emailEmpty) {
					builder.append(context.getString(R.string.hotline_by_email));
				} else if (phoneEmpty) {
					builder.append(context.getString(R.string.hotline_by_phone));
				}
			}
		}

		// The assembled text is HTML, so each "<br/>" becomes a line break here.
		return Html.fromHtml(builder.toString());
	}

	/**
	 * Liefert genaue Hotline Beschreibung
	 */
	public static Spanned getServiceText(UIController uiController, HotlineDynamic hotline) {
		// Output order is the mail teaser and links, then every phone with its hours, then the FAQ
		// link, then all collected cost footnotes.
		Context context = uiController.getContext();
		String pLinkFaq = hotline.getLinkCustomerService();
		StringBuilder builder = new StringBuilder();
		StringBuilder costs = new StringBuilder();


		// Email ist vorhanden -> hinweis einfuegen, dass dorthin gemailt werden sollte
		int format = R.string.hotline_detail_number_only;
		// When an email exists, the phone format switches to the "number also" wording.
		if (!isEmailEmpty(hotline)) {
			String str = "";
			boolean firstIteration = true;
			for (HotlineEmailDynamic emails : hotline.getEmails()) {
				String email = emails.getAddress();
				String emailCleaned = email.split("\\?")[0];
				String emailTemplate = context.getString(R.string.hotline_detail_mailto, email, emailCleaned);
				String appName = AppLibSpecificsFactory.getAppSpecifics().getAppName(context);
				String appVersionName = AppLibSpecificsFactory.getAppSpecifics().getVersionName();
				String appVersionCode = "";
				try {
					// Stays empty if the package lookup fails; the error is only logged.
					appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					LoggerFactory.getLogger(HotlineUtils.class).error("Package not found", e);
				}
				String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
				String osVersion = "Android " + android.os.Build.VERSION.RELEASE;
                String lastCrashCode = null;

                try {
                    // Reads the whole file and keeps only its last line. A missing file leaves
                    // lastCrashCode null, so the crash line is left out of the mail body.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput(LOG_TICKET_CODE_TXT)));
                    ArrayList<String> list = new ArrayList<String>();
                    String line = null;
                    while((line = bufferedReader.readLine()) != null) {
                        list.add(line);
                    }
                    bufferedReader.close();
                    if(!list.isEmpty()){
                        lastCrashCode = list.get(list.size() - 1);
                    }
                } catch (FileNotFoundException e){
                } catch (IOException ex) {
                    LoggerFactory.getLogger(HotlineUtils.class).error("error by reader file", ex);
                }

				// %0D%0A is a URL-encoded CRLF. The mail body lists app name, version name and
				// code, OS, device, the optional crash code, then a separator line.
				String mailParams = "?subject=" + String.format(context.getString(R.string.hotline_email_subject), appName) + "&body=";
				mailParams += appName + "%0D%0A";
				mailParams += appVersionName + " " + appVersionCode + "%0D%0A";
				mailParams += osVersion + "%0D%0A";
				mailParams += deviceName + "%0D%0A";
                if(lastCrashCode != null){
                    mailParams +="Last Crash Code: "+lastCrashCode+"%0D%0A";
                }
                mailParams+="===============%0D%0A%0D%0A";


				// The parameters are spliced in just before the template's last single quote, so
				// they end up inside the quoted value that ends there.
				int indexLast = emailTemplate.lastIndexOf("'") ;
				String[] spil = new String[] {emailTemplate.substring(0, indexLast), emailTemplate.substring(indexLast)};
				String newEmail = spil[0] + mailParams + spil[1];
				// Several addresses are joined with ",<br/>".
				if (firstIteration) {
					firstIteration = false;
					str = newEmail;
				} else {
					str += ",<br/>" + newEmail;
				}
			}
			builder.append(context.getString(R.string.hotline_detail_mailto_teaser));
			builder.append("<br/>");
			builder.append(str);
			builder.append("<br/>");
			builder.append("<br/>");
			format = R.string.hotline_detail_number_also;
		}




		for (HotlinePhoneDynamic phone : hotline.getPhones()) {
			// The disclaimer is computed before the null check, but phones without a number are
			// then skipped entirely.
			String costDisclaimer = getCostDisclaimerText(context, phone);
			if (phone.getNumber() == null) continue;
			// The first argument has slashes and spaces removed for dialing, for example "0441 /
			// 123 45" becomes "044112345"; the second is shown unchanged.
			builder.append(context.getString(format, phone.getNumber().replace("/", "").replace(" ", ""),
				phone.getNumber()));
			// A star after the number marks the footnote that is collected in costs and appended
			// at the very end, after the FAQ link.
			if (costDisclaimer.length() > 0) {
				builder.append("*");
			}
			builder.append("<br/>");
			if (costDisclaimer.length() > 0) {
				costs.append("<br/><br/>*<small>");
				costs.append(costDisclaimer);
				costs.append("</small>");


			}
			builder.append("<br/>");
			// Unlike the short text, this lists every availability and every period of each phone.
			for (HotlineAvailability availability : phone.getHotlineAvailabilities()) {
				List<HotlineAvailabilityPeriod> periods = availability.getAvailabilityPeriodList();
				for (HotlineAvailabilityPeriod period : periods) {
					Integer dayFrom = period.getDayFrom();
					Integer dayTo = period.getDayTo();
					String pDayFrom = uiController.formatDay(dayFrom);
					String pDayTo = uiController.formatDay(dayTo);
					if (dayFrom.intValue() == dayTo.intValue()) {
						builder.append(context.getString(R.string.hotline_detail_interval_day, pDayFrom));
					} else {
						builder.append(context.getString(R.string.hotline_detail_interval_days, pDayFrom, pDayTo));
					}
					String pTimeFrom = uiController.formatClockTime(period.getTimeFrom());
					String pTimeTo = uiController.formatClockTime(period.getTimeTo());
					String pTimeMoreInformation = "";
					builder.append(" ");
					builder.append(context.getString(R.string.hotline_detail_interval_times, pTimeFrom, pTimeTo,
							pTimeMoreInformation));
					builder.append("<br/>");

				}
			}
		}

		if (pLinkFaq != null) {
			builder.append("<br/>");
			builder.append(context.getString(R.string.hotline_detail_link_faq, pLinkFaq));
		}
		if (costs.toString().length() > 0) {
			builder.append(costs);
		}
		return Html.fromHtml(builder.toString());
	}

	private static boolean isEmailEmpty(HotlineDynamic hotline) {
		// Only the first address is checked for being empty.
		return hotline.getEmails() == null || hotline.getEmails().size() == 0
				|| hotline.getEmails().get(0).getAddress().length() == 0;
	}

	/**
	 * Erstellt einen String mit dem Online Hilfe entsprechenden Kostenhinweise
	 */
	private static String getCostDisclaimerText(Context context, HotlinePhoneDynamic phone) {

		// Only the first cost entry counts. An empty list or a null type returns "", which callers
		// treat as no footnote.
		if (!phone.getHotlineCostsDynamicList().isEmpty()
				&& phone.getHotlineCostsDynamicList().get(0).getDisclaimerType() != null) {
			HotlineCostsDynamic hotlineCostsDynamic = phone.getHotlineCostsDynamicList().get(0);
			switch (hotlineCostsDynamic.getDisclaimerType()) {
			case COMMON:
				return context.getString(R.string.hotline_costdisclaimer_all_national_rate);
			case MOBILE_VARYING:
				// Inserts the landline cost string into the mobile-varying wording.
				return context.getString(R.string.hotline_costdisclaimer_landline_x_mobile_varying,
						hotlineCostsDynamic.getLandlineCosts().getCostString(context));
			case LANDLINE_FREE:
				return context.getString(R.string.hotline_costdisclaimer_landline_free);
			case ALL_NATIONAL_RATE:
				return "TODO";
			default:
				// Any disclaimer type not handled above raises a RuntimeException.
				throw new RuntimeException("unkown disclaimer: " + phone.getHotlineCostsDynamicList().get(0)
						.getDisclaimerType());

			}
		} else {
			return "";
		}
	}

	/**
	 * Erstellt einen String mit dem Online Hilfe zusätzlichen Hinweisen
	 */
	private static String getAvailabilityDisclaimerText(Context context, HotlineAvailability availability) {
		// A missing disclaimer type yields "". Types without a case below throw.
		if (availability.getDisclaimerType() == null) {
			return "";
		}
		switch (availability.getDisclaimerType()) {
		case EXCLUDE_BANK_HOLIDAYS:
			return "TODO";
		case EXTENDED_XMAS:
			return "TODO";
		default:
			throw new RuntimeException("unkown disclaimer: " + availability.getDisclaimerType());
		}
	}

	public static void appendTicketCodeToLogFile(Supportiety.Ticket ticket, Context context){
		// Same file that getServiceText reads the last crash code from.
		File file = new File(context.getFilesDir(), LOG_TICKET_CODE_TXT);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			// MODE_PRIVATE without MODE_APPEND replaces the contents, so after this call the file
			// holds only this ticket id followed by a newline.
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(LOG_TICKET_CODE_TXT,
				Context.MODE_PRIVATE)));

			fw.append(ticket.getId()).append("\n");
			fw.close();


		} catch (FileNotFoundException e) {
			// Errors are only printed; the caller is not told the write failed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
