package com.elnezo.account.floating.fragment;

import android.support.v4.app.Fragment;

/**
 * 悬浮窗中各页面的基类
 */
public class BackHandledFragment extends Fragment {
}
