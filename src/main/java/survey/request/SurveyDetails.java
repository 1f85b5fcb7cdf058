/*
 * Holds the title, description, footer, link, token and locale of one survey as plain mutable
 * fields with getters and setters. Every string field starts empty except surveyName. Because the
 * class is Serializable, any field added to it must also be serializable. onLongValue ignores its
 * argument.
 */
package survey.request;

import java.io.Serializable;

public class SurveyDetails implements Serializable {

    public static SurveyDetails create() {
        return new SurveyDetails();
    }

    public String locale = "";
    public String title = "";
    public String token = "";
    public String footer = "";
    /**
     * Unlike the other fields it has no initializer, so getSurveyName returns null until it is
     * set; check for null before using it as a string.
     */
    public String surveyName;
    public String description = "";
    public String url = "";

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getToken() {
        return token;
    }

    public String getSurveyName() {
        return surveyName;
    }

    public String getFooter() {
        return footer;
    }

    public String getLocale() {
        return locale;
    }

    public void setUrl(String s) {
        this.url = s;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    public void setDescription(String s) {
        this.description = s;
    }

    public void setToken(String s) {
        this.token = s;
    }

    public void setSurveyName(String s) {
        this.surveyName = s;
    }

    public void setFooter(String s) {
        this.footer = s;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }


    public void onLongValue(long l) {

    }
}
