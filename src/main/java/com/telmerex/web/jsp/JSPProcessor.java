/*
 * Includes the JSP file behind a component presentation into the current response through the
 * servlet request dispatcher. run turns the presentation's absolute file location into a path
 * relative to the web application's document root and includes that path. Output goes through a
 * ResponseWrapper, so it lands in the page's JspWriter when one was given. A null location, a file
 * outside the document root or a dispatcher failure is logged, and nothing is included.
 */
package com.telmerex.web.jsp;

import com.telmerex.dcp.JSPComponentPresentation;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSPProcessor
{

    /**
     * Stores the page as request attribute JSPPage so the included JSP can reach it, and takes the
     * page's JspWriter so included output joins the page output.
     */
    public JSPProcessor(JSPPage page){
        PageContext pageContext = page.getPageContext();
        request = pageContext.getRequest();
        response = pageContext.getResponse();
        servletContext = pageContext.getServletContext();
        jspWriter=pageContext.getOut();
        request.setAttribute("JSPPage", page);
    }

    /**
     * With no JspWriter, ResponseWrapper falls back to the response's own writer.
     */
    public JSPProcessor(ServletContext sc, ServletRequest req, ServletResponse res){
        this.request=req;
        this.response=res;
        this.servletContext=sc;
        jspWriter=null;
    }

	public void run( JSPComponentPresentation componentPresentation ){
		try {

            String absolutePath = componentPresentation.getFileLocation();

            if (absolutePath == null) {
                log.error("JSPProcessor: Can not process - component presentation has null file location");
                return;
            }

            log.debug("JSPProcessor.run(...) absolutePath of cp: " + absolutePath);

            // getRealPath can return null when the container has no file system path for the
            // application; getRelativePath then logs and returns null, and nothing is included.
            String documentRoot = servletContext.getRealPath("/");

            log.debug("JSPProcessor.run(...) documentroot " + documentRoot);

            String relativePath=getRelativePath(documentRoot, absolutePath);

            if (relativePath!=null) {

                log.debug("Including relativePath DCP: {}", relativePath);

                if(response instanceof HttpServletResponse)
				{
                    request.getRequestDispatcher(relativePath).include(request, new ResponseWrapper((HttpServletResponse)response, jspWriter));
				}
				else
				{
                    request.getRequestDispatcher(relativePath).include(request, response);
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (ServletException e) {
			log.error(e.getMessage(), e);
		}
	}

    /**
     * First tries a plain prefix match on the given strings. Only if that fails are both paths
     * made canonical, resolving symbolic links and junctions, and compared again. A match must
     * start at index 0; anything else, or a null argument, yields null.
     */
    protected String getRelativePath(String rootPath, String filePath) {
        String relPath=null;
        if (rootPath!=null && filePath!=null) {
            //A problem occurs when paths contain junctions and documentRoot is configured via its symbolic link
            //remedying it by checking this case, and by canonizing the component path to make it comparable

            try {
                String canonizedFilePath = new File(filePath).getCanonicalPath();
                String canonizedRootPath = new File(rootPath).getCanonicalPath();
                int idx = filePath.indexOf(rootPath);

                if (idx == 0) //this is already a subpath
                    relPath = getRelativePath(idx, rootPath, filePath);
                else { //check for the case when the rootPath contains symlinks to an authentic path (that models a junction)
                    idx = (idx == 0) ? idx : canonizedFilePath.indexOf(canonizedRootPath);

                    if (idx == 0)
                        relPath = getRelativePath(idx, canonizedRootPath, canonizedFilePath);
                    else
                        log.error("JSPProcessor.run(...) The JSP ComponentPresentation is not located in the documentroot of your website; " + canonizedRootPath + ";" + canonizedFilePath);
                }
            } catch (IOException ex) {
                log.error("Unable to obtain canonical paths for " + rootPath +";" + filePath, ex);
            }
        } else
            log.error("JSPProcessor.run(...) Could not determine relativepath of JSP ComponentPresentation");
        return relPath;
    }

    /**
     * Cuts the root off the front and keeps one leading separator. With root /var/www/ and file
     * /var/www/cp/a.jsp, the length 9 drops to 8, giving /cp/a.jsp. With root C:\web and file
     * C:\web\dcp\x.jsp, the result \dcp\x.jsp becomes /dcp/x.jsp for the dispatcher.
     */
    private String getRelativePath(int index, String rootPath, String compPath) {
        int relativePathIndex = rootPath.length();
        if(relativePathIndex>0 && (rootPath.charAt(relativePathIndex - 1) == '/' || rootPath.charAt(relativePathIndex - 1) == '\\'))
            relativePathIndex--;

        return compPath.substring(relativePathIndex).replace('\\','/');
    }

    /**
     * Set only by the constructors and read by run.
     */
    private ServletRequest request;
	private ServletResponse response;
	private ServletContext servletContext;
	private JspWriter jspWriter;
	private static final Logger log = LoggerFactory.getLogger( JSPProcessor.class );

}
