/*
 * Unchecked exception that HTTPBuilder, URL and URLBuilder throw, mostly wrapping a checked cause
 * such as IOException or UnsupportedEncodingException so callers need no throws clause.
 */
package de.brilaro.http;

/** generic exception for all builder exceptions.
 * 
 */
@Deprecated
public class HTTPBuilderException extends RuntimeException
{

	private static final long	serialVersionUID	= -350129662825069566L;

	public HTTPBuilderException()
	{
		super();
	}

	public HTTPBuilderException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public HTTPBuilderException(String detailMessage)
	{
		super(detailMessage);
	}

	public HTTPBuilderException(Throwable throwable)
	{
		super(throwable);
	}

}
