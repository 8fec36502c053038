/*
 * Static HTTP and socket helpers with no shared state, so each call opens its own connection.
 * sendPostForm posts a URL-encoded form and prints the response to standard output.
 * getDropboxDownloadLink resolves a short link by following its redirect, then passes the page URL
 * to analyseDropboxHack, which reads the HTML line by line for a download URL. openURLInputStream
 * returns a raw response stream, and isReachable tests whether a TCP connect succeeds.
 */
package de.brilaro.android.core.modules.activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

class Network
{

    public static void sendPostForm( String url, Map< String, String > data ) throws IOException
    {
        // The body is built as key=value pairs, each part URL-encoded as UTF-8 and each pair
        // followed by "&". For example, {"a":"1","b":"x y"} gives "a=1&b=x+y&", in the order of
        // the map's key iteration.
        StringBuilder sb = new StringBuilder();

        for ( String roKey : data.keySet() )
        {
            String roValue = data.get( roKey );
            sb.append( URLEncoder.encode( roKey, "UTF-8" ) );
            sb.append( "=" );
            sb.append( URLEncoder.encode( roValue, "UTF-8" ) );
            sb.append( "&" );
        }

        // Post data
        URL urlObject = new URL( url );
        URLConnection uc = urlObject.openConnection();
        // setDoOutput(true) must be set before getOutputStream is called; on an HTTP URL this
        // turns the request into a POST.
        uc.setDoOutput( true );
        OutputStreamWriter wr = new OutputStreamWriter( uc.getOutputStream() );
        wr.write( sb.toString() );
        // flush pushes the buffered characters to the connection before the response is requested.
        // The writer uses the default charset, which matters little because the encoded body is
        // plain ASCII.
        wr.flush();

        // Get respond
        InputStream is = uc.getInputStream();
        try
        {
            InputStreamReader inReader = new InputStreamReader( is );
            BufferedReader in = new BufferedReader( inReader );
            while ( true )
            {
                String line = in.readLine();
                if ( line == null )
                {
                    break;
                }
                // just print out extended html jsonResp or so
                System.out.println( line );
            }
        }
        finally
        {
            // The finally block closes the response stream even when reading throws.
            is.close();
        }

    }

    /**
     * Gibt den Downloadlink zu einem (dropbox) short link zurück
     *
     * @param shortlink
     * @return
     */
    public static String getDropboxDownloadLink( String shortlink )
    {
        String temp = shortlink;
        // Only links with this prefix are resolved through a redirect; any other link is used
        // directly as the page URL.
        if ( shortlink.startsWith( "http://db.tt/" ) )
        {
            URL url;
            try
            {
                url = new URL( shortlink );
                URLConnection con = url.openConnection();
                con.getHeaderFields(); // follows redirect
                // After the headers have been fetched, getURL reports the address the connection
                // ended up at.
                temp = con.getURL().toString();
            }
            catch ( MalformedURLException e1 )
            {
                // On failure temp becomes "" and is still passed on: new URL("") throws
                // MalformedURLException, an IOException, which the catch below absorbs, so the
                // method returns null.
                temp = "";
                e1.printStackTrace();
            }
            catch ( IOException e )
            {
                temp = "";
                e.printStackTrace();
            }
        }

        String infoUrl = temp;
        temp = null;

        try
        {
            // temp stays null when the page has no usable match or reading fails.
            temp = analyseDropboxHack( infoUrl );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return temp;
    }

    private static String analyseDropboxHack( String infoUrl ) throws IOException
    {
        URL url = new URL( infoUrl );
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        InputStream is = new BufferedInputStream( con.getInputStream() );
        try
        {
            // count skips the first line that contains the download prefix, so only the second
            // matching line is used.
            long count = 0;
            InputStreamReader inReader = new InputStreamReader( is );
            BufferedReader in = new BufferedReader( inReader );
            String line;
            while ( ( line = in.readLine() ) != null )
            {
                System.out.println( line );
                int index = line.indexOf( "https://dl.dropboxusercontent.com/" );
                if ( index != -1 )
                {
                    if ( count > 0 )
                    {
                        line = line.substring( index, line.length() );
                        index = line.indexOf( "\"" );
                        line = line.substring( 0, index );
                        line = line.replace( "&amp;", "&" );
                        inReader.close();
                        in.close();
                        return line;
                    }
                    count++;
                }
            }
        }
        finally
        {
            is.close();
        }
        // Reached when fewer than two lines contain the prefix.
        return null;
    }

    /**
     * The stream is returned unbuffered, and the caller is responsible for closing it.
     */
    public static InputStream openURLInputStream( String url ) throws IOException
    {
        URL urlObject = new URL( url );
        URLConnection uc = urlObject.openConnection();
        uc.setDoOutput( false );
        uc.setDoInput( true );
        return uc.getInputStream();
    }

    public static boolean isReachable( String host, int port )
    {
        // try to check availability
        Socket s = null;
        try
        {
            // The constructor blocks until the connect succeeds or fails, with no connect timeout
            // set here; the 1000 ms values only affect reads and lingering on close.
            s = new Socket( host, port );
            s.setSoTimeout( 1000 );
            s.setSoLinger( true, 1000 );
            s.getInputStream();
            s.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Any exception, including an unknown host or a refused connection, counts as
            // unreachable.
            return false;
        }
        return true;
    }

}
