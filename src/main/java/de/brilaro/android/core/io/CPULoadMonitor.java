/*
 * Samples per-CPU tick counters from /proc/stat and turns the difference between two successive
 * samples into load fractions. updateTicks swaps two CPUTicks arrays so the previous sample
 * becomes "last", parses fresh lines into the other array, and rewrites the CPULoad objects in
 * place. getCPULoad returns that same array, so callers see its values change on every update. The
 * first call compares against zeroed ticks, giving load since boot.
 */
package de.brilaro.android.core.io;

import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Monitors the CPU load. See updateTicks().
 */
public class CPULoadMonitor {
	public static class CPULoad {
		public int totalTicks;
		public int userTicks;
		public int niceTicks;
		public int idleTicks;
		public int systemTicks;
		public float total;
		public float idle;
		public float user;
		public float nice;
		public float system;
		public boolean active;
		public int cpuNo;
	}
	
	/**
	 * Raw cumulative counters for one CPU line; active is true only when parsing got through
	 * without an exception.
	 */
	public static class CPUTicks {
		public int user;
		public int nice;
		public int system;
		public int idle;
		public boolean active;
		
		public void parse(String line) {
			active = false;
			
			if(line.charAt(0) != 'c') return;
			
			// Drops the "cpuN" label up to the first space, whatever the number of digits.
			line = line.substring(line.indexOf(' ') + 1).trim();
			
			try {
				//string wird aufgeteilt in "Bloecke"
				StringBuilder block = new StringBuilder();
				//welchen Block bearbeiten wir gerade
				int index = 0;
				// Only space-terminated fields are stored, so idle is read only because further
				// columns follow it; a line ending right after idle would leave idle unchanged.
				for(int i=0; i< line.length() && index <= 3; i++) {
					char c = line.charAt(i);
					if(c != ' ') {
						block.append(c);
					} else { //naechster block
						String str = block.toString();
						block.setLength(0); //buffer leeren
						
						switch (index) {
						case 0:
							user = Integer.parseInt(str);
							break;
						case 1:
							nice = Integer.parseInt(str);
							break;
						case 2:
							system = Integer.parseInt(str);
							break;
						case 3:
							idle = Integer.parseInt(str);
							break;
						default:
							break;
						}
						
						index++;
					}
				}
				active = true;
			} catch (Exception e) {
				Log.d(getClass(), "can't parse ticks "+line);
			}
		}
	}
	
	public static final int 
		USER  = 0,
		NICE = 1, 
	    SYSTEM = 2, 
	    IDLE = 3,
	    IOWAIT = 4, 
	    IRQ = 5, 
	    SOFTIRQ = 6;

	
	
	/**
	 * Taken once from UtilsSystem.PROCESSORS in setup, and fixes the size of all three arrays.
	 */
	private int mCPUCount;
	private CPUTicks[] mLastEach;
	private CPUTicks[] mCurrentEach;
	private CPULoad[] mCurrentCPULoad;
	
	
	public CPULoadMonitor() {
		setup();
	}
	
	public int getCPUCount() {
		return mCPUCount;
	}
	
	/**
	 * Reads the current ticks from /proc/stat and computes the load of each cpu
	 * since the previous call.
	 */
	public void updateTicks() {
		try {
			FileInputStream is = new FileInputStream(new File("/proc/stat"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8*1024);
			
			reader.readLine(); //first line is the sum over all cpus
			
			//swap buffer to save allocations
			CPUTicks[] tmp = mLastEach;
			mLastEach = mCurrentEach;
			mCurrentEach = tmp;
			
			// Assumes the per-CPU lines follow the summary line in order, one for each counted
			// CPU.
			for(int i = 0; i < mCPUCount; i++) {
				String line = reader.readLine();
				mCurrentEach[i].parse(line);
			}
			reader.close();
			
			for(int i = 0; i < mCPUCount; i++) {
				CPULoad each = mCurrentCPULoad[i];
				CPUTicks last = mLastEach[i];
				CPUTicks current = mCurrentEach[i];
				int user = (current.user  - last.user);
				int nice = (current.nice  - last.nice);
				int system = (current.system  - last.system);
				int idle = (current.idle  - last.idle);
				// Busy ticks exclude idle. With deltas user 30, nice 10, system 20 and idle 40,
				// totalTicks is 60 and totalf is 100; total is 0.5 because nice is left out, user
				// is 0.3 and idle is 0.4.
				int total = user + nice + system ;
				float totalf = total + idle;
				
				if(totalf == 0) { //avoid division by zero
					totalf = 1;
				}
				
				each.active = current.active;
				each.totalTicks = total;
				each.userTicks = user;
				each.niceTicks = nice;
				each.idleTicks = idle;
				each.systemTicks = system;
				
				each.total = (user + system)/totalf;
				each.user = (user)/totalf;
				each.system =  (system)/totalf;
				each.nice =  (nice)/totalf;
				each.idle =  (idle)/totalf;
				each.cpuNo = i;
				 
			}
		
		} catch (Exception e) {
			// Any read or parse failure outside CPUTicks.parse is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	
	public CPULoad[] getCPULoad() {
		return mCurrentCPULoad;
	}


	
	private void setup() {
		mCPUCount = UtilsSystem.PROCESSORS;
		
		mLastEach = new CPUTicks[mCPUCount]; 
		mCurrentEach = new CPUTicks[mCPUCount];
		mCurrentCPULoad = new CPULoad[mCPUCount];
		
		for(int i = 0; i< mCPUCount; i++) {
			mLastEach[i] = new CPUTicks();
			mCurrentEach[i] = new CPUTicks();
			mCurrentCPULoad[i] = new CPULoad();
		}
		
	}
	

}
