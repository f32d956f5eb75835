/*
 * Keeps the app's library of shortened links in one insertion-ordered map keyed by the short URL,
 * and shares it through a single lazily created instance. The map is read from an app-private file
 * at construction, and every mutating method writes it back through saveLibrary, which can also
 * keep a backup copy on external storage. Lookups compare stored links with requested options to
 * find reusable links, and sortedLinks builds ordered views. restoreBackup replaces the whole map
 * from the external backup, reading it through a stream that only resolves an allowlist of
 * classes.
 */
package org.dalverio.urlshortener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class LinkLibrary implements ActionHandler{

	/**
	 * Created by the first getInstance call and then reused, so the Context passed on later calls
	 * is ignored.
	 */
	private static LinkLibrary instance;
	
	/**
	 * Keys are the short-link strings. Insertion order is the default "list" order, and
	 * "list-desc" reverses it.
	 */
	private LinkedHashMap<String, ShortenedLink> links = null;
	private UrlShortener shortener;
	private SharedPreferences preferences;
	private Context context;
	
	/**
	 * Backup directory and file on external storage. saveLibrary deletes both when the backup
	 * preference is switched off.
	 */
	protected File appDir;
	protected File backupFile;
	
	@SuppressWarnings("unchecked")
	private LinkLibrary(Context context){
		this.context = context;
		// Starts as an empty map so a missing or unreadable data file leaves an empty library
		// rather than null.
		this.links = new LinkedHashMap<String, ShortenedLink>();
		File dataFile = context.getFileStreamPath(".shortlinks");
		shortener = new UrlShortener(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// backup stuff
		File sdCard = Environment.getExternalStorageDirectory();
		appDir = new File(sdCard.getAbsolutePath() + "/.kurzlinkapp");
		backupFile = new File(appDir, ".links-backup");
		
		try {
			if(dataFile.exists()){
				try (FileInputStream fis = context.openFileInput(".shortlinks");
					 ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis))) {
					// The cast only checks for LinkedHashMap, not its entry types. If reading or
					// casting throws, the assignment is skipped and the empty map from above stays
					// in place.
					links = (LinkedHashMap<String, ShortenedLink>) ois.readObject();
				}
			}
		} catch (Exception e) {
		   Log.e("Kurzlink App", "Failed to read the short-link-library.");
		   ErrorLog.getInstance(context).logError(e);
		}
	}
	
	protected static LinkLibrary getInstance(Context context){
		if(instance == null){
			instance = new LinkLibrary(context);
		}
		return instance;
	}
	
	private void saveLibrary(){
		// The second argument asks LinkStorage for a backup copy only when the
		// "createLibraryBackup" preference (default true) is on and external storage is mounted.
		LinkStorage.getInstance(context).saveShortLinks(links, (preferences.getBoolean("createLibraryBackup", true) && shortener.isExternalStorageMounted()));

		// delete backup file?
		if(!preferences.getBoolean("createLibraryBackup", true) && shortener.isExternalStorageMounted() && backupFile.exists()){
			backupFile.delete();
			// File.delete removes a directory only if it is empty, so the directory stays if it
			// holds other files.
			appDir.delete();
		}
	}
		
	/*
	 * Looks for existing links to the same original link. A link matching all given options
	 * is returned under CATCH_EXISTING_LINKS_NO_DOUBT (at most one), similar links under
	 * CATCH_EXISTING_LINKS_DOUBT.
	 */
	protected HashMap<String, ArrayList<ShortenedLink>> findLinks(String originalLink, String host, String password, String urlWish, String startDateTime, String endDateTime, Integer maxClicks, Boolean deleteLink, Boolean noref){

		// A stored link matches only if its original link equals this normalized form exactly.
		String checkLink = shortener.normalizeUrl(originalLink);
		
		HashMap<String, ArrayList<ShortenedLink>> linksFound = new HashMap<String, ArrayList<ShortenedLink>>();
		ArrayList<ShortenedLink> exactHits = new ArrayList<ShortenedLink>();
		ArrayList<ShortenedLink> alternativeHits = new ArrayList<ShortenedLink>();
		
		// A blank urlWish also clears host, so the short-link suffix is not compared at all.
		if(urlWish == null || urlWish.trim().length() == 0){
			urlWish = null;
			host = null;
		}
        // An empty password is treated like no password, so it matches links stored without one.
        if(password != null && password.length() == 0){
        	password = null;
        }
        
        for(String key: links.keySet()){
			ShortenedLink bufferLink = links.get(key);
			// Links deleted through their deletion link are never offered for reuse.
			if(bufferLink.isDeletedByDeletionLink() || !bufferLink.getOriginalLink().equals(checkLink)){
				continue;
			}
			
			// Exact hit: same suffix, password, start and end, no max clicks on either side, no
			// deletion link stored unless one was requested, and a noref flag that matches or was
			// left open. For example, host "x.y" and urlWish "/abc" require the short link to end
			// with "://x.y/abc".
			if(((host == null && urlWish == null) || bufferLink.getShortenedLink().endsWith("://" + host + urlWish)) &&
			   ((password == null && bufferLink.getPassword() == null) || (password != null && bufferLink.getPassword() != null && password.equals(bufferLink.getPassword()))) &&
			   ((startDateTime == null && bufferLink.getStartDateTime() == null) || (startDateTime != null && bufferLink.getStartDateTime() != null && startDateTime.equals(bufferLink.getStartDateTime()))) &&
			   ((endDateTime == null && bufferLink.getEndDateTime() == null) || (endDateTime != null && bufferLink.getEndDateTime() != null && endDateTime.equals(bufferLink.getEndDateTime()))) &&
			   maxClicks == null && bufferLink.getMaxClicks() == null &&
			   ((deleteLink == null && bufferLink.getDeleteLink() == null) || (deleteLink != null && !deleteLink && bufferLink.getDeleteLink() == null)) &&
			   (noref == null || noref.booleanValue() == bufferLink.isNoref())
			  ){
				// all options are identical
				exactHits.add(bufferLink);
				// Scanning stops at the first exact hit, so alternative hits are only collected
				// from links earlier in map order.
				break;
			}
			
			// Alternative hit: same suffix and password, and an equal max-click limit. Without a
			// requested start time the stored link must be active now. The deleteLink clause only
			// rejects links without a deletion link when one was requested.
			if(((host == null && urlWish == null) || bufferLink.getShortenedLink().endsWith("://" + host + urlWish)) &&
			   ((password == null && bufferLink.getPassword() == null) || (password != null && bufferLink.getPassword() != null && password.equals(bufferLink.getPassword()))) &&
			   (deleteLink == null || !deleteLink || (deleteLink != null && deleteLink && bufferLink.getDeleteLink() != null)) &&
			   ((isActive(bufferLink) && startDateTime == null) || (startDateTime != null && bufferLink.getStartDateTime() != null && startDateTime.equals(bufferLink.getStartDateTime()))) &&
			   ((endDateTime == null && bufferLink.getEndDateTime() == null) || (endDateTime != null && bufferLink.getEndDateTime() != null && endDateTime.equals(bufferLink.getEndDateTime()))) &&
			   ((maxClicks == null && bufferLink.getMaxClicks() == null) || (maxClicks != null && bufferLink.getMaxClicks() != null && maxClicks.equals(bufferLink.getMaxClicks()))) &&
			   (((bufferLink.getEndDateTime() == null) && (endDateTime == null)) || ((bufferLink.getEndDateTime() != null) && (endDateTime != null) && (bufferLink.getEndDateTime().equals(endDateTime))))
			  ){
				// found an alternative hit (the originalLinks are identical, the other options more or less)
				alternativeHits.add(bufferLink);
			}
		}
           
        // Callers read the two lists by these string keys. Both keys are always present, possibly
        // with empty lists.
        linksFound.put("CATCH_EXISTING_LINKS_NO_DOUBT", exactHits);
        linksFound.put("CATCH_EXISTING_LINKS_DOUBT", alternativeHits);
		
		return linksFound;
	}
	
	/*
	 * Removes all links from storage
	 */
	protected void clear(){
		this.links.clear();
		this.saveLibrary();
	}
	
	/*
	 * Removes single link from storage
	 * 
	 */
	protected void remove(String key){
		this.links.remove(key);
		this.saveLibrary();
	}
	
	/*
	 * Adds a link to storage, keyed by its short link, unless it is already stored
	 */
	protected void addLink(ShortenedLink link){
		// Null or empty short links are not stored. A key that is already present is left
		// unchanged and nothing is saved.
		if(link.getShortenedLink() != null && link.getShortenedLink().length() > 0 && !links.containsKey(link.getShortenedLink())){
			links.put(link.getShortenedLink(), link);
			saveLibrary();
		}
	}
	
	/**
	 * Updates the title of a link and the status of that title,
	 * then saves the library.
	 * 
	 * @param linkObject             Link we need to update the its title
	 * @param html                   The new title
	 * @param isError4xx             Website produced 404/403 etc.
	 * @param isError5xx             550 etc.
	 * @param linkWithAPreviousTitle Sets the title as given, status 2 if it is not empty, else 0
	 */
	protected void updateLink(ShortenedLink linkObject, String html, boolean isError4xx, boolean isError5xx, boolean linkWithAPreviousTitle){
		
		// Title status values set here: 2 for a previous non-empty title, 0 for an empty one, 1
		// after a successful fetch, -2 for a server error, -1 for a client error. html must be
		// non-null on this path because of the length() call.
		if(linkWithAPreviousTitle){
			linkObject.setHtmlHeadTitle(html);
			if(html.length() > 0){
				linkObject.setHtmlHeadTitleStatus(2); 
			} else {
				linkObject.setHtmlHeadTitleStatus(0); 
			}
		} else {
			if(!isError4xx && !isError5xx){ // ok, no 400 or 500
				linkObject.setHtmlHeadTitle(html);
				linkObject.setHtmlHeadTitleStatus(1); 
			}else if(isError5xx){ 
				linkObject.setHtmlHeadTitleStatus(-2); 
			}else if(isError4xx){
				linkObject.setHtmlHeadTitleStatus(-1); 
			}
		}
		
		saveLibrary();
	}
	
	/**
	 * Refetches titles for links whose title is null or empty. Status 0 always qualifies, -2 only
	 * with isError5xx, -1 only with isError4xx, and every status with cleanItAll. Nothing is saved
	 * here.
	 */
	protected void cleanUp( boolean isError4xx, boolean isError5xx, boolean cleanItAll){
		for(String key: links.keySet()){
			if(		(links.get(key).getHtmlHeadTitle() == null || links.get(key).getHtmlHeadTitle().equals("")) 
					&& (cleanItAll || links.get(key).getHtmlHeadTitleStatus() == 0 || (links.get(key).getHtmlHeadTitleStatus() == -2 && isError5xx) || (links.get(key).getHtmlHeadTitleStatus() == -1 && isError4xx)) ){
				// fetch the missing title another time
				shortener.fetchTitle(links.get(key));
			}
		}
	}
	
	// marks the link as deleted by its deletion link
	protected boolean setFlag(String urlKey, boolean flag){
		boolean success = false;
		// Unknown keys return false and trigger no save.
		if(links.containsKey(urlKey)){
			links.get(urlKey).setDeletedByDeletionLink(flag);
			saveLibrary();
			success = true;
		}
		return success;
	}
	/*
	 * Returns the links in the given sort order
	 */
	protected LinkedHashMap<String, ShortenedLink> sortedLinks(String sortOrder){
		
			LinkedHashMap<String, ShortenedLink> sortedLinks;
		   
			if(sortOrder.equals( "list-desc" )){
				sortedLinks = new LinkedHashMap<String, ShortenedLink>(); 
				// Copies the keys so they can be walked by index from last to first.
				ArrayList<String> linkKeys = new ArrayList<String>(links.keySet());
				for(int i = (linkKeys.size() - 1); i >= 0; i--) {
		           sortedLinks.put(linkKeys.get(i), links.get(linkKeys.get(i))); 
		        }
		    }else if(	sortOrder.equals( "title-asc" )  || // title
			    		sortOrder.equals( "title-desc" ) ||
			    		sortOrder.equals( "url-asc" )    || // url
			    		sortOrder.equals( "url-desc" )){
		    	
		    	// Groups link keys by title, or by stripped URL for url sorts, so links with equal
		    	// keys share a bucket. Order inside a bucket follows HashSet iteration.
		    	HashMap<String, HashSet<String>> linkSorter = new HashMap<String, HashSet<String>>(); 
		    	
				for(String key: links.keySet()){ 
		    	   String titel = links.get(key).getHtmlHeadTitle();
		    	   
		    	   if(sortOrder.equals( "url-asc" ) || sortOrder.equals( "url-desc" )){
		    		   String strippedUrl = links.get(key).getOriginalLink();
		    		   strippedUrl = shortener.stripProtocol(strippedUrl,true,true,true);
			    	   if(strippedUrl.toLowerCase().startsWith("www.")){
			    		  strippedUrl = strippedUrl.substring(4);
			    	   }else if(strippedUrl.toLowerCase().startsWith("m.")){
			    		   strippedUrl = strippedUrl.substring(2);   
			    	   }
			    	   titel = strippedUrl;
		    	   }
		    	   // Missing titles become "" for -asc orders and a run of '~' for -desc orders.
		    	   if(titel == null && sortOrder.contains("asc")) titel = "";
		    	   else if(titel == null && sortOrder.contains("desc")) titel = "~~~~~~~~~~~~~~~~~~~~~"; // sorts missing titles to the other end
		    	   
			       if(linkSorter.containsKey(titel)){
			    	   HashSet<String> mapLinkKeys = linkSorter.get(titel);
			    	   mapLinkKeys.add(key);
			       }else{
			    	   HashSet<String> mapLinkKeys = new HashSet<String>();
			    	   mapLinkKeys.add(key);
					   linkSorter.put(titel, mapLinkKeys);
			       }
		    	}
				
				sortedLinks = new LinkedHashMap<String, ShortenedLink>(); 
				ArrayList<String> linkSorterKeys = new ArrayList<String>(linkSorter.keySet());
				// Keys that differ only in letter case stay in separate buckets but compare as
				// equal here.
				Collections.sort(linkSorterKeys, String.CASE_INSENSITIVE_ORDER);
				
				// For -asc orders the sorted keys are walked from last to first: "b", "A", "c"
				// sort to A, b, c and are emitted as c, b, A. An empty key sorts first, so missing
				// titles come out last.
				if(sortOrder.equals( "title-asc" ) || sortOrder.equals( "url-asc" )){
					for(int i = (linkSorterKeys.size() - 1); i >= 0; i--) {
				    	for(String mapKey: linkSorter.get(linkSorterKeys.get(i))){
				           sortedLinks.put(mapKey, links.get(mapKey));
				    	}
				    }
					
				}else if(sortOrder.equals( "title-desc" ) || sortOrder.equals( "url-desc" )){
					// For -desc orders the keys are walked from first to last. '~' sorts after
					// letters and digits, so missing titles again come out last.
					for(int i = 0; i < linkSorterKeys.size(); i++) {
						for(String mapKey: linkSorter.get(linkSorterKeys.get(i))){
							sortedLinks.put(mapKey, links.get(mapKey));
						}
					}
				}
		    }else{
		    	// Returns the live library map, not a copy. Changes made through it are only
		    	// persisted by a later save().
		    	sortedLinks = links; // list (default)
		    }
		
		return sortedLinks;
	}
	
	/*
	 * Persists all link in the library
	 * Can be used to save changes in the library.
	 */
	protected void save(){
		this.saveLibrary();
	}
	
	/**
	 * A link is active if it is not deleted and the current time lies within its parsed start and
	 * end. A missing or null-parsed bound does not restrict it.
	 */
	protected boolean isActive(ShortenedLink link){
		
		// maxClick are not respected!
				
		boolean activated = false;
		if(!link.isDeletedByDeletionLink()){
		   if(link.getStartDateTime() == null && link.getEndDateTime() == null) {
		      activated = true;
		   }else if(!(link.parseStartDateTime() != null && new Date().before(link.parseStartDateTime()))   && 
		            !(link.parseEndDateTime() != null && new Date().after(link.parseEndDateTime()))      
		      ){
		     activated = true;
		   }
		}
		
		return activated;
	}
	
	/*
	 * Returns the first link to the given source that uses none of the further features
	 * (password, deletion link, start/end date, max clicks), or null if there is none.
	 */
	protected ShortenedLink findPlainLink(String source){ 
		
		ShortenedLink plainLink = null;
		// Returns null for an empty or null library.
		if(links != null && links.size() > 0){
			for(String key: links.keySet()){
				// Compares the source exactly as given, without the normalization used by
				// findLinks. Deletion state and noref are not checked.
				if(		links.get(key).getOriginalLink().equals(source) && 
						links.get(key).getPassword() == null &&
						links.get(key).getDeleteLink() == null &&
						links.get(key).getEndDateTime() == null &&
						links.get(key).getMaxClicks() == null &&
						links.get(key).getStartDateTime() == null
				 ){
					plainLink = links.get(key); // the first hit is returned
					break;
				}
			}
		}
		
		return plainLink;
	}
	
	@SuppressWarnings("unchecked")
	protected void restoreBackup(){
		
		try {	
		   // A successful read replaces the whole current map, and it is then saved, possibly
		   // writing the backup again. If reading fails, the old map stays.
		   if(shortener.isExternalStorageReadable() && backupFile.exists()){
			  try (ObjectInputStream ois = openBackupStream(backupFile)) {
				  links = (LinkedHashMap<String, ShortenedLink>) ois.readObject();
			  }
			  saveLibrary();
			  
			  // runCounter is only ever raised here: with 5 restored links and a counter of 3, it
			  // becomes 6.
			  if(links.size() > preferences.getInt("runCounter", 0)){
			     SharedPreferences.Editor editor = preferences.edit();
			     editor.putInt("runCounter", links.size() + 1);
			     editor.commit(); 
			  }
		   
		   } // else no readable backup file
		} catch (Exception e) {
		   ErrorLog.getInstance(context).logError(e);
		   Log.e("Kurzlink App", "Failed restore backup.");
		   Toast.makeText(context, context.getString(R.string.error_occured), Toast.LENGTH_LONG).show();
		}
		
	}

	/*
	 * Opens a backup file of the link library or the blacklist, accepting only the classes they
	 * consist of
	 */
	protected static ObjectInputStream openBackupStream(File file) throws IOException {
		// Returns a stream for the caller to close. Class resolution accepts array descriptors,
		// classes directly in java.lang or java.util, and anything under the app's package. Every
		// other class throws InvalidClassException.
		return new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if(!name.startsWith("[") && !isInPackage(name, "java.lang.") && !isInPackage(name, "java.util.") && !name.startsWith("org.dalverio.urlshortener.")){
					throw new InvalidClassException(name, "Unexpected class in backup");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Dynamic proxy classes are rejected outright.
				throw new InvalidClassException("Unexpected proxy class in backup");
			}
		};
	}

	private static boolean isInPackage(String className, String packagePrefix){
		// Accepts only classes directly in the package: "java.util.HashMap" and the nested
		// "java.util.HashMap$Node" pass, while "java.util.concurrent.ConcurrentHashMap" fails
		// because another dot follows the prefix.
		return className.startsWith(packagePrefix) && className.indexOf('.', packagePrefix.length()) < 0;
	}

	protected LinkedHashMap<String, ShortenedLink> getLinks(){
		// Hands out the live map, so callers share and can mutate the library's state.
		return this.links;
	}
	
	protected int size() {
		return links.size();
	}

	protected boolean hasBackup(){
		// Checks only that the file exists, without checking the external storage state.
		return backupFile.exists();
	}
	
}
