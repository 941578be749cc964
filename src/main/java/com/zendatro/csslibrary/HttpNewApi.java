/*
 * Wraps a CSSApi instance with fixed request shapes. Each method packs its arguments into a string
 * map under fixed keys and forwards it to the resource, control, dev, download or upload call of
 * cssApi, with the device type "pt33" and a fixed action name. The only state is the cssApi
 * reference, which the constructor sets and checkCssApi can replace, so every later call uses
 * whichever instance was set last. Results come back from CSSApi without change.
 */
package com.zendatro.csslibrary;

import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.UploadParam;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * HTTP新接口实现
 *
 */
public class HttpNewApi {

	private CSSApi cssApi;

	HttpNewApi(CSSApi cssApi) {
		this.cssApi = cssApi;
	}

	/**
	 * Replaces the backing CSSApi and returns this, so a request can be chained straight onto the
	 * new instance, e.g. checkCssApi(api).profile(imeis).
	 */
	HttpNewApi checkCssApi(CSSApi cssApi) {
		this.cssApi = cssApi;
		return this;
	}

	/**
	 * 时间线接口
	 *
	 */
	CSSResult<Integer, String> timeline(String dev, int t,
                                        boolean isSync) {
		HashMap<String, String> map = new HashMap<>();
		// The int start offset goes out as its decimal string, e.g. t = 120 becomes "120"; the
		// caller picks sync or async mode here, as with getSmsTk.
		map.put("start", t + "");
		return cssApi.resource("pt33", dev,
				"timeline", map, isSync);
	}

	/**
	 * 元素数据获取接口
	 *
	 */
	CSSResult<Integer, String> voc_metas(String device_id,
			String roll, String c_gid) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Null or empty filters are left out of the map rather than sent as empty values, so with
		// both missing the voc_metas request carries an empty map.
		if (roll != null && !"".equals(roll))
			hashMap.put("roll", roll);
		if (c_gid != null && !"".equals(c_gid))
			hashMap.put("c_gid", c_gid);
		return cssApi.resource("pt33", device_id,
				"voc_metas", hashMap, true);
	}

	/**
	 * study上传控制接口
	 *
	 */
	CSSResult<Integer, String> voc_study(String device_id,
			String range) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("range", range);
		return cssApi.control("pt33", device_id,
				"voc_study", hashMap, true);
	}

	/**
	 * 发送批量手表号
	 *
	 */
	CSSResult<Integer, String> sendWatchNum(String no, String qr) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("no", no);
		dict.put("qr", qr);
		// sendWatchNum and sendWatchNumById call the same "patch_tid" dev action and differ only
		// in identifying the watch by qr or by pid plus ak; the verify_iot pair below follows the
		// same split.
		return cssApi.dev("patch_tid", dict, true);
	}

	/**
	 * 发送批量手表号
	 */
	CSSResult<Integer, String> sendWatchNumById(String no, String pid, String akey) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("no", no);
		dict.put("pid", pid);
		dict.put("ak", akey);
		return cssApi.dev("patch_tid", dict, true);
	}

	/**
	 * 获取设备短信口令
	 *
	 */
	CSSResult<Integer, String> getSmsTk(String dev,
			boolean isSync) {
		// No parameter map is built for tk_sn; null is passed straight to CSSApi.
		return cssApi.resource("pt33", dev,
				"tk_sn", null, isSync);
	}

	/**
	 * 批量设置设备白名单
	 *
	 */
	CSSResult<Integer, String> editWhiteListMulti(String sn,
			String params) {
		HashMap<String, String> whiteList = new HashMap<>();
		whiteList.put("params", params);
		return cssApi.control("pt33", sn,
				"cus_wl_multi", whiteList, true);
	}

	/**
	 * 判断是否设置过IOT设备
	 *
	 */
	CSSResult<Integer, String> judgeSettingIOT(String qr) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("qr", qr);
		return cssApi.dev("verify_iot", dict, true);
	}

	/**
	 * 判断是否设置过IOT设备
	 */
	CSSResult<Integer, String> judgeSettingIOTByid(String pid, String akey) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("pid", pid);
		dict.put("ak", akey);
		return cssApi.dev("verify_iot", dict, true);
	}

	/**
	 * 设备个人详细资料接口
	 *
	 */
	CSSResult<Integer, String> profile(String imeis) {
		HashMap<String, String> dict = new HashMap<String, String>();
		// The caller's imeis string goes out unchanged under "params", so any joining of several
		// values must happen before the call.
		dict.put("params", imeis);
		return cssApi.dev("profile", dict, true);
	}

	/**
	 * 文件下载
	 *
	 */
	byte[] download(DownloadParam downloadParam) {
		// download and upload overwrite devType on the caller's param object, so that object still
		// holds "pt33" after the call.
		downloadParam.devType = "pt33";
		return cssApi.download(downloadParam);
	}

	/**
	 * 批量下载文件
	 */
	byte[] downloadMultiFile(String params) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("params", params);
		return cssApi.downloadMultiFile(hashMap);
	}

	/**
	 * 批量下载文件
	 */
	JSONObject downloadMultiTk(List<DownloadParam>downloadParamList) {
		// Unlike download, the list goes through as is and no devType is set on its entries.
		return cssApi.downloadMultiFileTK(downloadParamList);
	}

	/**
	 * 文件上传
	 *
	 */
	String[] upload(UploadParam uploadParam, byte[] body) {
		uploadParam.devType = "pt33";
		return cssApi.upload(uploadParam, body);
	}

	/**
	 * 批量获取设备的录音文件文件信息获取接口
	 *
	 */
	CSSResult<Integer, String> getRecordFileInfos(String sn,
			String params) {
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("params", params);
		return cssApi.resource("pt33", sn,
				"rec_mnf_multi", hashmap, true);
	}

}
