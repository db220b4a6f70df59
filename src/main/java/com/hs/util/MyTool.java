/*
 * Shared static state and helper functions for the app. The state covers the server address,
 * interface command codes, the current user and last location, and the ad and client data. None of
 * the mutable fields are synchronized. The helpers build a time-based serial string and MD5 hex
 * digests, and test whether a timestamp falls within MESINTERVAL days. Others check connectivity,
 * read and write text files in a fixed SD-card folder, strip compass letters from location text,
 * and map a distance in metres to a Baidu map zoom level.
 */
package com.hs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.hs.homeandschool.R;
import com.hs.model.ADModel;
import com.hs.model.ClientModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

public class MyTool {
	/** 服务器地址, 可由系统属性 hs.server 设定 */
	public static String SWBaseURL = System.getProperty("hs.server", "http://www.app-server.example");
	public static final String kpath = "/mobileapp.aspx";

	/**
	 * 接口命令代码
	 */
	public static final String CDLogin = "RG";
	public static final String CDWhiteList = "WD";
	public static final String CDSetWList = "WU";
	public static final String CDBT = "BT";
	public static final String CDRC = "RC";
	public static final String CDCQ = "CQ";
	public static final String CDTC = "TC";
	public static final String CDPC = "PC";
	public static final String CDPathQuery = "SQ";
	public static final String CDLocQuery = "PQ";
	public static final String CDAC = "AC";

	public static String TAG = "homeandschool"; // TAG label

	/**
	 * shared preferences data
	 */
	public final static String SAVEPSWKEY = "savePswKey";
	public final static String AUTOLOGINKEY = "autoLoginKey";
	public final static String USERNAME = "userName";
	public final static String USERPSW = "userPassword";

	/**
	 * Notification type time type work type number type
	 */

	public final static int TIMETYPE = 2;
	public final static int WORKTYPE = 1;
	public final static int NOTIFTYPE = 3;

	public static double lastLat = 0; // last location latitude
	public static double lastLon = 0; // last location longitude
	public static int whichMes = 0;

	/**
	 * 当前用户信息
	 */
	public static String phoneNum = "";// 用户账号
	public static String userPsw = "";// 用户密码
	public static String deviceNum = ""; // 设备编号
	public static String stuName = "";// 学生名字
	public static boolean master = false; // is the manager

	/** 地图最大级别对应的距离(米) */
	public static final double nineteenMeter = 5 * 100f / 4;

	public static ArrayList<ADModel> admodelList = new ArrayList<ADModel>(); // admodel
	public static ArrayList<ClientModel> clientList = new ArrayList<ClientModel>(); // client
	public static JSONArray adsArray = new JSONArray(); // 广告图片返回的广告数组
	public static JSONArray companyArray = new JSONArray(); // 要显示企业信息的返回数据数组
	public static boolean update = false;

	/** error message */
	public static final String networkError = "网络出问题了,请重试.";
	public static final String serverError = "通信失败,请重试.";

	/**
	 * Number of days used as the window in timeIntervalFrom.
	 */
	public static int MESINTERVAL = 30;

	/**
	 * 得到序列号功能
	 * 
	 * @return 序列号
	 */
	public static String SNData() {
		// 1.获取当前时间
		Date curDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String str = sdf.format(curDate);

		// Splitting on "-" gives six parts: year, month, day, hour, minute and second.
		String[] time = str.split("-");

		// 2.将年减掉2000 目的:对后面的的加工做准备
		int yearInt = Integer.parseInt(time[0]);
		// The offsets bring year, month and hour into the range that changeFormat turns into a
		// single character, as do the untouched day, minute and second. For example, month 3
		// becomes 15, which maps to 'f'.
		yearInt = yearInt - 2000;
		time[0] = String.valueOf(yearInt);
		// 3.将月+12 目的：同上
		int monthInt = Integer.parseInt(time[1]);
		monthInt = monthInt + 12;
		time[1] = String.valueOf(monthInt);
		// 4.将时间加12
		int hourInt = Integer.parseInt(time[3]);
		hourInt = hourInt + 12;
		time[3] = String.valueOf(hourInt);

		// 5.将时间序列中数字大于9的进行转转化 目的:将每个数控制在两个字符以前
		for (int i = 0; i < time.length; i++) {
			// Every part becomes one character, so the serial is six characters long; any part
			// above 61 turns into an empty string instead.
			int currInt = Integer.parseInt(time[i]);
			time[i] = changeFormat(currInt);
		}

		// 6.合并成SN
		String resultStr = "";
		for (int i = 0; i < time.length; i++) {
			resultStr += time[i];
		}
		return resultStr;
	}

	public static String changeFormat(int currFormat) {
		// 0 to 9 stay as digits, 10 to 35 map to 'a' to 'z' (10 + 87 = 97), and 36 to 61 map to
		// 'A' to 'Z' (36 + 29 = 65).
		if (currFormat <= 9) {
			return currFormat + "";
		} else if (currFormat >= 10 && currFormat <= 35) {
			return (char) ((currFormat + 87)) + "";
		} else if (currFormat >= 36 && currFormat <= 61) {
			return (char) ((currFormat + 29)) + "";
		}
		return "";
	}

