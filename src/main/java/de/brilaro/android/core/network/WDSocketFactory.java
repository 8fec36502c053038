package de.brilaro.android.core.network;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * You have to call initWD for applying the watchdog socket 
 *
 */
public class WDSocketFactory implements SocketImplFactory{

	public static void initWD(){
		try {
			// The factory can be installed only once per JVM; a second call throws and is only
			// logged here.
			Socket.setSocketImplFactory(new WDSocketFactory());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public SocketImpl createSocketImpl() {
		//TODO implement
		return null;
	}
	

}
