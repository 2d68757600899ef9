package com.android.launcher3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.torritor.api.AccountState;
import app.torritor.qsb.VeldetraQuickAskActivity;
import app.webhook.PanelCache;
import app.webhook.PanelState;
import io.veldetra.app.OnboardingActivity;

/** The home screen: onboarding on first run, then the assistant's panel and a search bar. */
public class Launcher extends Activity {

    public LinearLayout mPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPanel = new LinearLayout(this);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        mPanel.setPadding(p, p, p, p);
        setContentView(mPanel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // OnboardingActivity keeps its progress in this file and marks completion there.
        if (!"true".equals(getSharedPreferences("veldetra_onboarding", MODE_PRIVATE)
                .getString("veldetra_onboarding_complete", "false"))) {
            startActivity(new Intent(this, OnboardingActivity.class));
            return;
        }
        showPanel(PanelCache.INSTANCE.loadState(this));
    }

    public final void showPanel(PanelState state) {
        mPanel.removeAllViews();
        addLine(state.assistantName, 26);
        addLine(state.contextLine, 16);
        if (state.hasEnergy) addLine(state.energyLine, 16);
        if (!state.loggedIn) addLine(AccountState.signInHint(this), 14);
        TextView search = addLine(getString(R.string.search_hint), 18);
        search.setId(R.id.search_bar);
        search.setBackgroundColor(0x33FFFFFF);
        search.setOnClickListener(v -> startActivity(new Intent(this, VeldetraQuickAskActivity.class)));
    }

    private TextView addLine(String text, int sizeSp) {
        TextView tv = new TextView(this);
        tv.setText(TextUtils.isEmpty(text) ? "" : text);
        tv.setTextSize(sizeSp);
        tv.setPadding(0, 0, 0, 24);
        mPanel.addView(tv);
        return tv;
    }
}
