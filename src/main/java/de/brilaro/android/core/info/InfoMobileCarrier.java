/*
 * Reads the network operator, SIM country and operator, and device ID from the TelephonyManager of
 * the given context when gatherInformation runs. If the SIM state is absent, only simAvailable is
 * cleared and the other fields keep their earlier values. getSuccesValue returns false for every
 * item.
 */
package de.brilaro.android.core.info;

import android.content.Context;
import android.telephony.TelephonyManager;

public class InfoMobileCarrier extends Info
{
	private Context			mContext;

	private String			networkOperatorName;
	private String			networkOperator;
	private String			simCountryISO;
	private String			simOperator;
	private String			imei;
	private boolean			simAvailable;

	public InfoMobileCarrier(Context ctx)
	{
		super(7);

		mContext = ctx;
	}

	@Override
	protected void gatherInformation(StatusListener listener)
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Any state other than absent, such as unknown or locked, counts as a SIM being available.
		if (mTelephonyMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
		{
			networkOperatorName = mTelephonyMgr.getNetworkOperatorName();
			networkOperator = mTelephonyMgr.getNetworkOperator();

			simCountryISO = mTelephonyMgr.getSimCountryIso();
			simOperator = mTelephonyMgr.getSimOperator();

			// getDeviceId throws SecurityException without the phone state permission; the ID then
			// becomes "n/a".
			try
			{
				imei = mTelephonyMgr.getDeviceId();
			}
			catch (SecurityException e)
			{
				imei = "n/a";
				e.printStackTrace();
			}

			simAvailable = true;
		}
		else
			simAvailable = false;

		listener.onDone();
	}

	public String getNetworkOperatorName()
	{
		return networkOperatorName;
	}


	public String getNetworkOperator()
	{
		return networkOperator;
	}


	public String getSimCountryISO()
	{
		return simCountryISO;
	}


	public String getSimOperator()
	{
		return simOperator;
	}


	public String getImei()
	{
		return imei;
	}


	public boolean isSimAvailable()
	{
		return simAvailable;
	}

	@Override
	public Object getSuccesValue(Item item) 
	{
		return false;
	}

}
