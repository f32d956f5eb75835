/*
 * Holds one shortening result as a serializable value: either a failure built from the original
 * link, an exception and a message, or a success with the short URL, its optional server options
 * and its local creation time. Getters for optional string options turn an empty string into null,
 * so callers test only for null, while getFlags reads the raw fields instead. Start and end times
 * stay strings and are parsed on demand with the pattern "dd.MM.yyyy HH:mm:ss Z".
 */
package org.dalverio.urlshortener;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

// simple data class for shortened link

public class ShortenedLink implements Serializable{

	/**
	 * Fixed so that serialized objects still deserialize after changes to the class, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 847847344622781412L;
	private String originalLink, shortenedLink, failMessage, start_date_time, end_date_time, password, deletelink, html_head_title;
    private String[] errorFlags;
    private Exception exception;
    private long timestamp;
    private Integer maxclicks;
    private boolean noref, deletedByDeletionLink = false;
    private int html_head_title_status;
    
    /* E.g.: 23.09.2014 19:43:29 +0200 */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z");

    /**
     * A failure result leaves shortenedLink null and timestamp 0, so getQrCodeLink returns null
     * for it.
     */
    public ShortenedLink(String originalLink, Exception e, String failMessage){
        this.exception = e;
        this.originalLink = originalLink;
        this.failMessage = failMessage;
    }

    public ShortenedLink(String originalLink, String shortenedLink, String[] errorFlags, String start_date_time,
            String end_date_time, String password, String deletelink, Integer maxclicks, boolean noref){
        this.originalLink = originalLink;
        this.shortenedLink = shortenedLink;
        this.errorFlags = errorFlags;
        // The creation time is taken on the device when the object is built, in milliseconds since
        // the epoch.
        this.timestamp = System.currentTimeMillis();
        this.start_date_time = start_date_time;
        this.end_date_time = end_date_time;
        this.password = password;
        this.deletelink = deletelink;
        this.maxclicks = maxclicks;
        this.noref = noref;
        
    }

    public String getStartDateTime() {
        // Both null and "" give null; any other string is returned unchanged.
        return (start_date_time != null && start_date_time.length() == 0) ? null : start_date_time;
    }
    
    public void setHtmlHeadTitleStatus(int status){
    	this.html_head_title_status = status;
    }
    
    protected void setHtmlHeadTitle(String title){
    	this.html_head_title = title;
    }
    
    protected void setDeletedByDeletionLink(boolean flag){
    	deletedByDeletionLink = flag;
    }

    public String getEndDateTime() {
        return (end_date_time != null && end_date_time.length() == 0) ? null : end_date_time;
    }

    protected Date parseStartDateTime(){
        Date result = null;
        
        // A null or empty start gives null without parsing; any parse error is swallowed, so a
        // text that doesn't match the pattern also gives null.
        if(start_date_time == null || (start_date_time != null && start_date_time.length() == 0)){
            
        }
        else{
            try {
                result = dateFormat.parse(start_date_time);
            } catch (Exception e) {}
        }

        return result;
    }

    protected Date parseEndDateTime(){
        Date result = null;
        
        // Same rules as the start date: a missing, empty or unparseable end time gives null.
        if(end_date_time == null || (end_date_time != null && end_date_time.length() == 0)){
            
        }
        else{
            try {
                result = dateFormat.parse(end_date_time);
            } catch (Exception e) {}
        }
        
        return result;
    }

    public String getPassword() {
        return (password != null && password.length() == 0) ? null : password;
    }

    public String getDeleteLink() {
        return (deletelink != null && deletelink.length() == 0) ? null : deletelink;
    }

    public Integer getMaxClicks() {
        return maxclicks;
    }

    public boolean isNoref() {
        return noref;
    }

    public String getOriginalLink() {
        return originalLink;
    }

    public String getShortenedLink() {
        return shortenedLink;
    }

    public String[] getErrorFlags() {
        return errorFlags;
    }

    public Exception getException() {
        return exception;
    }

    public long getTimestamp(){
        return timestamp;
    }

    // get a flags string from current link (e.g. "PSEMDR")
    public String getFlags(){
        // Letters follow the fixed order P, S, E, M, D and then R; for example, password set,
        // maxclicks 5 and noref give "PMR". An option stored as an empty string still adds its
        // letter, even though its getter returns null.
        String flags = "";
        if(this.password != null)
            flags += "P";
        if(this.start_date_time != null)
            flags += "S";
        if(this.end_date_time != null)
            flags += "E";
        if(this.maxclicks != null)
            flags += "M";
        if(this.deletelink != null)
            flags += "D";
        return (noref) ? flags + "R" : flags;
    }

    public String getHtmlHeadTitle() {
    	return this.html_head_title;
	}
    
    protected boolean isDeletedByDeletionLink() {
    	return deletedByDeletionLink;
	}
    
    public int getHtmlHeadTitleStatus() {
    	return html_head_title_status;
	}
    
    public String getQrCodeLink() {
        // Appends "+qr" to the short URL, so "abc" gives "abc+qr".
        return (shortenedLink == null) ? null : shortenedLink + "+qr";
    }
    
}
