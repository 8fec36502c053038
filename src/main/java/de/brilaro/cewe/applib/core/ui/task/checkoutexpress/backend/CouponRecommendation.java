/*
 * Recommendation that carries a coupon code and, optionally, the service's error message, from
 * which the maximum number of allowed discount coupons can be read.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

public class CouponRecommendation extends Recommendation {
	private final String couponCode;
	private final String errorMsg;
	
	public CouponRecommendation(RecommendationType recommendationType, String couponCode) {
		// Without an error message, getMaxAllowedDiscountCoupons returns null.
		this(recommendationType, couponCode, null);
	}
	
	public CouponRecommendation(RecommendationType recommendationType, String couponCode, String errorMsg) {
		super(recommendationType);
		this.couponCode = couponCode;
		this.errorMsg = errorMsg;
	}
	
	public Integer getMaxAllowedDiscountCoupons() {
		return getMaxAllowedDiscountCoupons(errorMsg);
	}
	
	public static Integer getMaxAllowedDiscountCoupons(String errorMsg) {
		if(errorMsg == null) {
			return null;
		}
		if(errorMsg.contains("discount coupon(s) are allowed")) {
			// Example message: "too many different tranfer based discount coupons. only 1 discount coupon(s) are allowed."
			String[] split = errorMsg.split(" ");
			for(int i=0; i<split.length; i++) {
				// Takes the word after the first "only": "only 1 discount coupon(s) are allowed."
				// gives 1. A non-numeric word there makes parseInt throw NumberFormatException.
				if(split[i].equals("only") && split.length > i+1) {
					String maxNum = split[i+1];
					return Integer.parseInt(maxNum);
				}
			}
		}
		return null;
	}
	
	public String getCouponCode() {
		return couponCode;
	}
	
}
