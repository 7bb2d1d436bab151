/*
 * Mirrors the app's account settings in the default SharedPreferences. The constructor reads every
 * key into fields, setters change only those fields, and save writes all of them back, commits and
 * reloads. Each instance is a snapshot taken at construction or at its last load, so two instances
 * can hold different values until one saves and the other reloads. The default port depends on
 * XGateApplication.APP_TYPE at load time, and a missing domain falls back to APP_DOMAIN.
 * isConfigured decides whether the account is usable by checking three of the fields.
 */
package com.welnetra.axcesspoint.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnetra.axcesspoint.XGateApplication;

public class UserAccount {

    /**
     * The constructor's load overwrites every field below except preferences, so the defaults that
     * take effect are the ones passed to the preference getters in load.
     */
    private boolean dialNumberOverridden = false;
    private String name = null;
    private String username = null;
    private String password = null;
    private String serverName = null;
    private String serverIp = null;
    private String domain = null;
    private int serverIndex = 0;
    /**
     * port is stored as an int key, while webProxyPort below is a string key; reading a key as the
     * other type makes the SharedPreferences getter throw ClassCastException.
     */
    private int port = 0;
    private boolean showDiagnosticMessages = false;
    private String md5checksum = null;

    private boolean remoteFetchEnabled = false;
    private boolean remoteFetchAsync = false;
    private boolean remoteFetchDebug = false;
    private int remoteFetchNum = 10;
    private int limitInbound = 3;
    private int limitOutbound = 3;

    private boolean textForMailEnabled = false;
    private String textForMailNumber = null;
    private int textForMailPhoneType = 0;

    /**
     * The proxy server and port are stored as strings; the two index fields are plain ints that
     * nothing here checks against any list.
     */
    private String webProxyServer = null;
    private String webProxyPort = null;
    private int webProxyIndex = 0;
    private int webPortIndex = 0;


    /**
     * Leaves out domain and the web proxy fields, and prints the preferences object through its
     * own toString.
     */
    @Override
    public String toString() {
        return "UserAccount{" +
                "dialNumberOverridden=" + dialNumberOverridden +
                ", name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", serverName='" + serverName + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverIndex=" + serverIndex +
                ", port=" + port +
                ", showDiagnosticMessages=" + showDiagnosticMessages +
                ", md5checksum='" + md5checksum + '\'' +
                ", remoteFetchEnabled=" + remoteFetchEnabled +
                ", remoteFetchAsync=" + remoteFetchAsync +
                ", remoteFetchDebug=" + remoteFetchDebug +
                ", remoteFetchNum=" + remoteFetchNum +
                ", limitInbound=" + limitInbound +
                ", limitOutbound=" + limitOutbound +
                ", textForMailEnabled=" + textForMailEnabled +
                ", textForMailNumber='" + textForMailNumber + '\'' +
                ", textForMailPhoneType=" + textForMailPhoneType +
                ", preferences=" + preferences +
                '}';
    }

    /**
     * Default SharedPreferences for XGateApplication.CONTEXT; setPreferences can swap it, and
     * later load and save calls then use the new store.
     */
    private SharedPreferences preferences = null;

    public UserAccount() {
        // XGateApplication.CONTEXT must already be set, as onCreate does before building any
        // UserAccount.
        preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        load();
    }

    /**
     * Missing keys take the defaults given here; for example, remoteFetchNum reads as 10 and both
     * limits as 3.
     */
    public void load() {
        name = preferences.getString("name", null);
        username = preferences.getString("username", null);
        domain = preferences.getString("domain", null);
        password = preferences.getString("password", null);
        showDiagnosticMessages = preferences.getBoolean("showDiagnosticMessages", false);
        // Because putString with null removes the key, a null serverName or serverIp written by
        // save reads back as these defaults.
        serverName = preferences.getString("serverName", "gateway.example");

        serverIp = preferences.getString("serverIp", "203.0.113.10");
        // With APP_TYPE IRIDIUM an unset port reads as 3333, otherwise as 443; once save has
        // written a port, the stored value wins whatever APP_TYPE is.
        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM)
            port = preferences.getInt("port", 3333);
        else
            port = preferences.getInt("port", 443);

        dialNumberOverridden = preferences.getBoolean("dialNumberOverridden", false);
        md5checksum = preferences.getString("md5checksum", null);
        // serverIndex defaults to 0 and is read back as stored, with no bound check against any
        // server list.
        serverIndex = preferences.getInt("serverIndex", 0);

        remoteFetchEnabled = preferences.getBoolean("remoteFetchEnabled", false);
        remoteFetchAsync = preferences.getBoolean("remoteFetchAsync", false);
        remoteFetchDebug = preferences.getBoolean("remoteFetchDebug", false);
        remoteFetchNum = preferences.getInt("remoteFetchNum", 10);
        limitInbound = preferences.getInt("limitInbound", 3);
        limitOutbound = preferences.getInt("limitOutbound", 3);

        // The text-for-mail number may be null, since its fallback is null.
        textForMailEnabled = preferences.getBoolean("textForMailEnabled", false);
        textForMailNumber = preferences.getString("textForMailNumber", null);
        textForMailPhoneType = preferences.getInt("textForMailPhoneType", 0);

        // Proxy values default to null, so their getters return null until they are saved;
        // XGateApplication.updateXWebConfig passes them on as they are.
        webProxyServer = preferences.getString("webProxyServer", null);
        webProxyPort = preferences.getString("webProxyPort", null);
        webProxyIndex = preferences.getInt("webProxyIndex", 0);
        webPortIndex = preferences.getInt("webPortIndex", 0);


