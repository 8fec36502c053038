package de.brilaro.android.core.api;

import android.os.Build;

import java.util.LinkedList;

/**
 * Enums that define known devices. That way, we can
 * conveniently activate code on the actual device. If a bug affects more than one
 * device, affected devices are also grouped up by its product line.
 *
 */
public class Devices
{
	/**
	 * List of all known manufacturers.
	 */
	public static enum Manufacturer
	{
		Samsung,
		LG,
		Amazon,
		HTC, 
		Sony
	}

	/**
	 * All known product lines.
	 */
	public static enum ProductLine
	{
		/**
		 * A device may appear in several product lines, and a bug built from lines collects all
		 * their devices.
		 */
		GalaxyS2(Manufacturer.Samsung, Device.Samsung_SG2_1, Device.Samsung_SG2_2, Device.Samsung_SG2_3, Device.Samsung_SG2_4, Device.Samsung_SG2_5,
				Device.Samsung_SG2_6, Device.Samsung_SG2_7, Device.Samsung_SG2_8, Device.Samsung_SG2_9, Device.Samsung_SG2_10, Device.Samsung_SG2_11,
				Device.Samsung_SG2_12, Device.Samsung_SG2_13, Device.Samsung_SG2_14, Device.Samsung_SG2_15, Device.Samsung_SG2_16, Device.Samsung_SG2_17,
				Device.Samsung_SG2_18, Device.Samsung_SG2_19, Device.Samsung_SG2_20, Device.Samsung_SG2_21, Device.Samsung_SG2),
		GalaxyS3(Manufacturer.Samsung, Device.Samsung_SG3_1),
		Nexus4(Manufacturer.LG, Device.LG_Nexus_4),
		Optimus_Black(Manufacturer.LG, Device.LG_Optimus_Black),
		Optimus_G(Manufacturer.LG, Device.LG_Optimus_G, Device.LG_Optimus_4G),
		Optimus_L(Manufacturer.LG, Device.LG_Optimus_L5, Device.LG_Optimus_L5_2, Device.LG_Optimus_L7),
		GalaxyNote1(Manufacturer.Samsung, Device.Samsung_GalaxyNote1_1),
		GalaxyNote2(Manufacturer.Samsung, Device.Samsung_GalaxyNote2_1),
		GalaxyS4(Manufacturer.Samsung, Device.Samsung_SG4_1,  Device.Samsung_SG4_2, Device.Samsung_SG4_3, Device.Samsung_SG4_4, Device.Samsung_SG4_5, Device.Samsung_SG4_6, Device.Samsung_SG4_7,
				Device.Samsung_SG4_8, Device.Samsung_SG4_9, Device.Samsung_SG4_10, Device.Samsung_SG4_11, Device.Samsung_SG4_12, Device.Samsung_SG4_13, Device.Samsung_SG4_14),
		GalaxyS4Mini(Manufacturer.Samsung, Device.Samsung_SG4_Mini_1), 
		Kindle(Manufacturer.Amazon, Device.Kindle_Fire_1st_Gen, Device.Kindle_Fire_2nd_Gen, Device.Kindle_Fire_HD_7_Zoll_2nd_Gen, Device.Kindle_Fire_HD_7_Zoll_3nd_Gen, Device.Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WIFI,
				Device.Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WAN, Device.Kindle_3HT7G, Device.Kindle_Fire_HDX_7_Zoll_3rd_Gen_WIFI, Device.Kindle_Fire_HDX_7_Zoll_3rd_Gen_WAN, Device.Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WAN, Device.Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WIFI),
		Sony_Z(Manufacturer.Sony, Device.Sony_Z1);
		
		private Manufacturer manufacturer;
		private Device[]     devices;

		/**
		 * The devices array is kept as passed, and getDevices returns that same array, so callers
		 * must not modify it.
		 */
		ProductLine(Manufacturer m, Device... d){
			manufacturer = m;
			devices = d;
		}
		
		public Device[] getDevices(){
			return this.devices;
		}
		
		public Manufacturer getManufacturer() {
			return this.manufacturer;
		}
		
		/**
		 * True if Build.MODEL matches any device of this line.
		 */
		public boolean containsCurrentDevice(){
			return getCurrentDevice() != null;
		}

		/**
		 * Returns the first matching device in declaration order, or null if the current model is
		 * not listed.
		 */
		public Device getCurrentDevice(){
			for(Device d : this.devices){
				if(d.isCurrentDevice()){
					return d;
				}
			}
			return null;
		}
	}

