/*
 * Builds a calendar as a map of SVG page documents keyed by year, month and page type. The
 * constructor loads the main layout, plus cover and back layouts found by file name, and then
 * setStart creates every page. For each page it deep-copies the matching layout, runs the
 * CalendarUpdater on the copy for that page's month, and stores the result. getCalendarPages
 * returns the pages ordered by DocumentKey's number. Replaced pages have their images reset to the
 * default image, and the calendar is ready once every page exists and none still contains that
 * image.
 */
package de.torviria.xsvg.calendar.model;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.calendar.ResourceBundleProvider;
import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.updater.CalendarUpdater;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CeWeSVGCalendar implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = LoggerFactory
	.getLogger(CeWeSVGCalendar.class);
	
		
	/**
	 * Shared by all pages: setup sets the year and month just before each update.
	 */
	private CalendarUpdater updater = null;
	/**
	 * Keys compare only through getNum, so a key with equal year, month and type always finds the
	 * same page.
	 */
	private final Map<DocumentKey, CeWeSVGDocument> calendarMap = new HashMap<>();
	private final Calendar start;
    private final CeWeSVGDocument document;
    private final CalendarType calendarType;
    private final File defaultImageFile;
    private final CeWeSVGDocument cover;
    private final CeWeSVGDocument backDocument;
    private final File svgTemplatePath;
    private final String layoutId;

    public CeWeSVGCalendar(Locale locale,
			ResourceProvider provider, int startYear, int startMonth,
			File layoutFile, File defaultImageFile, CalendarType calendarType) throws CeWeSVGDocumentException {
		this.updater = new CalendarUpdater(provider,  locale);
		// Also serves as a cursor in setStart, which resets it to the first month at the end.
		this.start = Calendar.getInstance(locale);
		this.document = DocumentFactory.createCeWeSVGDocument(layoutFile);
		this.calendarType = calendarType;
		if (defaultImageFile == null) {
		    LOG.warn("default image is null!");
		}
		this.defaultImageFile = defaultImageFile;
		document.setDefaultToAllImages(this.defaultImageFile);
		if (!calendarType.hasCover()) {
		    this.cover = null;
		} else {
		    // The cover layout is the sibling file with "1.svg" replaced by "0.svg", so "abc1.svg"
		    // becomes "abc0.svg"; String.replace changes every occurrence.
		    String coverFileName = layoutFile.getName().replace("1.svg", "0.svg");
		    File coverFile = new File(layoutFile.getParentFile().getAbsolutePath(), coverFileName);
	        this.cover = DocumentFactory.createCeWeSVGDocument(coverFile);
	        this.cover.setDefaultToAllImages(this.defaultImageFile);
		}
		// Only this type loads a "2.svg" back layout. It is also the only type whose pagesPerMonth
		// exceeds 1, which is what makes setStart request BACK pages.
		if (calendarType.equals(CalendarType.COVER_BACKFIRSTMONTH)) {
            String coverFileName = layoutFile.getName().replace("1.svg",
                        "2.svg");
            File coverFile = new File(layoutFile.getParentFile()
                        .getAbsolutePath(), coverFileName);
            this.backDocument = DocumentFactory.createCeWeSVGDocument(coverFile);
            this.backDocument.setDefaultToAllImages(this.defaultImageFile);           
         } else {
             backDocument = null;
         }
		this.svgTemplatePath = layoutFile.getParentFile().getAbsoluteFile();
        // For example, "abc1.svg" gives layoutId "abc", which getSecondPageStyle and FileType use
        // as a prefix.
        this.layoutId = layoutFile.getName().replace("1.svg", "");
        setStart(startYear, startMonth);
	}

	public CeWeSVGCalendar(Locale locale, int startYear, int startMonth,
			File layoutFile, File defaultImageFile, CalendarType type) throws CeWeSVGDocumentException {
		
		this(locale, new ResourceBundleProvider(
				"de.torviria.xsvg.calendar.messages.calendar_messages",
				locale), startYear, startMonth, layoutFile, defaultImageFile, type);
	}

	
	@Deprecated
	public CeWeSVGDocument getCalendarDoc(Calendar cal, DocumentType type) {
		DocumentKey key = new DocumentKey(cal, type);
		return this.calendarMap.get(key);
	}
	
	 /**
	  * The month is the Calendar month, counted from 0. Returns null for a page that was never
	  * created.
	  */
	 public CeWeSVGDocument getCalendarDoc(int year, int month, DocumentType type) {
	        DocumentKey key = new DocumentKey(year, month, type);
	        return this.calendarMap.get(key);
	    }

	/**
	 * Sorted by getNum, so COVER comes before the month pages, and within a month FRONT and BACK
	 * follow backPagesFirst.
	 */
	public List<CeWeSVGDocument> getCalendarPages() {
		List<DocumentKey> keyList = new ArrayList<DocumentKey>(
				this.calendarMap.size());
		keyList.addAll(this.calendarMap.keySet());
		Collections.sort(keyList);
		List<CeWeSVGDocument> result = new ArrayList<CeWeSVGDocument>(
				keyList.size());
		for (int i = 0; i < keyList.size(); i++) {
			result.add(this.calendarMap.get(keyList.get(i)));
		}
		return result;
	}

	public CalendarType getCalendarType() {
        return calendarType;
    }
	
	public int getCoverPages() {
        return calendarType.hasCover ? 1 : 0;
    }
	
    public CeWeSVGDocument getDocument() {
        return document;
    }
    
    public int getMonths() {
        return calendarType.months;
    }
	
	/**
	 * Swaps the digit after layoutId between 1 and 2 in the same directory; with id "abc",
	 * "abc1x.svg" becomes "abc2x.svg". Any other name gives null.
	 */
	public File getSecondPageStyle(File fileName) {
        File altFile = null;
        String name = fileName.getName();
        String altName = null;
        if (name.startsWith(layoutId+"1"))
            altName = layoutId+"2"+name.substring(layoutId.length()+1);
        if (name.startsWith(layoutId+"2"))
            altName = layoutId+"1"+name.substring(layoutId.length()+1);
        if (altName != null) {
            altFile =  new File(fileName.getParentFile(), altName);
        }
        return altFile;
    }
	
	public int getSheetsPerMonth() {
        return calendarType.pagesPerMonth;
    }
	
	public int getStartMonth() {
		return start.get(Calendar.MONTH);
	}

	

	public int getStartYear() {
		return start.get(Calendar.YEAR);
	}
   
	public List<File> getSubLayouts(DocumentType type) {
        List<File> result = new ArrayList<File>();

        FileType fileType = new FileType(type);
        for (File file : svgTemplatePath.listFiles(fileType)) {
            if (file.isFile()) {
                result.add(file.getAbsoluteFile());
            }
        }
        return result;
    }
	
	/**
	 * True for an empty map; isReady also checks the page count.
	 */
	public boolean hasAllImagesFilled() {
		for (CeWeSVGDocument doc : calendarMap.values()) {
			if (!hasAllImagesFilled(doc)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A page that still holds the default image counts as unfilled.
	 */
	private boolean hasAllImagesFilled(CeWeSVGDocument doc) {
		return !doc.containsImage(defaultImageFile);
	}
	
	 /**
	  * For two-sheet types, the other side of the same month must be filled too. COVER and YEAR
	  * have no other side, so only the page itself counts.
	  */
	 public boolean hasAllImagesFilled(int year, int month, DocumentType type) {
	        if (!hasAllImagesFilled(getCalendarDoc(year, month, type))) {
	            return false;
	        }
	        if (this.calendarType.pagesPerMonth > 1) {
	            DocumentType other = type.getOther();
	            if (other != null) {
                    return hasAllImagesFilled(getCalendarDoc(year, month,
                                type.getOther()));
	            }
	        }
	        return true;
	}
	 
    public boolean hasAllSheets() {
	     
	// For example, COVER_BACKFIRSTMONTH needs 12 months times 2 sheets plus the cover, which is 25
	// pages.
	return this.calendarMap.keySet().size() == this.calendarType.getPages();
	}

	public boolean isReady() {
		return hasAllSheets() && hasAllImagesFilled();
	}
	
	@Deprecated
	public void replaceDocForMonth(Calendar cal, DocumentType type,
			CeWeSVGDocument newDoc) {
		DocumentKey key = new DocumentKey(cal, type);
		// The new page's images are reset to the default, and the updater rewrites the page for
		// its month before it replaces the stored one.
		newDoc.replaceAllImages(defaultImageFile);
		setCalendarDoc(key, newDoc);
	}
	
	 public void replaceDocForMonth(int year, int month, DocumentType type,
	            CeWeSVGDocument newDoc) {
	        DocumentKey key = new DocumentKey(year, month, type);
	        newDoc.replaceAllImages(defaultImageFile);
	        setCalendarDoc(key, newDoc);
	    }



    /**
     * COVER copies the cover layout, BACK the back layout, and any other type the main layout.
     * deepCopy keeps each page independent of the template.
     */
    private void setCalendarDoc(DocumentKey docKey) {
        CeWeSVGDocument doc = null;
        switch (docKey.type) {
        case COVER:
            doc = this.cover.deepCopy();
            break;
        case BACK:
            doc = this.backDocument.deepCopy();
            break;
        default:
            doc = this.document.deepCopy();
            break;
        }

        setCalendarDoc(docKey, doc);
    }
    
    private CeWeSVGDocument setCalendarDoc(DocumentKey docKey,
        CeWeSVGDocument doc) {
    // setup must run before update, because update works from the year and month set here.
    updater.setup(docKey.year, docKey.month);
    this.updater.update(doc);

    calendarMap.put(docKey, doc);
    return doc;
}

	private void setStart(int start_year, int start_month) {

        // cover and backDocument are only loaded for the types that request them here, so the null
        // fields are never copied.
        if (this.calendarType.hasCover) {
            DocumentKey coverKey = new DocumentKey(start_year, start_month,
                    DocumentType.COVER);
            setCalendarDoc(coverKey);
        }
        
        // The cover is keyed with the raw arguments before the calendar normalizes them; the loop
        // then advances page by page, the months of one page at a time (six for a half year), and
        // rolls into the next year, and the start is reset
        // afterwards so getStartYear and getStartMonth report the first month.
        this.start.set(start_year, start_month, 1);

        // For example, HALF_YEAR starting January 2024 has 2 months and 6 months per page, which
        // creates FRONT pages for January and July 2024.
        for (int i = 0; i < this.calendarType.months; i++) {
            DocumentKey key = new DocumentKey(this.start, DocumentType.FRONT);
            setCalendarDoc(key);
            if (this.calendarType.pagesPerMonth>1) {
                key = new DocumentKey(this.start, DocumentType.BACK);
                setCalendarDoc(key);
            }
            this.start.add(Calendar.MONTH, this.calendarType.monthsPerPage);
        }
        this.start.set(start_year, start_month, 1);
    }

	
	/**
	 * Accepts names that start with layoutId followed by a digit and end in "svg": 0 for COVER, 1
	 * for FRONT and YEAR, and 2 for BACK.
	 */
	public class FileType implements FilenameFilter {

	    private DocumentType docType;

	    public FileType(DocumentType docType) {
	        this.docType = docType;

	    }

	    @Override
	    public boolean accept(File dir, String filename) {
	        boolean retVal = false;
	        switch (docType) {
	        case COVER:
	            if (filename.startsWith(layoutId + "0")
	                    && filename.endsWith("svg")) {
	                retVal = true;
	            }
	            break;
	        case YEAR:
	            if (filename.startsWith(layoutId + "1")
	                    && filename.endsWith("svg")) {
	                retVal = true;
	            }
            break;
	        case BACK:
	            if (filename.startsWith(layoutId + "2")
	                    && filename.endsWith("svg")) {
                    retVal = true;
            }
	        break;
	        case FRONT:
	            if (filename.startsWith(layoutId + "1")
	                    && filename.endsWith("svg")) {
	                retVal = true;
	            }
	            break;
	        default:
	            break;
	        }
	        return retVal;
	    }
	}
	
	public enum DocumentType {
        COVER, FRONT, BACK, YEAR;
       
        /**
         * Pairs FRONT with BACK. COVER and YEAR have no other side and give null.
         */
        public DocumentType getOther() {
            switch (this) {
            case FRONT:
                return DocumentType.BACK;
            case BACK:
                return DocumentType.FRONT;
            }
            return null;
        }
    }

    /**
     * An inner class, because getNum reads the calendar's calendarType.
     */
    private class DocumentKey implements Comparable<DocumentKey> {
        DocumentKey(Calendar cal, DocumentType type) {
            this(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),type);
            
        }

        DocumentKey(int year, int month, DocumentType type) {
            this.year = year;
            this.month=month;
            this.type = type;     
        
        }

        private int year;
        private int month;
        private DocumentType type;

        @Override
        public int compareTo(DocumentKey other) {
            return getNum() - other.getNum();
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof DocumentKey
                    && this.getNum() == ((DocumentKey) obj).getNum();
        }

        /**
         * Packs the key into one int. (year*12+month)*2 leaves a front slot and a back slot per
         * month, ordered by backPagesFirst. For March 2024 (month 2) this is (24288+2)*2 = 48580,
         * so with backPagesFirst BACK is 48580 and FRONT 48581. For ordinary years, COVER (shifted
         * by MIN_VALUE/2) and YEAR (shifted by MIN_VALUE) sort before all month pages.
         */
        private int getNum() {
            int result = (year * 12 + month) * 2;
            int add = 0;
            switch (this.type) {
            case COVER:
                add = Integer.MIN_VALUE / 2;
                result += add;
            break;
            case YEAR:
                add = Integer.MIN_VALUE;
                result += add;
            break;

            case BACK:
                add = calendarType.backPagesFirst ? 0 : 1;
                result += add;
            break;
            case FRONT:
                add = calendarType.backPagesFirst ? 1 : 0;
                result += add;
            default:
            break;
            }
            return result;
        }

        @Override
        public int hashCode() {

            return getNum();
        }

        @Override
        public String toString() {
            return String.format("%d-%d-%s", this.year,this.month, this.type.toString());
            
        }

    }
    
	public enum CalendarType {
        /**
         * The arguments are: has cover, months (page count before sheets), sheets per month, back
         * pages first, and months per page. HALF_YEAR, for example, has no cover and 2 pages of 6
         * months each.
         */
        COVER_SINGLEMONTH(true, 12,1,false,1), COVER_BACKFIRSTMONTH(true, 12,2,true,1), YEAR(false, 1, 1,false,12),
        HALF_YEAR(false,2,1,false,6);

        /**
         * Factory method for Enum: case-insensitive lookup by name, null if none matches.
         */
        public static CalendarType fromString(String string) {
            CalendarType result = null;
            for (CalendarType tmp : values()) {
                if (tmp.name().equalsIgnoreCase(string)) {
                    result = tmp;
                    break;
                }
            }
            return result;
        }

        private boolean backPagesFirst;
        private final boolean hasCover;
        private final int months;
        private final int monthsPerPage;
        private final int pagesPerMonth;

        CalendarType(boolean hasCover, int months, int sheetsPerMonth,
                boolean backPagesfirst, int monthsPerPage) {
            this.hasCover = hasCover;
            this.months = months;
            this.pagesPerMonth = sheetsPerMonth;
            this.backPagesFirst = backPagesfirst;
            this.monthsPerPage = monthsPerPage;
        }
        
        public int getMonthCount() {
            return this.months;
        }

        /**
         * Private, but read by hasAllSheets in the outer class.
         */
        private int getPages() {
            int result = this.months * this.pagesPerMonth;

            return this.hasCover ? result + 1: result;
        }

        public boolean hasCover() {
            return this.hasCover;
        }

        public int getMonthsPerPage() {
            return this.monthsPerPage;
        }
    }
}
