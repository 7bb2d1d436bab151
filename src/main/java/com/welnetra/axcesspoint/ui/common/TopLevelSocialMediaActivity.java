/*
 * Shows the social media start screen with a Facebook tile and a Twitter tile, each opening
 * SocialMediaEntryActivity in the matching MODE. Before opening, each tile checks a preference
 * and, if its service is not configured, shows a toast instead.
 */
package com.welnetra.axcesspoint.ui.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.XGateApplication;

public class TopLevelSocialMediaActivity extends XGateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.social_media_toplevel);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

        final RelativeLayout fb_container=(RelativeLayout)findViewById(R.id.fb_container);
        fb_container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 
            	// Facebook counts as configured once any fb_email value is stored; that address
            	// later becomes the recipient of posts.
            	if(preferences.getString("fb_email", null)==null) {
	                Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Facebook in Social Media Settings.", Toast.LENGTH_SHORT).show();
            	} else {
	                Intent intent=new Intent();
	                // The extra selects the entry screen's icon, length cap and send path.
	                intent.putExtra("MODE", SocialMediaEntryActivity.FACEBOOK_MODE);
	                intent.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
					startActivity(intent);
            	}
            }
        });
        
        final RelativeLayout tw_container=(RelativeLayout)findViewById(R.id.tw_container);
        tw_container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 
            	// Twitter needs the twitter_connect flag, which reads as false when it was never
            	// stored.
            	if(!preferences.getBoolean("twitter_connect", false)) {
	                Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Twitter in Social Media Settings.", Toast.LENGTH_SHORT).show();
            	} else {
                	Intent intent=new Intent();
	                intent.putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE);
	                intent.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
					startActivity(intent);
            	}
            }
        });
    }
}