        // getString returns null only for a missing key, since null is its fallback here; the
        // APP_DOMAIN fallback exists only in memory until save writes it.
        if (domain == null) {
            domain = XGateApplication.APP_DOMAIN;
        }
    }

    /**
     * Every field is written on each call, including ones the caller did not change, so saving
     * from a stale instance overwrites newer values saved by another instance.
     */
    public void save() {
        SharedPreferences.Editor editor = preferences.edit();

        // Under the SharedPreferences contract, putString with null removes the key, so a null
        // name, username or password is erased rather than stored.
        editor.putString("name", name);
        editor.putString("username", username);
        editor.putString("domain", domain);

        editor.putString("password", password);
        editor.putBoolean("showDiagnosticMessages", showDiagnosticMessages);
        editor.putString("serverName", serverName);
        editor.putString("serverIp", serverIp);

        editor.putBoolean("dialNumberOverridden", dialNumberOverridden);
        editor.putString("md5checksum", md5checksum);
        editor.putInt("port", port);
        editor.putInt("serverIndex", serverIndex);

        editor.putBoolean("remoteFetchEnabled", remoteFetchEnabled);
        editor.putBoolean("remoteFetchAsync", remoteFetchAsync);
        editor.putBoolean("remoteFetchDebug", remoteFetchDebug);
        editor.putInt("remoteFetchNum", remoteFetchNum);
        editor.putInt("limitInbound", limitInbound);
        editor.putInt("limitOutbound", limitOutbound);


        editor.putBoolean("textForMailEnabled", textForMailEnabled);
        editor.putString("textForMailNumber", textForMailNumber);
        editor.putInt("textForMailPhoneType", textForMailPhoneType);

        editor.putString("webProxyServer", webProxyServer);
        editor.putString("webProxyPort", webProxyPort);
        editor.putInt("webProxyIndex", webProxyIndex);
        editor.putInt("webPortIndex", webPortIndex);

        // commit writes synchronously on the calling thread, before the reload below.
        editor.commit();

        // Reloading applies the load defaults to any key just removed; for example, a null
        // serverName comes back as the built-in default.
        load();
    }

    /**
     * Only nullness is tested, so empty strings count as configured and domain plays no part;
     * XGateApplication.startPopService relies on this check.
     */
    public boolean isConfigured() {
        return name != null && username != null && password != null;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Like every setter here, this changes only the in-memory field until save is called.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getWebPortIndex() {
        return webPortIndex;
    }

    public void setWebPortIndex(int webPortIndex) {
        this.webPortIndex = webPortIndex;
    }

    public int getWebProxyIndex() {
        return webProxyIndex;
    }

    public void setWebProxyIndex(int webProxyIndex) {
        this.webProxyIndex = webProxyIndex;
    }

    public String getWebProxyServer() {
        return webProxyServer;
    }

    public void setWebProxyServer(String webProxyServer) {
        this.webProxyServer = webProxyServer;
    }

    public String getWebProxyPort() {
        return webProxyPort;
    }

    public void setWebProxyPort(String webProxyPort) {
        this.webProxyPort = webProxyPort;
    }

    public int getServerIndex() {
        return serverIndex;
    }

    public void setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    public int getLimitInbound() {
        return limitInbound;
    }

    public void setLimitInbound(int limitInbound) {
        this.limitInbound = limitInbound;
    }

    public int getLimitOutbound() {
        return limitOutbound;
    }

    public void setLimitOutbound(int limitOutbound) {
        this.limitOutbound = limitOutbound;
    }

    public boolean isRemoteFetchAsync() {
        return remoteFetchAsync;
    }

    public void setRemoteFetchAsync(boolean remoteFetchAsync) {
        this.remoteFetchAsync = remoteFetchAsync;
    }

    public boolean isRemoteFetchDebug() {
        return remoteFetchDebug;
    }

    public void setRemoteFetchDebug(boolean remoteFetchDebug) {
        this.remoteFetchDebug = remoteFetchDebug;
    }

    public boolean isRemoteFetchEnabled() {
        return remoteFetchEnabled;
    }

    public void setRemoteFetchEnabled(boolean remoteFetchEnabled) {
        this.remoteFetchEnabled = remoteFetchEnabled;
    }

    public int getRemoteFetchNum() {
        return remoteFetchNum;
    }

    public void setRemoteFetchNum(int remoteFetchNum) {
        this.remoteFetchNum = remoteFetchNum;
    }

    public boolean isTextForMailEnabled() {
        return textForMailEnabled;
    }

    public void setTextForMailEnabled(boolean textForMailEnabled) {
        this.textForMailEnabled = textForMailEnabled;
    }

    public String getTextForMailNumber() {
        return textForMailNumber;
    }

    public void setTextForMailNumber(String textForMailNumber) {
        this.textForMailNumber = textForMailNumber;
    }

    public int getTextForMailPhoneType() {
        return textForMailPhoneType;
    }

    public void setTextForMailPhoneType(int textForMailPhoneType) {
        this.textForMailPhoneType = textForMailPhoneType;
    }

    public boolean isDialNumberOverridden() {
        return dialNumberOverridden;
    }

    public void setDialNumberOverridden(boolean dialNumberOverridden) {
        this.dialNumberOverridden = dialNumberOverridden;
    }

    public String getMd5checksum() {
        return md5checksum;
    }

    public void setMd5checksum(String md5checksum) {
        this.md5checksum = md5checksum;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Does not reload; call load afterwards to read the fields from the new store.
     */
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isShowDiagnosticMessages() {
        return showDiagnosticMessages;
    }

    public void setShowDiagnosticMessages(boolean showDiagnosticMessages) {
        this.showDiagnosticMessages = showDiagnosticMessages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
