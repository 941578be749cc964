/*
 * Signs and sends account requests (SMS activation, third-party registration, password reset) as
 * form POSTs to endpoints built from CSSApi.getGetTokenHost(). Each public method puts its fields
 * in a TreeMap so they are sorted by key. buildParam then joins them into "key=value&..." text,
 * signs that text with HMAC-SHA1 under the secret and encrypts it with an RC4 object keyed by the
 * same secret. httpPost sends the resulting map and returns {status, body}, giving {"-1","-1"} on
 * I/O failure instead of throwing. The host is read once at class load, so the endpoint strings do
 * not follow later changes in CSSApi.
 */
package com.zendatro.csslibrary;

import android.util.Log;

import com.zendatro.API.CSSApi;
import com.zendatro.oauth.RsyncUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 注册信息
 * 
 *
 */
public class RegisterInteface {
	private static String CHARSET = "UTF-8";
	private static final String EMPTY_STRING = "";
	private static final String CARRIAGE_RETURN = "\r\n";
	private static final String HMAC_SHA1 = "HmacSHA1";
	static String HOST = "https://" + CSSApi.getGetTokenHost() + "/";
	static String path=HOST+"3rd_reg";
	static String PSWLOST=HOST+"pwd_lost_2";
	static String PSWNEW=HOST+"pwd_new_2";
	static String ACTIVE_SMS=HOST+"active/sms";

	/**
	 *
	 * 根据手机号激活帐号接口
	 *
	 */
	public static String[] activeAccount(String k, String secret, String acc, String pwd,String code){

		// The TreeMap sorts keys, so the joined and signed text is always in acc, code, pwd order,
		// e.g. acc=a, pwd=p, code=1 gives "acc=a&code=1&pwd=p".
		TreeMap<String, String> fields = new TreeMap<>();

		fields.put("acc", acc);
		fields.put("pwd", pwd);
		fields.put("code", code);

		HashMap<String,String>dict=buildParam(k,secret,fields);
		String[] httpPost = httpPost(ACTIVE_SMS,dict, null);
		Log.e(httpPost[0]+"", httpPost[1]+"");
		return httpPost;
	}
	/**
	 * 注册第三方帐号
	 *
	 * @param k
	 * @param secret
	 * @param acc
	 * @param mobileNumber
	 * @param pwd
	 * @return
	 */
	public static String[] register(String k, String secret, String acc,
			String mobileNumber,String pwd) {
		TreeMap<String, String> fields = new TreeMap<String, String>();

		fields.put("acc", acc);
		// A null mobile number or password is left out rather than stored, because joinString
		// gives up on the whole string when any value is null.
		if (mobileNumber != null) {
			fields.put("mp", mobileNumber);
		}
		if(pwd != null){
			fields.put("pwd", pwd);
		}
		HashMap<String,String>dict=buildParam(k,secret,fields);

		String[] httpPost = httpPost(path, dict, null);
		Log.e(httpPost[0]+"", httpPost[1]+"");
		return httpPost;

	}

	/**
	 * 构建参数
	 * @param k
	 * @param secret
	 * @param fields
	 * @return
	 */
	private static HashMap<String, String> buildParam(String k, String secret,
			TreeMap<String, String> fields) {
		// The fields are joined without URL-encoding, and this one raw string is both signed and
		// encrypted; form encoding is left to postBody.
		String paramString = joinString(fields, false);
		// getSignature ignores its third argument, so EMPTY_STRING has no effect, and it returns
		// null if signing throws.
		String signature = getSignature(paramString, secret, EMPTY_STRING);

		HashMap<String, String> dict = new HashMap<>();
		dict.put("k", k);
		// The secret is both the HMAC key and the encryption key; the ciphertext is Base64-encoded
		// through RsyncUtils so it can travel as a form field.
		RC4 rc4 = new RC4(secret.getBytes(StandardCharsets.UTF_8));
		byte[] encrypted = rc4.encrypt(paramString.getBytes(StandardCharsets.UTF_8));
		dict.put("a", RsyncUtils.encodeBase64(encrypted));
		dict.put("h",signature);
		// Every request map holds exactly four entries: k as given, the encrypted fields as "a",
		// the signature as "h" and the fixed "1" as "v".
		dict.put("v", "1");
		return dict;
	}

	/**
	 * 请求新密码
	 *
	 * @param k
	 * @param secret
	 * @param acc
	 * @return
	 */
	public static String[] requestNewPsw(String k, String secret, String acc) {
		TreeMap<String, String> fields = new TreeMap<String, String>();
		// A fixed domain suffix is appended before signing, so callers pass the bare account name;
		// setNewPsw does the same.
		fields.put("acc", acc + "@vendor.example");
		HashMap<String, String> dict = buildParam(k, secret, fields);
		return httpPost(PSWLOST, dict, null);
	}

	/**
	 * 设置新的密码
	 *
	 * @param k
	 * @param secret
	 * @param acc
	 * @param pwd
	 * @param val
	 * @return
	 */
	public static String[] setNewPsw(String k, String secret, String acc, String pwd,String val) {
		TreeMap<String, String> fields = new TreeMap<String, String>();
		fields.put("acc", acc + "@vendor.example");
		fields.put("new_pwd", pwd);
		fields.put("val",val);
		HashMap<String, String> dict = buildParam(k, secret, fields);
		return httpPost(PSWNEW, dict, null);
	}

