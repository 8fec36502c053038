/*
 * Collects nothing: gatherInformation signals completion at once and getSuccesValue returns false
 * for every item.
 */
package de.brilaro.android.core.info;

@Deprecated
public class InfoJava extends Info
{
	public InfoJava()
	{
		super(9);
	}

	@Override
	public  Object getSuccesValue(Item item) 
	{
		return false;
	}
	@Override
	protected void gatherInformation(StatusListener listener)
	{
		listener.onDone();
	}

}
