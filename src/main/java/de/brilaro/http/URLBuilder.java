package de.brilaro.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL string by appending pieces in call order; it keeps track of whether a query or
 * fragment has been started so later parts get the right separator.
 */
@Deprecated
public class URLBuilder implements CharSequence
{

	private StringBuilder	mUrl;

	private boolean			mHasQuery;
	private boolean			mHasFragment;

	private String			mEnc	= "UTF-8";

	public URLBuilder()
	{
		mUrl = new StringBuilder();
	}

	public URLBuilder(String url)
	{
		mUrl = new StringBuilder(url);
		// The flags are set by a plain character search, so a '?' or '#' anywhere in the string
		// counts.
		mHasQuery = url.indexOf('?') != -1;
		mHasFragment = url.indexOf('#') != -1;

	}

	public URLBuilder http()
	{
		return addScheme("http");
	}

	public URLBuilder https()
	{
		return addScheme("https");

	}

	public URLBuilder addScheme(String scheme)
	{
		mUrl.append(scheme).append("://");
		return this;
	}

	public URLBuilder addDomain(String domain)
	{
		mUrl.append(domain).append('/');
		return this;
	}

	/**
	 * Moves the '/' added by addDomain to after the port: "host/" becomes "host:8080/".
	 */
	public URLBuilder addPort(int port)
	{
		if(mUrl.charAt(mUrl.length() - 1) == '/'){
			mUrl.deleteCharAt(mUrl.length() - 1);
		}
		mUrl.append(':').append(port).append('/');
		return this;
	}

	public URLBuilder addPath(Object... path)
	{
		return addPath(true, path);
	}

	public URLBuilder append(Object o)
	{
		if (o == null)
		{
			return this;
		}

		mUrl.append(o.toString());
		return this;

	}

	public URLBuilder addSeparator()
	{
		if (!endsWith('/'))
		{
			mUrl.append('/');
		}
		return this;
	}

	public URLBuilder removeSeparator()
	{
		if (endsWith('/'))
		{
			mUrl.deleteCharAt(mUrl.length() - 1);
		}

		return this;
	}

	/**
	 * Each non-null piece is followed by '/', so addPath("a","b") after "x/" gives "x/a/b/"; null
	 * pieces are skipped.
	 */
	public URLBuilder addPath(boolean encode, Object... path)
	{

		addSeparator();

		try
		{
			for (Object o : path)
			{
				if (o == null)
				{
					continue;
				}
				String e;
				if (encode)
				{
					// URLEncoder form-encodes, so its '+' for a space is turned into %20, and a '/'
					// inside a piece becomes %2F.
					e = URLEncoder.encode(o.toString(), mEnc).replace("+", "%20");
				} else
				{
					e = o.toString();
				}

				mUrl.append(e);
				if (!e.endsWith("/"))
				{
					mUrl.append('/');
				}
			}
		} catch (UnsupportedEncodingException e)
		{
			throw new HTTPBuilderException(e);
		}
		return this;
	}

