/*
 * Shows a customer service web page in a WebView, choosing one of four fixed addresses from the
 * screen orientation and from whether ChannelUtil reports a VIP channel. showView switches between
 * the loading, web and no-network panels, and the page is loaded only when the network is
 * available. A retry button rechecks the network after 200 ms. Script in the page can call
 * returnToUserCenter through the interface named bindPhone to leave the screen, just as the close
 * button does.
 */
package com.elnezo.account.floating.fragment;

import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnezo.util.ChannelUtil;
import com.elnezo.util.Utils;

/**
 * 客服联系界面
 */
public class CustomerServiceFragment extends BackHandledFragment {

    private LinearLayout progressbar, ll_no_data;
    private Button no_data_retry;
    private ImageView iv_cancelButton;
    private WebView web;
    /**
     * Handles no messages; it exists only to post the delayed retry.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    public static final String HURL = "https://assistant.example/index.php?c=pay&d=kefuH";
    public static final String HURL_VIP = "https://assistant.example/index.php?c=pay&d=kefuVipH";

    public static final String SURL = "https://assistant.example/index.php?c=pay&d=kefuS";
    public static final String SURL_VIP = "https://assistant.example/index.php?c=pay&d=kefuVipS";
    /**
     * Static, so the address chosen last is shared by every instance; if the orientation is
     * neither landscape nor portrait, it keeps its earlier value.
     */
    public static String URL = "";



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_mainweb_landscape"), null);

        progressbar = (LinearLayout) rootView.findViewById(Utils.getId(getActivity(), "progressbar"));
        ll_no_data = (LinearLayout) rootView.findViewById(Utils.getId(getActivity(), "no_data"));
        no_data_retry = (Button) rootView.findViewById(Utils.getId(getActivity(), "no_data_retry"));
        no_data_retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress panel shows for 200 ms before the network is checked again, so the
                // tap gives visible feedback.
                showView(true, false, false);

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            showView(false, true, false);
                            web.loadUrl(URL);
                        } else {
                            showView(false, false, true);
                        }
                    }
                }, 200);
            }
        });

        Configuration mConfiguration = getActivity().getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Landscape uses the H pair of addresses and portrait the S pair; the channel then picks
        // the VIP or normal one.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {

            URL = ChannelUtil.isVipChannel(getActivity().getApplicationContext()) ? HURL_VIP : HURL;

        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {

            URL = ChannelUtil.isVipChannel(getActivity().getApplicationContext()) ? SURL_VIP : SURL;
        }


        web = (WebView) rootView.findViewById(Utils.getId(getActivity().getApplicationContext(), "web"));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling on every SSL error means a page with a certificate problem is not
                // loaded.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The web panel is shown again when loading reaches 100 percent.
                if (newProgress == 100) {
                    showView(false, true, false);

                }
            }
        });

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.setBackgroundDrawable(getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(), "dialog_bg")));
        // Page scripts reach JSObjectLocal under the name bindPhone; only its methods annotated
        // with JavascriptInterface can be called.
        web.addJavascriptInterface(new JSObjectLocal(), "bindPhone");

        iv_cancelButton = (ImageView) rootView.findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton2"));

        iv_cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (Utils.isNetworkAvailable(getActivity())) {
            showView(false, true, false);
            web.loadUrl(URL);
        } else {
            showView(false, false, true);
        }
        return rootView;
    }

    /**
     * Each call here passes exactly one true flag, so one of the three panels is visible at a
     * time.
     */
    private void showView(boolean progressbarF, boolean webF, boolean ll_no_dataF) {
        progressbar.setVisibility(progressbarF ? View.VISIBLE : View.GONE);
        web.setVisibility(webF ? View.VISIBLE : View.GONE);
        ll_no_data.setVisibility(ll_no_dataF ? View.VISIBLE : View.GONE);

    }

    private class JSObjectLocal {
        @JavascriptInterface
        public void returnToUserCenter() {
            getActivity().onBackPressed();
        }

    }

}
