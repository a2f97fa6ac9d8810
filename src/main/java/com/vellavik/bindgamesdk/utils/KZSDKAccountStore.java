/*
 * Keeps a list of remembered accounts, plus a password, area and nickname string for each account,
 * in one private SharedPreferences file named "KZ_" plus the SDK name. The list is a single
 * comma-separated string with the most recently saved account first. Each per-account value lives
 * under a fixed prefix plus the account. Every write commits at once, and removed values are set
 * to "" rather than deleted, so the getters return "" for both missing and cleared entries; the
 * same file also holds a write_log_net tag.
 */
package com.vellavik.bindgamesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class KZSDKAccountStore {
    private SharedPreferences mStore;
    /**
     * One editor is created up front and reused for every write, with each put committed right
     * away.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    private static final String STORE_PARAM_NAME_ACCOUNT_LIST = "accountList";
    private static final String STORE_PARAM_NAME_PRE_PWD = "pwd__";
    private static final String STORE_PARAM_NAME_PRE_TYPE = "area__";
    private static final String STORE_PARAM_NAME_PRE_NICK = "nick_";

    public KZSDKAccountStore(Context context,String sdkName){
        mContext = context;
        mStore = mContext.getSharedPreferences("KZ_"+sdkName, Context.MODE_PRIVATE);
        mEditor = mStore.edit();
    }

    /**
     * Keys are the prefix plus the account exactly as given, so these lookups are case-sensitive,
     * while list handling compares accounts ignoring case.
     */
    private String getPwdKey(String account){
        return STORE_PARAM_NAME_PRE_PWD+account;
    }

    private String getAreaKey(String account){
        return STORE_PARAM_NAME_PRE_TYPE+account;
    }

    private String getNickKey(String account){
        return STORE_PARAM_NAME_PRE_NICK+account;
    }

    public String getAccountNickName(String account){
        String accountKey = getNickKey(account);
        return mStore.getString(accountKey, "");
    }

    public String getAccountPwd(String account){
        String accountKey = getPwdKey(account);
        return mStore.getString(accountKey, "");
    }

    public void ClearAccountPwd(String account){
        String accountKey = getPwdKey(account);
        mEditor.putString(accountKey,"");
        mEditor.commit();
    }
    public String getAccountArea(String account){
        String areaKey = getAreaKey(account);
        return mStore.getString(areaKey, "");
    }

    /**
     * Returns whatever string setWriteLogTag last stored, or "" if it was never set.
     */
    public String getWriteLogTag(){
        return mStore.getString("write_log_net", "");
    }

    public void setWriteLogTag(String type){
        mEditor.putString("write_log_net", type);
        mEditor.commit();
    }

    /**
     * Moves the account to the front of the list, dropping any entry equal to it ignoring case;
     * for example, list "a,B," and saving "b" stores "b,a,". A null pwd, type or nickName keeps
     * the stored value, while "" overwrites it. An account name containing a comma splits into
     * several entries when the list is read back.
     */
    public void saveAccount(String account,String pwd,String type,String nickName){
        String[] AccountList = this.getAccountList();

        // The saved account goes first, followed by the other stored accounts
        String accountListStore = account + ",";
        if(AccountList != null){
            for(int i=0;i<AccountList.length;i++){
                if(!AccountList[i].equalsIgnoreCase(account)){
                    accountListStore += AccountList[i] + ",";
                }
            }
        }
        Log.d("KZSDKAccountStore", "AccountList:"+accountListStore+" Type:"+type);
        mEditor.putString(STORE_PARAM_NAME_ACCOUNT_LIST, accountListStore);
        mEditor.commit();
        if(pwd != null){
            mEditor.putString(getPwdKey(account), pwd);
            mEditor.commit();
        }
        if(type != null){
            mEditor.putString(getAreaKey(account), type);
            mEditor.commit();
        }
        if(nickName != null){
            mEditor.putString(getNickKey(account), nickName);
            mEditor.commit();
        }
    }

    public void clearAccountList(){
        mEditor.putString(STORE_PARAM_NAME_ACCOUNT_LIST, "");
        mEditor.commit();
    }

    /**
     * Removes every entry equal ignoring case and empties the password and area values, leaving
     * the nickname value as stored. Deleting the only account leaves an empty list string.
     */
    public void deleteAccount(String account){
        String[] AccountList = this.getAccountList();
        String accountListStore = "";
        if(AccountList != null){
            for(int i=0;i<AccountList.length;i++){
                if(!AccountList[i].equalsIgnoreCase(account)){
                    accountListStore += AccountList[i] + ",";
                }
            }
        }

        Log.d("KZSDKAccountStore","Delete:"+account+" after:"+accountListStore);
        mEditor.putString(STORE_PARAM_NAME_ACCOUNT_LIST, accountListStore);
        mEditor.commit();
        mEditor.putString(getPwdKey(account), "");
        mEditor.commit();
        mEditor.putString(getAreaKey(account), "");
        mEditor.commit();
    }

    /**
     * Returns null, not an empty array, when nothing is stored, so callers must check for null.
     * String.split drops the trailing empty piece left by the final comma, so "b,a," gives two
     * entries.
     */
    public String[] getAccountList(){
        String accountListStore = mStore.getString(STORE_PARAM_NAME_ACCOUNT_LIST, "");
        Log.d("KZSDKAccountStore", "AccountList:"+accountListStore);
        String[] AccountList = null;
        if(accountListStore != null && accountListStore.length() > 0){
            AccountList = accountListStore.split(",");
        }
        return AccountList;
    }
}
