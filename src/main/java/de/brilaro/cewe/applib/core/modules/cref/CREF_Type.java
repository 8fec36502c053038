package de.brilaro.cewe.applib.core.modules.cref;

/**
 * Where the partner referral (CREF) came from.
 */
public enum CREF_Type {
	/** install referrer with UTM parameters (Play store) */
	UTM,
	/** Adjust attribution */
	ADJUST,
	/** installer stub of a partner */
	STUB,
	/** preinstalled on a partner's device */
	TELEKOM_PREINST
}
