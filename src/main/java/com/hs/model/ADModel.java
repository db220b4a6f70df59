package com.hs.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ad's picture address and click-through address, read from a JSON object with keys
 * "picurl" and "trueurl".
 */
public class ADModel {
    private String picurl;   //picture url
    private String trueurl;  //counterclick url

    public static ADModel initWithJSONObject( JSONObject jsonObject )
    {
        ADModel model = new ADModel();
        String pic = "";
        String url = "";
        try{
            // If "picurl" is missing, the throw skips the next read, so both fields stay empty
            // even when "trueurl" is present.
            pic = jsonObject.getString("picurl");
            url = jsonObject.getString("trueurl");
        }catch( JSONException e){

        }
        model.setPicurl(pic);
        model.setTrueurl( url );

        return model;
    }

    public String getTrueurl() {
        return trueurl;
    }

    public void setTrueurl(String trueurl) {
        this.trueurl = trueurl;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String pic) {
        this.picurl = pic;
    }


}
