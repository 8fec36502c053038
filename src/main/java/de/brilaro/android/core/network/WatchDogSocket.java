/*
 * Socket subclass that runs a WatchDogThread for each successful connect and stops it on reconnect
 * or close. Its streams are wrapped in measuring delegators, whose last read and write times are
 * exposed here.
 */
package de.brilaro.android.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class WatchDogSocket extends Socket {
	/**
	 * observes itself and will mark as dead if no amount of data is seen on the wire
	 */
	private WatchDogThread mWatchDogThread;
	private MeasuredOutputStreamDelegator mMeasuredOutputStreamDelegator;
	private MeasuredInputStreamDelegator mMeasuredInputStreamDelegator;
	
	
	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		connect(endpoint, 0);
	}
	
	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		// Deactivates the watchdog of an earlier connect first, so at most one of this socket's
		// watchdogs stays active.
		if(mWatchDogThread!=null){
			mWatchDogThread.setActive(false);
		}
		super.connect(endpoint, timeout);
		// Started only after super.connect returns, so a connect that throws leaves no watchdog
		// running.
		mWatchDogThread = new WatchDogThread(this);
		mWatchDogThread.start();
		
	}
	
	@Override
	public synchronized void close() throws IOException {
		if(mWatchDogThread!=null){
			mWatchDogThread.setActive(false);
		}
		super.close();
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream out=super.getOutputStream();
		// A new wrapper is made only when the underlying stream changes, so repeated calls return
		// the same delegator and keep its timing.
		if(mMeasuredOutputStreamDelegator==null ||mMeasuredOutputStreamDelegator.getDelegated()!=out){
			mMeasuredOutputStreamDelegator=new MeasuredOutputStreamDelegator(out);
		}
		return mMeasuredOutputStreamDelegator;
	}
	
	
	@Override
	public InputStream getInputStream() throws IOException {
		InputStream in=super.getInputStream();
		if(mMeasuredInputStreamDelegator==null ||mMeasuredInputStreamDelegator.getDelegated()!=in){
			mMeasuredInputStreamDelegator=new MeasuredInputStreamDelegator(in);
		}
		return mMeasuredInputStreamDelegator;
	}
	
	public long getLastReadTime(){
		// Returns 0 until getInputStream has been called at least once.
		return mMeasuredInputStreamDelegator!=null?mMeasuredInputStreamDelegator.getLastReadTime():0;
	}
	
	public long getLastWrittenTime(){
		return mMeasuredOutputStreamDelegator!=null?mMeasuredOutputStreamDelegator.getLastWrittenTime():0;
	}
}
