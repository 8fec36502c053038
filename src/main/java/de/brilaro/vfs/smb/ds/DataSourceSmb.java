/*
 * SMB-backed data source identified as "cifs"; it holds a host and NTLM credentials that package
 * code sets and clears, and execute runs a caller's function inside a new SmbTransaction bound to
 * this source.
 */
package de.brilaro.vfs.smb.ds;

import jcifs.smb.NtlmPasswordAuthentication;

import std.Err;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

public class DataSourceSmb implements DataSource {
	
	public static final String DataSourceId = "cifs";
	protected String myHost;
	protected NtlmPasswordAuthentication myCredentials;
	
	@Override
	public String getId() {
		return DataSourceId;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
		try {
			// Each call gets a fresh transaction. An ErrException thrown by the function becomes
			// an error Result by casting its cause to DSErr, so a cause of another type raises
			// ClassCastException.
			return function.apply( new SmbTransaction(isolationLevel , this) );
		} catch (Err.ErrException e) {
			return Result.err( (DSErr) e.getErrCause());
		}
	}
	
	String getHost() {
    	return myHost;
    }
	
	/**
	 * Clears host and credentials together, so getHost and getCredentials return null until set
	 * again.
	 */
	void logout() {
    	myHost=null;
    	myCredentials=null;
    }

	void setHost(String host) {
		this.myHost = host;
	}

    NtlmPasswordAuthentication getCredentials() {
    	return myCredentials;
    }
    
    void setCredentials(NtlmPasswordAuthentication credentials){
    	this.myCredentials=credentials;
    }    
}
