/*
 * Builds one HTTP request and runs it through ThreadUtils, then delivers the parsed result to a
 * callback on the main thread. The builder's setters write straight into a single
 * HttpTransactionImpl, and build returns that same object, so later setter calls still change it
 * until reset replaces it. run sends the request, fills the parse object with the body and posts
 * the response code through a main-looper Handler. With a page key, the current page number is
 * added to the parameters, and executeNextPage reruns the same transaction for the following page.
 */
package com.elnezo.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Http 通信的建造者
 * 
 * 
 */


@SuppressLint("HandlerLeak")
public  class HttpTransactionBuilder{
	
	
	/**
	 * Http 请求的模式
	 *
	 */
	public static enum Method {
		GET,POST
	}
	
	private Context mContext;
	private HttpTransactionImpl transaction;
	/**
	 * The context is kept on the builder as well, so reset can give the fresh transaction the
	 * context that run needs for its network check.
	 */
	public HttpTransactionBuilder(Context context) {
		mContext = context;
		this.transaction = new HttpTransactionImpl();
		transaction.mContext = context;
	}
	

	/**
	 * 设置Http的模式
	 * @param method
	 * @return
	 */
	public HttpTransactionBuilder setMethod(Method method){
		transaction.method=method;
		return this;
	}
	/**
	 * 设置cookie
	 * 
	 * @param cookies
	 * @return
	 */
	public HttpTransactionBuilder setCookie(List<Cookie> cookies) {
		transaction.cookies = cookies;
		return this;
	}

	/**
	 * 设置URL
	 * 
	 * @param url
	 * @return
	 */
	public HttpTransactionBuilder setURL(String url) {
		transaction.url=url;
		return this;
	}

	/**
	 * 设置关键字
	 * 
	 * @param key
	 * @return
	 */
	public HttpTransactionBuilder setKeyWord(String key) {
		transaction.keyWord=key;
		return this;
	}

	/**
	 * 设置连接超时时间
	 * 
	 * @param millis
	 * @return
	 */
	public HttpTransactionBuilder setTimeOut(int millis) {
		transaction.timeOut=millis;
		return this;
	}

	/**
	 * 添加参数
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public HttpTransactionBuilder putParam(String key, String value) {
		// Parameters keep their order and duplicates are kept; a null value is skipped in a GET
		// query string but is still handed to the POST form entity.
		transaction.params.add(new BasicNameValuePair(key, value));
		return this;
	}
	
	/**
	 * 设置请求的回调事件
	 * @param callback
	 * @return
	 */
	public HttpTransactionBuilder setCallback(BaseHttpCallback callback){
		transaction.callback=callback;
		return this;
	}
	
