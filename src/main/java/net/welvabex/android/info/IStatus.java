/*
 * Manages the app's state on the device: folder paths under external storage, recursive deletion
 * and copying of those folders, and settings kept as strings in one preference file named
 * "Preferences_toontalk". The path getters build on each other: getRoot is the base,
 * getElementPath and getRootPath add to it, and getFilePath and getTopicPath add to getRootPath,
 * so the per-user folders depend on the stored region and user key. Instance methods need the
 * Context given to the constructor, because each setting read or write goes through PreferenceUtil
 * with it. The static helpers work on paths alone, and copyToonToIyaa copies content from a second
 * data folder into the folder that getRoot names.
 */
package net.welvabex.android.info;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.welvabex.android.util.PreferenceUtil;
import net.welvabex.android.util.StringUtil;

public class IStatus {
		
	   /**
	    * Everything under getRoot goes, including the elements folder and every per-user folder,
	    * because all of them sit below it.
	    */
	   public void removeAll(){
		   String path = getRoot();
		   remove(path);
	   }
	   
	   public void removeElementAll(){
		   String path = getElementPath();
		   remove(path);
	   }

	   /**
	    * Builds the archive name from the ID, e.g. resourceId "abc" gives getElementPath() +
	    * "abc.zip"; if no file has that exact name, nothing happens.
	    */
	   public void removeElement(String resourceId){
		   String path = getElementPath() + resourceId + ".zip";
		   remove(path);
	   }
	   
	   /**
	    * Takes a complete path, not a topic ID, and hands it straight to the recursive delete.
	    */
	   public static void removeTopic(String path){
		   remove(path);
	   }
	   
	   /**
	    * Deletes depth first: the contents of a directory go before the directory itself, because
	    * File.delete does not remove a non-empty directory. A path that does not exist is left
	    * alone.
	    */
	   public static void remove(String path){
		   File file = new File(path);
		   
		   if(file.exists()){  
		     if(file.isDirectory()){  
		       File[] files = file.listFiles();    
		       for (File f : files) {
		    	   // Child paths are joined with "/" as text, so the recursion reaches the same
		    	   // files that listFiles returned.
		    	   remove(path + "/" + f.getName());
		       }
		    }  
		     // Runs for plain files, and for a directory only after the loop above has emptied it.
		     file.delete();
		   } 		   
	   }
	   
	   /**
	    * Source folder for copyToonToIyaa; it is fixed under external storage and does not depend
	    * on region or user key.
	    */
	   private static String getCopyRoot(){
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();         
			return storagePath + "/Android/data/net.fenvedex.toontalk/";
		}
	   
	   /**
	    * Same text as getRoot, but static, so the static copy code can reach the target without an
	    * IStatus instance.
	    */
	   private static String getStaticRoot(){
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();         
			return storagePath + "/Android/data/net.fenvedex.iyaa/";
		}
	   
		/**
		 * Returns early unless isIyaaExists finds an entry starting with "ID" in the source
		 * folder. For each top-level entry, "elements" and any name ending in "messageStack.json"
		 * are copied and left in place, while names starting with "ID" are copied and then
		 * deleted, which makes those a move. Any IOException stops the loop and leaves the later
		 * entries untouched.
		 */
		public static void copyToonToIyaa() throws IOException{
			if(!isIyaaExists()){
				return;
			}
			
			File copyRootFile = new File(getCopyRoot());
			// Guards the listFiles call below, which needs an existing directory.
			if(!(copyRootFile.exists() && copyRootFile.isDirectory())){
				return;
			}			

			File[] mixedFiles = copyRootFile.listFiles();    
			for (File mixedFile : mixedFiles) {
				String name = mixedFile.getName();
				
				if(name.equals("elements")){
					copyDirectory(mixedFile, new File(getStaticRoot() + name));
				}
				
				if(name.endsWith("messageStack.json")){
					copyDirectory(mixedFile, new File(getStaticRoot() + name));				
				}

				// An index of 0 means the name starts with "ID", with case counted: "ID123" gives
				// 0 and is moved, "xID" gives 1 and "abc" gives -1, and both are skipped.
				int idx = mixedFile.getName().indexOf("ID");
					
				if(idx == 0){
					copyDirectory(mixedFile, new File(getStaticRoot() + name));
					
					// The delete runs only after copyDirectory has returned without throwing, so a
					// failed copy never loses the source.
					remove(mixedFile.getAbsolutePath());
				}						
			}
		}
		
