// Stand-in for the older Pokkt ads SDK's PokktConfig: keeps every value set on it, by name, and lists them
// all in toString.
package com.app.pokktsdk;

import com.app.pokktsdk.enums.AnalyticsType;
import com.app.pokktsdk.enums.PokktIntegrationType;

import java.util.Map;
import java.util.TreeMap;

public class PokktConfig {

    private final Map<String, Object> values = new TreeMap<>();

    private void set(String name, Object value) {
        values.put(name, value);
    }

    private String getString(String name) {
        Object value = values.get(name);
        return value == null ? "" : value.toString();
    }

    public String getSecurityKey() { return getString("securityKey"); }
    public String getApplicationId() { return getString("applicationId"); }
    public boolean isIncentivised() { return Boolean.TRUE.equals(values.get("incentivised")); }

    public void setSecurityKey(String value) { set("securityKey", value); }
    public void setApplicationId(String value) { set("applicationId", value); }
    public void setThirdPartyUserId(String value) { set("thirdPartyUserId", value); }
    public void setIntegrationType(PokktIntegrationType value) { set("integrationType", value); }
    public void setAutoCacheVideo(boolean value) { set("autoCacheVideo", value); }
    public void setCloseOnSuccessFlag(boolean value) { set("closeOnSuccessFlag", value); }
    public void setSkipEnabled(boolean value) { set("skipEnabled", value); }
    public void setDefaultSkipTime(int value) { set("defaultSkipTime", value); }
    public void setCustomSkipMessage(String value) { set("customSkipMessage", value); }
    public void setBackButtonDisabled(boolean value) { set("backButtonDisabled", value); }
    public void setName(String value) { set("name", value); }
    public void setAge(String value) { set("age", value); }
    public void setSex(String value) { set("sex", value); }
    public void setMobileNo(String value) { set("mobileNo", value); }
    public void setEmailAddress(String value) { set("emailAddress", value); }
    public void setLocation(String value) { set("location", value); }
    public void setBirthday(String value) { set("birthday", value); }
    public void setMaritalStatus(String value) { set("maritalStatus", value); }
    public void setFacebookId(String value) { set("facebookId", value); }
    public void setTwitterHandle(String value) { set("twitterHandle", value); }
    public void setEducation(String value) { set("education", value); }
    public void setNationality(String value) { set("nationality", value); }
    public void setEmployment(String value) { set("employment", value); }
    public void setMaturityRating(String value) { set("maturityRating", value); }
    public void setGoogleAnalyticsID(String value) { set("googleAnalyticsID", value); }
    public void setMixPanelProjectToken(String value) { set("mixPanelProjectToken", value); }
    public void setFlurryApplicationKey(String value) { set("flurryApplicationKey", value); }
    public void setSelectedAnalyticsType(AnalyticsType value) { set("selectedAnalyticsType", value); }
    public void setScreenName(String value) { set("screenName", value); }
    public void setIncentivised(boolean value) { set("incentivised", value); }
    public void setOfferWallAssetValue(String value) { set("offerWallAssetValue", value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
