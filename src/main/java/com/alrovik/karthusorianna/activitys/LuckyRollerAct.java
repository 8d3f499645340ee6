/*
 * Shows the lucky-draw screen: the back view and the home menu item close the activity, a
 * LuckyRollerFragment goes into R.id.content on first creation, and each start reports a screen
 * visit to analytics.
 */
package com.alrovik.karthusorianna.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.alrovik.karthusorianna.R;
import com.lordavia.common.util.analytics.AnalyticsTracker;

/**
 * 抽奖界面活动
 */
public class LuckyRollerAct extends BaseActivity {

    private LuckyRollerFragment rollerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_lucky_roller);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After recreation the fragment manager restores the fragment, so none is added and
        // rollerFragment stays null.
        if(savedInstanceState == null) {
            //添加抽奖片段
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            rollerFragment = LuckyRollerFragment.newInstance();

            transaction.add(R.id.content, rollerFragment, "LucyRollerFgt");
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //上报页面访问事件
        AnalyticsTracker.getInstance().trackScreen("抽奖界面");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the activity, yet still passes the item on to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