	/**
	 * All known devices.
	 */
	public static enum Device
	{
		Samsung_SG2_1("GT-I9100G"), // Samsung Galaxy S2
		Samsung_SG2_2("GT-I9210T"), // Samsung Galaxy S2
		Samsung_SG2_3("GT-I9100M"), // Samsung Galaxy S2
		Samsung_SG2_4("SGH-I757M"), // Samsung Galaxy S2
		Samsung_SG2_5("SGH-I727R"), // Samsung Galaxy S2
		/**
		 * SGH-I927 is also listed as Samsung_SG2_17; both match the same model, and the first one
		 * listed wins in lookups.
		 */
		Samsung_SG2_6("SGH-I927"),  // Samsung Galaxy S2
		Samsung_SG2_7("SGH-T989D"), // Samsung Galaxy S2
		Samsung_SG2_8("GT-I9108"),  // Samsung Galaxy S2
		Samsung_SG2_9("GT-I9100P"),   // Samsung Galaxy S2
		Samsung_SG2_10("ISW11SC"),    // Samsung Galaxy S2
		Samsung_SG2_11("SC-02C"),   // Samsung Galaxy S2
		Samsung_SG2_12("SHW-M250K"),  // Samsung Galaxy S2
		Samsung_SG2_13("SHW-M250L"),  // Samsung Galaxy S2
		Samsung_SG2_14("SHW-M250S"),  // Samsung Galaxy S2
		Samsung_SG2_15("SGH-I777"),   // Samsung Galaxy S2
		Samsung_SG2_16("SGH-I727"),   // Samsung Galaxy S2
		Samsung_SG2_17("SGH-I927"),   // Samsung Galaxy S2
		Samsung_SG2_18("SPH-D710"),   // Samsung Galaxy S2
		Samsung_SG2_19("SGH-T989"),   // Samsung Galaxy S2
		Samsung_SG2_20("SCH-R760"),   // Samsung Galaxy S2
		Samsung_SG2_21("GT-I9105"),   // Samsung Galaxy S2
		Samsung_SG2("GT-I9100"),
		Samsung_SG3_1("GT-I9300"),  // Samsung Galaxy S3
		Samsung_GalaxyNote1_1("GT-N7000"),
		Samsung_GalaxyNote2_1("GT-N7100"), 
		/**
		 * The devices from here to Samsung_GalaxyTab3 belong to no product line and are reachable
		 * only through Bug entries that name them directly.
		 */
		Samsung_GalaxyNote10_1("SM-P600"), 
		Samsung_GalaxyTabA("SM-T555"),
		Samsung_GalaxyTab3("SM-T311"),
		
		LG_Nexus_4("Nexus 4"),
		LG_Optimus_Black("LG-P970"),
		LG_Optimus_L5("LG-E612g"),
		LG_Optimus_L5_2("LG-E610"),
		LG_Optimus_L7("LG-P700"),
		
		LG_Optimus_G("LG-E970"),
		LG_Optimus_4G("LG-LS970"),
		
		Samsung_SG4_1("GT-I9500"),  // Samsung Galaxy S4
		Samsung_SG4_2("HV-E300K"),  // Samsung Galaxy S4
		Samsung_SG4_3("HV-E300L"),  // Samsung Galaxy S4
		Samsung_SG4_4("HV-E300S"),  // Samsung Galaxy S4
		Samsung_SG4_5("GT-I9505"),  // Samsung Galaxy S4
		Samsung_SG4_6("SGH-I337"),  // Samsung Galaxy S4
		Samsung_SG4_7("SGH-M919"),  // Samsung Galaxy S4
		Samsung_SG4_8("SCH-I545"),  // Samsung Galaxy S4
		Samsung_SG4_9("SPH-L720"),  // Samsung Galaxy S4
		Samsung_SG4_10("SCH-R970"), // Samsung Galaxy S4
		Samsung_SG4_11("GT-I9508"), // Samsung Galaxy S4
		Samsung_SG4_12("SCH-I959"), // Samsung Galaxy S4
		Samsung_SG4_13("GT-I9502"), // Samsung Galaxy S4
		Samsung_SG4_14("SGH-N045"), // Samsung Galaxy S4
		Samsung_SG4_Mini_1("GT-I9195"),