	public static String getMd5_32Bit_String(String target) {

		MessageDigest alga;
		String MD5 = "";
		try {
			alga = MessageDigest.getInstance("MD5");
			alga.update(target.getBytes());
			byte[] digesta = alga.digest();
			// & binds before |, so each byte is masked to 0-255 and then padded to eight hex
			// digits; substring(6) keeps the last two. For example, byte 0x0A gives "ffffff0a",
			// which becomes "0a". The 16 bytes yield 32 characters, and the result is "" if MD5 is
			// unavailable.
			for (int i = 0; i < digesta.length; i++) {
				MD5 += Integer.toHexString(0xFF & digesta[i] | 0xFFFFFF00)
						.substring(6);
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return MD5.toUpperCase();
	}

	public static String getMd5_16Bit_String(String target) {
		String result32 = getMd5_32Bit_String(target);
		// The 16-character form is characters 8 to 23 of the 32-character digest.
		String result = result32.substring(8, 24);
		return result.toUpperCase();

	}

	/**
	 * 判断当前时间和给定时间的时间差是否小于指定天数 如果小于返回true,否则返回false
	 * 
	 * @param to
	 *            给定时间
	 * @return
	 */
	public static boolean timeIntervalFrom(String to) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 时间1
		Date toDate = null;
		try {
			toDate = sdf.parse(to);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A string that does not match the pattern leaves toDate null, so this call throws a
		// NullPointerException.
		long toTime = toDate.getTime();

		// 时间2
		Date fromDate = new Date();
		String time = sdf.format(fromDate);
		Log.d(TAG, "frome time" + time + "   to time" + to);
		long fromTime = fromDate.getTime();

		Log.d(TAG, "from time" + fromTime + "to time " + toTime + "gap time "
				+ (fromTime - toTime) / 1000 + "  " + MESINTERVAL * 24 * 60 * 60);
		int timeGap = (int) ((fromTime - toTime) / 1000);// 得出时间戳时间差
		// The gap is in seconds, and the limit with the default of 30 days is 2,592,000 seconds. A
		// time in the future gives a negative gap and also returns true.
		if (timeGap < MESINTERVAL * 24 * 60 * 60) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * if the device has network
	 * 
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns true as soon as any network reports CONNECTED, and false when the array is null
		// or empty.
		NetworkInfo[] info = mgr.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * has no net view
	 */
	public static void showNoNetwork(Context context) {
		Toast.makeText(context, R.string.noNetwork, Toast.LENGTH_LONG).show();
	}

	/**
	 * 将字符串写入SD卡上的文件，目录和文件不存在时先创建
	 * 
	 * @param fileName
	 */
	public static void writeFileSdcardFile(String fileName, String write_str)
			throws IOException {
		try {
			// mkdir creates only the last folder level.
			String pathName = "//sdcard//HomeSchool//"; // 路径名
			File path = new File(pathName);
			File file = new File(pathName + fileName);
			if (!path.exists()) {
				Log.d("TestFile", "Create the path:" + pathName);
				path.mkdir();
			}

			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + fileName);
				file.createNewFile();
			}
			// Opening without append overwrites the whole file. Any exception is caught and
			// printed rather than passed on.
			FileOutputStream fout = new FileOutputStream(pathName + fileName);
			byte[] bytes = write_str.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取txt文件的内容 Reading the contents of the file txt
	 * 
	 * @param fileName
	 *            想要读取的文件对象
	 * @return 返回文件内容
	 */
	public static String readFileSdcardFile(String fileName) throws IOException {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream("//sdcard//HomeSchool//"
					+ fileName);
			// Reads as many bytes as available() reports, in a single call, and decodes them as
			// UTF-8. Any exception makes the method return "".
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 用来过滤location数据中的方向字母 N E W S
	 * 
	 * @param line
	 * @return
	 */
	public static String filterLineData(String line) {
		// Removes every uppercase N, E, W and S anywhere in the text, so "N22.5" becomes "22.5".
		String newStr = line.replaceAll("N", "").replaceAll("E", "")
				.replaceAll("W", "").replaceAll("S", "");
		Log.d(TAG, "---------------" + newStr);
		return newStr;
	}

	/**
	 * 根据距离计算百度地图缩放级别,以2的幂次来算
	 * 
	 * @param distance
	 *            到指定坐标点的距离/米
	 * @return zoom
	 */
	public static float baiduLevel(int distance) {
		float level = 15;
		// nineteenMeter is 125 metres, so distances up to 125 get level 19. Distances of at least
		// 2^9 × 125 = 64000 get level 10.
		if (distance <= nineteenMeter) {
			level = 19;
		} else if (distance >= Math.pow(2, 9) * nineteenMeter) {
			level = 10;
		} else {
			for (int i = 0; i < 9; i++) {
				int low = (int) (Math.pow(2, i) * nineteenMeter);
				int hig = (int) (Math.pow(2, i + 1) * nineteenMeter);
				if (distance > low && distance <= (hig)) {
					// Within the band from 125·2^i to 125·2^(i+1), the level falls linearly across
					// one step. For example, 300 m lies in 250 to 500 (i = 1), so the level is 19
					// - 1 - 50/250 = 17.8.
					level = 19 - i - (distance - low) / (float) (hig - low);
					Log.d(TAG, "---------------map level" + level);
					break;
				}
			}
		}
		return level;
	}

}
