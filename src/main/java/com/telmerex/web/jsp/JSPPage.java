/*
 * Builds a page object for a JSP request from its PageContext and exposes request details such as
 * method, server name, port and path. Both constructors end in init, which takes the request and
 * response, builds the context, loads the presentation lazily and, only when personalization is
 * on, calls loadUser. loadUser reads a user id through getCookie, resolves the user through
 * UserManager.checkUser and writes the id back through addCookie. addCookie also stores the id as
 * a request attribute, which later getCookie calls return first.
 */
package com.telmerex.web.jsp;

import com.telmerex.storage.mapper.UserImpl;
import com.telmerex.user.User;
import com.telmerex.user.UserManager;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;
import com.telmerex.web.Admin;
import com.telmerex.web.Page;
import com.telmerex.web.Presentation;
import com.telmerex.web.context.ContextFactory;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSPPage extends Page {

    /**
     * Per-instance factory; init takes a fresh timer from it and reports named actions such as the
     * whole init and the user loading.
     */
    private ActionTimerFactory timerFactory = ActionTimerFactory.createActionTimer(JSPPage.class);
    private static final Logger log = LoggerFactory.getLogger(JSPPage.class);
    private HttpServletRequest request;
    private HttpServletResponse response;
    private PageContext pageContext;

    public JSPPage ( PageContext pc, String uri ){
        super(uri);
        init(pc);
    }

    public JSPPage(PageContext pc, int pageId, int publicationId) {
        super(pageId, publicationId);
        this.publicationId=publicationId;
        init(pc);
    }

    /**
     * Order matters here: the request and response must be set before the context is created, the
     * context must exist before getPresentation reads its site identifier, and the presentation
     * must be loaded before loadUser reads its fields.
     */
    protected void init(PageContext pc) {
        ActionTimer timer = timerFactory.createTimer();
        timer.startAction("JSPPage init");

        log.debug("JSPPage.init called");
        this.pageContext = pc;

        this.request = (HttpServletRequest) pc.getRequest();
        this.response = (HttpServletResponse) pc.getResponse();
        super.context = ContextFactory.createContext(request, super.pageId, super.getPublicationId());

        timer.startAction("PresentationConfig");
        Presentation p = this.getPresentation(); //implicit initialization
        if (p != null) {
            log.info("JSPPage: Personalization Enabled: {}", p.isPersonalizationEnabled());
            timer.stopAndReportAction("PresentationConfig");

            if (p.isPersonalizationEnabled()) {
                timer.startAction("LoadUser");
                this.user = loadUser();
                log.info("Page.init(): retrieved user: {}", user);
                timer.stopAndReportAction("LoadUser");
            }
        }

        log.debug("created JspPage instance");

        timer.stopAndReportAction("JSPPage init");
    }

    public String getMethod() {
        return request.getMethod();
    }

    /**
     * Returns the request attribute userId first, whatever key is asked for, so an id stored by
     * addCookie earlier in the same request wins over the incoming cookies. Otherwise it returns
     * the value of the first cookie whose name matches key ignoring case, or null when none
     * matches or the request has no cookies.
     */
    public String getCookie(String key) {
        log.debug("Checking cookies for existing userId");
        String userId= (String)request.getAttribute("userId");
        if (userId != null && userId.length()>0) {
            log.debug("Found userId already exists inside current request");
            return userId;
        } else {
            log.debug("Checking for userId inside cookies");
            Cookie[] cks = request.getCookies();
            if (cks != null) {
                for (int i = 0; i < cks.length; i++) {
                    if (cks[i].getName().equalsIgnoreCase(key)) {
                        return cks[i].getValue();
                    }
                }
            }
        }
        return null;
    }

    public void addCookie(String key, String value, double expdate) {
        Cookie ck;
        ck = new Cookie(key, value);
        // The max age is truncated to whole seconds, so 3600.9 becomes 3600; under the servlet API
        // a negative value gives a browser-session cookie and zero deletes it.
        Double d = new Double(expdate);
        int iexpdate=d.intValue();
        ck.setMaxAge(iexpdate);
        ck.setPath("/");
        response.addCookie(ck);
        // Lets getCookie see the new id within this same request, before the browser sends the
        // cookie back.
        request.setAttribute("userId", value);
    }

    public String getRemoteUser() {
        return request.getRemoteUser();
    }

    public String getAuthType() {
        return request.getAuthType();
    }

    protected String getServerName() {	
        return request.getServerName();
    }

    protected int getServerPort() {
        return request.getServerPort();
    }

    public String getConfigName() {
        return null;
    }

    public String getPathInfo() {
        return request.getPathInfo();
    }

    public String getScriptName() {
        return request.getServletPath();
    }

    public int getPortNumber() {
        return request.getServerPort();
    }

    public String getPath() {
        return "/";
    }

    public String getDomain() {
        return request.getServerName();
    }

    public Presentation getPresentation() {
        // Load the presentation lazily on first use
        if (this.presentation == null) {
            this.presentation = Admin.getInstance().getPresentation(this.getContext().getSiteIdentifier());
        }
        return this.presentation;
    }

    public PageContext getPageContext() {
        return this.pageContext;
    }

    /**
     * Needs the presentation already loaded, as init ensures, because the expiry date and cookie
     * name are read from the field directly. A missing or non-numeric cookie value gives id 0, so
     * "abc" becomes 0. An empty remote login becomes null and any other login is lowercased, so
     * "Admin" is passed on as "admin".
     */
    public User loadUser() {

        UserImpl user = new UserImpl();
        double expireDate = this.presentation.getExpireDate();
        String cookieName = this.presentation.getCookieName();
        String value = this.getCookie(cookieName);
        if (value!=null) {
            log.debug ("COOKIEVALUE={}", value);
            try {
                user.setId(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                user.setId(0);
            }
        } else {
            user.setId(0);
        }
        user.setPresentationId(this.getPresentation().getPresentationId());
        try{
            user.setLogin(getRemoteUser());
            if (user.getLogin()!=null) {
                if (user.getLogin().length()==0) {
                    user.setLogin(null);
                } else {
                    user.setLogin(user.getLogin().toLowerCase());
                }
            }
            // If checkUser throws, the exception is only logged and the locally built user is
            // kept; if it returns null, the page user becomes null and no cookie is written.
            user = (UserImpl)UserManager.checkUser(user.getPresentationId(), user.getId(), user.getLogin());
            log.debug("UserManager.checkUser returned user: {}", user);
        } catch (Exception e){
            log.info("User.getUser() exception: {}", e);   
        }
        log.debug("User.getUser() returning user: {}", user);
        this.user = user;
        // Only a valid user gets the cookie written again, with the presentation's expiry each
        // time.
        if (user != null && user.isValid()) {
            try {
                this.addCookie(cookieName, Integer.toString(user.getId()), expireDate);
            } catch (Exception e) {
                log.error("User.getUser() could not add cookie: {}", e.getMessage());
            }
        }
        return user;
    }

    public User getUser() {
        return this.user;
    }

}
