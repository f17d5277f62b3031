/*
 * A singleton that lists the device's system notification ringtones and passes the enable flags
 * and the chosen sound title to an IStatus object. getInstance builds the ringtone list once, on
 * its first call. getSound then lazily picks the sound whose title matches the saved title and
 * falls back to the first ringtone. setSound stores a new choice and saves its title. The chosen
 * sound and the context live in static fields shared by all callers.
 */
package net.welvabex.android.info;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Vector;

public class AlertInfo {
    
    private IStatus mStatus;
    private Vector<Sound> mSounds;

    private static AlertInfo sInstaance; 
    
    private static Context sContext;
    private static Sound sSound;
    
    private AlertInfo(Context context) {
        mSounds = new Vector<Sound>();
        sContext = context;
        mStatus = new IStatus(sContext);
        makeRingtoneDatas();
    }
    
    /**
     * Not synchronized. The context from the first call is kept, and later context arguments are
     * ignored.
     */
    public static AlertInfo getInstance(Context context) {
        if(sInstaance == null)
            sInstaance = new AlertInfo(context);
        return sInstaance;
    }
    
    @SuppressWarnings("static-access")
    private void makeRingtoneDatas() {
        mSounds.removeAllElements();

        //系统通知声音
        RingtoneManager ringtone = new RingtoneManager(sContext);
        ringtone.setType(ringtone.TYPE_NOTIFICATION);
        Cursor cursor = ringtone.getCursor();
        while(cursor.moveToNext()) {
            Sound sound = new Sound();
            sound.type = Sound.SOUND_TYPE_SYSTEM;
            sound.title = cursor.getString(ringtone.TITLE_COLUMN_INDEX);
            // Each sound's URI is the row's base URI with the row's id appended after a slash.
            sound.uri = Uri.parse(cursor.getString(ringtone.URI_COLUMN_INDEX) + "/" + cursor.getString(ringtone.ID_COLUMN_INDEX));
            mSounds.addElement(sound);
        }
        cursor.close();
    }
    
    public void setSound(Sound snd) {
        sSound = snd;
        mStatus.setSoundTitle(sSound.title);
    }
    
    public Sound getSound() {
        if(sSound == null) {
            int count = mSounds.size();
            String title = mStatus.getSoundTitle();
            // Throws if no notification ringtones were found, because the list is then empty.
            sSound = mSounds.elementAt(0);
            for(int i = 0; i < count; i ++) {
                Sound snd = mSounds.elementAt(i);
                String temp = snd.title;
                // Titles match by exact string equality, and the first match wins.
                if(title.equals(temp)) {
                    sSound = mSounds.elementAt(i);
                    break;
                }
            }
        } return sSound;
    }
    
    public Vector<Sound> getSounds() { return mSounds; }
    
    public void setAlertEnable(boolean enable) { mStatus.setAlertEnable(enable); }
    public boolean getAlerEnable() { return mStatus.getAlertEnable(); }
    
    public void setPushEnable(boolean enable) { mStatus.setPushEnable(enable); }
    public boolean getPushEnable() { return mStatus.getPushEnable(); }
    
    public void setSoundEnable(boolean enable) { mStatus.setSoundEnable(enable); }
    public boolean getSoundEnable() { return mStatus.getSoundEnable(); }
    
    public void setVibrateEnable(boolean enable) { mStatus.setVibrateEnable(enable); }
    public boolean getVibrateEnable() { return mStatus.getVibrateEnable(); }
    
    public static class Sound {
        public String title;
        public Uri uri;
        public int type;
        
        /**
         * Only SOUND_TYPE_SYSTEM is assigned in this class.
         */
        public static final int SOUND_TYPE_TOONTALK = 1;
        public static final int SOUND_TYPE_SYSTEM = 0;
    }
}
