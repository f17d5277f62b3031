/*
 * Static helpers for text handling in an Android app: substring replacement and splitting, version
 * and number parsing, MD5 hex digests, date formatting, phone number normalization, and format
 * checks for emails, passwords and alphanumeric input. The methods keep no state. versionToInt
 * builds on split, and createPhonNumber and getPhoneNumber build on phoneNumberString and replace.
 * getUID and getPhoneNumber read device services through the given Context.
 */
package net.welvabex.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.welvabex.android.data.CountryNumber;

public class StringUtil {
	/**
	 * 문자열에 포함된 지정 문자열을 새로운 문자열로 치환한다.
	 * 
	 * @param str
	 *            원본문자열
	 * @param old
	 *            변경대상 문자열
	 * @param newstr
	 *            교체될 대상 문자열
	 * @return 치환후 문자열
	 */
	public static String replace(String str, String old, String newstr) {
		// 빈 문자열은 치환할 대상이 없으므로 원본을 그대로 반환한다.
		if (old.length() == 0) {
			return str;
		}

		// Matches are found left to right and never overlap, because the search resumes after each
		// match: replacing "aa" with "b" in "aaa" gives "ba".
		StringBuffer chgStr = new StringBuffer();

		int oldidx = str.indexOf(old);
		int startidx = 0;
		int oldlen = old.length();

		while (oldidx != -1) {
			chgStr.append(str.substring(startidx, oldidx)).append(newstr);
			startidx = oldidx + oldlen;
			oldidx = str.indexOf(old, startidx);
		}
		// Appends the tail after the last match, or the whole string when nothing matched.
		chgStr.append(str.substring(startidx, str.length()));

		return chgStr.toString();
	}
	
    public static String[] split (String str, String delim) {
        String[] result = new String[]{};
        String merge;
        int idx;
        
        // A leading delimiter gives an empty first piece. A trailing one adds no empty last piece,
        // because the loop stops once the rest is empty: ".1" gives ["","1"] and "1.2." gives
        // ["1","2"].
        do {
            idx = str.indexOf(delim);
            merge = str;
            if (idx >= 0) merge = str.substring(0,idx);
            
            // The result array grows by one slot per piece, copying the earlier entries each time.
            String[] temp = new String[result.length+1];
            for (int i=0;i<result.length;i++) temp[i] = result[i];                
            temp[temp.length-1] = merge;
    
            result = temp;         
            str = str.substring(idx+delim.length(), str.length());
    
        } while ((str.length() > 0) && (idx >= 0));
    
        return result;
    }
    
    public static int versionToInt(String versionInfo){
    	int ret  = 0;
    	
    	// Only the first three pieces are read, so "1.2.3" becomes 10000 + 200 + 3 = 10203.
    	String[] versionArray  = split(versionInfo,".");
    	
    	// A missing or non-numeric piece throws inside the try, and the method returns 0 because
    	// ret is assigned only in the last step.
    	try {
    		int majorMinor = Integer.parseInt(versionArray[0]) * 10000;
    		majorMinor += Integer.parseInt(versionArray[1]) * 100;
    		ret = Integer.parseInt(versionArray[2]) + majorMinor;
    	}catch (Exception e) {
		}
    	
    	return ret;
    }
    
