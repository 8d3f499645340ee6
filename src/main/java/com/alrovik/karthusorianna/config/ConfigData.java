/*
 * Holds configuration values with defaults (disabled, a 15-second timeout, 7 retries) and can copy
 * them from another instance. The setters for serverUrl, appKey, adUrl, feedbackUrl and helpUrl
 * ignore null or empty strings, so an existing value is kept. The remaining setters overwrite
 * their field unconditionally. copyFrom, which ConfigManager uses, runs every setter with the
 * other instance's values and replaces the contents of the cached item list.
 */
package com.alrovik.karthusorianna.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class ConfigData {

	private String serverUrl;
	private String appKey;
	private String channelName;
	private boolean enabled = false;
	private int timeoutSeconds = 15;
	private int maxRetries = 7;
	private String shareUrl;
	private String adUrl;
    private String feedbackUrl;
    private String helpUrl;
    private String policyUrl;
    private boolean forceUpdate = false;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Has no setter, so only copyFrom fills it; it stays null until copyFrom first runs.
     */
    private List<Object> cachedItems;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		// A null or empty key is ignored and the previous value survives; for example, copyFrom
		// from an instance whose appKey is null leaves this appKey unchanged.
		if (this.isNonEmpty(appKey)) {
			this.appKey = appKey;
		}
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		if (this.isNonEmpty(serverUrl)) {
			this.serverUrl = serverUrl;
		}
	}

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        if (this.isNonEmpty(adUrl)) {
            this.adUrl = adUrl;
        }
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public void setFeedbackUrl(String feedbackUrl) {
        if (this.isNonEmpty(feedbackUrl)) {
            this.feedbackUrl = feedbackUrl;
        }
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        if (this.isNonEmpty(helpUrl)) {
            this.helpUrl = helpUrl;
        }
    }

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		// Unlike the guarded URL setters, this accepts null or empty, so copyFrom can clear
		// shareUrl.
		this.shareUrl = shareUrl;
	}
	
	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	
	/**
	 * TextUtils.isEmpty treats both null and "" as empty, so either one makes the guarded setters
	 * skip the assignment.
	 */
	private boolean isNonEmpty(String val) {
		return !TextUtils.isEmpty(val);
	}
	
	public List<Object> getCachedItems() {
		return cachedItems;
	}

    public String getPolicyUrl() {
        return policyUrl;
    }

    public void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    public boolean getForceUpdate(){
        return forceUpdate;
    }

    public void setForceUpdate(boolean b){
        forceUpdate = b;
    }

	/**
	 * Because it goes through the setters, this is a merge for the guarded URL and key fields and
	 * a plain overwrite for every other field.
	 */
	protected synchronized void copyFrom(ConfigData other) {
        setServerUrl(other.getServerUrl());
		setAppKey(other.getAppKey());
		setEnabled(other.getEnabled());
		setTimeoutSeconds(other.getTimeoutSeconds());
		setShareUrl(other.getShareUrl());
        setAdUrl(other.getAdUrl());
        setFeedbackUrl(other.getFeedbackUrl());
        setHelpUrl(other.getHelpUrl());
		setMaxRetries(other.getMaxRetries());
        setPolicyUrl(other.getPolicyUrl());
        setForceUpdate(other.getForceUpdate());
        setChannelName(other.getChannelName());

        // Reuses the existing list so callers already holding getCachedItems see the new contents;
        // after this block cachedItems is never null.
        if (this.cachedItems != null) {
			this.cachedItems.clear();
		} else {
			this.cachedItems = new ArrayList<Object>();
		}
		// A null list on the other instance leaves this one empty rather than null.
		if (other.getCachedItems() != null) {
			this.cachedItems.addAll(other.getCachedItems());
		}
	}
}
