/*
 * Unchecked exception with an optional message and cause; HTTPBuilder, URL and URLBuilder throw
 * HTTPBuilderException rather than this type.
 */
package de.brilaro.http;

/** represents a simple exception. this is a RuntimeException. */
@Deprecated
public class HTTPException extends RuntimeException
{

	public HTTPException()
	{
		super();

	}

	public HTTPException(String detailMessage)
	{

		super(detailMessage);
	}

	public HTTPException(String detailMessage, Throwable throwable)
	{

		super(detailMessage, throwable);
	}

	public HTTPException(Throwable throwable)
	{

		super(throwable);
	}

}
