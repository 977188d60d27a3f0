/*
 * Resolves one reference against a base URL and reads that resource's whole body as a single
 * string. The constructor only builds the URL, and getUrlText opens a fresh stream each time it is
 * called.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class readurl
{

  // basic variables
  private URL  url;


  // construction
  public readurl(URL   urlBase, String reference)
    throws MalformedURLException
  {
    try
    {
      // A malformed reference is rethrown to the caller, so no readurl is created with a null url.
      url = new URL(urlBase, reference);
    }
    catch (MalformedURLException e)
    {
      url = null;
      throw e;
    }
  }



  public String getUrlText()
    throws IOException
  {
    // line by line
  
    String text = new String();

    try
    {
      DataInputStream di = new DataInputStream(url.openStream());

      try
      {
        String  line;
        // readLine strips each line ending, and CRLF is appended after every line, the last one
        // included, so the endings in the output are all CRLF.
        while ((line = di.readLine()) != null)
          text += line + "\r\n";
      }
      finally
      {
        // The stream is closed in finally, so a read that fails partway still releases the
        // connection.
        di.close();
      }
    }
    catch (IOException e)
    {
      throw e;
    }


    // done
  
    return text;
  }

};
