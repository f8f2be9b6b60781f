/*
 * Stores pending friend requests as two comma-joined strings in a private preferences file, one of
 * domains and one of comments, matched by position. getFriendRequest rebuilds a domain-to-comment
 * map from them, saveFriendRequest appends only domains not yet present, and clearFriendRequest
 * removes one domain by wiping both strings and saving the remaining entries again.
 */
package com.welrevia.android.bestshot.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Set;

public class FriendsPreferences {

    private static final String NAME = "BS_SHARE_PREFERENCES_FRIENDS";
    private static final String NONE = "$none$";
    
    private static final String FRIENDS_REQUEST = "FRIENDS_REQUEST";
    private static final String FRIENDS_COMMENTS = "FRIENDS_COMMENTS";
    
    /**
     * Each append adds a leading comma: saving "a" with comment "hi" to empty storage stores ",a"
     * and ",hi", which split into ["", "a"] and ["", "hi"]. Domains and comments must not contain
     * commas, or the two lists stop lining up. A domain that is already stored is ignored and
     * keeps its first comment; comment must be non-null.
     */
    public static synchronized void saveFriendRequest(Context context, String domain, String comment){
        HashMap<String, String> map = getFriendRequest(context);
        String tmp = map.get(domain);
        if (tmp == null) {
            SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
            String request = preferences.getString(FRIENDS_REQUEST, "");
            String comments = preferences.getString(FRIENDS_COMMENTS, "");
            
            // Placeholder keeps the comment list aligned with the request list
            if(comment.equals("")){
                comment = NONE;
            }
            
            Editor editor = preferences.edit();
            editor.putString(FRIENDS_REQUEST, request + "," + domain);
            editor.putString(FRIENDS_COMMENTS, comments + "," + comment);
            editor.commit();
        }
    }

    public static synchronized HashMap<String, String> getFriendRequest(Context context){
        HashMap<String, String> map = new HashMap<String, String>();
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        String []request = preferences.getString(FRIENDS_REQUEST, "").split(",");
        String []comments = preferences.getString(FRIENDS_COMMENTS, "").split(",");
        // The empty element from the leading comma is skipped, a repeated domain keeps its first
        // comment, and a domain with no comment at its index maps to "".
        for(int i = 0; i < request.length; i++){
            if(!request[i].equals("")){
                String tmp = map.get(request[i]);
                if(tmp == null) {
                    String comment = "";
                    if(i < comments.length){
                        if(comments[i].equals(NONE)) {
                            comment = "";
                        } else {
                            comment = comments[i];
                        }
                    }
                    map.put(request[i], comment);
                }
            }
        }
        return map;
    }
    
    /**
     * The map is read before both strings are wiped. The re-saved entries follow HashMap iteration
     * order rather than the original order, and the nested synchronized call re-enters the same
     * class lock.
     */
    public static synchronized void clearFriendRequest(Context context, String domain) {
        HashMap<String, String> map = getFriendRequest(context);
        SharedPreferences preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(FRIENDS_REQUEST, "");
        editor.putString(FRIENDS_COMMENTS, "");
        editor.commit();
        Set<String> ent = map.keySet();
        for(String key : ent){
            if(!key.equals(domain)){
                saveFriendRequest(context, key, map.get(key));
            }
        }
    }
}
