/*
 * Proxies a logged-in user's browser request to the HTTPS service on a VPS host and copies the
 * answer back. handleRequest resolves the host either from the HostID parameter, storing it in the
 * HTTP session, or from that stored session value. It then builds the target path and query and
 * picks a transfer by request method. GET goes through HttpURLConnection in getData. POST is
 * written by hand over an SSL socket in postData, whose raw reply is parsed by handleResponse with
 * handleReadHeader and handleReadEntity. Both transfers send the host's session id as the
 * ASSessionID cookie and may add a GBK charset to HTML content types.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppRelay {

  /**
   * Chunk size for copying entity bodies and the capacity of the buffer that holds one response
   * header line in handleResponse.
   */
  private static final int BUFFLENGTH = 512;

  public AppRelay() {
  }

  static {
    try {
      HttpsURLConnection.setDefaultSSLSocketFactory(VPSUtility.getSSLSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String urlHostName, SSLSession session) {
          return true;
        }
      }
      );
    }
    catch (Exception e) {}
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    // Without a session user nothing is written to the response.
    String userId = JspHelper.getUserId(request);
    if (userId == null) {
      return;
    }

    try {
      HttpSession session = request.getSession(false);
      HostInfo hostObj = null;
      String hostId = request.getParameter("HostID");

      String method = request.getMethod();
      // A HostID parameter starts a new relay: the host and user are reloaded, and both are cached
      // in the session for later requests that arrive without HostID.
      if (hostId != null) {
        DbHelper helper = null;
        try {
          helper = DbHelper.getInstance();
          UserInfo user = helper.getUser(userId);
          hostObj = helper.getHost(hostId);
          // An unknown host id stops the relay with the host error page, and the session keeps its
          // previous HOSTID.
          if (hostObj == null) {
            JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_HOST_UPDATE_ERR);
            return;
          }
          session.setAttribute("HOSTID", hostObj);
          // SUBUSER holds the user-type value from the database.
          session.setAttribute("SUBUSER", user.get(UserInfo.USER_TYPE));
        }
        catch (DbException de) {
          VPSLogger.log(de);
          JspHelper.sendErrorPage(request, response, de.getMessage());
          return;
        }
        finally {
          if (helper != null) {
            helper.close();
          }
        }
      }
      else {
        // Follow-up requests inside the relayed site carry no HostID, so the host saved by an
        // earlier request in this session is used.
        hostObj = (HostInfo) session.getAttribute("HOSTID");
        hostId = hostObj.get(HostInfo.HOST_ID);
      }
      // The host record supplies both the cookie value for the remote service and the address to
      // connect to.
      String sessionId = hostObj.get(HostInfo.SESSION_ID);
      String IPAddress = hostObj.get(HostInfo.IP);
      String path = request.getPathInfo();
      // Spaces are percent-encoded here because the path is placed directly into a URL and a
      // request line.
      path = path.replaceAll(" ", "%20");

      if (DebugScheme.getHttpDebugLevel() > 0) {
        System.out.println(path);
      }
      boolean isReadFile = false;
      // Any readfile request is rewritten to one fixed file name, and the flag makes getData label
      // the reply as a binary download.
      if (path.startsWith("/mcp/readfile/")) {
        path = "/mcp/readfile/" + "a.txt";
        isReadFile = true;
      }
      else if (path.startsWith("")) {
        String url = VPSUtility.determineFileName(request, "");
        response.sendRedirect(url + "&hostId=" + hostId);
        return;
      }
      else if ("/".equals(path) &&
               "2".equals( (String) session.getAttribute("SUBUSER"))) {
        path = path + "index_sub.html";
      }
      // The query string is converted and appended, so the remote host receives the same
      // parameters as the browser sent.
      String queryString = replaceQueryStr(request.getQueryString());
      if (queryString != null && ! ("").equals(queryString)) {
        path = path + "?" + queryString;
      }

      String port = VPSConfig.getAttribute("VPS_PORT");


      // The method name is compared exactly, so only uppercase "POST" takes the socket path. Every
      // other method is fetched as a GET.
      if (method.equals("POST")) {
        postData(IPAddress, port, path, sessionId, session, request, response);

      }
      else {
        String sURL = "https://" + IPAddress + ":" + port + path;
        getData(sURL, sessionId, session, request, response, isReadFile);
      }

    }
    catch (IOException ex) {
      if (DebugScheme.getHttpDebugLevel() > 0) {
        ex.printStackTrace();
      }

      // I/O and other exceptions end the same way, and the stack trace is printed only when HTTP
      // debugging is enabled.
      JspHelper.sendErrorPage(request, response, ex.getMessage());
    }
    catch (Exception e) {
      if (DebugScheme.getHttpDebugLevel() > 0) {
        e.printStackTrace();
      }

      JspHelper.sendErrorPage(request, response, e.getMessage());
    }

  }


  /**
   * Turns each "%u" followed by four hex digits into the percent-encoded GBK bytes of that
   * character, working left to right until none remain. Because the loop needs an index above
   * zero, a "%u" at the very start is left as is. A null input or malformed hex raises an
   * exception that is swallowed, and the string converted so far is returned, null staying null.
   */
  private static String replaceQueryStr(String qs) {
    try {
      int fi;
      fi = qs.indexOf("%u");
      while (fi > 0) {
        String front = qs.substring(0, fi); //head string
        int hexStr = Integer.parseInt(qs.substring(fi + 2, fi + 6), 16);
        char ch = (char) hexStr;
        // The character is encoded to GBK bytes, and each byte is then mapped to one ISO-8859-1
        // char so that URLEncoder emits exactly one %XX per original byte.
        byte[] tmp = ("" + ch).getBytes("GBK");
        String newch = new String(tmp, "ISO-8859-1");
        front += URLEncoder.encode(newch, "ISO-8859-1");
        qs = front + qs.substring(fi + 6);
        fi = qs.indexOf("%u");
      }
    }
    catch (Exception ex) {
    }
    return qs;
  }


  /**
   * Fetches destURL with a GET that carries the host session cookie. It copies the status code, a
   * possibly adjusted Content-Type and the body stream to the servlet response. For a 404 only the
   * status and type are sent.
   */
  private void getData(String destURL, String sessionId, HttpSession session,
                       HttpServletRequest request, HttpServletResponse response,
                       boolean isReadFile) throws IOException {
    int b;
    HttpURLConnection con = null;
    try {
      URL realURL = new URL(destURL);
      con = (HttpURLConnection) realURL.openConnection();

      con.addRequestProperty("Cookie", "ASSessionID=" + sessionId);

      int respcode = con.getResponseCode();
      response.setStatus(respcode);

      // The content type is chosen in order. First, a readfile request always gets a fixed binary
      // type. Next, a missing type becomes GBK HTML unless the session LANGUAGE is "en", in which
      // case it stays null. Last, an HTML type without a charset gets ";charset=GBK" appended
      // unless LANGUAGE is "en". For example, "text/html" becomes "text/html;charset=GBK".
      String oldcType = con.getContentType();
      String newcType;
      if (isReadFile) {
        newcType = "application/octect-stream";
      }
      else if (oldcType == null) {
        newcType = oldcType;
        if (! ("en").equals(session.getAttribute("LANGUAGE"))) {
          newcType = "text/html;charset=GBK";
        }
      }
      else {
        if (oldcType.toLowerCase().indexOf("text/html") >= 0 &&
            oldcType.toLowerCase().indexOf("charset") < 0 &&
            ! ("en").equals(session.getAttribute("LANGUAGE"))) {
          newcType = oldcType + ";charset=GBK";
        }
        else {
          newcType = oldcType;
        }
      }

      if (DebugScheme.getHttpDebugLevel() > 0) {
        System.out.println("Destination: " + destURL + ";\t"
                           + "Old Content-Type: " + oldcType + ";\t"
                           + "new Content-Type: " + newcType);
      }

      response.setContentType(newcType);
      // For a 404 the method returns before getInputStream, which HttpURLConnection would answer
      // with an exception for that status.
      if (respcode == HttpServletResponse.SC_NOT_FOUND) {
        return;
      }
      OutputStream outstm = response.getOutputStream();
      InputStream instm = con.getInputStream();
      byte[] bytes = new byte[8192];
      // Copies in 8 KB blocks until read returns -1. A read of zero bytes also ends the copy.
      while ( (b = instm.read(bytes)) > 0) {
        outstm.write(bytes, 0, b);
      }

      outstm.close();
      instm.close();
    }
    finally {
      try {
        if (con != null) {
          con.disconnect();
        }
      }
      catch (Exception e) {}
    }
  }


  /**
   * Sends the POST as an HTTP/1.0 request over a new SSL socket to hostIP:hostPort. The headers
   * are the cookie, the browser's Content-Type and Content-Length, and "Connection: close". The
   * request body is streamed from the servlet input, and the whole raw reply is passed to
   * handleResponse. Because the connection is closed after one exchange, the remote side ending
   * the stream marks the end of the reply.
   */
  private void postData(String hostIP, String hostPort, String resource,
                        String sessionId, HttpSession session,
                        HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    SSLSocket socket = null;
    try {
      SSLSocketFactory sf = VPSUtility.getSSLSocketFactory();
      socket = (SSLSocket) sf.createSocket(hostIP, Integer.parseInt(hostPort));

      // The handshake runs before anything is written, so TLS failures surface here as IOException
      // rather than during the first write.
      socket.startHandshake();

      PrintWriter out = new PrintWriter(new OutputStreamWriter(
          socket.getOutputStream()));

      StringBuffer headerBuf = new StringBuffer();
      headerBuf.append("POST ").append(resource);
      headerBuf.append(" HTTP/1.0");
      headerBuf.append("\n");
      headerBuf.append("Cookie: ASSessionID=").append(sessionId);
      out.println(headerBuf.toString());

      int request_len = request.getContentLength();
      String request_type = request.getContentType();
      headerBuf = new StringBuffer();
      headerBuf.append("Content-Type: ").append(request_type);
      out.println(headerBuf.toString());
      headerBuf = new StringBuffer();
      headerBuf.append("Content-Length: ").append(request_len);
      out.println(headerBuf.toString());

      out.println("Connection: close");
      out.println();
      // The headers must be flushed through the PrintWriter before the body is written straight to
      // the socket stream, or they could arrive after the body bytes.
      out.flush();

      // The body is copied only when the container reports a positive length. The same length is
      // passed on, so exactly the announced bytes are forwarded.
      if (request_len > 0) {
        handleReadEntity(request_len, request.getInputStream(),
                         socket.getOutputStream());
      }
      BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

      handleResponse(in, response, session);

      in.close();
      out.close();
    }
    finally {
      try {
        if (socket != null) {
          socket.close();
        }
      }
      catch (Exception ex) {}
    }
  }

  /**
   * Copies an entity from is to os in 512-byte reads and flushes after each write. With length 0
   * or less the copy runs until end of stream or a zero-byte read, then returns -1. With a
   * positive length the copy stops once the bytes read reach it and returns 0. It returns -1 early
   * if the stream ends first. For example, with length 1000 and full reads, 512 and then 488
   * remain before the loop ends.
   */
  public int handleReadEntity(int length, InputStream is,OutputStream os) throws IOException {
    byte[] ret_msg = new byte[BUFFLENGTH];
    int rc;
    int rtn = -1;
    // Unknown length entity
    if (length <= 0) {
      while(((rc = is.read(ret_msg, 0, BUFFLENGTH)) != -1) && (rc != 0)){
        os.write(ret_msg,0,rc);
        os.flush();
      }
      rtn = -1;
    } else {
      while(length > 0){
        rc = is.read(ret_msg,0,BUFFLENGTH);
        if(rc <= 0){
          return -1;
        }
        os.write(ret_msg,0,rc);
        os.flush();
        length -= rc;
      }
      rtn = 0;
    }
    return rtn;
  }


  /**
   * Parses the raw HTTP reply one byte at a time with a small state machine. The state records
   * progress through a line ending: seen CR, seen CR LF, seen CR LF CR. Each completed header line
   * goes to handleReadHeader. A blank line ends the header section and starts the body copy
   * through handleReadEntity. If the body was read to end of stream the output is closed and the
   * method returns. Otherwise parsing starts again for a further header section, and from then on
   * header bytes are also written through raw.
   */
  public void handleResponse(BufferedInputStream responseStream,
                             HttpServletResponse response, HttpSession session)
      throws IOException {
    final int headerFields_HS = 0;
    final int headerFields_CR = 1;
    final int headerFields_CRLF = 2;
    final int headerFields_CRLFCR = 3;
    final int headerFields_Err = 4;

    int headerState = headerFields_HS;
    ServletOutputStream servletOs = response.getOutputStream();

    int rc;
    int pos = 0;
    int presrc = 0; //previous status
    // Becomes true when the first header section ends. Later sections are then copied to the
    // client as bytes, in addition to being applied as response headers.
    boolean sendResponse = false; //whether a header section has already been completed
    // Each completed header line overwrites this with handleReadHeader's result, which is -1 for
    // every line except Content-Length. It therefore holds a length only when Content-Length was
    // the last header line before the blank line.
    int body_len = -1;
    byte[] headerSegment = new byte[BUFFLENGTH];
    // A byte that breaks the line-ending pattern moves the state to Err, and the loop stops on its
    // next test.
    while( ((rc = responseStream.read()) != -1) && (headerState != headerFields_Err) )
    {
      headerSegment[pos] = (byte)rc;
      switch(headerState)
      {
        case headerFields_HS:
          if( headerSegment[pos] == '\r' ){
            headerState = headerFields_CR;
          } else if( headerSegment[pos] == '\n' ){
            headerState = headerFields_CRLFCR;
            //Will be executed when "\n" is received in header section
            body_len = handleReadHeader(response, session, headerSegment, pos);
            if(sendResponse)
              servletOs.write(headerSegment,0,pos);
            // Set to -1 because pos++ at the bottom of the loop makes it 0, so the next line
            // starts at the beginning of the buffer.
            pos = -1;
          }
          presrc = headerFields_HS;
          break;
        case headerFields_CR:
          if( headerSegment[pos] == '\n' ){
            headerState = headerFields_CRLF;
            //Will be executed when "\r\n" is received in header section
            body_len = handleReadHeader(response, session, headerSegment, pos);
            if(sendResponse)
              servletOs.write(headerSegment,0,pos);
            pos = -1;
          } else {
            // A CR must be followed by LF. Anything else stops header parsing.
            headerState = headerFields_Err;
          }
          presrc = headerFields_CR;
          break;
        case headerFields_CRLF:
          if( headerSegment[pos] == '\r' ){
            headerState = headerFields_CRLFCR;
          } else {
            //New Line start
            headerState = headerFields_HS;
          }
          presrc = headerFields_CRLF;
          break;
        case headerFields_CRLFCR:
          if( headerSegment[pos] == '\n' ){
            if(sendResponse == true){
              servletOs.write(headerSegment,0,pos);
            } else {
              sendResponse = true;
            }

            // The body copy uses the response stream directly, so bytes still in headerSegment are
            // not part of the body.
            int ret = handleReadEntity(body_len, responseStream, servletOs);
            // -1 means either the body was read to end of stream or the stream ended early. Either
            // way the reply is complete, so the output is closed.
            if(ret == -1) {
              servletOs.close();
              return;
            }
            pos = -1;
            headerState = headerFields_HS;
            body_len = 0;
          } else {
            // After CR LF a CR must be followed by LF. After a bare LF, any other byte simply
            // begins the next header line.
            if(presrc == headerFields_CRLF){
              headerState = headerFields_Err;
            } else{
              headerState = headerFields_HS;
            }
          }
          presrc = headerFields_CRLFCR;
          break;
        default:
          break;
      }
      pos++;
    }
    servletOs.close();
    return;
  }


  /**
   * Applies one header line to the servlet response and returns the Content-Length it carries, or
   * -1 for any other line. The fixed offsets are the lengths of the prefixes. For example,
   * "HTTP/1.1 200 OK" yields 200 from the characters at offsets 9 to 11, and "Content-Length: 42"
   * yields 42 from offset 15 onward.
   */
  public int handleReadHeader(HttpServletResponse res, HttpSession session,
                              byte[] segment, int pos){
    int len = -1;
    String header = new String(segment,0,pos);

    if(header.startsWith("HTTP/")) {
      res.setStatus(Integer.parseInt(header.substring(9, 12)));
    } else if(header.startsWith("Location:")) {
      // Only Location is copied to the client. All other header names besides the status line,
      // Content-Length and Content-Type are dropped.
      res.setHeader("Location", header.substring(9).trim());
    } else if(header.indexOf("Content-Length:") != -1) {
      len = Integer.parseInt(header.substring(15).trim());
      res.setContentLength(len);
    } else if(header.indexOf("Content-Type:") != -1) {
      String newcType;
      String oldcType = header.substring(13).trim();
      // Uses the same GBK rule as getData, so GET and POST replies get matching content types.
      if(oldcType.toLowerCase().indexOf("text/html") >= 0
         && oldcType.toLowerCase().indexOf("charset") <0
         && !("en").equals(session.getAttribute("LANGUAGE"))){
        newcType = oldcType + ";charset=GBK";
      } else {
        newcType = oldcType;
      }
      res.setContentType(newcType);
    }
    return len;
  }



}