	    /**
	     * Mirrors the source tree into the target and merges into target folders that already
	     * exist, without clearing them first. Directories are created with mkdirs, and each plain
	     * file is passed to copyFile.
	     */
	    private static void copyDirectory(File sourceLocation , File targetLocation) throws IOException {

	        if (sourceLocation.isDirectory()) {
	            if (!targetLocation.exists()) {
	                targetLocation.mkdirs();
	            }

	            String[] children = sourceLocation.list();
	            for (int i=0; i<children.length; i++) {
	                copyDirectory(new File(sourceLocation, children[i]),
	                        new File(targetLocation, children[i]));
	            }
	        } else {

	            // copyFile does not create parent folders. For a single file at the top level,
	            // such as messageStack.json, the static root must already exist or
	            // FileOutputStream throws.
	            copyFile(sourceLocation, targetLocation);
	        }
	    }
	    
	    /**
	     * Streams the file in chunks of 1024 bytes, and FileOutputStream truncates any existing
	     * target first. The nested try/finally blocks close the output before the input, and they
	     * still close the input if opening the output fails.
	     */
	    private static void copyFile(File sourceLocation, File targetLocation) throws FileNotFoundException, IOException {
	        InputStream in = new FileInputStream(sourceLocation);
	        try {
	        OutputStream out = new FileOutputStream(targetLocation);
	        try {

	        // Copy the bits from input stream to output stream
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, which ends the loop, and len bytes are written each
	        // pass, so a short last chunk is copied exactly.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        } finally {
	        out.close();
	        }
	        } finally {
	        in.close();
	        }
	    }
	    
	    /**
	     * Returns true only when the copy root (the source folder, not getRoot) is a directory
	     * holding at least one top-level entry whose name starts with "ID". Nested entries are not
	     * checked.
	     */
	    private static boolean isIyaaExists(){
			File copyRootFile = new File(getCopyRoot());
			
			if(copyRootFile.exists() && copyRootFile.isDirectory()){  
				
				File[] files = copyRootFile.listFiles();    
				for (File file : files) {
					
					int idx = file.getName().indexOf("ID");
					
					if(idx == 0){
						return true;
					}
				}		       
			}
			
			return false;
	    }
	    
	    /**
	     * Used by every preference read and write, so an instance built with a null Context can
	     * still use the path methods but not the settings.
	     */
	    private Context mContext;
	    
	    public IStatus(Context context) {
	        this.mContext = context;
	    }

	    /**
	     * Creates the per-user folder along with any missing parents. Exceptions are printed and
	     * swallowed, and the mkdirs result is not checked, so callers cannot tell whether the
	     * folder exists afterwards.
	     */
	    public void makeRootPath() {	        
	        try {

	            File path = new File(getRootPath());
	            if (!path.exists()) {
	                path.mkdirs();
	            }
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }


	    /**
	     * Region and user key together name the per-user folder. Changing either one points
	     * getRootPath at another folder, and files already saved stay where they were.
	     */
	    public void setRegion(String region) {
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "REGION", region);
	    }
	    
