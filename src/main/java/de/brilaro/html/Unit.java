/*
 * Length units with their CSS suffixes, plus scales from typographic points (1/72 inch) to
 * millimetres.
 */
package de.brilaro.html;

public enum Unit {
	POINT, 
	PIXEL,
	PERCENT,
	DIP;
	public String toHTMLString(){
		switch(this){
		case POINT:
			return "pt";
		case PIXEL:
			return "px";
		case PERCENT:
			return "%";
		case DIP:
			return "dip";
		}
		return toString();
	}
	public static float pointTo0_1mm(float p) {
		return mPTTO0_1MMScale * p;
	}
	
	/** convert the point to mm */
	public static float pointTo1mm(float p) {
		return mPTTO1MMScale * p;
	}
	
	private static final float mPTTO1MMScale = 25.4F / 72F;// 0.352778f
	/**
	 * Ten times the 1 mm scale, so 72 pt gives 254 tenths of a millimetre.
	 */
	private static final float mPTTO0_1MMScale = 3.527778F;
	
}