	/**
	 * Places "user:pass@" right after "://", or at the start if there is no scheme, and replaces
	 * any earlier text up to the first '@' before the path, query or fragment.
	 */
	public URLBuilder setUsernameAndPassword(String username, String password) throws HTTPBuilderException
	{

		try
		{

			if (password == null)
			{
				password = "";
			}
			if (username == null)
			{
				username = "";
			}
			username = URLEncoder.encode(username, mEnc);
			password = URLEncoder.encode(password, mEnc);
		} catch (UnsupportedEncodingException e)
		{
			// cannot happen
			throw new HTTPBuilderException(e);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(mUrl.toString().trim());

		String authority;
		// A password that is empty or only whitespace leaves just "user@".
		if (password != null && password.trim().length() > 0)
		{
			authority = username + ":" + password.trim() + "@";
		} else
		{
			authority = username + "@";
		}

		int i = 0;
		// insert right after the scheme, if there is one
		if (sb.toString().contains("://"))
		{
			i = 3 + sb.indexOf("://");
		}

		// the first @ within the authority counts for the definition!
		int at = sb.indexOf("@", i);
		if (at != -1 && sb.substring(i, at).matches("[^/?#]*"))
		{
			// this might be wrong?  something in auth could contain an @ ?
			sb.replace(i, at + 1, "");
		}

		// update the builder
		sb.insert(i, authority);
		mUrl.setLength(0);
		mUrl.append(sb.toString());
		return this;

	}

	public URLBuilder addQuery(Object key, Object value) throws HTTPBuilderException
	{
		// A query cannot follow a fragment, so this is refused.
		if (mHasFragment)
		{
			throw new HTTPBuilderException("url has already a fragment " + mUrl);
		}
		try
		{
			key = URLEncoder.encode(key.toString(), mEnc);
			if (value == null)
			{
				value = "";
			}
			value = URLEncoder.encode(value.toString(), mEnc);
		} catch (UnsupportedEncodingException e)
		{
			// Android supports it
			throw new HTTPBuilderException(e);
		}

		// Drops the trailing '/' that addPath leaves, so "x/a/" plus key k becomes "x/a?k=...".
		removeSeparator();
		if (!mHasQuery)
		{
			mUrl.append('?');
		} else if (!endsWith('?'))
		{
			mUrl.append('&');
		}

		mHasQuery = true;

		mUrl.append(key).append('=').append(value);
		return this;
	}

	public boolean endsWith(char c)
	{
		int l = mUrl.length();
		if (l == 0)
		{
			return false;
		}

		return mUrl.charAt(mUrl.length() - 1) == c;
	}

	public URLBuilder setQuery(Object key, Object value) throws HTTPBuilderException
	{
		return setQuery(true, key, value);
	}

	/**
	 * The parameter is found by text search for "key=" right after a '?' or '&' in the query.
	 */
	private URLBuilder setQuery(boolean encode, Object key, Object value) throws HTTPBuilderException
	{
		try
		{
			String to_replace;
			if (encode)
			{
				to_replace = URLEncoder.encode(key.toString(), mEnc);
				if (value != null)
				{
					URLEncoder.encode(value.toString(), mEnc);
				}
			} else
			{
				to_replace = key.toString();
				if (value != null)
				{
					value.toString();
				}
			}
			int indexOf = -1;
			int q = mUrl.indexOf("?");
			if (q != -1)
			{
				indexOf = mUrl.indexOf("?" + to_replace + "=", q);
				if (indexOf == -1)
				{
					indexOf = mUrl.indexOf("&" + to_replace + "=", q);
				}
				if (indexOf != -1)
				{
					indexOf++;
				}
			}

			if (indexOf == -1)
			{
				return addQuery(key, value);

			}

			// remove the existing parameter up to and including the next '&'

			int index = indexOf + to_replace.length();
			int end = index;
			while (end < mUrl.length())
			{
				char c = mUrl.charAt(end);
				if (c == '&')
				{
					break;
				}
				end++;
			}

			// Deletes up to and including the next '&', or to the end together with a preceding
			// '&'; the new pair is then appended at the end.
			int start = indexOf;
			if (end >= mUrl.length() && mUrl.charAt(indexOf - 1) == '&')
			{
				start--;
			}
			mUrl.delete(start, end + 1);
			return addQuery(key, value);

		} catch (UnsupportedEncodingException e)
		{
			// Android supports it
			throw new HTTPBuilderException(e);
		}
	}

	/**
	 * Adds an already-formed query part such as "a=1&b=2"; encoding it would also encode its '='
	 * and '&'.
	 */
	public URLBuilder addQuery(boolean encode, String s) throws HTTPBuilderException
	{
		if (s == null)
		{
			return this;
		}

		if (mHasFragment)
		{
			throw new HTTPBuilderException("url has already a fragment " + mUrl);
		}

		try
		{
			// only encode s, because the query part must be included
			if (encode)
			{
				s = URLEncoder.encode(s, mEnc);
			}
			if (!mHasQuery)
			{
				mUrl.append('?');
			} else
			{
				mUrl.append('&');
			}
			mUrl.append(s);
			mHasQuery = true;
		} catch (UnsupportedEncodingException e)
		{
			// Android supports it
			throw new HTTPBuilderException(e);
		}
		return this;
	}

	public URLBuilder addFragment(boolean encode, String s) throws HTTPBuilderException
	{

		if (s == null)
		{
			return this;
		}
		if (mHasFragment)
		{
			throw new HTTPBuilderException("url has already a fragment " + mUrl);
		}
		// Set before encoding, so a failed encode still blocks later queries and fragments.
		mHasFragment = true;

		try
		{
			if (encode)
			{
				s = URLEncoder.encode(s, mEnc);
			}
		} catch (UnsupportedEncodingException e)
		{
			throw new HTTPBuilderException(e);
		}

		mUrl.append('#').append(s);
		return this;
	}

	@Override
	public String toString()
	{
		return mUrl.toString();
	}

	public URL buildURL() throws HTTPBuilderException
	{
		return URL.parse(toString());
	}

	@Override
	public int length()
	{
		return mUrl.length();
	}

	@Override
	public char charAt(int index)
	{
		return mUrl.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return mUrl.subSequence(start, end);
	}

}
