/*
 * Holds one row of an article table and loads a list of such rows from a semicolon separated text
 * file. readFromCSV reads the file line by line and skips the first line. It splits each remaining
 * line into exactly 37 cells and copies them by position into a new Article. Numeric cells are
 * trimmed and parsed as integers, text cells are kept as read, and flag cells become true when
 * they contain an uppercase X. Every other method reads or replaces a single field, so a loaded
 * Article has no null fields, while one made with the default constructor starts with all fields
 * null.
 */
package de.brilaro.cewe.prints;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Article {
	private Integer artgrpID;
	private String artgrpName;
	private String subGroup;
	private Integer opsArtID;
	private String deName;
	private String opsName;
	private String orderTXT;
	/**
	 * The ten *_icos_id fields are filled from cells 7 through 16, in the order in which they are
	 * declared here.
	 */
	private Integer fc_icos_id;
	private Integer fm_icos_id;
	private Integer cc_icos_id;
	private Integer cm_icos_id;
	private Integer fo_icos_id;
	private Integer ko_icos_id;
	private Integer kc_icos_id;
	private Integer dc_icos_id;
	private Integer wc_icos_id;
	private Integer ft_icos_id;
	private Integer ipsProductID;
	private Integer euroArtID;
	private Integer heightInMM;
	private Integer widthInMM;
	private Integer DPI;
	private Integer DPIGreen;
	private Integer DPIYellow;
	/**
	 * Filled from cell 24; the other size and resolution integers before it come from cells 19 to
	 * 23 in declaration order.
	 */
	private Integer minimunFontsizeInPt;
	private String cover;
	private String materialType;
	private String formatType;
	private Integer minPages;
	private Integer maxPages;
	/**
	 * These flags, and express below, come from a substring test, so a cell holding "X", " X " or
	 * "XX" reads true, while "x", an empty cell or any other text reads false.
	 */
	private Boolean design;
	private Boolean video;
	private Boolean map;
	private Boolean motif;
	private Boolean giftBox;
	/**
	 * Parsed as a whole integer from cell 35. A cell with a decimal separator, such as 12.99,
	 * makes parseInt throw and stops the load.
	 */
	private Integer retailPriceInCt;
	private Boolean express;

	/**
	 * Loads articles from a semicolon separated csv file, skipping the header line
	 * @param file the file to load from
	 * @return a non null list
	 */
	public static List<Article> readFromCSV(File file) throws IOException {
		// Rows are added in file order. A file holding only the header line yields this empty
		// list.
		List<Article> result = new ArrayList<>();
		// The try-with-resources statement closes the reader even when a row fails to parse.
		// FileReader decodes the file with the platform default charset.
		try(BufferedReader br = new BufferedReader(new FileReader(file))) {
			// This first read consumes the header line, and its value is overwritten before it is
			// used. On an empty file it returns null, the loop condition reads null again, and the
			// method returns an empty list.
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				// The negative limit keeps trailing empty strings, so a row whose last cells are
				// blank still yields all its parts. A semicolon inside a value is
				// not escaped and shifts every later column.
				String[] d = line.split(";", -1);

				Article a = new Article();
				// The count is checked after splitting. A row with 36 semicolons gives 37 parts
				// and passes, and one with 35 gives 36 and throws. A blank line in the middle of
				// the file gives a single empty part and also throws. Because nothing catches the
				// exception, one bad row aborts the whole load and no partial list is returned.
				if (d.length != 37) {
					throw new IllegalArgumentException("your csv should have 37 fields. You submitted: " + d.length + " fields.");
				}
				// Numeric cells are trimmed so that padded values such as " 42 " parse. An empty
				// or non-numeric cell throws an unchecked NumberFormatException, which escapes
				// readFromCSV even though only IOException is declared.
				a.artgrpID = Integer.parseInt(d[0].trim());
				// Text cells are stored exactly as read, without trimming, so leading and trailing
				// spaces stay part of the value.
				a.artgrpName = d[1];
				a.subGroup = d[2];
				a.opsArtID = Integer.parseInt(d[3].trim());
				a.deName = d[4];
				a.opsName = d[5];
				a.orderTXT = d[6];
				a.fc_icos_id = Integer.parseInt(d[7].trim());
				a.fm_icos_id = Integer.parseInt(d[8].trim());
				a.cc_icos_id = Integer.parseInt(d[9].trim());
				a.cm_icos_id = Integer.parseInt(d[10].trim());
				a.fo_icos_id = Integer.parseInt(d[11].trim());
				a.ko_icos_id = Integer.parseInt(d[12].trim());
				a.kc_icos_id = Integer.parseInt(d[13].trim());
				a.dc_icos_id = Integer.parseInt(d[14].trim());
				a.wc_icos_id = Integer.parseInt(d[15].trim());
				a.ft_icos_id = Integer.parseInt(d[16].trim());
				a.ipsProductID = Integer.parseInt(d[17].trim());
				a.euroArtID = Integer.parseInt(d[18].trim());
				a.heightInMM = Integer.parseInt(d[19].trim());
				a.widthInMM = Integer.parseInt(d[20].trim());
				a.DPI = Integer.parseInt(d[21].trim());
				a.DPIGreen = Integer.parseInt(d[22].trim());
				a.DPIYellow = Integer.parseInt(d[23].trim());
				a.minimunFontsizeInPt = Integer.parseInt(d[24].trim());
				a.cover = d[25];
				a.materialType = d[26];
				a.formatType = d[27];
				a.minPages = Integer.parseInt(d[28].trim());
				a.maxPages = Integer.parseInt(d[29].trim());
				a.design = d[30].trim().contains("X");
				a.video = d[31].trim().contains("X");
				a.map = d[32].trim().contains("X");
				a.motif = d[33].trim().contains("X");
				a.giftBox = d[34].trim().contains("X");
				a.retailPriceInCt = Integer.parseInt(d[35].trim());
				a.express = d[36].trim().contains("X");

				result.add(a);
			}
		}
		// The list is freshly created on each call, so the caller may change it freely.
		return result;
	}

	/**
	 * The accessors below read or replace one field without validation. Setters accept null, which
	 * readFromCSV itself never produces.
	 */
	public Integer getArtgrpID() {
		return artgrpID;
	}

	public void setArtgrpID(Integer artgrpID) {
		this.artgrpID = artgrpID;
	}

	public String getArtgrpName() {
		return artgrpName;
	}

	public void setArtgrpName(String artgrpName) {
		this.artgrpName = artgrpName;
	}

	public String getSubGroup() {
		return subGroup;
	}

	public void setSubGroup(String subGroup) {
		this.subGroup = subGroup;
	}

	public Integer getOpsArtID() {
		return opsArtID;
	}

	public void setOpsArtID(Integer opsArtID) {
		this.opsArtID = opsArtID;
	}

	public String getDeName() {
		return deName;
	}

	public void setDeName(String deName) {
		this.deName = deName;
	}

	public String getOpsName() {
		return opsName;
	}

	public void setOpsName(String opsName) {
		this.opsName = opsName;
	}

	public String getOrderTXT() {
		return orderTXT;
	}

	public void setOrderTXT(String orderTXT) {
		this.orderTXT = orderTXT;
	}

	public Integer getFc_icos_id() {
		return fc_icos_id;
	}

	public void setFc_icos_id(Integer fc_icos_id) {
		this.fc_icos_id = fc_icos_id;
	}

	public Integer getFm_icos_id() {
		return fm_icos_id;
	}

	public void setFm_icos_id(Integer fm_icos_id) {
		this.fm_icos_id = fm_icos_id;
	}

	public Integer getCc_icos_id() {
		return cc_icos_id;
	}

	public void setCc_icos_id(Integer cc_icos_id) {
		this.cc_icos_id = cc_icos_id;
	}

	public Integer getCm_icos_id() {
		return cm_icos_id;
	}

	public void setCm_icos_id(Integer cm_icos_id) {
		this.cm_icos_id = cm_icos_id;
	}

	public Integer getFo_icos_id() {
		return fo_icos_id;
	}

	public void setFo_icos_id(Integer fo_icos_id) {
		this.fo_icos_id = fo_icos_id;
	}

	public Integer getKo_icos_id() {
		return ko_icos_id;
	}

	public void setKo_icos_id(Integer ko_icos_id) {
		this.ko_icos_id = ko_icos_id;
	}

	public Integer getKc_icos_id() {
		return kc_icos_id;
	}

	public void setKc_icos_id(Integer kc_icos_id) {
		this.kc_icos_id = kc_icos_id;
	}

	public Integer getDc_icos_id() {
		return dc_icos_id;
	}

	public void setDc_icos_id(Integer dc_icos_id) {
		this.dc_icos_id = dc_icos_id;
	}

	public Integer getWc_icos_id() {
		return wc_icos_id;
	}

	public void setWc_icos_id(Integer wc_icos_id) {
		this.wc_icos_id = wc_icos_id;
	}

	public Integer getFt_icos_id() {
		return ft_icos_id;
	}

	public void setFt_icos_id(Integer ft_icos_id) {
		this.ft_icos_id = ft_icos_id;
	}

	public Integer getIpsProductID() {
		return ipsProductID;
	}

	public void setIpsProductID(Integer ipsProductID) {
		this.ipsProductID = ipsProductID;
	}

	public Integer getEuroArtID() {
		return euroArtID;
	}

	public void setEuroArtID(Integer euroArtID) {
		this.euroArtID = euroArtID;
	}

	public Integer getHeightInMM() {
		return heightInMM;
	}

	public void setHeightInMM(Integer heightInMM) {
		this.heightInMM = heightInMM;
	}

	public Integer getWidthInMM() {
		return widthInMM;
	}

	public void setWidthInMM(Integer widthInMM) {
		this.widthInMM = widthInMM;
	}

	public Integer getDPI() {
		return DPI;
	}

	public void setDPI(Integer DPI) {
		this.DPI = DPI;
	}

	public Integer getDPIGreen() {
		return DPIGreen;
	}

	public void setDPIGreen(Integer DPIGreen) {
		this.DPIGreen = DPIGreen;
	}

	public Integer getDPIYellow() {
		return DPIYellow;
	}

	public void setDPIYellow(Integer DPIYellow) {
		this.DPIYellow = DPIYellow;
	}

	public Integer getMinimunFontsizeInPt() {
		return minimunFontsizeInPt;
	}

	public void setMinimunFontsizeInPt(Integer minimunFontsizeInPt) {
		this.minimunFontsizeInPt = minimunFontsizeInPt;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getMaterialType() {
		return materialType;
	}

	public void setMaterialType(String materialType) {
		this.materialType = materialType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public Integer getMinPages() {
		return minPages;
	}

	public void setMinPages(Integer minPages) {
		this.minPages = minPages;
	}

	public Integer getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(Integer maxPages) {
		this.maxPages = maxPages;
	}

	public Boolean getDesign() {
		return design;
	}

	public void setDesign(Boolean design) {
		this.design = design;
	}

	public Boolean getVideo() {
		return video;
	}

	public void setVideo(Boolean video) {
		this.video = video;
	}

	public Boolean getMap() {
		return map;
	}

	public void setMap(Boolean map) {
		this.map = map;
	}

	public Boolean getMotif() {
		return motif;
	}

	public void setMotif(Boolean motif) {
		this.motif = motif;
	}

	public Boolean getGiftBox() {
		return giftBox;
	}

	public void setGiftBox(Boolean giftBox) {
		this.giftBox = giftBox;
	}

	public Integer getRetailPriceInCt() {
		return retailPriceInCt;
	}

	public void setRetailPriceInCt(Integer retailPriceInCt) {
		this.retailPriceInCt = retailPriceInCt;
	}

	public Boolean getExpress() {
		return express;
	}

	public void setExpress(Boolean express) {
		this.express = express;
	}
}