	    public void setUserKey(String userKey) {
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "USERKEY", userKey);
	    }
	    
	    public String getRegion() {			
			return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "REGION");			
	    }
	    
	    public String getUserKey() {			
			return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "USERKEY");			
	    }
	    
	    public String getSDRoot(){
	        return Environment.getExternalStorageDirectory().getAbsolutePath();
	    }
	    
	    public String getRoot(){
	    	String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();         
	        return storagePath + "/Android/data/net.fenvedex.iyaa/";
	    }
	    
	    public String getElementPath() {
	        return getRoot() + "elements/";
	    }
	    
	    /**
	     * Region and user key are joined with no separator, e.g. "kr" and "u42" give getRoot() +
	     * "kru42/". If both stored values are empty strings, the result is getRoot() + "/".
	     */
	    public String getRootPath() {
	        return getRoot() + getRegion() + getUserKey() + "/";
	    }
	    
	    public String getFilePath(){
	    	return getRootPath() + "files/";
	    }
	    
	    /**
	     * The topic folder sits under "topic/" inside the per-user folder. The ID goes through
	     * StringUtil.replace with "|" and an empty replacement before it becomes the folder name.
	     */
	    public String getTopicPath(String topicID){
	    	String replacedTopicID = StringUtil.replace(topicID, "|", "");
	    	return getRootPath() + "topic/" + replacedTopicID + "/";
	    }
	    
	    public String getPassword(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "password");
	    }
	    
	    public void setPassword(String password){
	    	PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "password", password);
	    }

	    public String getLastestVersion(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "lastest_version");
	    }
	    
	    public void setLastestVersion(String latestVersion){
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "lastest_version", latestVersion);
	    }
	    
	    public String getMinimumVersion(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "minimum_version");
	    }
	    
	    public void setMinimumVersion(String minimumVersion){
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "minimum_version", minimumVersion);
	    }
	    
	    /**
	     * An empty stored value comes back as "INITIALIZE", so this getter never returns an empty
	     * string for an empty setting.
	     */
	    public String getResourceVersion(){
	    	String version = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "resource_version");
	    	if(version.length() <= 0){version = "INITIALIZE";}
	    	return version;
	    }
	    
	    public void setResourceVersion(String resourceVersion){
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "resource_version", resourceVersion);
	    }
	    
	    public String getDownloadUrl(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "download_url");
	    }
	    
	    public void setDownloadUrl(String downloadUrl){
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "download_url", downloadUrl);
	    }
	    
	    /**
	     * An empty stored value means false. Otherwise Boolean.valueOf gives true only for "true",
	     * with case ignored, so any other text reads as false.
	     */
	    public boolean getAutoLogin(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "auto_login");
			if("".equals(temp))
				return false;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "auto_login")) ;		    
	    }
	    
	    /**
	     * String.valueOf stores "true" or "false", which the getter reads back unchanged.
	     */
	    public void setAutoLogin(boolean autoLogin){
			String value = String.valueOf(autoLogin);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "auto_login", value);		    
	    }
	    
	    public String getLockNumber(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "lock_number");
	    }
	    
	    public void setLockNumber(String lockNumber){
	    	PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "lock_number", lockNumber);
	    }
	    
	    /**
	     * Unlike auto login, an empty stored value here means true.
	     */
	    public boolean getAutoSync(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "auto_sync");
			if("".equals(temp))
				return true;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "auto_sync")) ;	
	    }
	    
	    public void setAutoSync(boolean autoSync){
			String value = String.valueOf(autoSync);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "auto_sync", value);
	    }
	    
	    /**
	     * An empty stored value gives 0. Otherwise Long.valueOf parses the text and throws
	     * NumberFormatException if it is not a whole number; setSyncTime writes decimal text, so
	     * its values read back.
	     */
	    public long getSyncTime(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "sync_time");
			if("".equals(temp))
				return 0;
			
			long syncTime = Long.valueOf(temp);		    
			return syncTime;
	    }
	    
	    public void setSyncTime(long syncTime){
			String value = String.valueOf(syncTime);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "sync_time", value);
	    }
	    
	    /**
	     * An empty stored value means false, and any other text is read as in getAutoLogin.
	     */
	    public boolean getInAppEnable() {			
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "inapp_enable");
			if(temp.length() <= 0) return false;
			
			return Boolean.valueOf(temp);
	    }
	    
	    public void setInAppEnable(boolean enable){
			String value = String.valueOf(enable);
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "inapp_enable", value);
	    }
	    
	    /**
	     * Defaults to false when the stored value is empty.
	     */
	    public boolean getEnterkeySend() {			
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "enter_send");
			if(temp.length() <= 0) return false;
			
			return Boolean.valueOf(temp);
	    }
	    
	    public void setPushMsgDisable(boolean enable){
			String value = String.valueOf(enable);
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "push_message_disable", value);
	    }
	    
	    /**
	     * Defaults to false, so when nothing is stored the push-message flag reads as not
	     * disabled.
	     */
	    public boolean getPushMsgDisable() {			
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "push_message_disable");
			if(temp.length() <= 0) return false;
			
			return Boolean.valueOf(temp);
	    }
	    
	    public void setEnterkeySend(boolean enable){
			String value = String.valueOf(enable);
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "enter_send", value);
	    }
	    
	    /**
	     * An empty stored value comes back as the text "0", and the value stays a string with no
	     * date parsing here.
	     */
	    public String getNoticeDate() {			
			String noticeDate = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "notice_date");
			if(noticeDate.length() <= 0) noticeDate = "0";
			
			return noticeDate;
	    }
	    
	    public void setNoticeDate(String noticeDate) {			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "notice_date", noticeDate);
	    }
	    
	    /**
	     * This counter and the three below are kept as strings with a default of "0" when empty,
	     * and they are never parsed to numbers here.
	     */
	    public String getNoticeCount() {			
			String noticeCount = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "notice_count");
			if(noticeCount.length() <= 0) noticeCount = "0";
			
			return noticeCount;
	    }
	    
	    public void setNoticeCount(String noticeCount) {		
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "notice_count", noticeCount);
	    }

	    public String getRecommendCount() {			
			String recommendCount = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "recommend_count");
			if(recommendCount.length() <= 0) recommendCount = "0";
			
			return recommendCount;
	    }
	    
	    public void setRecommendCount(String recommendCount) {		
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "recommend_count", recommendCount);
	    }
	    
	    public String getPresentCount() {			
			String presentCount = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "present_count");
			if(presentCount.length() <= 0) presentCount = "0";
			
			return presentCount;
	    }
	    
	    public void setPresentCount(String presentCount) {		
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "present_count", presentCount);
	    }
	    
	    public String getTalklistCount() {			
			String talklistCount = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "talklist_count");
			if(talklistCount.length() <= 0) talklistCount = "0";
			
			return talklistCount;
	    }
	    
	    public void setTalklistCount(String talklistCount) {		
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "talklist_count", talklistCount);
	    }
	    
	    /**
	     * Defaults to true when the stored value is empty, as do the push, alert, sound and
	     * vibrate flags below.
	     */
	    public boolean getToonMode(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "toonMode");
			if("".equals(temp))
				return true;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "toonMode")) ;	
	    }
	    
	    public void setToonMode(boolean toonMode){
			String value = String.valueOf(toonMode);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "toonMode", value);
	    }

	    public boolean getPushEnable(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "push_enable");
			if("".equals(temp))
				return true;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "push_enable")) ;	
	    }
	    
	    public void setPushEnable(boolean pushEnable){
			String value = String.valueOf(pushEnable);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "push_enable", value);	
	    }
	    	    
	    public boolean getAlertEnable(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "alert_enable");
			if("".equals(temp))
				return true;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "alert_enable")) ;	
	    }
	    
	    public void setAlertEnable(boolean alertEnable){
			String value = String.valueOf(alertEnable);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "alert_enable", value);	
	    }
	    
	    public boolean getSoundEnable(){		
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "sound_enable");
			if("".equals(temp))
				return true;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "sound_enable")) ;	
	    }
	    
	    public void setSoundEnable(boolean soundEnable){			
			String value = String.valueOf(soundEnable);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "sound_enable", value);	
	    }
	    
	    public String getSoundTitle(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "sound_title");
	    }
	    
	    public void setSoundTitle(String soundTitle){
	    	PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "sound_title", soundTitle);
	    }
	    
	    public boolean getVibrateEnable(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "vibrate_enable");
			if("".equals(temp))
				return true;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "vibrate_enable")) ;	
	    }
	    
	    public void setVibrateEnable(boolean vibrateEnable){
			String value = String.valueOf(vibrateEnable);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "vibrate_enable", value);	
	    }
	    
	    public String getExpressionId(){
	    	return PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "expression_id");
	    }
	    
	    public void setExpressionId(String id){
	    	PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "expression_id", id);
	    }
	    
	    /**
	     * Defaults to false when the stored value is empty, like auto login.
	     */
	    public boolean getMyApp(){
			String temp = PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "my_app");
			if("".equals(temp))
				return false;
			
			return Boolean.valueOf(PreferenceUtil.getStringData(mContext, "Preferences_toontalk", "my_app")) ;		    
	    }
	    
	    public void setMyApp(boolean myApp){
			String value = String.valueOf(myApp);			
			PreferenceUtil.putStringData(mContext, "Preferences_toontalk", "my_app", value);		    
	    }
}
