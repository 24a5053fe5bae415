/*
 * Saves an opened system push notification's title, content and extras to private preferences,
 * then opens MainActivity and closes itself.
 */
package net.jalrotia.app.alipush;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

import net.jalrotia.app.MainActivity;

import org.json.JSONObject;

public class PopupActivity extends AndroidPopupActivity {

    static final String TAG = "PopupActivity";

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extraMap) {
        SharedPreferences.Editor editor = getSharedPreferences("ali-push-preferences", MODE_PRIVATE).edit();
        editor.putString("title", title);
        editor.putString("content", content);
        // Extras are stored as one JSON object string, so a map {k=v} becomes {"k":"v"}.
        editor.putString("extras", new JSONObject(extraMap).toString());
        // commit writes synchronously, so the values are saved before MainActivity starts.
        editor.commit();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
