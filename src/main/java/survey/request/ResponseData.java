/*
 * Carries a response's text, which is empty by default, and a SurveyDetails that stays null until
 * setInfo is called. The onFlag hook does nothing here.
 */
package survey.request;

public class ResponseData {

    public String text = "";
    public SurveyDetails info;

    public static ResponseData create() {
        return new ResponseData();
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public SurveyDetails getInfo() {
        return info;
    }


    public void setInfo(SurveyDetails data) {
        info = data;
    }

    public void onFlag(boolean flag) {
    }
}