	/**
	 * POST 请求
	 *
	 * @param url
	 * @param p
	 * @param headers
	 * @return
	 */
	 protected static String[] httpPost(String url, HashMap<String, String> p, TreeMap<String, String> headers) {
		// Each call builds its own client with 8000 ms connect and read timeouts and shuts its
		// connection manager down in finally, so no connection is reused between calls.
		Log.e("httpPost ", url+" "+p);
		HttpClient httpClient = null;
		String[] resp = new String[2];
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httpRequest = new HttpPost(url);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 8000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 8000);
			httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// Extra headers are set after Content-Type, so a "Content-Type" entry in the map
			// replaces the form type.
			if (headers != null) {
				for (String s : headers.keySet()) {
					httpRequest.setHeader(s,headers.get(s));
				}
			}
			postBody(p,httpRequest);
			HttpResponse response = httpClient.execute(httpRequest);
			// resp[0] holds the HTTP status as text and resp[1] the body decoded as UTF-8; a
			// non-2xx status is returned here and not treated as an error.
			resp[0] = String.valueOf(response.getStatusLine().getStatusCode());
			resp[1] = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			// MalformedURLException is a subclass of IOException, so both branches produce the
			// same {"-1","-1"} result.
			resp[0] = String.valueOf(-1);
			resp[1] = "-1";
		} catch (IOException e1) {
			e1.printStackTrace();
			resp[0] = String.valueOf(-1);
			resp[1] = "-1";
		} finally {
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return resp;
	}

	/**
	 * 设置请求参数
	 *
	 * @param queryParam
	 * @param httpRequest
	 * @throws UnsupportedEncodingException
	 */
	private static void postBody(HashMap<String, String> queryParam, HttpPost httpRequest) throws UnsupportedEncodingException {
		// A null map leaves the request with no body; otherwise pairs are added in HashMap
		// iteration order, which is unspecified, while the signed order lives inside the encrypted
		// "a" value.
		if (queryParam != null) {
			LinkedList<BasicNameValuePair> data = new LinkedList<BasicNameValuePair>();
			for (Map.Entry<String, String> entry : queryParam.entrySet()) {
				data.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				if (entry.getKey().equals("fs")) {
					Log.e("String", entry.getValue() +" entry value");
				}
			}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, "utf-8");
			httpRequest.setEntity(entity);
		}
	}

	/**
	 * byte转为str
	 *
	 * @param cs
	 * @return
	 */
	static StringBuilder byteArrayToStr(byte[] cs) {
		StringBuilder sb = new StringBuilder();
		for (byte c : cs) {
			sb.append((char) (c & 0xff));
		}
		return sb;
	}

	/**
	 * char转为byte
	 *
	 * @param cs
	 * @return
	 */
	static byte[] charToByteArray(char[] cs) {
		byte[] r = new byte[cs.length];
		int i = 0;
		for (char c : cs) {
			r[i] = (byte) (c);
			i++;
		}
		return r;
	}

	/**
	 * 根据参数串接参数
	 *
	 * @param params
	 * @return
	 */
	static String joinString(TreeMap<String, String> params, boolean encode) {
		// Returns null for a null map or for any null value, so callers must drop null fields
		// first; an empty map gives "".
		if (params == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();

		int i = 0;

		int size = params.size();

		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				return null;
			}
			// With encode set, key and value are URL-encoded as UTF-8, e.g. "a b" becomes "a+b";
			// if encoding fails, that pair is skipped but the "&" separator is still added.
			if (encode) {
				try {
					String formatStr = String.format("%s=%s",
							URLEncoder.encode(entry.getKey(), CHARSET),
							URLEncoder.encode(entry.getValue(), CHARSET));
					buffer.append(formatStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				buffer.append(String.format("%s=%s", entry.getKey(),
						entry.getValue()));
			}

			// The counter ends the loop before an "&" is added after the last pair, so n entries
			// get n-1 separators.
			i++;
			if (i == size) {
				break;
			}
			buffer.append("&");
		}

		return buffer.toString();
	}

	/**
	 * 获取签名串
	 *
	 * @param baseString
	 * @param apiSecret
	 * @param tokenSecret
	 * @return
	 */
	public static String getSignature(final String baseString,
			final String apiSecret, final String tokenSecret) {
		try {
			return doSign(baseString, apiSecret);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 对参数串签名
	 *
	 * @param toSign
	 * @param keyString
	 * @return
	 * @throws java.lang.Exception
	 */
	private static String doSign(final String toSign, final String keyString)
			throws Exception {
		// The key bytes are the UTF-8 encoding of the secret, the same encoding buildParam uses
		// for the encryption key.
		SecretKeySpec key = new SecretKeySpec(
				keyString.getBytes(CHARSET), HMAC_SHA1);
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(key);
		byte[] bytes = mac.doFinal(toSign.getBytes(CHARSET));
		// An HMAC-SHA1 result is 20 bytes, which Base64 turns into 28 characters; any "\r\n" the
		// encoder adds is removed so the "h" field stays on one line.
		return RsyncUtils.encodeBase64(bytes).replace(CARRIAGE_RETURN,
				EMPTY_STRING);
	}

}
