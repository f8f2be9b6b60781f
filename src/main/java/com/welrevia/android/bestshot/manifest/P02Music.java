/*
 * Lists the music choices for the style held in mBean: the style's default music first, then the
 * device's external audio files. The tapped choice is written back into that style, and a back
 * action is broadcast to return. On echo devices no list is built and the screen asks to go back
 * at once, both on creation and on a configuration change.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.MusicItem;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;
import com.welrevia.android.bestshot.view.adapter.MusicListAdapter;

import java.util.ArrayList;

public class P02Music extends BaseManifest {

    /**
     * Style taken from mBean in onCreate; used here only to build the default entry.
     */
    private StyleInfo mInfo;

    /**
     * Rows for the adapter. After onCreate fills it, index 0 is the style's default music.
     */
    private ArrayList<MusicItem> mMusicList = new ArrayList<MusicItem>();

    /**
     * コンストラクタ
     * 
     * @param context BaseActivity
     */
    public P02Music(BaseActivity context) {
        super(context, "com.welrevia.bestshot.P02");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DeviceChecker.isEchoDevice(mContext)) {
            mContext.setContentView(Resource.getLayoutId(mContext, "p02_list_layout"));

            // mBean must already hold a style here, because its default music title and path form
            // the first row.
            mInfo = mBean.getStyleInfo();

            mMusicList.clear();

            ContentResolver resolver = mContext.getContentResolver();

            /**
             * 外部ストレージの音声ファイルを取得します。
             */
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, // カーソルで取得するカラムを指定(nullで全カラムを取得)
                null, // 検索対象カラム(nullで全列を検索)
                null, // 検索キー
                null); // 並び順

            mMusicList.add(new MusicItem(mInfo.getDefaultMusicTitle(), mInfo.getDefaultMusicPath(),
                "", true));

            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String duration = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.DURATION));

                // Only paths ending in lowercase .mp3 or .aac are listed. A file is dropped only
                // when its duration parses to 0: "0" is skipped, while "183000", null or an empty
                // string are kept.
                if (path.endsWith(".mp3") || path.endsWith(".aac")) {
                    if (duration == null || duration.equals("") == true
                        || Integer.parseInt(duration) != 0) {
                        mMusicList.add(new MusicItem(title, path, duration, false));
                    }
                }
            }
            cursor.close();

            final MusicListAdapter musicAdapter = new MusicListAdapter(mContext,
                Resource.getLayoutId(mContext, "p02_list_row"), mMusicList, mBean);

            /** 曲リスト */
            ListView listView = (ListView) Resource.findView(mContext, "p02_list_view");
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * @param adapter
                 * @param view クリックされたView
                 * @param position クリックされたView (リスト内)
                 * @param id クリックされたView (DBのID)
                 */
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                    LinearLayout layout = (LinearLayout) view;
                    if (layout != null) {
                        musicAdapter.selectText((TextView) layout.findViewById(Resource.getId(
                            mContext, "p02_list_text")));
                    }

                    MusicItem item = (MusicItem) adapter.getItemAtPosition(position);

                    // Position 0 is the default entry added first, so def marks the style's own
                    // music.
                    boolean def = position == 0 ? true : false;

                    StyleInfo info = mBean.getStyleInfo();
                    info.setMusic(item.getPath(), def);
                    info.setMusicTitle(item.getTitle(), def);

                    // The back broadcast leaves this screen once the choice is stored in the
                    // bean's style.
                    mContext.sendBroadcast(new Intent(
                        "com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
                }
            });
            listView.setAdapter(musicAdapter);
        } else {
            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On echo devices a configuration change also sends the back action, as onCreate does.
        if (DeviceChecker.isEchoDevice(mContext)) {
            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
        }
    }
}
