/*
 * Serves a stored attachment's bytes over HTTP. doService decodes the "attach_id" request
 * parameter with a database call, reads the attachment's name, size, MIME type and disk path, sets
 * response headers, and streams the file through writeResponseFile. init resolves the Uncertain
 * engine and object registry once through initInternal, and every request shares them.
 * getContextConnection uses them to obtain the default connection of the engine's global context.
 * processFileName builds a Content-Disposition filename fragment that varies by browser.
 */
package hec.plugin.ptl;

import aurora.database.DBUtil;
import aurora.database.service.SqlServiceContext;
import aurora.service.http.WebContextInit;

import com.sun.xml.messaging.saaj.packaging.mime.internet.MimeUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uncertain.composite.CompositeMap;
import uncertain.core.UncertainEngine;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.IObjectRegistry;
import uncertain.util.LoggingUtil;

public class PtlImageServlet extends HttpServlet {

    private static final long serialVersionUID = -4772573956894794840L;
    public static final int BUFFER_SIZE = 10000;

    /**
     * Both fields are assigned by init before initInternal reads mServletContext.
     */
    ServletConfig mConfig;
    ServletContext mServletContext;

    /**
     * Both are set once by initInternal and then shared by all concurrent requests.
     */
    UncertainEngine mUncertainEngine;
    IObjectRegistry registry;

    public int Buffer_size = 512000;

    /**
     * Tries the "uncertain" servlet-context attribute first and then WebContextInit. If both give
     * null, init fails, so doService can rely on a non-null engine. The outer null check makes
     * repeated calls do nothing.
     */
    private void initInternal() throws ServletException {
        if (mUncertainEngine == null) {
            mUncertainEngine = (UncertainEngine) mServletContext.getAttribute("uncertain");
            if (mUncertainEngine == null) mUncertainEngine = WebContextInit.getUncertainEngine(mServletContext);
            if (mUncertainEngine == null) throw new ServletException("Can't get uncertain engine from servlet context");
            registry = mUncertainEngine.getObjectRegistry();
        }
    }

    /**
     * GET and POST behave the same. An SQLException from doService is only printed to stderr, and
     * the container sees a normal return.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            doService(req, resp);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            doService(req, resp);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the given context in a SqlServiceContext and returns its default (null-named)
     * connection. If none exists yet, it first initialises one from the registry, so init must
     * already have run. A null context raises IllegalStateException rather than an SQLException.
     */
    public Connection getContextConnection(CompositeMap context) throws SQLException {
        if (context == null) {
            throw new IllegalStateException("Can not get context from ServiceThreadLocal!");
        }
        SqlServiceContext sqlServiceContext = SqlServiceContext.createSqlServiceContext(context);
        Connection conn = sqlServiceContext.getNamedConnection(null);
        if (conn == null) {
            sqlServiceContext.initConnection(registry, null);
            conn = sqlServiceContext.getNamedConnection(null);
        }
        return conn;
    }

    // Builds the filename part of a Content-Disposition header depending on the browser
    public String processFileName(HttpServletRequest request, String filename) throws UnsupportedEncodingException {
        String userAgent = request.getHeader("User-Agent");
        // The URL-encoded UTF-8 name is the result for a missing or unmatched User-Agent. For
        // example, "a b.png" becomes "a+b.png", because URLEncoder turns spaces into '+'.
        String new_filename = URLEncoder.encode(filename, "UTF8");
        String rtn = "filename=\"" + new_filename + "\"";
        // The checks run in order and the first match wins. An agent containing both "safari" and
        // "applewebkit" takes the Safari branch, and "mozilla", which most agent strings contain,
        // is tested last.
        if (userAgent != null) {
            userAgent = userAgent.toLowerCase();
            // IE
            if (userAgent.indexOf("msie") != -1) {
                // Reinterprets the GB2312 bytes as ISO-8859-1 characters, so each byte passes
                // through the header as one character.
                rtn = "filename=\"" + new String(filename.getBytes("gb2312"), "iso-8859-1") + "\"";
            }
            // Opera
            else if (userAgent.indexOf("opera") != -1) {
                // The extended "filename*" form carries the percent-encoded UTF-8 name with no
                // quotes.
                rtn = "filename*=UTF-8''" + new_filename;
            }
            // Safari
            else if (userAgent.indexOf("safari") != -1) {
                // Each UTF-8 byte becomes one ISO-8859-1 character, so the raw UTF-8 bytes reach
                // the header.
                rtn = "filename=\"" + new String(filename.getBytes("UTF-8"), "ISO8859-1") + "\"";
            }
            // Chrome
            else if (userAgent.indexOf("applewebkit") != -1) {
                // Replaces the URL-encoded name with a Base64 MIME encoded-word of the UTF-8 text.
                new_filename = MimeUtility.encodeText(filename, "UTF8", "B");
                rtn = "filename=\"" + new_filename + "\"";
            }
            // FireFox
            else if (userAgent.indexOf("mozilla") != -1) {
                rtn = "filename*=UTF-8''" + new_filename;
            }
        }
        return rtn;
    }

