/*
 * Serves files from the directory configured under "word_html_path" in the "ptl" resource bundle.
 * doService maps the request URI onto that directory, picks a MIME type from the file name and
 * streams the file with writeResponseFile. It does this only when the file exists and its
 * canonical path lies under the canonical base directory, which isWithin checks. The engine is
 * resolved once in init and is used only to get a logger when a request fails.
 */
package hec.plugin.ptl;

import aurora.service.http.WebContextInit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ResourceBundle;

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

public class PtlWordServlet extends HttpServlet {

    private static final long serialVersionUID = -4772573956894794840L;
    public static final int BUFFER_SIZE = 10000;

    ServletConfig mConfig;
    ServletContext mServletContext;

    UncertainEngine mUncertainEngine;
    IObjectRegistry registry;

    public int Buffer_size = 512000;

    private void initInternal() throws ServletException {
        if (mUncertainEngine == null) {
            mUncertainEngine = (UncertainEngine) mServletContext.getAttribute("uncertain");
            if (mUncertainEngine == null) mUncertainEngine = WebContextInit.getUncertainEngine(mServletContext);
            if (mUncertainEngine == null) throw new ServletException("Can't get uncertain engine from servlet context");
            registry = mUncertainEngine.getObjectRegistry();
        }
    }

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
    public void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException {
        //获取全局资源信息
        CompositeMap context = mUncertainEngine.getGlobalContext();
        //获取页面请求资源路径
        String wordResourcePath = request.getRequestURI();
        //获取内容根路径
        String contextPath = request.getContextPath();
        //设定word资源包名称
        String wordPath = "/ptl_word";
        //获取properties配置文件信息
        ResourceBundle rb = ResourceBundle.getBundle("ptl");
        //获取保存资源的正式环境服务器路径
        String savePath = rb.getString("word_html_path");
        //拼接资源路径，去除多余的路径信息，例如贡献HTTP地址等
        String filePath = savePath + wordResourcePath.replace(contextPath, "").replace(wordPath, "");
        String mimeType = null;
        try {
            //获取文件路径信息
            File file = new File(filePath);
            // The base directory is canonicalised here because isWithin compares it against the
            // file's canonical path.
            File baseDir = new File(savePath + File.separator).getCanonicalFile();
            // Files that are missing or outside the base directory get no body and no error
            // status; only the Connection header is set.
            if (file.exists() && isWithin(baseDir, file)) {
                //获取文件大小
                int fileSize = (int) file.length();
                // Uses the same substring-anywhere rule as the image servlet, so order matters.
                // ".HTM" also covers ".HTML", ".CSS" is tested before ".JS", and anything
                // unmatched becomes text/plain. All text types are declared as gbk.
                if (filePath != null) {
                    //根据资源类型设定MIME格式
                    if (filePath.toUpperCase().contains(".PNG"))
                        mimeType = "image/png";
                    else if (filePath.toUpperCase().contains(".JPG") || filePath.toUpperCase().contains(".JPEG"))
                        mimeType = "image/jpeg";
                    else if (filePath.toUpperCase().contains(".GIF"))
                        mimeType = "image/gif";
                    else if (filePath.toUpperCase().contains(".HTM") || filePath.toUpperCase().contains(".HTML"))
                        mimeType = "text/html;charset=gbk";
                    else if (filePath.toUpperCase().contains(".CSS"))
                        mimeType = "text/css;charset=gbk";
                    else if (filePath.toUpperCase().contains(".JS"))
                        mimeType = "application/javascript;charset=gbk";
                    else
                        mimeType = "text/plain;charset=gbk";
                }
                response.setHeader("cache-control", "must-revalidate");
                response.setHeader("pragma", "public");
                response.setHeader("Content-Type", mimeType);
                try {
                    // Content-Length is set only when the Tomcat Bootstrap class loads and the
                    // size is positive.
                    Class.forName("org.apache.catalina.startup.Bootstrap");
                    if (fileSize > 0)
                        response.setContentLength(fileSize); // 判断是否Tomcat容器，设置Length
                } catch (ClassNotFoundException e) {
                }
                writeResponseFile(file, response);
            }
            response.setHeader("Connection", "close");
        } catch (Exception e) {
            // Failures caused by a SocketException are not logged, and no exception reaches the
            // container.
            if (!(e.getCause() instanceof SocketException)) {
                ILogger logger = LoggingContext.getLogger(context, "aurora.application");
                LoggingUtil.logException(e, logger);
            }
            System.out.println(e.getMessage());
        }
    }

    /**
     * Canonicalising resolves ".." and symbolic links. Path.startsWith then compares whole name
     * elements, so "/data/word2/x" is not within "/data/word". baseDir must already be canonical.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
    }

    /**
     * Streams the file in 8 KB chunks and leaves the servlet output stream open for the container.
     * The inner finally closes fis even if closing bis fails.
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
     * Stores the config and context before initInternal reads mServletContext. An engine that
     * cannot be resolved fails startup.
     */
    public void init(ServletConfig config) throws ServletException {
        mConfig = config;
        mServletContext = config.getServletContext();
        initInternal();
    }
}
