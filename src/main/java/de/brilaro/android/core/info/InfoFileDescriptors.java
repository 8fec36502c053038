/*
 * Lists the targets of this process's open file descriptors by running "ls -l" on /proc/<pid>/fd
 * and keeping the last space-separated column of each output line. getOpenFiles returns null until
 * gatherInformation has run, or if the command could not be started. getSuccesValue returns false
 * for every item.
 */
package de.brilaro.android.core.info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InfoFileDescriptors extends Info
{
	private List<String>	mData;
	Runtime					run;

	public InfoFileDescriptors()
	{
		super(15);
	}

	@Override
	public Object getSuccesValue(Item item) 
	{
		return false;
	}
	
	@Override
	protected void gatherInformation(StatusListener listener)
	{
		run = Runtime.getRuntime();

		int process = android.os.Process.myPid();
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;

		try
		{
			proc = runtime.exec("ls -l /proc/" + process + "/fd");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (proc != null)
		{
			BufferedReader in = null;
			in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			String line = null;

			List<String> s = new ArrayList<String>();
			try
			{
				// A read error stops the loop but keeps the lines read so far.
				while ((line = in.readLine()) != null)
				{
					s.add(line);
				}
				
			}
			catch (IOException e)
			{				
				e.printStackTrace(); 
			}
			
			mData = new ArrayList<String>();
			for(String ss : s)
			{
				// the last column of the listing is the target of the descriptor
				String entries[] = ss.split(" ");
				// E.g. a line ending "3 -> /dev/null" gives "/dev/null"; a target containing
				// spaces keeps only the part after its last space.
				String file = entries[entries.length-1];
				mData.add(file);
			}
		}

		listener.onDone();
	}

	public List<String> getOpenFiles()
	{
		return mData;
	}
}
