/*
 * Names every page group a project can address, each with a logical page number, and finds groups
 * by building the constant name from a prefix and an index. The name-to-constant map, filled once
 * at class load, backs fromString, which the getDoublePage, getSinglePage, getMonth and
 * getCardGroup lookups all go through, turning a missing name into IllegalArgumentException.
 * Because the lookups rely on names, renaming a constant changes which inputs resolve.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.HashMap;
import java.util.Map;

/**
 * Logical page numbers repeat across families, e.g. ImageSide, Month1, DoublePage0 and Page1 all
 * map to 1; the number alone does not identify a constant.
 */
public enum GroupId {
	ImageSide(1),
	AddressSide(2),
	Cover(0),
	/**
	 * Month constants carry their calendar month as logical number, so getMonth(n) returns logical
	 * page n.
	 */
	Month1(1),
	Month2(2),
	Month3(3),
	Month4(4),
	Month5(5),
	Month6(6),
	Month7(7),
	Month8(8),
	Month9(9),
	Month10(10),
	Month11(11),
	Month12(12),
	/**
	 * Double pages are numbered from name index plus one, so DoublePage0 is logical page 1 and
	 * DoublePage77 is 78.
	 */
	DoublePage0(1),
	DoublePage1(2),
	DoublePage2(3),
	DoublePage3(4),
	DoublePage4(5),
	DoublePage5(6),
	DoublePage6(7),
	DoublePage7(8),
	DoublePage8(9),
	DoublePage9(10),
	DoublePage10(11),
	DoublePage11(12),
	DoublePage12(13),
	DoublePage13(14),
	DoublePage14(15),
	DoublePage15(16),
	DoublePage16(17),
	DoublePage17(18),
	DoublePage18(19),
	DoublePage19(20),
	DoublePage20(21),
	DoublePage21(22),
	DoublePage22(23),
	DoublePage23(24),
	DoublePage24(25),
	DoublePage25(26),
	DoublePage26(27),
	DoublePage27(28),
	DoublePage28(29),
	DoublePage29(30),
	DoublePage30(31),
	DoublePage31(32),
	DoublePage32(33),
	DoublePage33(34),
	DoublePage34(35),
	DoublePage35(36),
	DoublePage36(37),
	DoublePage37(38),
	DoublePage38(39),
	DoublePage39(40),
	DoublePage40(41),
	DoublePage41(42),
	DoublePage42(43),
	DoublePage43(44),
	DoublePage44(45),
	DoublePage45(46),
	DoublePage46(47),
	DoublePage47(48),
	DoublePage48(49),
	DoublePage49(50),
	DoublePage50(51),
	DoublePage51(52),
	DoublePage52(53),
	DoublePage53(54),
	DoublePage54(55),
	DoublePage55(56),
	DoublePage56(57),
	DoublePage57(58),
	DoublePage58(59),
	DoublePage59(60),
	DoublePage60(61),
	DoublePage61(62),
	DoublePage62(63),
	DoublePage63(64),
	DoublePage64(65),
	DoublePage65(66),
	DoublePage66(67),
	DoublePage67(68),
	DoublePage68(69),
	DoublePage69(70),
	DoublePage70(71),
	DoublePage71(72),
	DoublePage72(73),
	DoublePage73(74),
	DoublePage74(75),
	DoublePage75(76),
	DoublePage76(77),
	DoublePage77(78),
	/**
	 * TemporaryDoublePage and TemporaryPage continue their sequences one past the last regular
	 * entry.
	 */
	TemporaryDoublePage(79),
	/**
	 * Single pages use their own index as logical number, 0 to 99, so getSinglePage(n) yields
	 * logical page n.
	 */
	Page0(0),
	Page1(1),
	Page2(2),
	Page3(3),
	Page4(4),
	Page5(5),
	Page6(6),
	Page7(7),
	Page8(8),
	Page9(9),
	Page10(10),
	Page11(11),
	Page12(12),
	Page13(13),
	Page14(14),
	Page15(15),
	Page16(16),
	Page17(17),
	Page18(18),
	Page19(19),
	Page20(20),
	Page21(21),
	Page22(22),
	Page23(23),
	Page24(24),
	Page25(25),
	Page26(26),
	Page27(27),
	Page28(28),
	Page29(29),
	Page30(30),
	Page31(31),
	Page32(32),
	Page33(33),
	Page34(34),
	Page35(35),
	Page36(36),
	Page37(37),
	Page38(38),
	Page39(39),
	Page40(40),
	Page41(41),
	Page42(42),
	Page43(43),
	Page44(44),
	Page45(45),
	Page46(46),
	Page47(47),
	Page48(48),
	Page49(49),
	Page50(50),
	Page51(51),
	Page52(52),
	Page53(53),
	Page54(54),
	Page55(55),
	Page56(56),
	Page57(57),
	Page58(58),
	Page59(59),
	Page60(60),
	Page61(61),
	Page62(62),
	Page63(63),
	Page64(64),
	Page65(65),
	Page66(66),
	Page67(67),
	Page68(68),
	Page69(69),
	Page70(70),
	Page71(71),
	Page72(72),
	Page73(73),
	Page74(74),
	Page75(75),
	Page76(76),
	Page77(77),
	Page78(78),
	Page79(79),
	Page80(80),
	Page81(81),
	Page82(82),
	Page83(83),
	Page84(84),
	Page85(85),
	Page86(86),
	Page87(87),
	Page88(88),
	Page89(89),
	Page90(90),
	Page91(91),
	Page92(92),
	Page93(93),
	Page94(94),
	Page95(95),
	Page96(96),
	Page97(97),
	Page98(98),
	Page99(99),
	TemporaryPage(100),
	/**
	 * Card sides come in blocks of four per card c: exterior front 4c, exterior back 4c+1,
	 * interior back 4c+2, interior front 4c+3; for card 2 that is 8, 9, 10 and 11.
	 */
	Exterior_Front0(0),
	Exterior_Back0(1),
	Interior_Front0(3),
	Interior_Back0(2),
	Exterior_Front1(4),
	Exterior_Back1(5),
	Interior_Front1(7),
	Interior_Back1(6),
	Exterior_Front2(8),
	Exterior_Back2(9),
	Interior_Front2(11),
	Interior_Back2(10),
	Exterior_Front3(12),
	Exterior_Back3(13),
	Interior_Front3(15),
	Interior_Back3(14),
	Exterior_Front4(16),
	Exterior_Back4(17),
	Interior_Front4(19),
	Interior_Back4(18),
	Exterior_Front5(20),
	Exterior_Back5(21),
	Interior_Front5(23),
	Interior_Back5(22),
	Exterior_Front6(24),
	Exterior_Back6(25),
	Interior_Front6(27),
	Interior_Back6(26),
	Exterior_Front7(28),
	Exterior_Back7(29),
	Interior_Front7(31),
	Interior_Back7(30),
	Exterior_Front8(32),
	Exterior_Back8(33),
	Interior_Front8(35),
	Interior_Back8(34),
	Exterior_Front9(36),
	Exterior_Back9(37),
	Interior_Front9(39),
	Interior_Back9(38);
	/**
	 * Declared after the constants and before the static block; static initializers run in text
	 * order once the constants exist, so the map is ready when the block fills it.
	 */
	private static final Map<String, GroupId> stringToEnum = new HashMap<String, GroupId>();

