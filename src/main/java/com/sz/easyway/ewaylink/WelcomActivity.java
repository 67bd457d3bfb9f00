/*
 * Shows a splash layout with a version label, then after one second opens RemoteActivity and
 * finishes itself.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.sz.easyway.ewaylink.aiwa.R;

/**
 * 程序启动画面
 */
public class WelcomActivity extends Activity {

    //定时1秒
    private int splashDelay = 1000;

    /**
     * Any message opens the main screen; only message 0, sent from onCreate, is used.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            launchMain();
            super.handleMessage(msg);
        }
    };

    /**
     * 跳转至 正式程序页
     */
    private void launchMain(){
        Intent intent = new Intent(WelcomActivity.this,
                RemoteActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Gives "V" followed by the package's version name, or an empty string when the package lookup
     * fails.
     */
    private String getVersionName(){
        String version = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "V"+pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.radio_main);

        //启动跳转
        handler.sendEmptyMessageDelayed(0, splashDelay);
        TextView tvVersion = this.findViewById(R.id.tv_version);
        tvVersion.setText(getVersionName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message stops a splash that closes early from opening
        // RemoteActivity afterwards.
        handler.removeMessages(0);
    }
}
