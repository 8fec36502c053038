/*
 * Reads CPU details from /proc/cpuinfo and from cpu0's cpufreq files in sysfs, keeping them both
 * in fields for the getters and in label/value pairs that toString joins into lines.
 * gatherInformation calls refresh, which gets the model and current frequency from getCpuState and
 * then reads the range and governor files through readFile. Until gatherInformation has run, the
 * getters return null or zero, and getSuccesValue throws.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class InfoCPU extends Info
{
	private final static String	F_CPU_INFO						= "/proc/cpuinfo";
	private final static String	F_SCALE_FREQ					= "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

	/**
	 * Label/value pairs in display order, each a two-element array, cleared and rebuilt by
	 * refresh; toString reads indexes 0 and 1.
	 */
	private ArrayList<String[]>	mData							= new ArrayList<String[]>();

	private String				mModel;
	private String				mCurrentFrequency;
	private int					mCPUs;
	private float				mBogoMIPS;
	private String				mCPUMin;
	private String				mCPUMax;
	private String				mScaleMin;
	private String				mScaleMax;
	private String				mGovernor;

	/**
	 * Maps the three CPU items to the model prefix they match; any other item gives "unknown".
	 */
	public String getItemName(Item item){
		switch(item){
		case CPU_ARMv5:
			return "ARMv5";			
		case CPU_ARMv6:
			return "ARMv6";
		case CPU_ARMv7:
			return "ARMv7";
		default:
			break;
		}
		return "unknown";  
	}
	/**
	 * Case-insensitive prefix test of the model, e.g. model "ARMv7 Processor rev 2" with CPU_ARMv7
	 * gives true, while a model from a "model name" line that starts differently gives false.
	 */
	@Override
	public Object getSuccesValue(Item item) 
	{
		if(getModel() == null)
			throw new RuntimeException("unknown cpu model");
		return getModel().toLowerCase().startsWith(getItemName(item).toString().toLowerCase());
	}
	
	public InfoCPU()
	{
		super(3);
	}
	
	@Override
	protected void gatherInformation(StatusListener listener)
	{
		refresh();
		try {
			// Blocks the calling thread for four seconds after refresh; an interruption is only
			// printed, and onDone is still called.
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		listener.onDone();
	}


	@Override
	public String toString()
	{
		// Counts entries so a newline goes only between pairs, never after the last one; an empty
		// list gives "".
		int i = 0;
		String info = "";
		for(String[] entry : mData)
		{
			if(i++ > 0)
				info += "\n";
			info += entry[0] + ": " + entry[1];
		}
		return info;
	}


	private void refresh()
	{
		mData.clear();
		String[] cpuState = getCpuState();
		// getCpuState returns null on any failure, so only a two-element result is used; index 1
		// is null when the model came from a "model name" line.
		if (cpuState != null && cpuState.length == 2)
		{
			mData.add(new String[] { "Model", cpuState[0] });
			mModel = cpuState[0];
			
			if (cpuState[1] != null)
			{
				mData.add(new String[] { "Current Frequency", cpuState[1] });
				mCurrentFrequency = cpuState[1];
			}
		}
		
		// All five files belong to cpu0; readFile turns the four frequencies into MHz text and
		// returns the governor as is, with null for any file it cannot read.
		String cpuFrequencyMin = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", true);
		String cpuFrequencyMax = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
		String scaleFrequencyMin = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq", true);
		String scaleFrequencyMax = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", true);
		String governor = readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", false);
		
		mCPUMin = cpuFrequencyMin;
		mCPUMax = cpuFrequencyMax;
		mScaleMin = scaleFrequencyMin;
		mScaleMax = scaleFrequencyMax;
		mGovernor = governor;
		
		// A range is listed only when both of its ends were read.
		if (cpuFrequencyMin != null && cpuFrequencyMax != null)
			mData.add(new String[] { "CPU Frequency Range", cpuFrequencyMin + " - " + cpuFrequencyMax });
		if (scaleFrequencyMin != null && scaleFrequencyMax != null)
			mData.add(new String[] { "Scaling Range", scaleFrequencyMin + " - " + scaleFrequencyMax });
		if (governor != null)
			mData.add(new String[] { "Scaling Governor", governor });
	}


	/**
	 * Reads only the first line; with inHz the value is taken as kHz and divided by 1000 using
	 * integer division, e.g. "1512000" gives "1512MHz" and "999" gives "0MHz". Non-numeric text
	 * throws inside the try, is logged and gives null, as does an empty file.
	 */
	private String readFile(final String filename, final boolean inHz)
	{
		File file = new File(filename);
		if(!file.exists() || !file.isFile() || !file.canRead())
		{
			Log.d(getClass(), "Cannot read file: " + filename);
			return null;
		}
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
			final String line = reader.readLine();
			if(line == null)
				return null;
			if(inHz)
			{
				// values are given in kHz
				long mhz = Long.parseLong(line.trim()) / 1000;
				return String.valueOf(mhz) + "MHz"; 
			}
			return line.trim();
		}
		catch(Exception e)
		{
			Log.e(getClass(), e, e.getLocalizedMessage());
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					Log.e(getClass(), e, e.getLocalizedMessage());
				}
			}
		}
		return null;
	}


	/**
	 * Also copies the processor count and BogoMIPS from UtilsSystem. Returns {model name value,
	 * null} when a "model name" line exists, otherwise {Processor value, frequency}, and null when
	 * neither can be built.
	 */
	private String[] getCpuState()
	{
		mCPUs = UtilsSystem.PROCESSORS;
		mBogoMIPS = UtilsSystem.BOGO_MIPS;

		BufferedReader in = null;
		try
		{
			in = null;
			String freqS = null;

			// Frequency is first taken from scaling_cur_freq, in kHz; "MHz" is appended only at
			// the end.
			File freqFile = new File(F_SCALE_FREQ);
			if (!freqFile.exists())
			{
				// the frequency stays null here and may be taken from the BogoMIPS line of cpuinfo
				Log.d(getClass(), "No scaling found, using BogoMips instead");
			}
			else
			{
				try
				{
					in = new BufferedReader(new InputStreamReader(new FileInputStream(freqFile)), 32);
					final String line = in.readLine();
					if(line != null)
					{
						// Converts kHz to whole MHz, e.g. "1200000" gives "1200".
						freqS = String.valueOf(Long.parseLong(line.trim()) / (long) 1E3);
					}
				}
				catch (Exception e)
				{
					Log.e(getClass(), e, e.getLocalizedMessage());
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();

							in = null;
						}
						catch (IOException e)
						{
							Log.e(getClass(), e, e.getLocalizedMessage());
						}
					}
				}
			}

			String modelS = null;
			String freqCpuInfo = null;
			
			try
			{
				File f = new File(F_CPU_INFO);
				in = new BufferedReader(new InputStreamReader(new FileInputStream(f)), 1024);

				String line;
				// Keeps the first "Processor" line, the first "BogoMIPS" line if no scaling
				// frequency was read, and the first "model name" line.
				while ((line = in.readLine()) != null)
				{
					if (freqCpuInfo == null && line.startsWith("Processor"))
					{
						freqCpuInfo = line;
					}
					else if (freqS == null && line.startsWith("BogoMIPS"))
					{
						freqS = line;
					}
					if (modelS == null && line.startsWith("model name"))
						modelS = line;
					// && binds tighter than ||, so the scan stops at a model name line, or once
					// both the processor line and a frequency are known.
					if (modelS != null || freqCpuInfo != null && freqS != null)
						break;
				}

				// A model name line wins over the processor line, and its result carries no
				// frequency even when scaling_cur_freq was read.
				if (modelS != null)
				{
					int idx = modelS.indexOf(':');
					if (idx != -1)
					{
						modelS = modelS.substring(idx + 1);
						modelS = modelS.trim();
						return new String[] { modelS, null };
					}
					Log.e(getClass(), null, "Unexpected processor format: " + modelS);
					return null;
				}
				if (freqCpuInfo != null && freqS != null)
				{
					int idx = freqCpuInfo.indexOf(':');
					if (idx != -1)
					{
						freqCpuInfo = freqCpuInfo.substring(idx + 1);
						freqCpuInfo = freqCpuInfo.trim();
					}
					else
					{
						Log.e(getClass(), null, "Unexpected processor format: " + freqCpuInfo);
						return null;
					}
					// A scaling frequency has no colon and is kept whole; a BogoMIPS line is cut
					// after the colon, e.g. "BogoMIPS : 996.14" gives "996.14MHz".
					idx = freqS.indexOf(':');
					if (idx != -1)
					{
						freqS = freqS.substring(idx + 1);
						freqS = freqS.trim();
					}
					freqS += "MHz";
					return new String[] { freqCpuInfo, freqS };
				}
				// Reached when no model name line was found and the processor line or the
				// frequency is still missing; null is returned below.
				Log.e(getClass(), null, "Incompatible cpu format");
			}
			catch (Exception e)
			{
				Log.e(getClass(), e, e.getLocalizedMessage());
			}
		}
		finally
		{
			// Closes the cpuinfo reader; the scaling reader was set to null after its own close so
			// it is not closed again here.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.e(getClass(), e, e.getLocalizedMessage());
				}
			}
		}
		return null;
	}

	public int getCPUs()
	{
		return mCPUs;
	}

	public float getBogoMIPS()
	{
		return mBogoMIPS;
	}

	public String getCurrentFrequency()
	{
		return mCurrentFrequency;
	}

	public String getModel()
	{
		return mModel;
	}


	public String getCPUMin()
	{
		return mCPUMin;
	}


	public String getCPUMax()
	{
		return mCPUMax;
	}


	public String getScaleMin()
	{
		return mScaleMin;
	}


	public String getScaleMax()
	{
		return mScaleMax;
	}


	public String getGovernor()
	{
		return mGovernor;
	}


}