	/**
	 * 设置解析的最后的对象
	 * @param parseClass
	 * @return
	 */
	public HttpTransactionBuilder setParseTo(Class<? extends ResponseCluster> parseClass){
		// Needs a public no-argument constructor; if creation fails, the stack trace is printed
		// and a fresh transaction keeps a null parseObject, so run never parses or calls the
		// callback.
		try {
			transaction.parseObject = parseClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * 设置Http的请求头
	 * @param header
	 * @return
	 */
	public HttpTransactionBuilder setHeader(String header){
		transaction.header=header;
		return this;
	}
	
	/**
	 * 重置这个Builder
	 * @return
	 */
	public HttpTransactionBuilder reset(){
		transaction=new HttpTransactionImpl();
		transaction.mContext=mContext;
		return this;
	}
	
	/**
	 * 设置分页的关键字和起始页
	 * @param pageKey
	 * @param initialPage
	 * @return
	 */
	public HttpTransactionBuilder setInitialPage(String pageKey,int initialPage){
		// The page is only stored in intentPageBuffer; run copies it into currentPage when the
		// request starts.
		transaction.intentPageBuffer = initialPage;
		transaction.pageKey = pageKey;
		return this;
	}
	
	/**
	 * Returns the live transaction, not a copy; call reset before reusing this builder for another
	 * request.
	 */
	public HttpTransaction build(){
		return transaction;
	}
	
	/**
	 * HttpTransaction具体实现,在后台线程执行,回调在主线程
	 * 
	 *
	 */
	class HttpTransactionImpl implements HttpTransaction,Runnable {
		private Method method=Method.POST;//默认为Post方式
		private List<Cookie> cookies;
		private Context mContext;
		private String url = "";
		private String keyWord ;
		private String userAgent = "";
		private int timeOut = 5 * 1000;
		private int currentPage=0;
		/**
		 * The page for the next run; moveToNextPage and moveToFirstPage change only this, so they
		 * take effect on the following run.
		 */
		private int intentPageBuffer=0;
		private String pageKey;
		private ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		private BaseHttpCallback callback;
		private ResponseCluster parseObject;
		private String header;

		public HttpTransactionImpl() {
		}

		@Override
		public void execute() {
			ThreadUtils.execute(this);
		}

		@Override
		public void executeNextPage() {
				// Reruns only when the last parsed response reports more data and a page key was
				// set; parseObject must be set, since it is read first.
				if(parseObject.hasMore() && isMultiPages()){
					this.moveToNextPage();
					ThreadUtils.execute(this);
				}
		}
		
		/**
		 * Bound to the main looper, so callback.callback runs on the main thread whichever thread
		 * executed run; msg.what carries the response code.
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				if (callback != null) {
					callback.callback(msg.what, parseObject);
				}
			}
		};

		@Override
		public void run() {
			// -100 stays if a non-IO exception is thrown before the status is read; 600100 is set
			// when no network is available, 600104 on IOException, and 600103 for a 200 without an
			// entity or a failed fill.
			int responseCode = -100;
			String responseBody ="";
			currentPage = intentPageBuffer;
			if(NetUtils.isNetworkAvailable(mContext)){
				try {
					BasicHttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeOut);
					HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
					DefaultHttpClient client = new DefaultHttpClient(
							httpParameters);
					// The supplied cookies go into a new store so this client sends them; without
					// cookies the client keeps its default store.
					if (this.cookies != null) {
						CookieStore cookieStore = new BasicCookieStore();
						for (Cookie cookie : this.cookies) {
							cookieStore.addCookie(cookie);
						}
						client.setCookieStore(cookieStore);
					}
					HttpUriRequest request = getRequest();
					if (header != null) {
						request.addHeader("cookie", header);
					}
					HttpResponse response = null;
					// 无响应时最多重试三次
					for (int i = 0; i < 3; i++) {
						try {
							response = client.execute(request);
							break;
						} catch (Exception e) {
							// Only a NoHttpResponseException on the first two attempts is retried;
							// any other exception, or a third failure, is rethrown to the outer
							// catch blocks.
							if (e instanceof NoHttpResponseException
									&& i != 2) {
								e.printStackTrace();
							} else {
								throw e;
							}
						}
					}
					responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == 200) {
						HttpEntity entity = response.getEntity();
						// A 200 without an entity gives a null body, which is still passed to fill
						// later.
						responseBody = entity == null ? null : EntityUtils.toString(entity);
						if (responseBody == null) {
							responseCode = 600103;
						}
						// Cookies are reported only for a 200 response and come from the client's
						// store, so they hold the sent cookies plus any the server set.
						List<Cookie> cookies = client.getCookieStore().getCookies();
					if (callback != null) {
							callback.saveHttpCookie(cookies);
						}
					}
					client.getConnectionManager().shutdown();
				} catch (IOException e) {
					responseCode = 600104;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
					responseCode=600100;
			}

			// Without both a callback and a parse object nothing is posted, so the caller hears
			// nothing, failures included.
			if (callback != null && parseObject != null) {
				//将地址放入parseObject；
				parseObject.setUrl(url);
				if(keyWord != null){
					parseObject.setKeyWord(keyWord);
				}
				try {
					// fill runs on the request thread and gets an empty string when no body was
					// read; setting the code afterwards lets a parse failure's 600103 reach the
					// callback.
					parseObject.fill(responseBody);
				} catch (Exception e) {
					e.printStackTrace();
					responseCode = 600103;
				}
				parseObject.setResponseCode(responseCode);
				Message msg = mHandler.obtainMessage();
				msg.what = responseCode;
				mHandler.sendMessage(msg);
			}
		}

		private boolean isMultiPages() {
			return pageKey != null;
		}

		private void verifyUrl() {
			//TODO uri验证
		};
		private void verifyParams() {
			//TODO 参数验证
		};
		private HttpUriRequest getRequest() throws IOException {
			HttpUriRequest httpRequest = null;
			// Works on a copy, so the page parameter does not pile up across repeated runs of the
			// same transaction.
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(this.params);
			if (isMultiPages()) {
				params.add(new BasicNameValuePair(pageKey, String.valueOf(currentPage)));
			}
			if (Method.GET == method) {
				String requestUrl = getGetRequestUrl(url, params);
				httpRequest = new HttpGet(requestUrl);
			} else if (Method.POST == method) {
				HttpEntity requestEntity = this.getPostRequestEntity(params);
				HttpPost request = new HttpPost(url);
				request.setEntity(requestEntity);
				httpRequest = request;
			}
			return httpRequest;
		}

		/**
		 * Example: url "a" with x=1, y=null, z="b c" gives "a?x=1&z=b+c"; the length check writes
		 * '&' only after the first written pair, so a leading null value leaves no stray
		 * separator.
		 */
		private String getGetRequestUrl(String url,
				ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException {
			String getRequestUrl = url;
			if (params != null && params.size() > 0) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(url).append("?");
				for (int i = 0; i < params.size(); i++) {
					BasicNameValuePair nvp = params.get(i);
					if (nvp.getValue() != null) {
						if (stringBuilder.length() > url.length() + 1) {
							stringBuilder.append("&");
						}
						stringBuilder.append(nvp.getName()).append("=")
								.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
					}
				}
				getRequestUrl = stringBuilder.toString();
			}
			return getRequestUrl;
		}

		private HttpEntity getPostRequestEntity(
				ArrayList<BasicNameValuePair> params)
				throws UnsupportedEncodingException {
			HttpEntity entity = null;
			if (params != null && params.size() != 0) {
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			}
			return entity;
		}

		@Override
		public int getCurrentPage() {
			return currentPage;
		}

		@Override
		public boolean isFastConnection() {
			return true;
		}

		@Override
		public void moveToNextPage() {
			// getCurrentPage still returns the last run's page until the transaction runs again.
			this.intentPageBuffer++;
		}

		@Override
		public String getKeyWord() {
			return keyWord;
		}

		@Override
		public void moveToFirstPage() {
			// Restarts paging at 1, while a transaction without setInitialPage starts at 0.
			this.intentPageBuffer=1;
		}
		
	}
}