    public static String makeMd5String(String str){
    	MessageDigest di = null;
    	StringBuffer sb = null;
    	try {
    		di = MessageDigest.getInstance("MD5");
    		
    		// getBytes uses the platform default charset, so the digest of non-ASCII text depends
    		// on that setting.
    		di.update(new String(str).getBytes() );

    		byte[] md5Code = di.digest();
    		sb = new StringBuffer();
    		for(int i=0; i<md5Code.length; i++) {
    			// Masking with 0xff turns the signed byte into 0..255, so each byte prints as
    			// exactly two lowercase hex digits, giving a 32-character result.
    			String mdtChar =  String.format("%02x", ((char) md5Code[i] & 0xff) );
    			sb.append(mdtChar);
    		}
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	
		return sb.toString();
    }
    
    public static String getUID(Context context) {
    	String ret = null;
    	
    	// Sources are tried in a fixed order: the telephony device id with prefix "SAND", then the
    	// Wi-Fi MAC address without colons with prefix "SANM", then a fixed marker when the model
    	// is "sdk". If none applies, null is returned.
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
    	
    	if (tm != null) {
    		String deviceId = tm.getDeviceId();
    		
    		if ((deviceId != null) && (deviceId.length() > 0) ) {
    			// The id is read as a hexadecimal number, and an id whose value is zero falls
    			// through to the Wi-Fi step.
    			if (Long.parseLong(deviceId, 16) != 0) return "SAND" + deviceId;
    		};
    	}
    	
    	{
    		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    		
    		if (wm != null) {
        		WifiInfo wi = wm.getConnectionInfo();
        		
        		if (wi != null) {
        			String macAddress = wi.getMacAddress();
        			
        			if (macAddress != null) return "SANM" + macAddress.replace(":", "");
        		}
            	
    		}
    		
    	}

    	
    	if (Build.MODEL.equals("sdk")) return "ANDROIDEMULAOR";
    	
    	return ret;
    }
    
    public static String makeStringWithComma(String str){
    
    	// Empty input is shown as "0" instead of being parsed.
    	if(str.length() <= 0)
    		return "0";
    	
    	DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		  df = new DecimalFormat("##,###.##");
		  // The input must be a decimal int, so "1234567" is formatted as "1,234,567".
		  int maskMoney = Integer.parseInt(str);
		  return df.format(maskMoney); 
    }
    
	public static String makePhoneNumber(String phoneNum){
		  return PhoneNumberUtils.formatNumber(phoneNum); 
    }
	
    
    public static String getCurrentDate(String format){
    	long time = (new Date()).getTime();
		 // Pattern letters follow SimpleDateFormat, and the default locale supplies month and day
		 // names.
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		 String dateString = simpleDateFormat.format(time);
		 return dateString;  	
    }
    
    public static String makeDate(long time,String format){
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		 String dateString = simpleDateFormat.format(time);
		 return dateString;     
    	    	
    }
    
    public static Integer safeParseInteger(String string) {
    	Integer integer;
    	try {
    		// Any failure, including null or out-of-range input, yields 0, so a real 0 and a
    		// failed parse look the same.
    		integer = new Integer(Integer.parseInt(string));
    	} catch (Exception e) {
    		integer = new Integer(0);
    	}
    	
    	return integer;
    }
    
    public static Integer safeParseInteger(String string, int radix) {
    	Integer integer;
    	try {
    		// Works like the one-argument form but reads the digits in the given radix, so "ff"
    		// with radix 16 gives 255.
    		integer = new Integer(Integer.parseInt(string, radix));
    	} catch (Exception e) {
    		integer = new Integer(0);
    	}
    	
    	return integer;
    }
    
    public static boolean charsValidate(String str){
    	Pattern p;
    	Matcher m;
    	StringBuffer sb = new StringBuffer(); 
    	boolean check = false;
    	
    	p = Pattern.compile("[^a-zA-Z0-9]");
    	m = p.matcher(str);
    	
    	// Any character other than an ASCII letter or digit sets check, so "" returns true and
    	// "ab_1" returns false.
    	while(m.find()){
    		check = true;
    		m.appendReplacement(sb, "");
    	}
    	
    	return !check;
    	
    }
    
    @SuppressWarnings("deprecation")
	public static String makeDateString(Context context, final String longTypeDateString)
    {
    	// The argument is epoch milliseconds as decimal text. It is shown in the FULL date style
    	// of the resource configuration's locale.
    	Date date = new Date(Long.parseLong(longTypeDateString));
		Locale locale = context.getResources().getConfiguration().locale; 
		DateFormat ddd = DateFormat.getDateInstance(DateFormat.FULL, locale);
		String str = ddd.format(date);
		
    	return str;
    }

    public static String returnFirstchar(String text){
    	// The text must not be empty.
    	return String.valueOf(text.charAt(0));
    }
    
    //문자열에서 숫자만 추출하여 반환한다.
    public static String convNumberString(String value)
    {
        String ret="";
        char ch;

        for(int i=0; i < value.length(); i++)
        {
            ch = value.charAt(i);
            // Only ASCII digits are kept, so "+82 10-1234" gives "82101234".
            if(ch >= '0' && ch <= '9') ret += ch;
        };

        return ret;
    }

    // 전화번호에서 앞글자가 '0'이면 제거한다.
    public static String phoneNumberString(String value)
    {
        String phone = value;

        if (value != null && value.length() > 0)
        {
            // Only one leading zero is removed, and null or empty input is returned as given.
            if(value.charAt(0) == '0') {
                phone = value.substring(1);
            }
        }

        return phone;
    }

    public static String createPhonNumber(String countryCode, String phone)
    {
        // Local and international forms both end up as the code followed by the national number
        // without its leading zero. With countryCode "082", both "01012345678" and "821012345678"
        // give "821012345678".
        String code = StringUtil.phoneNumberString(countryCode);
        if(phone.indexOf(code) == 0)
        {
        	// A number that already starts with the code is turned back into its local form with a
        	// leading zero, so the next step adds the code exactly once.
        	phone = phone.substring(code.length());
        	if(phone.length() > 0 && phone.charAt(0) != '0') phone = "0" + phone;
        }
        if(phone.charAt(0) == '0')
        {
        	phone = code + phone.substring(1);
        }

        return phone;
    }
    
    public static boolean isEmail(String str){
        if(str==null) return false;

        boolean isEmail=Pattern.matches("[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+",str.trim());
        return isEmail;
    }
    
    public static boolean passwordCheck(String password)
    {
    	String check0 = "^[a-zA-Z0-9]{8,}";
    	String check1 = "[a-zA-Z]";
    	String check2 = "[0-9]";
    	
		Matcher mathch0 = Pattern.compile(check0).matcher(password);
		Matcher mathch1 = Pattern.compile(check1).matcher(password);
		Matcher mathch2 = Pattern.compile(check2).matcher(password);
    	
		// The anchored find passes when the password begins with at least eight ASCII letters or
		// digits. The other two patterns each need one letter and one digit somewhere in it.
		return mathch0.find() && mathch1.find() && mathch2.find(); 
    }

    public static String getPhoneNumber(Context context)
    {
    	String phoneNumber = "";
    	TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every occurrence of the country number for the network country code is removed from the
        // line number. With no line number, the result is empty.
        if(manager.getLine1Number()!=null) {
        	String itnlCode = CountryNumber.getCountryNumber(manager.getNetworkCountryIso());
            phoneNumber = StringUtil.replace(manager.getLine1Number(),itnlCode,"");
		}
        
        return phoneNumber;
    }

}