    public void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
        // The engine's global context is used, not a per-request one, so the connection it yields
        // is shared too.
        CompositeMap context = mUncertainEngine.getGlobalContext();
        Connection conn = getContextConnection(context);
        // A missing parameter is null, and it is passed to the decode call unchanged.
        String encode_aid = request.getParameter("attach_id"); // encoded attachment id

        PreparedStatement pst = null;
        CallableStatement cst = null;
        ResultSet rs = null;
        try {
            // An anonymous PL/SQL block whose first placeholder is the function's return value,
            // registered as VARCHAR.
            cst = conn.prepareCall("begin ? := encrypt_pkg.decode(?); end;");
            cst.registerOutParameter(1, Types.VARCHAR);
            cst.setString(2, encode_aid);
            cst.execute();
            String decode_aid = cst.getString(1);

            pst = conn.prepareStatement("select file_name,file_size,mime_type, file_path from fnd_atm_attachment t where t.attachment_id =?");
            pst.setObject(1, decode_aid);
            rs = pst.executeQuery();

            // With no matching row, the IllegalArgumentException is caught below and logged, and
            // the response gets no headers and no body.
            if (!rs.next()) {
                throw new IllegalArgumentException("attachment_id not set");
            }
            String path = rs.getString(4);
            String fileName = rs.getString(1);
            // getInt returns 0 for SQL NULL, and a size of 0 later skips Content-Length.
            int fileSize = rs.getInt(2);
            String mimeType = rs.getString(3);
            // Infers the type only when the stored type is empty. The test is a substring match
            // anywhere in the upper-cased name, so "a.png.txt" gives image/png. Other names leave
            // mimeType null.
            if ("".equals(mimeType) || mimeType == null) {
                if (fileName.toUpperCase().contains(".PNG")) mimeType = "image/png";
                else if (fileName.toUpperCase().contains(".JPG") || fileName.toUpperCase().contains(".JPEG")) mimeType = "image/jpeg";
                else if (fileName.toUpperCase().contains(".GIF")) mimeType = "image/gif";
            }
            response.setHeader("cache-control", "must-revalidate");
            response.setHeader("pragma", "public");
            response.setHeader("Content-Type", mimeType);
            try {
                // Detects Tomcat by loading its Bootstrap class. On other containers the
                // ClassNotFoundException is swallowed and no length is set.
                Class.forName("org.apache.catalina.startup.Bootstrap");
                if (fileSize > 0) response.setContentLength(fileSize); // content length is only set when running on Tomcat
            } catch (ClassNotFoundException e) {
            }
            // A null path or a missing file still returns the headers above, with an empty body
            // and no error status.
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    writeResponseFile(file, response);
                }
            }
            response.setHeader("Connection", "close");
        } catch (Exception e) {
            // Exceptions whose cause is a SocketException skip the application logger. Every
            // exception's message is still printed to stdout, and none is rethrown.
            if (!(e.getCause() instanceof SocketException)) {
                ILogger logger = LoggingContext.getLogger(context, "aurora.application");
                LoggingUtil.logException(e, logger);
            }
            System.out.println(e.getMessage());
        } finally {
            // Only the result set and the two statements are closed here, not the connection.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStatement(pst);
            DBUtil.closeStatement(cst);
        }
    }

    /**
     * Copies the file in 8 KB chunks until read returns -1, without checking the total against any
     * Content-Length already set. The servlet output stream is left open. The nested finally
     * closes fis even if closing bis throws.
     */
    public void writeResponseFile(File resource, HttpServletResponse response) throws IOException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        byte[] byteBuffer = new byte[1024 * 8];
        try {
            fis = new FileInputStream(resource);
            bis = new BufferedInputStream(fis);
            ServletOutputStream outputStream = response.getOutputStream();
            int len;
            while ((len = bis.read(byteBuffer)) != -1) {
                outputStream.write(byteBuffer, 0, len);
            }
        } finally {
            try {
                if (bis != null) bis.close();
            } finally {
                if (fis != null) fis.close();
            }
        }
    }

    /**
     * Runs once per servlet instance. A ServletException from initInternal aborts the servlet's
     * startup.
     */
    public void init(ServletConfig config) throws ServletException {
        mConfig = config;
        mServletContext = config.getServletContext();
        initInternal();
    }
}