	// Populate the stringToEnum map on type creation.
	static {
		for (GroupId type : GroupId.values()) {
			// Keys come from toString, which this enum does not override, so they equal the
			// constant names.
			stringToEnum.put(type.toString(), type);
		}
	}

	/**
	 * Lookup is by exact constant name; unknown names and null return null.
	 */
	public static GroupId fromString(String val) {
		return stringToEnum.get(val);
	}

	/**
	 * Null returns false.
	 */
	public static boolean isDoublePage(GroupId val) {
		// Also true for TemporaryDoublePage, since only the name prefix is checked.
		return val != null && val.toString().startsWith("DoublePage");
	}

	public static GroupId getDoublePage(int num) throws IllegalArgumentException {
		// Works because names follow the pattern prefix plus index, so getDoublePage(3) finds
		// DoublePage3 (logical 4); out-of-range indexes throw IllegalArgumentException.
		GroupId val = fromString("DoublePage" + num);
		// Example: getDoublePage(78) builds DoublePage78, which has no constant, so it throws;
		// TemporaryDoublePage is never returned here.
		if (val == null) {
			throw new IllegalArgumentException("no double page for " + num);
		}
		return val;
	}

	public static GroupId getSinglePage(int num) throws IllegalArgumentException {
		// Builds the name Page plus num, so a negative number or one above 99 finds no constant
		// and throws.
		GroupId val = fromString("Page" + num);
		if (val == null) {
			throw new IllegalArgumentException("no single page for " + num);
		}
		return val;
	}

	/**
	 * Valid range is 1 to 12; Month0 or Month13 throw IllegalArgumentException.
	 */
	public static GroupId getMonth(int num) {
		GroupId val = fromString("Month" + num);
		if (val == null) {
			throw new IllegalArgumentException("no month for " + num);
		}
		return val;
	}

	private final int logicalPageNumber;

	private GroupId(int logicalPageNumber) {
		this.logicalPageNumber = logicalPageNumber;
	}

	/**
	 * Prints the declaration lines for Page0 to Page99 in the format used above; it is not used by
	 * the enum itself.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 100; i++) {
			System.out.println("/** sample print page" + i + " */");
			System.out.println("Page" + i + "(" + i + "),");
			System.out.println();
		}
	}

	/**
	 * The group of a side of a card: card index 0..9, exterior or interior, front or back.
	 */
	public static GroupId getCardGroup(int card, boolean exterior, boolean front) {
		// Example: getCardGroup(2, false, true) builds Interior_Front2 and returns logical page
		// 11; a card outside 0 to 9 throws, naming only the card in the message.
		GroupId val = fromString((exterior ? "Exterior_" : "Interior_") + (front ? "Front" : "Back") + card);
		if (val == null) {
			throw new IllegalArgumentException("no card group for " + card);
		}
		return val;
	}

	public int getLogicalPageNumber() {
		return logicalPageNumber;
	}
}
