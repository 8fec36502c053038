/*
 * Wraps a java.net.URL to expose its parts and its query as a decoded name-to-value map, built on
 * first request and cached unmodifiable. As a CharSequence over the URL text it can be passed
 * directly as the target of an HTTPBuilder request.
 */
package de.brilaro.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Deprecated
public class URL implements CharSequence
{
	private Map<String, String>	mParamCache;
	private final java.net.URL	mURL;

	private URL(java.net.URL url)
	{
		mURL = url;
	}

	/**
	 * Any parse failure, such as a missing or unknown scheme, is rethrown wrapped in
	 * HTTPBuilderException.
	 */
	public static URL parse(String url) throws HTTPBuilderException
	{
		try
		{
			return new URL(new java.net.URL(url));
		} catch (Exception ex)
		{
			throw new HTTPBuilderException(ex);
		}
	}

	public Map<String, String> getQueryParameters() throws HTTPBuilderException
	{
		if (mParamCache == null)
		{
			mParamCache = Collections.unmodifiableMap(getQueryParameters(mURL));
		}
		return mParamCache;
	}

	public int getQueryValue(String key, int defaultValue)
	{
		try
		{
			// A missing key or non-numeric text makes parseInt throw NumberFormatException, so
			// ?n=abc returns defaultValue.
			return Integer.parseInt(getQueryParameters().get(key));
		} catch (NumberFormatException nex)
		{
			return defaultValue;
		}
	}

	public long getQueryValue(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong(getQueryParameters().get(key));
		} catch (NumberFormatException nex)
		{
			return defaultValue;
		}
	}

	public double getQueryValue(String key, double defaultValue)
	{
		try
		{
			return Double.parseDouble(getQueryParameters().get(key));
		} catch (NumberFormatException nex)
		{
			return defaultValue;
		}
	}

	public boolean getQueryValue(String key, boolean defaultValue)
	{
		try
		{
			// parseBoolean does not throw on its text: only 'true', in any case, gives true, and
			// anything else, a missing key included, gives false; defaultValue comes back only
			// when building the parameter map fails.
			return Boolean.parseBoolean(getQueryParameters().get(key));
		} catch (Exception nex)
		{
			return defaultValue;
		}
	}

	public String getQuery()
	{
		return mURL.getQuery();
	}

	public String getPath()
	{
		return mURL.getPath();
	}

	public int getPort()
	{
		return mURL.getPort();
	}

	public String getDomain()
	{
		return mURL.getHost();
	}

	public String getFragment()
	{
		return mURL.getRef();
	}

	public String getScheme()
	{
		return mURL.getProtocol();
	}

	private static Map<String, String> getQueryParameters(java.net.URL url) throws HTTPBuilderException
	{
		try
		{
			Map<String, String> params = new LinkedHashMap<String, String>();
			String query = url.getQuery();
			if (query == null)
			{
				return params;
			}
			// Each piece splits at its first '=', so x=a=b gives value a=b; names and values are
			// UTF-8 URL-decoded, and ?x=1&x=2 keeps x=2 at the first key's position.
			for (String param : query.split("&"))
			{
				int i = param.indexOf("=");
				String name = URLDecoder.decode(param.substring(0, i), "UTF-8");
				String value = URLDecoder.decode(param.substring(i + 1), "UTF-8");
				params.put(name, value);
			}
			return params;
		} catch (UnsupportedEncodingException uec)
		{
			throw new HTTPBuilderException(uec);
		}

	}

	@Override
	public int length()
	{
		return mURL.toString().length();
	}

	@Override
	public char charAt(int index)
	{
		return mURL.toString().charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return mURL.toString().subSequence(start, end);
	}

}