		Kindle_Fire_1st_Gen("Kindle Fire"), 
		Kindle_Fire_2nd_Gen("KFOT"),
		Kindle_Fire_HD_7_Zoll_2nd_Gen("KFTT"),
		/**
		 * Entries whose names differ from their model strings still match only on the exact model
		 * string.
		 */
		Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WIFI("WFJWI"),
		Kindle_Fire_HD_8_9_Zoll_2dn_Gen_WAN("WFJWA"),
		Kindle_Fire_HD_7_Zoll_3nd_Gen("KFSOWI"), 
		Kindle_3HT7G("3HT7G"),
		Kindle_Fire_HDX_7_Zoll_3rd_Gen_WIFI("KFJWI"),
		Kindle_Fire_HDX_7_Zoll_3rd_Gen_WAN("KFTHWA"), 
		Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WAN("KFAPWA"), 
		Kindle_Fire_HDX_8_9_Zoll_3rd_Gen_WIFI("KFAPWI"),
		
		Sony_Z1("C6902");

		private String model;

		Device(String model){
			this.model = model;
		}

		/**
		 * Returns true, if this device matches the model name reported by {@link Build#MODEL}, otherwise false.
		 */
		public boolean isCurrentDevice(){
			// The match is exact and case-sensitive, so model variants with other suffixes are not
			// detected.
			return Build.MODEL.equals(this.model);
		}
		
		public String getModel(){
			return model;
		}
	}

	/**
	 * List of all known Bugs. If a bug affects more than one device, these devices are grouped up by its product line.
	 */
	public static enum Bug
	{
		/**
		 * Product lines must be declared before this enum is used, since the constructor reads
		 * their device arrays during initialisation.
		 */
		COULD_NOT_START_PREVIEW(ProductLine.Optimus_G, ProductLine.Optimus_L),
		INVERTED_DEVICEORIENTATION_LANDSCAPEMODE(ProductLine.Kindle),
		FULLSCREEN_NOT_SUPPORTED_FOR_FRONT_CAM(ProductLine.GalaxyS4Mini),
		GS4MINI_MAX_PREVIEW_SIZE_UNSUPPORTED_ON_FRONT_CAM(ProductLine.GalaxyS4Mini),
		BROKEN_CONTINUOUS_FOCUS(ProductLine.Nexus4),
		BROKEN_INFINITY_FOCUS(ProductLine.GalaxyNote1, ProductLine.GalaxyNote2, ProductLine.GalaxyS4),
		BROKEN_MAKRO_FOCUS(ProductLine.GalaxyS4),
		BROKEN_CLIP_RECT_WITH_ROTATION(Device.Samsung_SG4_Mini_1, Device.Samsung_GalaxyTabA, Device.Samsung_SG3_1),
		BROKEN_ORIENTATION_LOCK(ProductLine.GalaxyNote2, ProductLine.GalaxyNote1, ProductLine.GalaxyS2),
		KEYBOARD_IGNORES_NO_SUGGESTIONS_FLAG(ProductLine.GalaxyS2, ProductLine.GalaxyNote1, ProductLine.GalaxyNote2,
				ProductLine.GalaxyS3, ProductLine.GalaxyS4, ProductLine.GalaxyS4Mini), 
		BROKEN_DRAWING_LIFECYCLE(Device.Samsung_GalaxyNote1_1, Device.Samsung_SG4_Mini_1, Device.Samsung_GalaxyTabA, Device.Samsung_SG3_1),
		PERFORMANCE_LAGS_WITH_MANY_LARGE_BITMAPS(Device.Samsung_GalaxyNote10_1, Device.Samsung_GalaxyTab3);
		
		private Device[] devices;

		/**
		 * Used when a bug affects single devices rather than whole product lines; the array is
		 * kept as passed.
		 */
		Bug(Device... d){
			this.devices = d;
		}

		/**
		 * Flattens all devices of the given lines in order; devices shared by two lines are added
		 * twice, which only repeats a check and does not change isAffected.
		 */
		Bug(ProductLine... pl){
			LinkedList<Device> devList = new LinkedList<Device>();
			for(ProductLine p : pl){
				for(Device d : p.getDevices()) {
					devList.add(d);
				}
			}
			
			// The list is copied into an array so getAffectedDevices can return a plain array like
			// the device-based constructor.
			this.devices = new Device[devList.size()];
			for(int i = 0; i < this.devices.length; i++){
				this.devices[i] = devList.get(i);
			}
		}

		public Device[] getAffectedDevices(){
			return this.devices;
		}

		/**
		 * Returns null when the running device is not affected, so callers should prefer
		 * isAffected for a plain check.
		 */
		public Device getAffectedDevice(){
			for(Device d : this.devices){
				if(d.isCurrentDevice()){
					return d;
				}
			}
			return null;
		}

		/**
		 * Re-evaluates against Build.MODEL on each call, with no caching.
		 */
		public boolean isAffected(){
			return (this.getAffectedDevice() != null);
		}
	}
}
