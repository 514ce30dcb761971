package space.mitavik.osumlogin;

abstract class SLT_URL {
    /**
     * Base URI for the parsed login page, so relative captcha sources become absolute https
     * addresses.
     */
    public static final String BASE = "https://www.internetvas.slt.lk";
    /**
     * onPageFinished compares loaded URLs with these constants by exact equality, so each must
     * match the address the WebView reports, character for character.
     */
    public static final String LOGIN = "https://www.internetvas.slt.lk/SLTVasPortal-war/application/login.nable";
    public static final String LOGIN_REDIRECT = "https://www.internetvas.slt.lk/SLTVasPortal-war/application/index.jsp?page=usage";
    public static final String HOME_PAGE = "https://www.internetvas.slt.lk/SLTVasPortal-war/application/home.nable";
    public static final String USAGE_PAGE = "https://www.internetvas.slt.lk/SLTVasPortal-war/application/usage.nable";
    public static final String LOGOUT = "https://www.internetvas.slt.lk/SLTVasPortal-war/application/logout.nable";
    public static final String SLT_WF = "https://www.internetvas.slt.lk/SLTVasPortal-war/application/GetCurrentWF";
}
